package weblogic.corba.j2ee.transaction;

import javax.transaction.UserTransaction;

/**
 * Holds the one UserTransaction of this JVM, the object bound at java:comp/UserTransaction.
 */
public final class TransactionManagerWrapper {

    /**
     * Created once, when the class initializes; every call returns this same object.
     */
    private static final UserTransaction transactionManager = new TransactionManagerImpl();

    private TransactionManagerWrapper() {
    }

    public static UserTransaction getTransactionManager() {
        return transactionManager;
    }
}
