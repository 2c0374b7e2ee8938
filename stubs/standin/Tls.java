/*
 * Part of the stand-in server written for this project (see StandInServer): the TLS (iiops)
 * listener and an HTTP CONNECT proxy. start(port) runs a second JDK ORB that accepts TLS on port,
 * with a key pair and self-signed certificate for 127.0.0.1 made at start by the JDK's keytool
 * (nothing is kept on disk but the certificate, written to certificateFile(port) for clients to
 * trust). That ORB has its own naming service. The primary address of its references is its plain
 * listener (an ephemeral loopback port); they advertise the TLS address in a CSIv2 component (tag
 * 33 with a TLS_SEC_TRANS transport, tag 36), except those of the naming context bound as "csiv1",
 * which carry a CSIv1 SSL_SEC_TRANS component (tag 20, the port only) instead. startProxy(port)
 * relays CONNECT requests to loopback addresses and prints what it relays.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.SSL_SEC_TRANS;
import org.omg.CSIIOP.SSL_SEC_TRANSHelper;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.CSIIOP.TransportAddress;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TAG_SSL_SEC_TRANS;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.ServantRetentionPolicyValue;

import com.sun.corba.se.impl.interceptors.ORBInitInfoImpl;
import com.sun.corba.se.impl.naming.cosnaming.TransientNameService;
import com.sun.corba.se.impl.naming.cosnaming.TransientNamingContext;
import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.legacy.connection.ORBSocketFactory;
import com.sun.corba.se.spi.legacy.interceptor.IORInfoExt;
import com.sun.corba.se.spi.transport.SocketInfo;

public class Tls extends LocalObject implements ORBInitializer, IORInterceptor {

    /** Name of the POA whose references carry the CSIv1 component. */
    private static final String CSIV1_POA = "CSIv1";

    private static volatile SSLContext context;
    private static volatile X509Certificate certificate;
    private static volatile int tlsPort;

    private ORB orb;
    private Codec codec;

    /**
     * Starts the TLS ORB on the given loopback port, with its naming service and the "csiv1"
     * context, and writes the certificate to certificateFile(port).
     */
    public static ORB start(int port) throws Exception {
        makeKey();
        tlsPort = port;
        certificateFile(port).deleteOnExit();
        Files.writeString(certificateFile(port).toPath(), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n");
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
        props.put("com.sun.CORBA.ORBServerHost", "127.0.0.1");
        props.put("com.sun.CORBA.transport.ORBListenSocket", "SSL:" + port);
        props.put("com.sun.CORBA.legacy.connection.ORBSocketFactoryClass",
                TlsServerSockets.class.getName());
        props.put("org.omg.PortableInterceptor.ORBInitializerClass."
                + StandInServer.Printer.class.getName(), "true");
        props.put("org.omg.PortableInterceptor.ORBInitializerClass." + Tls.class.getName(), "true");
        ORB orb = ORB.init(new String[0], props);
        new TransientNameService((com.sun.corba.se.spi.orb.ORB) orb);

        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        POA poa = root.create_POA(CSIV1_POA, root.the_POAManager(), new org.omg.CORBA.Policy[] {
            root.create_lifespan_policy(LifespanPolicyValue.TRANSIENT),
            root.create_id_assignment_policy(IdAssignmentPolicyValue.SYSTEM_ID),
            root.create_servant_retention_policy(ServantRetentionPolicyValue.RETAIN) });
        TransientNamingContext csiv1 =
                new TransientNamingContext((com.sun.corba.se.spi.orb.ORB) orb, null, poa);
        csiv1.localRoot = poa.id_to_reference(poa.activate_object(csiv1));
        NamingContextExt ns = NamingContextExtHelper.narrow(
                orb.resolve_initial_references("NameService"));
        ns.rebind(ns.to_name("csiv1"), csiv1.localRoot);
        System.out.println("TLS (iiops) listener on 127.0.0.1:" + port + ", its certificate in "
                + certificateFile(port));
        return orb;
    }

    /** Where start(port) writes the certificate, PEM encoded. */
    public static File certificateFile(int port) {
        return new File(System.getProperty("java.io.tmpdir"), "standin-tls-" + port + ".pem");
    }

    public static X509Certificate certificate() {
        return certificate;
    }

    /** The server's TLS context with the key made once per JVM. */
    static SSLContext context() throws Exception {
        makeKey();
        return context;
    }

    /**
     * Makes an RSA key pair and a self-signed certificate for 127.0.0.1 with keytool in a
     * temporary key store that is read and removed at once.
     */
    private static synchronized void makeKey() throws Exception {
        if (context != null) {
            return;
        }
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        char[] pass = Long.toHexString(new java.security.SecureRandom().nextLong()).toCharArray();
        try {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(pass)).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            certificate = (X509Certificate) ks.getCertificate("standin");
            context = ctx;
        } finally {
            store.delete();
        }
    }

    /**
     * The TLS ORB's socket factory: its listen socket of type SSL accepts TLS connections
     * (printing each handshake), the others are plain; it makes no outgoing connections.
     */
    public static class TlsServerSockets implements ORBSocketFactory {

        public ServerSocket createServerSocket(String type, int port) throws IOException {
            if (!type.equals("SSL")) {
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress()) {
                public Socket accept() throws IOException {
                    Socket plain = super.accept();
                    SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket(
                            plain, null, plain.getPort(), true);
                    s.setUseClientMode(false);
                    s.addHandshakeCompletedListener(e -> System.out.println("tls: "
                            + e.getSession().getProtocol() + " connection from "
                            + plain.getRemoteSocketAddress()));
                    return s;
                }
            };
        }

        public SocketInfo getEndPointInfo(ORB orb, IOR ior, SocketInfo socketInfo) {
            return socketInfo;
        }

        /**
         * Unlike the JDK ORB's default socket factory, which opens a plain socket to the given
         * host and port, this factory refuses every outgoing connection, so the TLS ORB can only
         * accept calls and never make them.
         */
        public Socket createSocket(SocketInfo socketInfo) throws IOException {
            throw new IOException("the stand-in's TLS ORB makes no outgoing connections");
        }
    }

    // ORBInitializer and IORInterceptor of the TLS ORB

    public void pre_init(ORBInitInfo info) {
    }

    public void post_init(ORBInitInfo info) {
        try {
            orb = ((ORBInitInfoImpl) info).getORB();
            codec = info.codec_factory().create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
            info.add_ior_interceptor(this);
        } catch (Exception e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    /**
     * Tag 20 (CSIv1 SSL_SEC_TRANS, the port only) for the CSIv1 POA's references, else tag 33: a
     * CSIv2 mechanism list whose one mechanism has a TLS_SEC_TRANS transport (tag 36) with the
     * TLS address. Integrity, confidentiality and trust in target are supported; the first two
     * are required.
     */
    public void establish_components(IORInfo info) {
        try {
            Any any = orb.create_any();
            POA poa = (POA) ((IORInfoExt) info).getObjectAdapter();
            if (CSIV1_POA.equals(poa.the_name())) {
                SSL_SEC_TRANSHelper.insert(any, new SSL_SEC_TRANS((short) 38, (short) 6, (short) tlsPort));
                info.add_ior_component(new TaggedComponent(TAG_SSL_SEC_TRANS.value, codec.encode_value(any)));
                return;
            }
            TLS_SEC_TRANSHelper.insert(any, new TLS_SEC_TRANS((short) 38, (short) 6,
                    new TransportAddress[] { new TransportAddress("127.0.0.1", (short) tlsPort) }));
            TaggedComponent transport = new TaggedComponent(TAG_TLS_SEC_TRANS.value, codec.encode_value(any));
            CompoundSecMech mech = new CompoundSecMech((short) 6, transport,
                    new AS_ContextSec((short) 0, (short) 0, new byte[0], new byte[0]),
                    new SAS_ContextSec((short) 0, (short) 0, new ServiceConfiguration[0],
                            new byte[0][], 0));
            any = orb.create_any();
            CompoundSecMechListHelper.insert(any,
                    new CompoundSecMechList(false, new CompoundSecMech[] { mech }));
            info.add_ior_component(new TaggedComponent(TAG_CSI_SEC_MECH_LIST.value, codec.encode_value(any)));
        } catch (Exception e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    public String name() {
        return "StandInTls";
    }

    public void destroy() {
    }

    /**
     * Starts the HTTP CONNECT proxy on the given loopback port. Each request is answered with
     * 200 and relayed when its target is a loopback address that accepts the connection, else
     * with 403 or 502.
     */
    public static void startProxy(int port) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("CONNECT proxy on 127.0.0.1:" + port);
        daemon(() -> {
            while (true) {
                Socket client = ss.accept();
                daemon(() -> proxy(client));
            }
        });
    }

    private static void proxy(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                client.close();
                return;
            }
            head.write(b);
        }
        String[] line = head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0].split(" ");
        System.out.println("proxy: " + String.join(" ", line));
        int colon = line.length > 1 ? line[1].lastIndexOf(':') : -1;
        Socket target = null;
        String status = "403 Forbidden";
        if (line[0].equals("CONNECT") && colon > 0) {
            try {
                InetAddress host = InetAddress.getByName(line[1].substring(0, colon));
                if (host.isLoopbackAddress()) {
                    target = new Socket(host, Integer.parseInt(line[1].substring(colon + 1)));
                    status = "200 Connection established";
                }
            } catch (IOException | NumberFormatException e) {
                status = "502 Bad Gateway";
            }
        }
        out.write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        System.out.println("proxy: answered " + status);
        if (target == null) {
            client.close();
            return;
        }
        Socket t = target;
        daemon(() -> relay(line[1] + " -> client", t, client));
        relay("client -> " + line[1], client, t);
    }

    private static void relay(String what, Socket from, Socket to) throws IOException {
        long n = 0;
        byte[] buf = new byte[8192];
        try {
            for (int r; (r = from.getInputStream().read(buf)) > 0; n += r) {
                to.getOutputStream().write(buf, 0, r);
            }
        } finally {
            System.out.println("proxy: relayed " + n + " bytes " + what);
            from.close();
            to.close();
        }
    }

    private interface Task {
        void run() throws IOException;
    }

    private static void daemon(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // the connection is gone
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
