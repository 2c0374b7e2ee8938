/*
 * Part of the stand-in server written for this project (see StandInServer): the HTTP and HTTPS
 * tunnel end points. Each speaks the tunnel protocol as TunneledSocketImpl expects it under
 * /bea_wls_internal/iiop/: ClientLogin opens a TCP connection to the stand-in's ORB port and
 * answers WL-Result OK, its Conn-Id, WL-Dest, a session cookie, the member list (WL-List) and the
 * connection parameters; ClientSend writes the POSTed GIOP message to that connection; ClientRecv
 * answers with the next GIOP message the ORB sent on it, its type in WL-Type, or RETRY when none
 * arrives in time. Connections the client reports closed (WL-Client-closed-ids) are closed. The
 * HTTPS end point uses the key Tls makes at start. Every request is printed.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class Tunnel {

    /** The id of this stand-in as a back end (WL-Dest) and cluster member (WL-List, cookie). */
    private static final String SERVER_ID = "standin1";
    /** How long a ClientRecv waits for a message before it is answered with RETRY, in ms. */
    private static final long RETRY_AFTER = 2000;

    private static final Map<String, Conn> conns = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger();

    /**
     * Starts the HTTP end point on httpPort and the HTTPS one on httpsPort, both relaying to the
     * ORB on orbPort. The HTTPS certificate goes to Tls.certificateFile(httpsPort).
     */
    public static void start(int httpPort, int httpsPort, int orbPort) throws Exception {
        serve(HttpServer.create(loopback(httpPort), 50), "http", orbPort);
        HttpsServer https = HttpsServer.create(loopback(httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
        serve(https, "https", orbPort);
        Files.writeString(Tls.certificateFile(httpsPort).toPath(), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(Tls.certificate().getEncoded())
                + "\n-----END CERTIFICATE-----\n");
        System.out.println("tunnel: http end point on 127.0.0.1:" + httpPort + ", https on 127.0.0.1:"
                + httpsPort + ", its certificate in " + Tls.certificateFile(httpsPort));
    }

    private static InetSocketAddress loopback(int port) {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    private static void serve(HttpServer server, String scheme, int orbPort) {
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tunnel " + scheme);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/bea_wls_internal/iiop/", ex -> {
            try {
                handle(ex, scheme, orbPort);
            } catch (Exception e) {
                System.out.println("tunnel: " + scheme + " request failed: " + e);
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    private static void handle(HttpExchange ex, String scheme, int orbPort) throws Exception {
        String path = ex.getRequestURI().getPath();
        String id = null;
        for (String arg : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            if (arg.startsWith("connectionID=")) {
                id = URLDecoder.decode(arg.substring(13), StandardCharsets.UTF_8);
            }
        }
        Headers in = ex.getRequestHeaders();
        Headers out = ex.getResponseHeaders();
        String what = scheme + " "
                + path.substring(path.indexOf("/iiop/") + 6, path.lastIndexOf('/'));
        if (path.contains("/ClientLogin/")) {
            String closed = in.getFirst("WL-Client-closed-ids");
            if (closed != null) {
                for (String c : closed.substring(closed.indexOf('!') + 1).split("\\|")) {
                    Conn gone = conns.remove(c);
                    if (gone != null) {
                        gone.socket.close();
                    }
                }
            }
            id = scheme + ids.incrementAndGet();
            conns.put(id, new Conn(new Socket(InetAddress.getLoopbackAddress(), orbPort)));
            String demo = in.getFirst("X-Tunnel-Demo");
            System.out.println("tunnel: " + what + " -> " + id
                    + (closed == null ? "" : ", closed " + closed)
                    + (demo == null ? "" : ", X-Tunnel-Demo: " + demo));
            out.add("WL-Result", "OK");
            out.add("Conn-Id", id);
            out.add("WL-Dest", SERVER_ID);
            out.add("Set-Cookie", "JSESSIONID=" + id + "!" + SERVER_ID + "; path=/");
            out.add("WL-List", SERVER_ID + "!127.0.0.1!" + orbPort + "!" + orbPort);
            out.add("WL-Scheme", scheme);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(body);
            d.writeInt(1);
            d.writeUTF("HL");
            d.writeUTF("12");
            ex.sendResponseHeaders(200, body.size());
            ex.getResponseBody().write(body.toByteArray());
            return;
        }
        Conn conn = id == null ? null : conns.get(id);
        if (conn == null) {
            System.out.println("tunnel: " + what + " " + id + ": no such connection");
            out.add("WL-Result", "DEAD");
            ex.sendResponseHeaders(200, -1);
        } else if (path.contains("/ClientSend/")) {
            byte[] msg = ex.getRequestBody().readAllBytes();
            System.out.println("tunnel: " + what + " " + id + " GIOP type " + msg[7] + ", "
                    + msg.length + " bytes, Cookie: " + in.getFirst("Cookie"));
            synchronized (conn) {
                conn.socket.getOutputStream().write(msg);
            }
            out.add("WL-Result", "OK");
            ex.sendResponseHeaders(200, -1);
        } else {
            byte[] msg = conn.messages.poll(RETRY_AFTER, TimeUnit.MILLISECONDS);
            if (msg == null) {
                System.out.println("tunnel: " + what + " " + id + " RETRY");
                out.add("WL-Result", "RETRY");
                ex.sendResponseHeaders(200, -1);
            } else if (msg.length == 0) {
                System.out.println("tunnel: " + what + " " + id + " connection ended");
                conns.remove(id);
                out.add("WL-Result", "DEAD");
                ex.sendResponseHeaders(200, -1);
            } else {
                System.out.println("tunnel: " + what + " " + id + " GIOP type " + msg[7] + ", "
                        + msg.length + " bytes");
                out.add("WL-Result", "OK");
                // a fragment goes where the message it continues went (the last one with more
                // fragments to come)
                out.add("WL-Type", Integer.toString(msg[7] == 7 ? conn.fragmented : msg[7]));
                if ((msg[6] & 2) != 0 && msg[7] != 7) {
                    conn.fragmented = msg[7];
                }
                ex.sendResponseHeaders(200, msg.length);
                ex.getResponseBody().write(msg);
            }
        }
    }

    /** A relayed connection: a reader thread queues each whole GIOP message, then an empty one. */
    private static final class Conn {
        final Socket socket;
        final BlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();
        volatile int fragmented = 1;

        Conn(Socket socket) {
            this.socket = socket;
            Thread t = new Thread(this::read, "tunnel relay " + socket.getLocalPort());
            t.setDaemon(true);
            t.start();
        }

        private void read() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] h = new byte[12];
                    in.readFully(h);
                    int n = ByteBuffer.wrap(h, 8, 4).order((h[6] & 1) != 0
                            ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getInt();
                    byte[] msg = new byte[12 + n];
                    System.arraycopy(h, 0, msg, 0, 12);
                    in.readFully(msg, 12, n);
                    messages.add(msg);
                }
            } catch (IOException e) {
                messages.add(new byte[0]);
            }
        }
    }
}
