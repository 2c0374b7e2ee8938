// Small stand-in for the platform class weblogic.kernel.AuditableThread,
// written for this project.
package weblogic.kernel;

/**
 * A thread whose current identity can be asked for from other threads (see
 * SubjectManager.getCurrentSubject(AbstractSubject, AuditableThread)).
 */
public class AuditableThread extends Thread {

    public AuditableThread() {
        super();
    }

    public AuditableThread(Runnable target) {
        super(target);
    }

    public AuditableThread(Runnable target, String name) {
        super(target, name);
    }

    public AuditableThread(String name) {
        super(name);
    }
}
