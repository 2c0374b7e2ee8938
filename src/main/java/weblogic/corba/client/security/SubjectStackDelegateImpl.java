/*
 * Stack delegate that copies each subject change onto the ORBInfo current for the thread, via
 * ORBHelper, so ORB calls run as the stack's top subject. getCurrentSubject passes the stack's
 * value through unchanged. Further delegates are chained through next.
 */
package weblogic.corba.client.security;

import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.corba.j2ee.naming.ORBInfo;
import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.SubjectStackDelegate;

public class SubjectStackDelegateImpl
  implements SubjectStackDelegate
{

  private SubjectStackDelegate next;

  static private final boolean getDebug()
  {
    try {
      return Boolean.getBoolean("weblogic.debug.client.security");
    } catch (Exception e) {
      return false;
    }
  }

  private static final boolean DEBUG = getDebug();

  public AbstractSubject getCurrentSubject(AbstractSubject kernelIdentity,
      AbstractSubject current)
  {
    return current;
  }

  /**
   * Sets the ORBInfo subject to the pushed identity's Subject, or to null for a null identity.
   * Nothing happens when no ORBInfo is current.
   */
  public void pushSubject(
      AbstractSubject kernelIdentity,
      AbstractSubject pushedUserIdentity)
  {
    ORBInfo info = ORBHelper.getORBHelper().getCurrent();
    if (DEBUG)
      p("pushSubject(" + pushedUserIdentity + ") for " + info + " in "
          + Thread.currentThread());

    if (info != null)
      info.setSubject((pushedUserIdentity == null) ? null
          : pushedUserIdentity.getSubject());
  }

  /**
   * Receives the identity that is current after the pop, so the ORBInfo follows the new top of the
   * stack, or null when the stack is empty.
   */
  public void popSubject(
      AbstractSubject kernelIdentity,
      AbstractSubject newUserIdentity)
  {
    ORBInfo info = ORBHelper.getORBHelper().getCurrent();
    if (DEBUG)
      p("popSubject(" + newUserIdentity + ") for " + info + " in "
          + Thread.currentThread());

    if (info != null)
      info.setSubject((newUserIdentity == null) ? null : newUserIdentity
          .getSubject());
  }

  /**
   * Appends at the end of the chain by recursion. A chain of length n takes n calls to add one
   * delegate.
   */
  public void addDelegate(SubjectStackDelegate delegate)
  {
    if (next == null)
      next = delegate;
    else
      next.addDelegate(delegate);
  }

  protected static void p(String s)
  {
    System.err.println("<SubjectStackDelegateImpl> " + s);
  }

}
