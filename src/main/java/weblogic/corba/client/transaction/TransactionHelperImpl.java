/*
 * Gives thin-client code a UserTransaction by returning the transaction manager that
 * TransactionManagerWrapper holds.
 */
package weblogic.corba.client.transaction;

import javax.transaction.UserTransaction;

import weblogic.corba.j2ee.transaction.TransactionManagerWrapper;
import weblogic.transaction.TransactionHelper;

/**
 * The thin client's TransactionHelper: gives the JVM's UserTransaction.
 */
public final class TransactionHelperImpl extends TransactionHelper {

    public UserTransaction getUserTransaction() {
        return TransactionManagerWrapper.getTransactionManager();
    }
}
