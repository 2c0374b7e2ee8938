package weblogic.corba.client.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketImpl;

import weblogic.corba.client.iiop.BiDirSocket;
import weblogic.corba.client.iiop.BiDirSocketFactory;

/** 
 * Sockets of this class can be transparently used to COMMUNICATE with servers behind
 * firewalls and/or NAT address translators.
 */
public class TunneledSocket extends BiDirSocket {
    public TunneledSocket(String tunnelHost, int tunnelPort, String proxiedHost, int proxiedPort, BiDirSocketFactory factory) throws IOException {
        // The address given is the tunnel's; the proxied target host and port travel only in the
        // socket implementation.
        super(new TunneledSocketImpl(factory, proxiedHost, proxiedPort),
            new InetSocketAddress(tunnelHost, tunnelPort));
    }

    /**
     * Creates a tunneled socket from an existing socket implementation and address.
     */
    public TunneledSocket(SocketImpl modelImpl, SocketAddress localSAddr) throws IOException {
        super(modelImpl, localSAddr);
    }
}
