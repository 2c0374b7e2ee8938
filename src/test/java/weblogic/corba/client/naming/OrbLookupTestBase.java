package weblogic.corba.client.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Hashtable;

import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextHelper;

import standin.StandInServer;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * The lookup job as a user runs it: ORBHelper.getORBHelper().getORBReference on a two-address
 * URL whose first address is down, then naming calls on the stand-in server.
 */
public abstract class OrbLookupTestBase {

    /** A loopback port that was free a moment ago. */
    public static int freePort() throws Exception {
        // The socket is closed on return, so another process can take the port before the caller
        // binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    protected void lookupThroughHelper(String orbClass) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            int port = freePort();
            // Freed and never listened on, so connecting to the first address of the URL fails and
            // the helper must move on to port.
            int down = freePort();
            StandInServer.start(port);

            ORBHelper helper = ORBHelper.getORBHelper();
            assertTrue(helper instanceof ClientORBHelper);
            NamingContextExt root = NamingContextExtHelper.narrow(helper.getORBReference(
                    "iiop://127.0.0.1:" + down + ",127.0.0.1:" + port, new Hashtable<>(), "NameService"));
            root.rebind(root.to_name("lookup"), root.new_context());
            assertTrue(root.resolve_str("lookup")._is_a(NamingContextHelper.id()));

            // The current entry is keyed by the one address that worked, not by the whole
            // two-address URL.
            assertEquals("iiop://127.0.0.1:" + port, helper.getCurrent().getKey());
            assertEquals(orbClass, helper.getCurrent().getORB().getClass().getName());
            // the version context of VersionInterceptor reached the server
            assertTrue(printed.toString(), printed.toString().matches(
                    "(?s).*request rebind contexts \\[[^]]*0x4245410f.*"));
        } finally {
            System.setOut(out);
        }
    }
}
