package weblogic.transaction;

import javax.naming.Context;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Transaction manager view used when a transaction is imported from another server and handled
 * locally through an XAResource.
 */
public interface InterposedTransactionManager {
  public XAResource getXAResource();
  
  public Transaction getTransaction();
  
  /**
   * Looks up the transaction for the given XA branch identifier, rather than the one bound to the
   * current thread.
   */
  public Transaction getTransaction(Xid xid);
  
  public void setClusterwideRecoveryEnabled(boolean enable);
  
  /**
   * Sets the ssl listen url of the initial context if it was acquired from a client.
   * 
   * @param ctx The initial context from which the url will be acquired.
   */
  public void setSSLURLFromClientInfo(InterposedTransactionManager parent, Context ctx);
}
