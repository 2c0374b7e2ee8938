package example;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.Any;
import org.omg.CORBA.NVList;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.TCKind;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.OrbCreationType;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * Example client for bi-directional IIOP: exports an object, binds it in the server's naming
 * service as BiDirCallback and waits for the server to call it back over the connection the
 * client opened.
 *
 * Usage: BiDirExample <url> [jdk|glassfish]
 */
public class BiDirExample {

    /**
     * The property must be set before any use of ClientORBHelper, so it has to stay the first
     * statement.
     */
    public static void main(String[] args) throws Exception {
        // read when ClientORBHelper loads, so it is set before anything touches that class
        System.setProperty("weblogic.corba.client.bidir", "true");
        // Without arguments the local default URL is used.
        String url = args.length > 0 ? args[0] : "iiop://127.0.0.1:1050";
        // Only the exact word "glassfish" changes the ORB type; "jdk" or any other word keeps the
        // default. The type is set before getORBReference, which is the first call that needs an
        // ORB.
        if (args.length > 1 && args[1].equals("glassfish")) {
            ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
        }

        NamingContextExt root = NamingContextExtHelper.narrow(
                ORBHelper.getORBHelper().getORBReference(url, new Hashtable<>(), "NameService"));
        // Taken after the NameService lookup; the callback below is exported on this ORB.
        ORB orb = ORBHelper.getORBHelper().getCurrent().getORB();
        System.out.println("ORB: " + orb.getClass().getName());

        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        // Until the POA manager is active, calls to the servant are not dispatched, so activate it
        // before the reference is handed to the server.
        poa.the_POAManager().activate();
        Callback callback = new Callback(orb);
        // rebind replaces any earlier BiDirCallback binding, so the example can be rerun against
        // the same server.
        root.rebind(root.to_name("BiDirCallback"), poa.servant_to_reference(callback));
        System.out.println("bound: BiDirCallback");

        // Returns false after 10 s without a call; the polling loop is then skipped.
        boolean called = callback.called.await(10, TimeUnit.SECONDS);
        // the server unbinds the name once the reply to its call has come back
        for (int i = 0; called && bound(root) && i < 50; i++) {
            // Polls at most 50 times at 100 ms, about 5 s, so the ORB stays up while the reply
            // goes back.
            Thread.sleep(100);
        }
        System.out.println(called ? "the server called back over the client's connection"
                : "no callback within 10 seconds");
        // Runs whether or not the callback arrived.
        ORBHelper.getORBHelper().destroyORB(orb);
    }

    /**
     * Only NotFound means unbound; any other naming failure propagates to main.
     */
    private static boolean bound(NamingContextExt root) throws Exception {
        try {
            root.resolve_str("BiDirCallback");
            return true;
        } catch (NotFound nf) {
            return false;
        }
    }

    /** The exported object: hello(in string) returns string. */
    public static class Callback extends DynamicImplementation {
        public final CountDownLatch called = new CountDownLatch(1);
        private final ORB orb;

        public Callback(ORB orb) {
            this.orb = orb;
        }

        /**
         * DSI entry point for every operation on this object. The operation name is not checked,
         * so any call is answered as hello.
         */
        public void invoke(ServerRequest request) {
            // The request's arguments can only be read after they are described. One in-parameter
            // of type string is declared here, and request.arguments fills the Any.
            NVList args = orb.create_list(1);
            Any arg = orb.create_any();
            arg.type(orb.get_primitive_tc(TCKind.tk_string));
            args.add_value("text", arg, ARG_IN.value);
            request.arguments(args);
            System.out.println("callback: " + request.operation() + "(\"" + arg.extract_string() + "\")");
            Any result = orb.create_any();
            // The result is set before the latch is released, so main never goes on before the
            // answer is ready.
            result.insert_string("hello back from the client");
            request.set_result(result);
            // The latch starts at 1, so the first call releases main and later calls do nothing
            // more.
            called.countDown();
        }

        /**
         * The repository id this object claims for any POA and object id.
         */
        public String[] _all_interfaces(POA poa, byte[] oid) {
            return new String[] { "IDL:example/Callback:1.0" };
        }
    }
}
