/*
 * Part of the stand-in server written for this project (see StandInServer): bi-directional IIOP
 * on the main port. Every connection accepted on the port is run through the project's
 * BiDirSocketImpl, so it carries both directions. A listen point a client advertises in the
 * BI_DIR_IIOP service context (5) is remembered with the connection it came on, and a call this
 * server makes to an object at that address goes over that connection instead of opening a new
 * one. When a name is bound or rebound in the naming service and CALLBACK_NAME then resolves to
 * an object not called before, the server calls its "hello" operation and prints the result.
 */
package standin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.IIOP.BiDirIIOPServiceContextHelper;
import org.omg.IIOP.ListenPoint;
import org.omg.IOP.BI_DIR_IIOP;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

import com.sun.corba.se.spi.legacy.connection.Connection;
import com.sun.corba.se.spi.legacy.interceptor.ORBInitInfoExt;
import com.sun.corba.se.spi.legacy.interceptor.RequestInfoExt;

import weblogic.corba.client.iiop.BiDirServerSocket;
import weblogic.corba.client.iiop.BiDirSocket;
import weblogic.corba.client.iiop.BiDirSocketFactory;
import weblogic.corba.client.iiop.BiDirSocketImpl;
import weblogic.corba.client.jdkorb.JdkBiDirORBSocketFactory;

public class BiDir extends LocalObject implements ORBInitializer, ServerRequestInterceptor {

    /** The name a client binds its callback object under. */
    public static final String CALLBACK_NAME = "BiDirCallback";

    /** Advertised listen point "host:port" -> the connection it came on. */
    static final Map<String, Conn> listenPoints = new ConcurrentHashMap<>();
    /** Server side socket the ORB accepted -> its connection. */
    static final Map<Socket, Conn> connections = new ConcurrentHashMap<>();
    /** Callback objects already called. */
    static final Set<String> called = ConcurrentHashMap.newKeySet();

    private ORB orb;
    private Codec codec;

    /** Adds this part to the server ORB's properties. */
    public static void configure(Properties props) {
        props.put("org.omg.PortableInterceptor.ORBInitializerClass." + BiDir.class.getName(), "true");
        props.put("com.sun.CORBA.legacy.connection.ORBSocketFactoryClass",
                SocketFactory.class.getName());
    }

    public void pre_init(ORBInitInfo info) {
    }

    public void post_init(ORBInitInfo info) {
        try {
            orb = ((ORBInitInfoExt) info).getORB();
            codec = CodecFactoryHelper.narrow(info.resolve_initial_references("CodecFactory"))
                    .create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
            info.add_server_request_interceptor(this);
        } catch (Exception e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    public String name() {
        return "StandInBiDir";
    }

    public void destroy() {
    }

    public void receive_request_service_contexts(ServerRequestInfo ri) {
        byte[] data;
        try {
            data = ri.get_request_service_context(BI_DIR_IIOP.value).context_data;
        } catch (BAD_PARAM none) {
            return;
        }
        Connection connection = ((RequestInfoExt) ri).connection();
        Conn conn = connection == null ? null : connections.get(connection.getSocket());
        if (conn == null) {
            return;
        }
        try {
            for (ListenPoint lp : BiDirIIOPServiceContextHelper.extract(
                    codec.decode_value(data, BiDirIIOPServiceContextHelper.type())).listen_points) {
                String key = lp.host + ":" + (lp.port & 0xffff);
                if (listenPoints.put(key, conn) != conn) {
                    System.out.println("bidir: listen point " + key + " advertised on the connection from "
                            + conn.getServerHost() + ":" + conn.getServerPort());
                }
            }
        } catch (Exception e) {
            System.out.println("bidir: bad BI_DIR_IIOP context: " + e);
        }
    }

    public void receive_request(ServerRequestInfo ri) {
    }

    public void send_reply(ServerRequestInfo ri) {
        if (ri.operation().equals("bind") || ri.operation().equals("rebind")) {
            new Thread(this::callBack, "bidir callback").start();
        }
    }

    public void send_exception(ServerRequestInfo ri) {
    }

    public void send_other(ServerRequestInfo ri) {
    }

    /**
     * Calls hello on the object bound as CALLBACK_NAME, once per object, then unbinds it: that
     * tells the client the call is over and leaves no stale binding.
     */
    private void callBack() {
        try {
            NamingContextExt root = NamingContextExtHelper.narrow(
                    orb.resolve_initial_references("NameService"));
            org.omg.CORBA.Object target = root.resolve_str(CALLBACK_NAME);
            if (!called.add(orb.object_to_string(target))) {
                return;
            }
            try {
                System.out.println("bidir: calling " + CALLBACK_NAME + ".hello");
                Request r = target._request("hello");
                r.add_in_arg().insert_string("hello from the stand-in server");
                r.set_return_type(orb.get_primitive_tc(TCKind.tk_string));
                r.invoke();
                if (r.env().exception() != null) {
                    throw r.env().exception();
                }
                System.out.println("bidir: " + CALLBACK_NAME + ".hello returned \""
                        + r.return_value().extract_string() + "\"");
            } finally {
                root.unbind(root.to_name(CALLBACK_NAME));
            }
        } catch (org.omg.CosNaming.NamingContextPackage.NotFound nf) {
            // nothing bound under the callback name
        } catch (Exception e) {
            System.out.println("bidir: callback failed: " + e);
        }
    }

    /** The server ORB's socket factory: the project's JDK bi-directional one over Factory. */
    public static class SocketFactory extends JdkBiDirORBSocketFactory {
        public SocketFactory() {
            super(new Factory());
        }
    }

    /** Listens on the server port; calls to an advertised listen point use its connection. */
    static class Factory extends BiDirSocketFactory {
        public ServerSocket createServerSocket(int port) throws IOException {
            return new Listener(port, this);
        }

        public Socket createSocket(String host, int port) throws IOException {
            Conn conn = listenPoints.get(host + ":" + port);
            if (conn != null && conn.socket != null && !conn.gone()) {
                conn.used = true;
                System.out.println("bidir: call to " + host + ":" + port + " goes over the connection from "
                        + conn.getServerHost() + ":" + conn.getServerPort());
                return conn.socket;
            }
            return new Socket(host, port);
        }

        public void initializeInterceptor(ORB orb) {
            // the server advertises no listen point
        }
    }

    /**
     * The ORB's server socket: a thread accepts connections on the port and starts a
     * BiDirSocketImpl on each, whose server side the inherited accept() gives to the ORB.
     */
    static class Listener extends BiDirServerSocket {
        private final int port;

        Listener(int port, Factory factory) throws IOException {
            super(port, factory);
            this.port = port;
            Thread t = new Thread(() -> {
                while (!isClosed()) {
                    try {
                        Socket raw = new Socket();
                        implAccept(raw);
                        Conn conn = new Conn(raw, factory);
                        conn.socket = new BiDirSocket(conn, raw.getRemoteSocketAddress());
                    } catch (IOException e) {
                        if (!isClosed()) {
                            System.out.println("bidir: accept failed: " + e);
                        }
                    }
                }
            }, "bidir listener " + port);
            t.setDaemon(true);
            t.start();
        }

        public int getLocalPort() {
            return port;
        }

        protected Socket createSocket(SocketImpl impl) throws IOException {
            Socket s = super.createSocket(impl);
            connections.put(s, ((Conn) impl).conn);
            return s;
        }
    }

    /** A connection (or its server side, then conn is the owner). */
    static class Conn extends BiDirSocketImpl {
        final Conn conn;
        /** The owner's socket: the client side the server's own calls use. */
        volatile Socket socket;
        volatile boolean used;

        Conn(Socket raw, Factory factory) {
            super(raw, factory);
            conn = this;
        }

        Conn(Conn owner) throws IOException {
            super(owner, true);
            conn = owner;
        }

        protected BiDirSocketImpl createServerImpl() throws IOException {
            return new Conn(this);
        }

        protected void close() throws IOException {
            super.close();
            if (conn == this) {
                return;
            }
            connections.values().remove(conn);
            // when the ORB closes the server side, the connection goes unless the server's own
            // calls use it
            if (!conn.used && conn.socket != null) {
                conn.socket.close();
            }
        }

        boolean gone() {
            return isClosed();
        }
    }
}
