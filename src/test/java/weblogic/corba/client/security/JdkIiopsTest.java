/*
 * Tests iiops connections through a local CONNECT proxy and the choice of secure endpoint by
 * IORAdaptor. The static initializer starts the proxy before any test runs. Each accepted
 * connection runs proxy on its own daemon thread. proxy records the request line in connects, then
 * either writes a canned reply from ANSWERS or relays bytes to a loopback port. The tests check
 * three things: a TLS lookup crossed the proxy, bad proxy replies surface as ConnectException, and
 * endpoints come from CSIv2, then CSIv1, then the primary address.
 */
package weblogic.corba.client.security;

import static weblogic.corba.client.naming.OrbLookupTestBase.freePort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.SSL_SEC_TRANS;
import org.omg.CSIIOP.SSL_SEC_TRANSHelper;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.CSIIOP.TransportAddress;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.Encoding;
import org.omg.IOP.TaggedComponent;

import weblogic.corba.client.utils.IORAdaptor;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * iiops with the JDK ORB, through a CONNECT proxy (iiops.ProxyHost/ProxyPort, read when
 * SSLEndPointInfo loads, so set here first): the proxy answers CONNECTs to ports 1 to 3 with
 * the canned lines below and relays the others.
 */
public class JdkIiopsTest extends IiopsTestBase {

    /**
     * Canned replies keyed by requested port: port 1 gets a 502 status, port 2 a status line
     * without a numeric code, port 3 a bare version; every other port is relayed.
     */
    private static final Map<Integer, String> ANSWERS =
            Map.of(1, "HTTP/1.1 502 Bad Gateway", 2, "HTTP/1.1 OK", 3, "HTTP/1.1");
    /**
     * First line of every CONNECT seen, written by proxy threads and read by test threads, hence a
     * concurrent list; it is never cleared, so tests look for an entry rather than count them.
     */
    private static final List<String> connects = new CopyOnWriteArrayList<>();

    static {
        try {
            // Port 0 asks for any free port on loopback, read back through getLocalPort for the
            // property.
            ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            System.setProperty("iiops.ProxyHost", "127.0.0.1");
            System.setProperty("iiops.ProxyPort", Integer.toString(proxy.getLocalPort()));
            // The accept loop runs on a daemon thread so it never holds the JVM open; an accept
            // failure ends it quietly through daemon.
            daemon(() -> {
                while (true) {
                    Socket client = proxy.accept();
                    daemon(() -> proxy(client));
                }
            });
        } catch (IOException e) {
            // Failing to open the proxy socket fails class initialization, so no test here runs
            // without a proxy.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Serves one client; the outer try closes the client socket on every path, including the
     * canned-answer return.
     */
    private static void proxy(Socket client) throws IOException {
        try (client) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            // ISO-8859-1 maps each byte to one char; the request line is kept and header lines are
            // skipped up to the blank line that ends the request head.
            while (!in.readLine().isEmpty()) {
            }
            connects.add(line);
            int port = Integer.parseInt(line.split("[ :]")[2]);
            if (ANSWERS.containsKey(port)) {
                // The reply ends with a blank line as a response head must; returning then closes
                // the client, so the caller sees only this answer.
                client.getOutputStream().write((ANSWERS.get(port) + "\r\n\r\n").getBytes());
                return;
            }
            // The target socket is opened before the 200 reply, so a refused target ends the
            // handler without a success status.
            try (Socket target = new Socket(InetAddress.getLoopbackAddress(), port)) {
                client.getOutputStream().write(
                        "HTTP/1.0 200 Connection established\r\nProxy-agent: test\r\n\r\n".getBytes());
                // Target-to-client copying runs on another daemon thread while this thread copies
                // client-to-target; when the client stream ends, the try blocks close both
                // sockets, which also ends the other copy.
                daemon(() -> target.getInputStream().transferTo(client.getOutputStream()));
                client.getInputStream().transferTo(target.getOutputStream());
            }
        }
    }

    private interface Task {
        void run() throws IOException;
    }

    /**
     * Runs task on a new daemon thread that ends quietly on an IO or runtime exception, so one
     * broken connection affects only its own thread.
     */
    private static void daemon(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException | RuntimeException e) {
                // connection gone or a bad CONNECT line
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Test(timeout = 60000)
    public void lookupOverTlsThroughProxy() throws Exception {
        int port = freePort();
        lookupOverTls(port, "com.sun.corba.se.impl.orb.ORBImpl");
        // The proxy must have logged a CONNECT to exactly this host and port, showing the TLS
        // lookup went through the tunnel.
        assertTrue(connects.toString(), connects.contains("CONNECT 127.0.0.1:" + port + " HTTP/1.1"));
    }

    @Test(timeout = 60000)
    public void proxyStatusOtherThan2xxOrMalformedFails() throws Exception {
        // Ports 1 to 3 all hit ANSWERS, so nothing is relayed; the message must read "HTTP error:
        // 502" for the status reply and "Bad HTTP response" for the two unparsable ones.
        for (int target = 1; target <= 3; target++) {
            try {
                new SSLEndPointInfo("127.0.0.1", target).createSocket(0).close();
                fail("connected through a proxy answering " + ANSWERS.get(target));
            } catch (ConnectException e) {
                assertEquals(target == 1 ? "HTTP error: 502" : "Bad HTTP response", e.getMessage());
            }
        }
    }

    @Test(timeout = 60000)
    public void adaptorPicksCsiv2ThenCsiv1ThenBootstrapAddress() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null arguments select the default key managers, trust managers and random source; the
        // instance only needs to be identifiable by assertSame.
        ctx.init(null, null, null);
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(ORBHelper.SSL_CONTEXT, ctx);
        ORB orb = ORBHelper.getORBHelper().getORB("iiops://127.0.0.1:1", env);
        Codec codec = CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"))
                .create_codec(new Encoding((short) 0, (byte) 1, (byte) 2));

        Any any = orb.create_any();
        TLS_SEC_TRANSHelper.insert(any, new TLS_SEC_TRANS((short) 0, (short) 0, new TransportAddress[] {
            new TransportAddress("127.0.0.3", (short) 65000), new TransportAddress("127.0.0.4", (short) 7002) }));
        AS_ContextSec as = new AS_ContextSec((short) 0, (short) 0, new byte[0], new byte[0]);
        SAS_ContextSec sas = new SAS_ContextSec((short) 0, (short) 0, new ServiceConfiguration[0], new byte[0][], 0);
        // The first mechanism's transport component carries no data, so only the second, holding
        // the encoded TLS_SEC_TRANS, can supply an address.
        CompoundSecMech[] mechs = {
            new CompoundSecMech((short) 0, new TaggedComponent(34, new byte[0]), as, sas),
            new CompoundSecMech((short) 0, new TaggedComponent(36, codec.encode_value(any)), as, sas) };
        any = orb.create_any();
        CompoundSecMechListHelper.insert(any, new CompoundSecMechList(false, mechs));
        TaggedComponent csiv2 = new TaggedComponent(33, codec.encode_value(any));
        any = orb.create_any();
        // (short) 40000 stores -25536; the CSIv1 check expects 40000.
        SSL_SEC_TRANSHelper.insert(any, new SSL_SEC_TRANS((short) 0, (short) 0, (short) 40000));
        TaggedComponent csiv1 = new TaggedComponent(20, codec.encode_value(any));

        // CSIv2 before CSIv1: the first TLS mechanism's first address; ports are unsigned
        check(adaptor("obj", csiv2, csiv1).createSecureSocketInfo(orb), "127.0.0.3", 65000, ctx);
        // CSIv1: the primary host with the component's port
        check(adaptor("obj", null, csiv1).createSecureSocketInfo(orb), "127.0.0.1", 40000, ctx);
        // neither: the primary address with the environment's context, for any key
        check(adaptor("NameService", null, null).createSecureSocketInfo(orb), "127.0.0.1", 1050, ctx);
        check(adaptor("INIT", null, null).createSecureSocketInfo(orb), "127.0.0.1", 1050, ctx);
        check(adaptor("obj", null, null).createSecureSocketInfo(orb), "127.0.0.1", 1050, ctx);
    }

    private static void check(SSLEndPointInfo info, String host, int port, SSLContext ctx) {
        // Host and port are joined into one string so a failure shows both; assertSame demands the
        // very context from the environment.
        assertEquals(host + ":" + port, info.getHost() + ":" + info.getPort());
        assertSame(ctx, info.getContext());
    }

    private static IORAdaptor adaptor(String oid, TaggedComponent c33, TaggedComponent c20) {
        return new IORAdaptor() {
            public TaggedComponent[] getIopComponents(ORB orb, int id) {
                TaggedComponent c = (id == 33) ? c33 : (id == 20) ? c20 : null;
                // An absent component yields an empty array rather than null.
                return (c == null) ? new TaggedComponent[0] : new TaggedComponent[] { c };
            }

            public String getPrimaryHost() {
                return "127.0.0.1";
            }

            public int getPrimaryPort() {
                return 1050;
            }

            public byte[] getOid() {
                return oid.getBytes();
            }

            protected SSLEndPointInfo createSSLEndPointInfo(String host, int port, SSLContext ctx) {
                return new SSLEndPointInfo(host, port, ctx);
            }
        };
    }
}
