package weblogic.corba.client.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketImpl;

import weblogic.corba.client.iiop.BiDirServerSocket;
import weblogic.corba.client.iiop.BiDirSocketImpl;

/**
 * Server socket that hands the server side of each tunnel to the ORB, the way
 * BiDirServerSocket does for plain bi-directional connections; the peer's
 * requests then arrive through the tunnel's receive loop.
 */
public class TunneledServerSocket extends BiDirServerSocket {

    public TunneledServerSocket(int port, TunneledSocketFactory factory) throws IOException {
        super(port, factory);
    }

    @Override
    protected Socket createSocket(SocketImpl impl) throws IOException {
        // The impl handed in must be a BiDirSocketImpl, or the cast fails. The socket reports the
        // peer of that impl's connection, not a listening address.
        BiDirSocketImpl serverImpl = (BiDirSocketImpl) impl;
        return new TunneledSocket(impl, new InetSocketAddress(
            serverImpl.getServerHost(), serverImpl.getServerPort()));
    }
}
