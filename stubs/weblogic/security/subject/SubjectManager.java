// Small stand-in for the platform class weblogic.security.subject.SubjectManager,
// written for this project.
package weblogic.security.subject;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

import weblogic.kernel.AuditableThread;

/**
 * The process-wide manager of the identities current on each thread. One implementation is
 * installed with setSubjectManager.
 */
public abstract class SubjectManager {

    private static volatile SubjectManager manager;

    public static SubjectManager getSubjectManager() {
        return manager;
    }

    public static void setSubjectManager(SubjectManager sm) {
        manager = sm;
    }

    public static boolean subjectManagerInstalled() {
        return manager != null;
    }

    /**
     * An action returning the installed manager's kernel identity, or null when no manager is
     * installed or it has none.
     */
    public static PrivilegedAction<AbstractSubject> getKernelIdentityAction() {
        return new PrivilegedAction<AbstractSubject>() {
            public AbstractSubject run() {
                SubjectManager sm = manager;
                return sm == null ? null : sm.getKernelIdentity();
            }
        };
    }

    protected abstract AbstractSubject getKernelIdentity();

    public abstract AbstractSubject getCurrentSubject(AbstractSubject kernelIdentity);

    public abstract AbstractSubject getCurrentSubject(AbstractSubject kernelIdentity,
            AuditableThread auditableThread);

    public abstract void pushSubject(AbstractSubject kernelIdentity, AbstractSubject userIdentity);

    public abstract void popSubject(AbstractSubject kernelIdentity);

    public abstract int getSize();

    protected abstract AbstractSubject createAbstractSubject(Subject subject);

    public abstract AbstractSubject getAnonymousSubject();
}
