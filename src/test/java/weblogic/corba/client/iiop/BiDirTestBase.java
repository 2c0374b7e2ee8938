package weblogic.corba.client.iiop;

import static weblogic.corba.client.naming.OrbLookupTestBase.freePort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import example.BiDirExample;
import standin.BiDir;
import standin.StandInServer;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * The bi-directional job as a user runs it: with the bidir switch on, the client exports an
 * object, binds it where the stand-in server calls it back, and the call comes over the
 * client's own connection; when the server goes away the disconnect monitor's listener marks
 * the peer gone. Each ORB's test class runs in its own JVM.
 */
public abstract class BiDirTestBase {

    static {
        // read when ClientORBHelper loads
        System.setProperty("weblogic.corba.client.bidir", "true");
        // A short ping interval, so the failed ping after the server shuts down comes well within
        // waitFor's limit.
        System.setProperty("weblogic.corba.client.ping.interval", "200");
    }

    /** The ORB's legacy socket factory. */
    protected abstract Object socketFactory(ORB orb);

    protected void callbackOverOwnConnection() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush is on so that printed.toString() sees each println as soon as it is made.
        System.setOut(new PrintStream(printed, true));
        try {
            int port = freePort();
            ORB server = StandInServer.start(port);
            NamingContextExt root = NamingContextExtHelper.narrow(ORBHelper.getORBHelper()
                    .getORBReference("iiop://127.0.0.1:" + port, new Hashtable<>(), "NameService"));
            ORB orb = ORBHelper.getORBHelper().getCurrent().getORB();
            POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            poa.the_POAManager().activate();
            BiDirExample.Callback callback = new BiDirExample.Callback(orb);
            root.rebind(root.to_name(BiDir.CALLBACK_NAME), poa.servant_to_reference(callback));

            // await returns false after 10 seconds instead of throwing, and the assertion turns
            // that into a failure.
            assertTrue("no callback", callback.called.await(10, TimeUnit.SECONDS));
            // The latch can be counted down before the server prints what hello returned, so this
            // polls instead of checking once.
            waitFor(() -> printed.toString().contains(
                    BiDir.CALLBACK_NAME + ".hello returned \"hello back from the client\""));
            BiDirSocketFactory factory = ((BiDirORBSocketFactory) socketFactory(orb)).factory;
            int advertised = factory.getLocalAddress().getPort();
            assertTrue(printed.toString(), printed.toString().contains("call to 127.0.0.1:" + advertised
                    + " goes over the connection from 127.0.0.1:"));
            // nothing connected to the advertised port
            Field f = BiDirSocketFactory.class.getDeclaredField("dummySocket");
            f.setAccessible(true);
            ServerSocket listenPoint = (ServerSocket) f.get(factory);
            assertEquals(advertised, listenPoint.getLocalPort());
            // With a 200 ms timeout, accept either gets a stray connection and fails the test, or
            // throws SocketTimeoutException, which is the pass.
            listenPoint.setSoTimeout(200);
            try {
                listenPoint.accept();
                fail("a connection came to the advertised listen point");
            } catch (SocketTimeoutException expected) {
            }

            // the server goes away: the ping fails, the listener marks the peer gone, and the
            // connection's reader is gone
            server.shutdown(true);
            server.destroy();
            // Each stage is polled, because the ping, the listener and the reader thread's exit
            // all run on other threads.
            waitFor(factory::isPeerGone);
            waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
                    t -> t.getName().equals("BiDirSocketImpl reader /127.0.0.1:" + port)));
            ORBHelper.getORBHelper().destroyORB(orb);
        } finally {
            System.setOut(out);
        }
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds in all. The final check asserts on a fresh
     * read, so a condition that turns true on the last round still passes.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
