/*
 * Runs one naming call inside a client transaction and one after it. The NameService is fetched
 * first, which gives the thin client's ORB. UserTransaction is then looked up through JNDI with
 * the weblogic.corba.client.naming URL prefix, and begin, a list call, commit and a second list
 * call run in that order.
 */
package example;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.OrbCreationType;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * Example client: gets the UserTransaction from java:comp/UserTransaction, begins a transaction,
 * makes a naming call inside it, commits, and makes a naming call outside it.
 *
 * Usage: TransactionExample <url> [jdk|glassfish]
 */
public class TransactionExample {

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "iiop://127.0.0.1:1050";
        if (args.length > 1 && args[1].equals("glassfish")) {
            ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
        }
        NamingContextExt root = NamingContextExtHelper.narrow(
                ORBHelper.getORBHelper().getORBReference(url, new Hashtable<>(), "NameService"));
        System.out.println("ORB: " + ORBHelper.getORBHelper().getCurrent().getORB().getClass().getName());

        Hashtable<String, Object> env = new Hashtable<>();
        // Without this prefix JNDI has no factory for java: URLs and the lookup below fails.
        env.put(Context.URL_PKG_PREFIXES, "weblogic.corba.client.naming");
        UserTransaction ut = (UserTransaction) new InitialContext(env).lookup("java:comp/UserTransaction");

        ut.begin();
        // The value is a javax.transaction.Status code; STATUS_ACTIVE is 0, so 0 is expected right
        // after begin.
        System.out.println("begin: status " + ut.getStatus() + " (0 = active)");
        // The returned bindings are thrown away; the call only has to be made while the
        // transaction is active.
        root.list(10, new BindingListHolder(), new BindingIteratorHolder());
        System.out.println("list called inside the transaction");
        ut.commit();
        // After commit the thread has no transaction, so STATUS_NO_TRANSACTION (6) is expected and
        // the next list runs outside any transaction.
        System.out.println("commit: status " + ut.getStatus() + " (6 = no transaction)");
        root.list(10, new BindingListHolder(), new BindingIteratorHolder());
        System.out.println("list called outside a transaction");
        ORBHelper.getORBHelper().destroyORB(ORBHelper.getORBHelper().getCurrent().getORB());
    }
}
