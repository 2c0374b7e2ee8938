package weblogic.corba.j2ee.transaction;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;
import org.omg.CosTransactions.Unavailable;

import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.corba.j2ee.naming.ORBInfo;

/**
 * The client's UserTransaction, backed by the server's CosTransactions service.
 * <p>
 * The instance bound at java:comp/UserTransaction holds no transaction: every instance works on
 * the calling thread's transaction. begin() asks the TransactionFactory of the server that the
 * thread's current ORB talks to for a transaction, and makes a new instance holding its
 * propagation context, terminator and coordinator; that instance becomes the thread's
 * transaction and is set in the ORB's PICurrent slot (ORBInfo.setTransaction), from where the
 * TransactionInterceptor sends get_txcontext() with each request.
 * <p>
 * The CORBA references cannot be serialized, so they are transient. If an ORB copies the slot
 * value by marshalling it, the copy resolves (readResolve) to the live instance with the same id.
 */
public class TransactionManagerImpl implements UserTransaction, Serializable {

    private static final long serialVersionUID = 1L;

    private static final boolean DEBUG = getDebug();

    /** Object key of the server's CosTransactions TransactionFactory. */
    private static final String FACTORY_KEY = "TransactionFactory";

    /** The calling thread's transaction. */
    private static final ThreadLocal<TransactionManagerImpl> current = new ThreadLocal<TransactionManagerImpl>();
    /** The calling thread's timeout in seconds for the transactions it begins; 0 is the server's default. */
    private static final ThreadLocal<Integer> timeout = new ThreadLocal<Integer>();
    /** The transactions begun and not yet ended, by id. */
    private static final Map<Long, TransactionManagerImpl> active = new ConcurrentHashMap<Long, TransactionManagerImpl>();
    private static final AtomicLong lastId = new AtomicLong();

    /** 0 for an instance that holds no transaction. */
    private final long id;
    /**
     * These are null in a marshalled copy that readResolve could not match to a live transaction.
     */
    private transient PropagationContext context;
    private transient Terminator terminator;
    private transient Coordinator coordinator;
    /** The ORB whose slot holds this transaction. */
    private transient ORBInfo info;

    /**
     * The instance bound in JNDI. Id 0 marks an instance that holds no transaction.
     */
    public TransactionManagerImpl() {
        this.id = 0;
    }

    private TransactionManagerImpl(PropagationContext context, Terminator terminator,
                                   Coordinator coordinator, ORBInfo info) {
        // Ids start at 1, so 0 never names a real transaction.
        this.id = lastId.incrementAndGet();
        this.context = context;
        this.terminator = terminator;
        this.coordinator = coordinator;
        this.info = info;
    }

    /**
     * The propagation context of the transaction this instance holds, or null.
     */
    public PropagationContext get_txcontext() {
        return context;
    }

    //----------------------------[ UserTransaction ]----------------------------

    public void begin() throws NotSupportedException, SystemException {
        // Only one transaction per thread. The check needs no server call.
        if (current.get() != null) {
            throw new NotSupportedException("The thread already has a transaction; nested transactions are not supported");
        }
        ORBInfo orbInfo = ORBHelper.getORBHelper().getCurrent();
        if (orbInfo == null) {
            throw new SystemException("No server to begin a transaction with: create an InitialContext first");
        }
        TransactionManagerImpl tx;
        try {
            String url = "corbaloc:iiop:1.2@" + hostPort(orbInfo.getKey()) + "/" + FACTORY_KEY;
            if (DEBUG) {
                p("begin() at " + url);
            }
            TransactionFactory factory =
                TransactionFactoryHelper.unchecked_narrow(orbInfo.getORB().string_to_object(url));
            Integer seconds = timeout.get();
            // The timeout is per thread and read only here, so setTransactionTimeout affects only
            // later begin() calls on that thread.
            Control control = factory.create(seconds == null ? 0 : seconds.intValue());
            Coordinator coord = control.get_coordinator();
            tx = new TransactionManagerImpl(coord.get_txcontext(), control.get_terminator(), coord, orbInfo);
        } catch (Unavailable u) {
            throw systemException("Transaction unavailable", u);
        } catch (org.omg.CORBA.SystemException se) {
            throw systemException("Cannot begin a transaction", se);
        }
        // Registered before it goes into the slot, so a copy marshalled from the slot resolves to
        // this instance.
        active.put(tx.id, tx);
        current.set(tx);
        try {
            orbInfo.setTransaction(tx);
        } catch (SystemException se) {
            // If the slot cannot be set, the thread's transaction is cleared and the server's
            // transaction rolled back. A rollback failure is ignored, and the original exception
            // is thrown.
            end(tx);
            try {
                tx.terminator.rollback();
            } catch (org.omg.CORBA.SystemException ignore) {
            }
            throw se;
        }
    }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
                                SecurityException, IllegalStateException, SystemException {
        TransactionManagerImpl tx = getTransaction();
        try {
            // true asks the server to report heuristic outcomes as HeuristicMixed or
            // HeuristicHazard.
            tx.terminator.commit(true);
        } catch (TRANSACTION_ROLLEDBACK tr) {
            throw (RollbackException) new RollbackException("Transaction rolled back").initCause(tr);
        } catch (HeuristicMixed hm) {
            throw (HeuristicMixedException) new HeuristicMixedException("Heuristic mixed outcome").initCause(hm);
        } catch (HeuristicHazard hh) {
            // some outcomes are not known: they may be mixed
            throw (HeuristicMixedException) new HeuristicMixedException("Heuristic hazard").initCause(hh);
        } catch (NO_PERMISSION np) {
            throw (SecurityException) new SecurityException("Not allowed to commit").initCause(np);
        } catch (org.omg.CORBA.SystemException se) {
            throw systemException("Commit failed", se);
        } finally {
            // The thread loses the transaction whatever the outcome, so a rollback() after a
            // failed commit throws IllegalStateException.
            end(tx);
        }
    }

    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        TransactionManagerImpl tx = getTransaction();
        try {
            tx.terminator.rollback();
        } catch (TRANSACTION_ROLLEDBACK tr) {
            // already rolled back
        } catch (NO_PERMISSION np) {
            throw (SecurityException) new SecurityException("Not allowed to roll back").initCause(np);
        } catch (org.omg.CORBA.SystemException se) {
            throw systemException("Rollback failed", se);
        } finally {
            end(tx);
        }
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        TransactionManagerImpl tx = getTransaction();
        try {
            // The transaction stays on the thread until commit() or rollback().
            tx.coordinator.rollback_only();
        } catch (Inactive in) {
            throw (IllegalStateException) new IllegalStateException("Transaction is no longer active").initCause(in);
        } catch (org.omg.CORBA.SystemException se) {
            throw systemException("setRollbackOnly failed", se);
        }
    }

    public int getStatus() throws SystemException {
        // With no transaction, no server call is made.
        TransactionManagerImpl tx = current.get();
        if (tx == null) {
            return Status.STATUS_NO_TRANSACTION;
        }
        try {
            // The CosTransactions Status values are numbered as the JTA Status constants.
            return tx.coordinator.get_status().value();
        } catch (org.omg.CORBA.SystemException se) {
            throw systemException("getStatus failed", se);
        }
    }

    public void setTransactionTimeout(int seconds) throws SystemException {
        // Zero is accepted and means the server's default.
        if (seconds < 0) {
            throw new SystemException("Negative transaction timeout: " + seconds);
        }
        timeout.set(seconds);
    }

    //-------------------------------[ private ]-------------------------------

    private static TransactionManagerImpl getTransaction() {
        TransactionManagerImpl tx = current.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction on this thread");
        }
        return tx;
    }

    /**
     * Takes the transaction off the thread and out of its ORB's slot.
     */
    private static void end(TransactionManagerImpl tx) {
        // tx always comes from the calling thread, through getTransaction or begin, so clearing
        // this thread's value removes exactly tx.
        current.remove();
        active.remove(tx.id);
        try {
            // A failure to clear the slot is only logged, so commit and rollback report their own
            // outcome.
            tx.info.setTransaction(null);
        } catch (SystemException se) {
            if (DEBUG) {
                p("could not clear the transaction slot: " + se);
            }
        }
    }

    /** "iiop://host:port" -> "host:port". */
    private static String hostPort(String key) {
        int i = key.indexOf("://");
        String hp = i < 0 ? key : key.substring(i + 3);
        int slash = hp.indexOf('/');
        return slash < 0 ? hp : hp.substring(0, slash);
    }

    private static SystemException systemException(String msg, Exception cause) {
        if (DEBUG) {
            p(msg + ": " + cause);
        }
        SystemException se = new SystemException(msg + ": " + cause);
        // initCause is used because this SystemException has no constructor that takes a cause.
        se.initCause(cause);
        return se;
    }

    /**
     * A copy made by marshalling stands for the live transaction with the same id, if any.
     */
    private Object readResolve() {
        // For id 0, or a transaction that has already ended, the copy itself is returned with its
        // transient references null.
        TransactionManagerImpl live = id == 0 ? null : active.get(id);
        return live != null ? live : this;
    }

    public String toString() {
        return id == 0 ? "TransactionManagerImpl" : "TransactionManagerImpl[tx " + id + "]";
    }

    private static boolean getDebug() {
        try {
            return Boolean.getBoolean("weblogic.debug.client.ots");
        } catch (Exception e) {
            return false;
        }
    }

    protected static void p(String msg) {
        System.err.println("<TransactionManagerImpl> " + msg);
    }
}
