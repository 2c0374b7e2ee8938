// A small stand-in for the platform class of the same name, written for this project.
package weblogic.transaction;

import javax.transaction.UserTransaction;

/**
 * Gives the UserTransaction of this process. One helper is installed per JVM with
 * setTransactionHelper; until then getTransactionHelper throws IllegalArgumentException.
 */
public abstract class TransactionHelper {

    private static volatile TransactionHelper helper;

    public static TransactionHelper getTransactionHelper() {
        TransactionHelper h = helper;
        if (h == null) {
            throw new IllegalArgumentException("No TransactionHelper has been set");
        }
        return h;
    }

    public static void setTransactionHelper(TransactionHelper h) {
        helper = h;
    }

    public abstract UserTransaction getUserTransaction();
}
