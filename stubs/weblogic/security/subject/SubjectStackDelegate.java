// Small stand-in for the platform interface weblogic.security.subject.SubjectStackDelegate,
// written for this project.
package weblogic.security.subject;

/**
 * Told by a DelegatingSubjectStack about each push and pop, and asked to adjust the subject the
 * stack reports as current.
 */
public interface SubjectStackDelegate {

    /**
     * Returns the subject to report as current, given the one the stack (or an earlier delegate)
     * found; current is null when the thread's stack is empty.
     */
    AbstractSubject getCurrentSubject(AbstractSubject kernelIdentity, AbstractSubject current);

    /**
     * Called after pushedUserIdentity was pushed on the calling thread's stack.
     */
    void pushSubject(AbstractSubject kernelIdentity, AbstractSubject pushedUserIdentity);

    /**
     * Called after a pop; newUserIdentity is the subject now on top, null when the stack is empty.
     */
    void popSubject(AbstractSubject kernelIdentity, AbstractSubject newUserIdentity);

    void addDelegate(SubjectStackDelegate delegate);
}
