// Small stand-in for the platform class weblogic.security.subject.DelegatingSubjectStack,
// written for this project.
package weblogic.security.subject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import weblogic.kernel.AuditableThread;

/**
 * A stack of subjects per thread. Every push and pop is reported to each delegate added with
 * addDelegate, in the order they were added, and the subject reported as current passes through
 * each delegate's getCurrentSubject.
 */
public class DelegatingSubjectStack {

    /**
     * Stacks by thread, so the stack of another thread (getCurrentSubject with an
     * AuditableThread) can be read too. An emptied stack is removed.
     */
    private final Map<Thread, List<AbstractSubject>> stacks =
            new WeakHashMap<Thread, List<AbstractSubject>>();

    private final List<SubjectStackDelegate> delegates =
            new CopyOnWriteArrayList<SubjectStackDelegate>();

    public void addDelegate(SubjectStackDelegate delegate) {
        delegates.add(delegate);
    }

    public void pushSubject(AbstractSubject kernelIdentity, AbstractSubject userIdentity) {
        Thread t = Thread.currentThread();
        synchronized (stacks) {
            List<AbstractSubject> stack = stacks.get(t);
            if (stack == null) {
                stack = new ArrayList<AbstractSubject>();
                stacks.put(t, stack);
            }
            stack.add(userIdentity);
        }
        for (SubjectStackDelegate d : delegates) {
            d.pushSubject(kernelIdentity, userIdentity);
        }
    }

    /**
     * Removes the top subject of the calling thread's stack; does nothing when it is empty.
     */
    public void popSubject(AbstractSubject kernelIdentity) {
        AbstractSubject top;
        Thread t = Thread.currentThread();
        synchronized (stacks) {
            List<AbstractSubject> stack = stacks.get(t);
            if (stack == null || stack.isEmpty()) {
                return;
            }
            stack.remove(stack.size() - 1);
            if (stack.isEmpty()) {
                stacks.remove(t);
                top = null;
            } else {
                top = stack.get(stack.size() - 1);
            }
        }
        for (SubjectStackDelegate d : delegates) {
            d.popSubject(kernelIdentity, top);
        }
    }

    /**
     * The calling thread's current subject, null when its stack is empty (and no delegate
     * supplies one).
     */
    public AbstractSubject getCurrentSubject(AbstractSubject kernelIdentity) {
        return currentSubject(kernelIdentity, Thread.currentThread());
    }

    /**
     * The current subject of the given thread (the calling thread when null).
     */
    public AbstractSubject getCurrentSubject(AbstractSubject kernelIdentity,
            AuditableThread auditableThread) {
        return currentSubject(kernelIdentity,
                auditableThread == null ? Thread.currentThread() : auditableThread);
    }

    /**
     * The depth of the calling thread's stack.
     */
    public int getSize() {
        synchronized (stacks) {
            List<AbstractSubject> stack = stacks.get(Thread.currentThread());
            return stack == null ? 0 : stack.size();
        }
    }

    private AbstractSubject currentSubject(AbstractSubject kernelIdentity, Thread t) {
        AbstractSubject current = null;
        synchronized (stacks) {
            List<AbstractSubject> stack = stacks.get(t);
            if (stack != null && !stack.isEmpty()) {
                current = stack.get(stack.size() - 1);
            }
        }
        for (SubjectStackDelegate d : delegates) {
            current = d.getCurrentSubject(kernelIdentity, current);
        }
        return current;
    }
}
