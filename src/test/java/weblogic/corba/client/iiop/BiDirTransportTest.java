package weblogic.corba.client.iiop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * BiDirSocketImpl's routing of the GIOP messages a peer sends, and BiDirSocketFactory's queueing
 * of connections and accepting server sockets, against a plain socket as the peer.
 */
public class BiDirTransportTest {

    /**
     * The listener for peer ends: the factory's client sockets connect here, and accept() yields
     * the plain socket that plays the peer.
     */
    private final ServerSocket peers;
    /**
     * JUnit makes a new instance for each test, so each test starts with its own empty connection
     * and server-socket queues.
     */
    private final BiDirSocketFactory factory = new BiDirSocketFactory();

    public BiDirTransportTest() throws IOException {
        peers = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    }

    /** A GIOP 1.minor message; a request id (GIOP 1.2 header layout) starts the body if id >= 0. */
    static byte[] msg(int minor, int type, boolean little, boolean more, int id, String text) {
        // The buffer is 12 header bytes plus room for a request id plus the text. The text is
        // ASCII, so its length equals its byte count.
        ByteBuffer b = ByteBuffer.allocate(12 + 4 + text.length())
                .order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        // The flags byte uses bit 0 for little endian and bit 1 for more fragments. For example,
        // little with more gives 3.
        b.put("GIOP".getBytes()).put((byte) 1).put((byte) minor)
                .put((byte) ((little ? 1 : 0) | (more ? 2 : 0))).put((byte) type);
        // The size excludes the 12-byte header. For example, id 1 with "request" gives 4 + 7 = 11.
        b.putInt((id >= 0 ? 4 : 0) + text.length());
        if (id >= 0) {
            b.putInt(id);
        }
        b.put(text.getBytes());
        // Only the bytes written are copied, so with id < 0 the 4 bytes reserved for an id are
        // dropped.
        byte[] m = new byte[b.position()];
        b.flip();
        b.get(m);
        return m;
    }

    /**
     * Reads exactly one GIOP message. The 5 s timeout makes a message that never arrives fail the
     * test instead of hanging it.
     */
    static byte[] read(Socket s) throws IOException {
        s.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] h = new byte[12];
        in.readFully(h);
        // The size sits at offset 8, in the byte order given by bit 0 of the flags at offset 6.
        int size = ByteBuffer.wrap(h, 8, 4)
                .order((h[6] & 1) != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getInt();
        byte[] m = new byte[12 + size];
        System.arraycopy(h, 0, m, 0, 12);
        in.readFully(m, 12, size);
        return m;
    }

    /** A client side connected to a new peer; returns {client side, peer}. */
    private Socket[] connect() throws IOException {
        Socket client = factory.createSocket("127.0.0.1", peers.getLocalPort());
        return new Socket[] { client, peers.accept() };
    }

    private static void send(Socket peer, byte[]... messages) throws IOException {
        OutputStream out = peer.getOutputStream();
        for (byte[] m : messages) {
            out.write(m);
        }
        out.flush();
    }

    @Test
    public void routesRequestsToTheServerSideAndTheRestToTheClientSide() throws Exception {
        Socket[] c = connect();
        // A server socket made after the connection still gets it from the factory's queue.
        Socket server = factory.createServerSocket(0).accept();
        // The type bytes follow GIOP: 0 request, 1 reply, 2 cancel, 3 locate request, 4 locate
        // reply, 5 close connection, 6 message error, 7 fragment.
        byte[][] toServer = {
            msg(2, 0, false, false, 1, "request"), msg(2, 0, true, false, 2, "request, little endian"),
            msg(2, 2, true, false, 3, ""), msg(2, 3, false, false, 4, "locate"),
            // GIOP 1.2 fragments find their message by request id, also when interleaved
            msg(2, 0, true, true, 5, "fragmented request"), msg(2, 7, false, true, 5, "part 2"),
            msg(2, 7, true, false, 5, "last part"),
            // GIOP 1.1 fragments carry no id and continue the last fragmented message
            msg(1, 0, false, true, -1, "1.1 request"), msg(1, 7, false, false, -1, "1.1 fragment") };
        byte[][] toClient = {
            msg(2, 1, false, false, 1, "reply"), msg(2, 4, true, false, 4, "locate reply"),
            msg(2, 1, false, true, 6, "fragmented reply"), msg(2, 7, true, false, 6, "reply part"),
            msg(1, 1, true, true, -1, "1.1 reply"), msg(1, 7, true, false, -1, "1.1 reply part"),
            msg(2, 5, false, false, -1, ""), msg(2, 6, true, false, -1, "") };
        // The two streams are interleaved on the wire, and each side must still get its own
        // messages in their original order.
        send(c[1], toServer[0], toClient[0], toServer[1], toServer[2], toClient[1], toServer[3],
                toServer[4], toClient[2], toServer[5], toClient[3], toServer[6],
                toServer[7], toServer[8], toClient[4], toClient[5], toClient[6], toClient[7]);
        for (byte[] m : toServer) {
            assertArrayEquals(m, read(server));
        }
        for (byte[] m : toClient) {
            assertArrayEquals(m, read(c[0]));
        }
        // both sides write on the one connection, whole messages however the ORB splits them
        byte[] request = msg(2, 0, false, false, 8, "client request");
        // The split falls inside the 12-byte header, so the peer must still see one whole message.
        c[0].getOutputStream().write(request, 0, 5);
        c[0].getOutputStream().write(request, 5, request.length - 5);
        byte[] reply = msg(2, 1, true, false, 5, "server side reply");
        server.getOutputStream().write(reply);
        assertArrayEquals(request, read(c[1]));
        assertArrayEquals(reply, read(c[1]));
    }

    @Test
    public void queuesConnectionsAndServerSocketsForEachOther() throws Exception {
        ServerSocket ss = factory.createServerSocket(0);
        // the port the ORB puts in its references is the advertised listen point
        assertEquals(factory.getLocalAddress().getPort(), ss.getLocalPort());

        // a connection whose peer goes before it is accepted leaves the queue
        Socket[] gone = connect();
        gone[1].close();
        // A peer that closed before any accept shows as end of stream on the client side. The next
        // accepts must skip it and get c1, then c2.
        assertEquals(-1, gone[0].getInputStream().read());
        // connections made before accept are handed out in order
        Socket[] c1 = connect();
        Socket[] c2 = connect();
        Socket s1 = ss.accept();
        Socket s2 = ss.accept();
        send(c1[1], msg(2, 0, false, false, 1, "one"));
        send(c2[1], msg(2, 0, false, false, 1, "two"));
        assertTrue(new String(read(s1)).endsWith("one"));
        assertTrue(new String(read(s2)).endsWith("two"));

        // an accept waiting before the connection exists gets it when it is made
        FutureTask<Socket> waiting = acceptInBackground(ss);
        Socket[] c3 = connect();
        send(c3[1], msg(2, 0, false, false, 1, "three"));
        assertTrue(new String(read(waiting.get(5, TimeUnit.SECONDS))).endsWith("three"));

        // a connection delivered while accept is queueing its server socket is not lost
        BiDirSocketFactory racing = new BiDirSocketFactory() {
            BiDirSocketImpl getOrQueueServerSocket(ServerSocket queued) {
                BiDirSocketImpl impl = super.getOrQueueServerSocket(queued);
                try {
                    createSocket("127.0.0.1", peers.getLocalPort());
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                return impl;
            }
        };
        // A separate factory, so this connection cannot be taken by ss's queue.
        FutureTask<Socket> delivered = new FutureTask<>(racing.createServerSocket(0)::accept);
        new Thread(delivered).start();
        // The peer end of the connection made inside getOrQueueServerSocket.
        send(peers.accept(), msg(2, 0, false, false, 1, "four"));
        assertTrue(new String(read(delivered.get(5, TimeUnit.SECONDS))).endsWith("four"));

        // closing the server socket ends a waiting accept
        FutureTask<Socket> blocked = acceptInBackground(ss);
        ss.close();
        try {
            blocked.get(5, TimeUnit.SECONDS);
            fail("accept returned after close");
        } catch (ExecutionException expected) {
            // FutureTask wraps what accept threw, so the SocketException is its cause.
            assertTrue(expected.getCause() instanceof SocketException);
        }
    }

    private static FutureTask<Socket> acceptInBackground(ServerSocket ss) throws InterruptedException {
        FutureTask<Socket> task = new FutureTask<>(ss::accept);
        Thread t = new Thread(task);
        t.start();
        // Waits up to 2 seconds for the accept thread to block, so the connection made next
        // arrives after accept is waiting. After that it returns anyway.
        for (int i = 0; i < 100 && t.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(20);
        }
        return task;
    }
}
