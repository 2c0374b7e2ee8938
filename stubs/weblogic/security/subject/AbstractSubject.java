// Small stand-in for the platform class weblogic.security.subject.AbstractSubject,
// written for this project.
package weblogic.security.subject;

import javax.security.auth.Subject;

/**
 * An identity as the subject manager keeps it on a thread's subject stack.
 */
public abstract class AbstractSubject {

    /**
     * The JAAS subject behind this identity, or null when it has none.
     */
    public abstract Subject getSubject();
}
