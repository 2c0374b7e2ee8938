/*
 * Gives each transaction test a new StandInServer and a NameService reference, and captures
 * everything the server prints. startServer swaps System.out for a buffer before starting the
 * server, and restoreOut puts it back after each test. printed returns the whole buffer, while
 * call returns only what one list request added.
 */
package weblogic.corba.client.transaction;

import static weblogic.corba.client.naming.OrbLookupTestBase.freePort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.After;
import org.junit.Before;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import standin.StandInServer;
import standin.Transactions;
import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.transaction.TransactionHelper;

/**
 * The transaction job as a user runs it against the stand-in server: the UserTransaction from
 * java:comp/UserTransaction, begin, a naming call the server sees inside the transaction, commit,
 * a naming call outside it. The server's printout is captured.
 */
public abstract class TransactionTestBase {

    /**
     * Group 1 captures the transaction id from the in-transaction line so the matching committed
     * line can be found.
     */
    private static final Pattern IN_TX = Pattern.compile("request list in transaction (tx\\d+)\n");

    /**
     * JUnit makes a new instance per test method, so this buffer starts empty for each test.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;
    protected NamingContextExt root;

    @Before
    public void startServer() throws Exception {
        out = System.out;
        // Redirected before the server starts so nothing it prints is missed; autoflush passes
        // each println through at once.
        System.setOut(new PrintStream(printed, true));
        int port = freePort();
        ORB server = StandInServer.start(port);
        Transactions.start(server);
        root = NamingContextExtHelper.narrow(ORBHelper.getORBHelper().getORBReference(
                "iiop://127.0.0.1:" + port, new Hashtable<>(), "NameService"));
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    protected static UserTransaction lookupUserTransaction() throws Exception {
        Hashtable<String, Object> env = new Hashtable<>();
        // With this prefix JNDI looks for the java: URL context factory under
        // weblogic.corba.client.naming, which resolves java:comp/UserTransaction.
        env.put(Context.URL_PKG_PREFIXES, "weblogic.corba.client.naming");
        return (UserTransaction) new InitialContext(env).lookup("java:comp/UserTransaction");
    }

    /**
     * Makes a naming call and returns what the server printed for it.
     */
    protected String call() {
        // The size before the request marks where its output starts: with 120 bytes already
        // printed, substring(120) returns only what this list request added.
        int mark = printed.size();
        root.list(10, new BindingListHolder(), new BindingIteratorHolder());
        return printed.toString().substring(mark);
    }

    protected String printed() {
        return printed.toString();
    }

    protected void transactionAroundNamingCall(String orbClass) throws Exception {
        assertEquals(orbClass, ORBHelper.getORBHelper().getCurrent().getORB().getClass().getName());
        UserTransaction ut = lookupUserTransaction();
        // The looked-up object must be the same instance TransactionHelper hands out.
        assertSame(ut, TransactionHelper.getTransactionHelper().getUserTransaction());
        // the lookup went out with an empty slot
        assertFalse(printed(), printed().contains("in transaction"));

        ut.begin();
        assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
        String inside = call();
        Matcher m = IN_TX.matcher(inside);
        // find must succeed before group(1) is used below; && skips contains if it fails.
        assertTrue(inside, m.find() && inside.contains("request list contexts [0,"));
        ut.commit();
        assertTrue(printed(), printed().contains("transaction " + m.group(1) + " committed"));
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());

        String outside = call();
        // After commit a request still prints a contexts list, but none starting with 0 and no
        // transaction line.
        assertTrue(outside, outside.contains("request list contexts [")
                && !outside.contains("[0,") && !outside.contains("in transaction"));
    }
}
