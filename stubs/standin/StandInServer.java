/*
 * Stand-in for the application server, written for this project so the thin client has a real
 * peer on loopback. It is not the application server: it runs the JDK ORB with a transient
 * CosNaming service at the corbaloc object key NameService and prints every request it receives
 * with its operation and the ids of the service contexts it carried. main() also starts the
 * other parts (P is the port): transactions, CSIv2 and bidir callbacks on P, cluster replicas on
 * P+1..P+3, TLS on P+4, a CONNECT proxy on P+5, HTTP and HTTPS tunnels on P+6 and P+7.
 *
 * Usage: StandInServer <port> [user:password]
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

import com.sun.corba.se.impl.naming.cosnaming.TransientNameService;

public class StandInServer {

    /**
     * Service context ids the printer looks for: the OMG ids 0 to 31 and the vendor family
     * 0x424541nn that the client interceptors use.
     */
    private static final int[] WATCHED_IDS = watchedIds();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInServer <port> [user:password]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        ORB orb = start(port);
        Security.setUser(args.length > 1 ? args[1] : "demo:demo-password");
        Transactions.start(orb);
        Cluster.start(orb, port);
        Tls.start(port + 4);
        Tls.startProxy(port + 5);
        Tunnel.start(port + 6, port + 7, port);
        Cluster.readCommands(System.in);
        System.out.println("stand-in server listening on 127.0.0.1:" + port);
        orb.run();
    }

    /**
     * Creates the server ORB on the given loopback port with its naming service.
     */
    public static ORB start(int port) {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
        props.put("org.omg.CORBA.ORBInitialHost", "127.0.0.1");
        props.put("com.sun.CORBA.ORBServerHost", "127.0.0.1");
        props.put("com.sun.CORBA.ORBServerPort", Integer.toString(port));
        props.put("org.omg.CORBA.ORBInitialPort", Integer.toString(port));
        props.put("org.omg.PortableInterceptor.ORBInitializerClass."
                + Printer.class.getName(), "true");
        props.put("org.omg.PortableInterceptor.ORBInitializerClass."
                + Transactions.class.getName(), "true");
        props.put("org.omg.PortableInterceptor.ORBInitializerClass."
                + Contexts.class.getName(), "true");
        props.put("org.omg.PortableInterceptor.ORBInitializerClass."
                + Security.class.getName(), "true");
        BiDir.configure(props);
        ORB orb = ORB.init(new String[0], props);
        new TransientNameService((com.sun.corba.se.spi.orb.ORB) orb);
        return orb;
    }

    private static int[] watchedIds() {
        int[] ids = new int[32 + 256];
        for (int i = 0; i < 32; i++) {
            ids[i] = i;
        }
        for (int i = 0; i < 256; i++) {
            ids[32 + i] = 0x42454100 + i;
        }
        return ids;
    }

    /**
     * Registers the request printer on the server ORB.
     */
    public static class Printer extends LocalObject
            implements ORBInitializer, ServerRequestInterceptor {

        public void pre_init(ORBInitInfo info) {
        }

        public void post_init(ORBInitInfo info) {
            try {
                info.add_server_request_interceptor(this);
            } catch (Exception e) {
                throw new org.omg.CORBA.INTERNAL(e.toString());
            }
        }

        public String name() {
            return "StandInRequestPrinter";
        }

        public void destroy() {
        }

        public void receive_request_service_contexts(ServerRequestInfo ri) throws ForwardRequest {
            List<String> ids = new ArrayList<>();
            for (int id : WATCHED_IDS) {
                try {
                    ri.get_request_service_context(id);
                    ids.add(id < 32 ? Integer.toString(id) : "0x" + Integer.toHexString(id));
                } catch (BAD_PARAM notThere) {
                }
            }
            System.out.println("request " + ri.operation() + " contexts " + ids);
        }

        public void receive_request(ServerRequestInfo ri) {
        }

        public void send_reply(ServerRequestInfo ri) {
        }

        public void send_exception(ServerRequestInfo ri) {
        }

        public void send_other(ServerRequestInfo ri) {
        }
    }
}
