/*
 * Demonstrates client-side context features on an ORB created by fetching the server's
 * NameService. The IIOP reference supplies the ORB, and a JNDI InitialContext with the
 * weblogic.corba.client.naming URL prefix resolves java:comp names. A work context is put and the
 * request URL set before one rebind, and the reply's entry is read afterwards. Every java:comp
 * entry is then resolved by its full name, and the DisconnectMonitor is used to wait for the
 * server to go away.
 */
package example;

import java.rmi.Remote;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.OrbCreationType;
import weblogic.corba.client.utils.ORBWrapper;
import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.iiop.RequestUrl;
import weblogic.rmi.extensions.DisconnectMonitor;
import weblogic.rmi.extensions.DisconnectMonitorUnavailableException;
import weblogic.workarea.StringWorkContext;
import weblogic.workarea.WorkContextMap;

/**
 * Example client: puts a work context and sets the request URL, makes a naming call, reads the
 * work context of the reply, resolves every java:comp name and waits (up to 60 s) for the
 * disconnect monitor to report that the server stopped.
 *
 * Usage: ContextExample <url> [jdk|glassfish]
 */
public class ContextExample {

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "iiop://127.0.0.1:1050";
        if (args.length > 1 && args[1].equals("glassfish")) {
            ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
        }
        NamingContextExt root = NamingContextExtHelper.narrow(
                ORBHelper.getORBHelper().getORBReference(url, new Hashtable<>(), "NameService"));
        // Used later for two things: the ORB wrapped for the disconnect listener and the ORB
        // destroyed at the end.
        ORB orb = ORBHelper.getORBHelper().getCurrent().getORB();
        System.out.println("ORB: " + orb.getClass().getName());

        Hashtable<String, Object> env = new Hashtable<>();
        // JNDI takes the java scheme's URL context factory from this package prefix, so java:comp
        // lookups go to the thin client's naming classes.
        env.put(Context.URL_PKG_PREFIXES, "weblogic.corba.client.naming");
        Context ctx = new InitialContext(env);

        WorkContextMap map = (WorkContextMap) ctx.lookup("java:comp/WorkContextMap");
        // Put before the rebind so the entry exists when that call is made; the reply's entries
        // are read only after the call returns.
        map.put("example.user", new StringWorkContext("hello from the client"));
        // Set just before the rebind and cleared right after it, so only that one call is made
        // with the URL set.
        RequestUrl.set("http://127.0.0.1/example/request");
        // Any naming call would do; rebind replaces an existing binding, so running the example
        // twice does not fail with AlreadyBound.
        root.rebind(root.to_name("context-example"), root.new_context());
        System.out.println("reply work context standin.reply: " + map.get("standin.reply"));
        RequestUrl.clear();

        NamingEnumeration<NameClassPair> names = ctx.list("java:comp");
        while (names.hasMore()) {
            // Names from list are relative to java:comp, so the prefix is added back before each
            // lookup.
            String name = "java:comp/" + names.next().getName();
            System.out.println("resolved " + name + ": " + ctx.lookup(name).getClass().getName());
        }

        DisconnectMonitor monitor = (DisconnectMonitor) ctx.lookup("java:comp/DisconnectMonitor");
        try {
            // The listener is added on a bare anonymous Remote, which the monitor cannot watch;
            // the exception is caught and printed so the real registration below still runs.
            monitor.addDisconnectListener(new Remote() {}, e -> {});
        } catch (DisconnectMonitorUnavailableException e) {
            System.out.println("not watchable: " + e.getMessage());
        }
        CountDownLatch down = new CountDownLatch(1);
        monitor.addDisconnectListener(new ORBWrapper(orb), e -> {
            System.out.println("DisconnectEvent for " + e.getRemote());
            down.countDown();
        });
        System.out.println("watching the server: stop it to see the DisconnectEvent (waiting up to 60 s)");
        // await returns false on timeout, and the ORB is destroyed in both cases.
        if (!down.await(60, TimeUnit.SECONDS)) {
            System.out.println("no disconnect within 60 s");
        }
        ORBHelper.getORBHelper().destroyORB(orb);
    }
}
