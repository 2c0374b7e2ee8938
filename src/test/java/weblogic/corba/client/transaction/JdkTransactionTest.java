/*
 * Runs the shared transaction scenario expecting the JDK ORB, then probes edge cases. One group
 * covers what ORBInfo's transaction slot sends for unusual values. The other covers how the
 * looked-up UserTransaction reports misuse. Each case reads the server output for one request
 * through call.
 */
package weblogic.corba.client.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.junit.Test;

import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.corba.j2ee.naming.ORBInfo;
import weblogic.corba.j2ee.transaction.TransactionManagerImpl;

public class JdkTransactionTest extends TransactionTestBase {

    @Test
    public void transactionWithJdkOrb() throws Exception {
        transactionAroundNamingCall("com.sun.corba.se.impl.orb.ORBImpl");
    }

    @Test
    public void slotValuesThatCarryNoContext() throws Exception {
        ORBInfo info = ORBHelper.getORBHelper().getCurrent();
        // a transaction without a propagation context: the request goes out without one
        info.setTransaction(new TransactionManagerImpl());
        String printed = call();
        // A request inside a transaction prints contexts starting "[0," and an in-transaction
        // line; here neither may appear, just as for a call outside any transaction.
        assertFalse(printed, printed.contains("[0,") || printed.contains("in transaction"));

        // a transaction that cannot travel in the slot
        try {
            // setTransaction must refuse, with SystemException, a UserTransaction that does not
            // implement Serializable.
            info.setTransaction(new NotSerializable());
            fail("a UserTransaction that is not Serializable was put in the slot");
        } catch (SystemException expected) {
        }
        // cleared slot
        info.setTransaction(null);
        printed = call();
        assertFalse(printed, printed.contains("[0,") || printed.contains("in transaction"));
    }

    @Test
    public void userTransactionErrorStates() throws Exception {
        UserTransaction ut = lookupUserTransaction();
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
        // Op lets these method references, which throw checked exceptions, run in one loop; each
        // must throw IllegalStateException while no transaction exists.
        for (Op op : new Op[] {ut::commit, ut::rollback, ut::setRollbackOnly}) {
            try {
                op.run();
                fail("no transaction, yet no IllegalStateException");
            } catch (IllegalStateException expected) {
            }
        }
        try {
            // Before any begin, a timeout of -1 must be refused with SystemException.
            ut.setTransactionTimeout(-1);
            fail("negative timeout accepted");
        } catch (SystemException expected) {
        }

        // begin inside a transaction; the first one stays and is rolled back
        ut.begin();
        try {
            ut.begin();
            fail("nested begin");
        } catch (NotSupportedException expected) {
        }
        // The refused nested begin leaves the first transaction active; rollback then ends it and
        // the server prints it rolled back.
        assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
        ut.rollback();
        assertTrue(printed(), printed().matches("(?s).*transaction tx\\d+ rolled back.*"));
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());

        // commit of a transaction marked rollback only
        ut.begin();
        ut.setRollbackOnly();
        assertEquals(Status.STATUS_MARKED_ROLLBACK, ut.getStatus());
        try {
            ut.commit();
            fail("commit of a rollback-only transaction");
        } catch (RollbackException expected) {
        }
        // A refused commit still ends the transaction: status is back to none and the next naming
        // call carries no transaction.
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
        String after = call();
        assertFalse(after, after.contains("in transaction"));

        // no server to begin with
        ORBInfo info = ORBHelper.getORBHelper().getCurrent();
        // With the current ORBInfo cleared, begin must throw SystemException; the finally puts the
        // saved info back whatever happens.
        ORBHelper.getORBHelper().setCurrent(null);
        try {
            ut.begin();
            fail("begin without a current ORB");
        } catch (SystemException expected) {
        } finally {
            ORBHelper.getORBHelper().setCurrent(info);
        }
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
    }

    private interface Op {
        void run() throws Exception;
    }

    /**
     * A UserTransaction with no-op methods that does not implement Serializable, the one property
     * the slot check depends on.
     */
    private static final class NotSerializable implements UserTransaction {
        public void begin() {
        }

        public void commit() {
        }

        public void rollback() {
        }

        public void setRollbackOnly() {
        }

        public int getStatus() {
            return Status.STATUS_NO_TRANSACTION;
        }

        public void setTransactionTimeout(int seconds) {
        }
    }
}
