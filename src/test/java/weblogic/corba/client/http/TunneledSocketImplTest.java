/*
 * Drives TunneledSocketImpl and TunneledSocket against a JDK HttpServer in the same process that
 * plays the tunnel end point. The handler records each request's headers, query and body in seen,
 * keyed by servlet name. It answers with the next Reply queued in script, or with RETRY after a
 * short pause when that queue is empty. Tests queue replies before the call that uses them, then
 * read seen by index to check what the client sent. Each test gets a fresh server on an ephemeral
 * port.
 */
package weblogic.corba.client.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * TunneledSocketImpl against a scripted tunnel end point: each request takes the next scripted
 * reply for its servlet (ClientLogin, ClientSend, ClientRecv); with none left the reply is RETRY.
 */
public class TunneledSocketImplTest {

    static {
        // read when TunneledSocketImpl loads
        System.setProperty("weblogic.corba.client.customHeaders", "X-A=1; X-B = two");
    }

    /** A reply: body, then header name/value pairs. */
    record Reply(byte[] body, String... headers) {
    }

    /**
     * Per-servlet FIFO queues of replies; concurrent because handlers run on a pool thread while
     * the test thread adds to them.
     */
    private final Map<String, ConcurrentLinkedQueue<Reply>> script = new ConcurrentHashMap<>();
    /**
     * Per-servlet requests in arrival order, each with Query and Body added as extra header
     * entries.
     */
    private final Map<String, List<Headers>> seen = new ConcurrentHashMap<>();
    private HttpServer server;
    private TunneledSocketFactory factory;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/bea_wls_internal/iiop/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The servlet name runs from after /iiop/ to the last slash; for
            // /bea_wls_internal/iiop/ClientSend/x this gives ClientSend.
            String op = path.substring(path.indexOf("/iiop/") + 6, path.lastIndexOf('/'));
            Headers h = new Headers();
            h.putAll(ex.getRequestHeaders());
            h.add("Query", ex.getRequestURI().getRawQuery());
            h.add("Body", new String(ex.getRequestBody().readAllBytes()));
            seen.computeIfAbsent(op, k -> new ArrayList<>()).add(h);
            Reply r = queue(op).poll();
            if (r == null) {
                // An empty queue waits 50 ms before answering RETRY, so a polling receive loop
                // does not spin while the test is still queuing replies.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                r = new Reply(new byte[0], "WL-Result", "RETRY");
            }
            for (int i = 0; i < r.headers.length; i += 2) {
                ex.getResponseHeaders().add(r.headers[i], r.headers[i + 1]);
            }
            // A length of -1 tells HttpServer there is no body; otherwise a fixed-length body is
            // sent.
            ex.sendResponseHeaders(200, r.body.length == 0 ? -1 : r.body.length);
            ex.getResponseBody().write(r.body);
            ex.close();
        });
        server.start();
        // Fixes the timeout at 5000 and points the factory's tunnel host and port straight at this
        // server.
        factory = new TunneledSocketFactory() {
            public int getTimeout() {
                return 5000;
            }
        };
        factory.tunnelHost = "127.0.0.1";
        factory.tunnelPort = server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ConcurrentLinkedQueue<Reply> queue(String op) {
        return script.computeIfAbsent(op, k -> new ConcurrentLinkedQueue<>());
    }

    private void reply(String op, String... headers) {
        queue(op).add(new Reply(new byte[0], headers));
    }

    /**
     * A ProtocolException must be thrown and its message must contain text; any other IOException
     * propagates and fails the test.
     */
    private static void assertProtocolException(String text, IORunnable r) throws IOException {
        try {
            r.run();
            fail("no ProtocolException");
        } catch (ProtocolException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    interface IORunnable {
        void run() throws IOException;
    }

    @Test
    public void loginAndSendResultHandling() throws Exception {
        TunneledSocketImpl impl = new TunneledSocketImpl(factory, "127.0.0.1", 7001);
        // Login failures in order: no WL-Result header, then a non-OK result quoted in the
        // message, then OK without a Conn-Id.
        reply("ClientLogin");
        assertProtocolException("result unspecified", impl::connectInternal);
        reply("ClientLogin", "WL-Result", "FAIL");
        assertProtocolException("result not OK, result: 'FAIL'", impl::connectInternal);
        reply("ClientLogin", "WL-Result", "OK");
        assertProtocolException("connection ID", impl::connectInternal);
        // Fourth login: OK, with a Conn-Id containing a space, a WL-Dest, and a body the client
        // accepts.
        queue("ClientLogin").add(new Reply(new byte[] { 0, 0, 0, 1, 0, 2, 'H', 'L', 0, 2, '1', '2' },
                "WL-Result", "OK", "Conn-Id", "c 1", "WL-Dest", "d1"));
        impl.connectInternal();
        // Index 3 is the fourth login request, the one that succeeded.
        Headers login = seen.get("ClientLogin").get(3);
        assertTrue(login.getFirst("Query"), login.getFirst("Query").matches(
                "wl-login=http\\+dummy\\+WLREQS\\+12\\.2\\.1\\.4\\.0\\+dummy\\+%0A&rand=\\d+&HL=12"));
        // The custom headers from the static block arrive trimmed, so " two" is sent as "two".
        assertEquals("1", login.getFirst("X-A"));
        assertEquals("two", login.getFirst("X-B"));

        byte[] msg = "GIOP-bytes".getBytes();
        reply("ClientSend");
        // Send failures match the login ones, except that a non-OK result's message also names the
        // connection id.
        assertProtocolException("result unspecified", () -> impl.write(msg, 0, msg.length));
        reply("ClientSend", "WL-Result", "DEAD");
        assertProtocolException("result not OK, result: 'DEAD', id: 'c 1'", () -> impl.write(msg, 0, msg.length));
        reply("ClientSend", "WL-Result", "OK");
        impl.write(msg, 0, msg.length);
        // The third send carries the connection id URL-encoded (space as +), the raw GIOP bytes as
        // its body, and the WL-Dest learnt at login.
        Headers send = seen.get("ClientSend").get(2);
        assertEquals("connectionID=c+1", send.getFirst("Query"));
        assertEquals("GIOP-bytes", send.getFirst("Body"));
        assertEquals("d1", send.getFirst("WL-Dest"));
        assertEquals("1", send.getFirst("X-A"));
    }

    @Test
    public void cookiesAndClusterList() throws Exception {
        TunneledSocketImpl impl = new TunneledSocketImpl(factory, "127.0.0.1", 7002);
        // This login also returns cookies, one of them empty, plus a cluster list of
        // name!host!port!port entries and scheme https.
        reply("ClientLogin", "WL-Result", "OK", "Conn-Id", "c1", "WL-Dest", "d1",
                "Set-Cookie", "JSESSIONID=abc!123; path=/", "Set-Cookie", "empty=", "Set-Cookie", "other=x",
                "WL-List", "h1!127.0.0.1!7001!7002|h2!127.0.0.1!8001!8002", "WL-Scheme", "https");
        impl.connectInternal();
        // With https, each entry's second port is kept, in a map from host:port to member name.
        assertEquals(Map.of("127.0.0.1:7002", "h1", "127.0.0.1:8002", "h2"), factory.getClusterMembers());

        // the first request sends the cookie as given and learns the prefix; later ones name the member
        for (int i = 0; i < 2; i++) {
            reply("ClientSend", "WL-Result", "OK");
            impl.write(new byte[1], 0, 1);
        }
        // The prefix is the session value up to and including '!'; the second request swaps the
        // part after it for the member name h1.
        assertEquals("abc!", factory.getTunnelCookiePrefix());
        // The empty cookie is not sent back.
        assertEquals(Arrays.asList("JSESSIONID=abc!123", "other=x"), cookies(0));
        assertEquals(Arrays.asList("JSESSIONID=abc!h1", "other=x"), cookies(1));

        // http takes the first port; a list that does not parse clears the members
        reply("ClientLogin", "WL-Result", "OK", "Conn-Id", "c2", "WL-Dest", "d1",
                "WL-List", "h3!127.0.0.1!9001!9002", "WL-Scheme", "http");
        new TunneledSocketImpl(factory, "127.0.0.1", 7002).connectInternal();
        assertEquals(Map.of("127.0.0.1:9001", "h3"), factory.getClusterMembers());
        reply("ClientLogin", "WL-Result", "OK", "Conn-Id", "c3", "WL-Dest", "d1",
                "WL-List", "h4!127.0.0.1", "WL-Scheme", "http");
        // An entry that has only a name and a host does not parse, so the member map ends up
        // empty.
        new TunneledSocketImpl(factory, "127.0.0.1", 7002).connectInternal();
        assertTrue(factory.getClusterMembers().isEmpty());
    }

    /**
     * Splits the Cookie header of the given ClientSend request on "; " and sorts it, so header
     * order does not affect the comparison.
     */
    private List<String> cookies(int send) {
        List<String> l = new ArrayList<>(Arrays.asList(
                seen.get("ClientSend").get(send).getFirst("Cookie").split("; ")));
        l.sort(null);
        return l;
    }

    @Test(timeout = 30000)
    public void receiveLoopRoutesByTypeAndClosedIdIsReported() throws Exception {
        // ClientRecv is scripted as one RETRY, then a WL-Type 1 reply, then a WL-Type 0 request
        // from the server. All are queued before the socket exists, since polling can start as
        // soon as it connects.
        reply("ClientLogin", "WL-Result", "OK", "Conn-Id", "c1", "WL-Dest", "d1");
        reply("ClientRecv", "WL-Result", "RETRY");
        queue("ClientRecv").add(new Reply("reply".getBytes(), "WL-Result", "OK", "WL-Type", "1"));
        queue("ClientRecv").add(new Reply("request".getBytes(), "WL-Result", "OK", "WL-Type", "0"));
        Socket client = new TunneledSocket("127.0.0.1", factory.tunnelPort, "127.0.0.1", 7001, factory);
        // The WL-Type 0 message goes to the server-side socket accepted from the factory, not to
        // the client socket's input.
        Socket serverSide = factory.createServerSocket(0).accept();
        byte[] request = new byte[7];
        new DataInputStream(serverSide.getInputStream()).readFully(request);
        assertArrayEquals("request".getBytes(), request);

        // no WL-Type: the loop ends and the connection is closed
        queue("ClientRecv").add(new Reply("lost".getBytes(), "WL-Result", "OK"));
        // readAllBytes returns once the connection closes; it yields only the WL-Type 1 payload,
        // and the untyped body is not delivered.
        assertArrayEquals("reply".getBytes(), client.getInputStream().readAllBytes());
        // The closed connection id is recorded under its WL-Dest.
        assertEquals(Arrays.asList("c1"), factory.getClosedConnections("d1"));
        // Every poll named its connection in the query.
        for (Headers h : seen.get("ClientRecv")) {
            assertEquals("connectionID=c1", h.getFirst("Query"));
        }

        // reported on the next login, and dropped once the same server answered it
        reply("ClientLogin", "WL-Result", "OK", "Conn-Id", "c2", "WL-Dest", "d1");
        Socket next = new TunneledSocket("127.0.0.1", factory.tunnelPort, "127.0.0.1", 7001, factory);
        // The next login reports closed ids as dest!id; once that login succeeds, the factory
        // forgets them.
        assertEquals("d1!c1", seen.get("ClientLogin").get(1).getFirst("WL-Client-closed-ids"));
        assertNull(factory.getClosedConnections("d1"));
        next.close();
    }
}
