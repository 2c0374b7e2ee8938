/*
 * SubjectManager backed by a DelegatingSubjectStack. The stack gets a SubjectStackDelegateImpl at
 * construction, so subject pushes and pops also reach the ORB layer. ensureInitialized installs a
 * new instance when no manager is installed yet.
 */
package weblogic.corba.client.security;

import javax.security.auth.Subject;

import weblogic.kernel.AuditableThread;
import weblogic.security.subject.AbstractSubject;
import weblogic.security.subject.DelegatingSubjectStack;
import weblogic.security.subject.SubjectManager;
import weblogic.security.subject.SubjectProxy;

public class SubjectManagerImpl
  extends SubjectManager
{

  private DelegatingSubjectStack stack = new DelegatingSubjectStack();

  public SubjectManagerImpl()
  {
    //
    // Register the ORB-aware delegate with the stack
    //
    addDelegate();
  }

  public DelegatingSubjectStack getStack()
  {
    return stack;
  }

  /**
   * Each call adds another delegate. The constructor makes one call.
   */
  public void addDelegate()
  {
    stack.addDelegate(new SubjectStackDelegateImpl());
  }

  /**
   * No kernel identity exists in this client; callers pass whatever identity they hold.
   */
  protected AbstractSubject getKernelIdentity()
  {
    return null;
  }

  /**
   * A null stack result becomes SubjectProxy.ANON. The overload below does not substitute and can
   * return null.
   */
  public AbstractSubject getCurrentSubject(AbstractSubject kernelIdentity)
  {
    AbstractSubject sub = stack.getCurrentSubject(kernelIdentity);
    if (sub == null)
      return SubjectProxy.ANON;
    else
      return sub;
  }

  public AbstractSubject getCurrentSubject(AbstractSubject kernelIdentity,
      AuditableThread auditableThread)
  {
    return stack.getCurrentSubject(kernelIdentity, auditableThread);
  }

  public void pushSubject(AbstractSubject kernelIdentity, AbstractSubject userIdentity)
  {
    stack.pushSubject(kernelIdentity, userIdentity);
  }

  public void popSubject(AbstractSubject kernelIdentity)
  {
    stack.popSubject(kernelIdentity);
  }

  public int getSize()
  {
    return stack.getSize();
  }

  protected AbstractSubject createAbstractSubject(Subject subject)
  {
    return new SubjectProxy(subject);
  }

  /**
   * Returns false when this call installed the manager, and true when one was already installed.
   * Being synchronized, two callers through this method cannot both install.
   */
  public static synchronized boolean ensureInitialized()
  {
    if (!subjectManagerInstalled()) {
      setSubjectManager(new SubjectManagerImpl());

      return false;
    } else
      return true;
  }

  public AbstractSubject getAnonymousSubject()
  {
    return SubjectProxy.ANON;
  }

  public static final boolean isSubjectManagerInstalled()
  {
    return subjectManagerInstalled();
  }

}
