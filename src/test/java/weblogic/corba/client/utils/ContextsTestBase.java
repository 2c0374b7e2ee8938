package weblogic.corba.client.utils;

import static weblogic.corba.client.naming.OrbLookupTestBase.freePort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.rmi.Remote;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

import standin.StandInServer;
import weblogic.corba.client.ClientORBInitializer;
import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.iiop.RequestUrl;
import weblogic.rmi.extensions.DisconnectEvent;
import weblogic.rmi.extensions.DisconnectListener;
import weblogic.rmi.extensions.DisconnectMonitor;
import weblogic.rmi.extensions.DisconnectMonitorUnavailableException;
import weblogic.workarea.StringWorkContext;
import weblogic.workarea.WorkContextMap;

/**
 * Work contexts, request URL and version to the stand-in server and a work context back; the
 * disconnect monitor reporting the server's stop. Subclasses pick the client ORB.
 */
public abstract class ContextsTestBase {

    /**
     * With this prefix JNDI resolves the java: scheme through a URL context factory under
     * weblogic.corba.client.naming, which serves the java:comp names both tests use.
     */
    private static Context javaContext() throws Exception {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.URL_PKG_PREFIXES, "weblogic.corba.client.naming");
        return new InitialContext(env);
    }

    /** The stand-in server for disconnectReportedWhenServerStops. */
    public static void main(String[] args) throws Exception {
        // Runs in the child JVM; the parent waits for the ready line, and orb.run blocks until the
        // process is destroyed.
        ORB orb = StandInServer.start(Integer.parseInt(args[0]));
        System.out.println("ready");
        orb.run();
    }

    @Test
    public void contextsTravelWithRequests() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The in-process server prints each request's contexts to System.out, so output is
        // captured with autoflush and the original stream is restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            int port = freePort();
            StandInServer.start(port);
            // Narrowing sends an _is_a request before the map holds anything or the URL is set.
            NamingContextExt root = NamingContextExtHelper.narrow(ORBHelper.getORBHelper()
                    .getORBReference("iiop://127.0.0.1:" + port, new Hashtable<>(), "NameService"));
            WorkContextMap map = (WorkContextMap) javaContext().lookup("java:comp/WorkContextMap");
            map.put("test.key", new StringWorkContext("sent"));
            RequestUrl.set("http://127.0.0.1/test");
            // to_name and new_context run before rebind, so new_context's reply is already in the
            // map when rebind goes out; rebind's reply then overwrites that key, hence "reply to
            // rebind" below.
            root.rebind(root.to_name("contexts"), root.new_context());
            RequestUrl.clear();

            String log = printed.toString();
            // before the map had contexts and the URL was set, only the version went
            assertTrue(log, log.matches("(?s).*contexts of _is_a: version 12\\.2\\.1\\.4\\.0\\R.*"));
            assertTrue(log, log.contains("contexts of rebind: version 12.2.1.4.0 request url "
                    + "http://127.0.0.1/test work contexts {test.key=\"sent\", standin.reply=\"reply to new_context\"}"));
            assertEquals("reply to rebind", map.get("standin.reply").toString());
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void disconnectReportedWhenServerStops() throws Exception {
        // A 200 ms interval gives about three pings within the 600 ms wait below.
        System.setProperty("weblogic.corba.client.ping.interval", "200");
        // a server in its own process: stopping it closes its connections, as a real stop does
        int port = freePort();
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ContextsTestBase.class.getName(), "" + port).start();
        try {
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            ORBHelper.getORBHelper().getORBReference("iiop://127.0.0.1:" + port, new Hashtable<>(), "NameService");
            Remote remote = new ORBWrapper(ORBHelper.getORBHelper().getCurrent().getORB());

            BlockingQueue<DisconnectEvent> events = new ArrayBlockingQueue<>(4);
            BlockingQueue<DisconnectEvent> removedEvents = new ArrayBlockingQueue<>(4);
            DisconnectMonitor fromJndi = (DisconnectMonitor) javaContext().lookup("java:comp/DisconnectMonitor");
            DisconnectMonitor fromInitializer = ClientORBInitializer.getDisconnectMonitor();
            for (DisconnectMonitor monitor : new DisconnectMonitor[] {fromJndi, fromInitializer}) {
                try {
                    monitor.addDisconnectListener(new Remote() {}, events::add);
                    fail("a plain Remote was accepted");
                } catch (DisconnectMonitorUnavailableException expected) {
                }
            }
            // Kept in a variable because removal needs the very instance that was added; a second
            // method reference expression may yield another object.
            DisconnectListener removed = removedEvents::add;
            fromJndi.addDisconnectListener(remote, events::add);
            fromInitializer.addDisconnectListener(remote, removed);
            // Added through one monitor and removed through the other, so the check that
            // removedEvents stays empty relies on both sharing their listeners.
            fromJndi.removeDisconnectListener(remote, removed);
            Thread.sleep(600);              // pings while the server is up report nothing
            assertTrue(events.isEmpty());

            server.destroyForcibly();
            // Killing the child closes its sockets; a failed ping should deliver the event within
            // 20 s, and a timeout's null fails at getRemote.
            DisconnectEvent event = events.poll(20, TimeUnit.SECONDS);
            assertEquals(remote, event.getRemote());
            assertNull(removedEvents.poll(1, TimeUnit.SECONDS));
        } finally {
            server.destroyForcibly();
        }
    }
}
