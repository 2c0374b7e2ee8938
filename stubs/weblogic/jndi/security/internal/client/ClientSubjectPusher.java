// Small stand-in for the platform class
// weblogic.jndi.security.internal.client.ClientSubjectPusher, written for this project.
package weblogic.jndi.security.internal.client;

import javax.security.auth.Subject;

import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.SubjectManager;
import weblogic.security.subject.SubjectProxy;

/**
 * Pushes JAAS subjects onto, and pops them off, the calling thread's stack of the installed
 * SubjectManager.
 */
public class ClientSubjectPusher {

    /**
     * Makes subject the calling thread's current identity; a null subject pushes the anonymous
     * identity.
     *
     * @throws IllegalStateException when no SubjectManager is installed
     */
    public void pushSubject(Subject subject) {
        AbstractSubject identity = (subject == null) ? SubjectProxy.ANON : new SubjectProxy(subject);
        manager().pushSubject(kernelIdentity(), identity);
    }

    /**
     * Removes the identity pushed last on the calling thread.
     */
    public void popSubject() {
        manager().popSubject(kernelIdentity());
    }

    private static SubjectManager manager() {
        SubjectManager sm = SubjectManager.getSubjectManager();
        if (sm == null) {
            throw new IllegalStateException("no SubjectManager installed");
        }
        return sm;
    }

    private static AbstractSubject kernelIdentity() {
        return SubjectManager.getKernelIdentityAction().run();
    }
}
