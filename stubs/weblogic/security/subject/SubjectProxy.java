// Small stand-in for the platform class weblogic.security.subject.SubjectProxy,
// written for this project.
package weblogic.security.subject;

import java.security.Principal;

import javax.security.auth.Subject;

/**
 * An AbstractSubject that wraps a JAAS Subject.
 */
public class SubjectProxy extends AbstractSubject {

    /**
     * The anonymous identity: a read-only subject without principals or credentials. Callers
     * compare against it by identity.
     */
    public static final SubjectProxy ANON = new SubjectProxy(anonymous());

    private final Subject subject;

    public SubjectProxy(Subject subject) {
        this.subject = subject;
    }

    public Subject getSubject() {
        return subject;
    }

    private static Subject anonymous() {
        Subject s = new Subject();
        s.setReadOnly();
        return s;
    }

    public String toString() {
        if (this == ANON) {
            return "<anonymous>";
        }
        if (subject == null) {
            return "<no subject>";
        }
        StringBuilder sb = new StringBuilder("Subject: principals=[");
        String sep = "";
        for (Principal p : subject.getPrincipals()) {
            sb.append(sep).append(p.getName());
            sep = ", ";
        }
        return sb.append(']').toString();
    }
}
