/*
 * Checks DefaultORBSocketFactory on loopback: a refused port or a blank host gives a DummySocket
 * whose streams throw on first use, and a listening port gives a real, connected socket.
 */
package weblogic.corba.client.cluster;

import static weblogic.corba.client.naming.OrbLookupTestBase.freePort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.ORB;

/**
 * A refused connection becomes a DummySocket that fails on use, so the ORB reports a
 * communication failure; an empty host gets one too.
 */
public class DefaultORBSocketFactoryTest {

    /**
     * An anonymous subclass with no overrides, used as the factory under test.
     */
    private final DefaultORBSocketFactory factory = new DefaultORBSocketFactory() { };

    @Before
    public void readTimeoutAsTheOrbFactoriesDo() {
        // Before each test, sets the factory's timeout from a default ORB, as the ORB socket
        // factories do.
        factory.setOrbSocketTimeout(ORB.init());
    }

    @Test
    public void refusedConnectionsBecomeDummySockets() throws Exception {
        // freePort gives a port with nothing listening, so the connect is refused.
        int port = freePort();
        Socket refused = factory.createSocket("127.0.0.1", port);
        assertTrue(refused instanceof DummySocket);
        try {
            refused.getOutputStream();
            fail();
        } catch (ConnectException expected) {
        }

        // A blank host name also gets a DummySocket, and reading from it throws an IOException.
        Socket empty = factory.createSocket(" ", port);
        assertTrue(empty instanceof DummySocket);
        try {
            empty.getInputStream();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void reachableHostGetsARealSocket() throws Exception {
        try (ServerSocket s = new ServerSocket(0); Socket sock = factory.createSocket("127.0.0.1", s.getLocalPort())) {
            assertEquals(s.getLocalPort(), sock.getPort());
            assertTrue(sock.isConnected());
        }
    }
}
