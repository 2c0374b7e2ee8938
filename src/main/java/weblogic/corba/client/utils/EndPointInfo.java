/*
 * Identifies a clear-text IIOP endpoint by host address and port, and opens timed sockets to it.
 * The host is resolved once at construction to its numeric address text, or kept as given when the
 * lookup fails. Equality and hashing use that address together with the port, so two host names
 * that resolve to the same address compare equal.
 */
package weblogic.corba.client.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class EndPointInfo
{
    //---------------------------[ Constants ]----------------------------------------------------

    private static final String IIOP_CLEAR_TEXT = "IIOP_CLEAR_TEXT";

    //---------------------------[ Fields ]-------------------------------------------------------

    private final String addr;
    private final int port;

    //---------------------------[ EndPointInfo ]-------------------------------------------------

    public EndPointInfo(String host, int port)
    {
        this.port = port;
        // Resolving here fixes the address for this object's lifetime, so later DNS changes do not
        // affect equality or connections.
        this.addr = getCanonicalAddress(host);
    }

    private String getCanonicalAddress(String host)
    {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException uhe) {
            // An unresolvable host is kept verbatim, and connect will then try to resolve it
            // again.
            return host;
        }
    }

    public Socket createSocket(int timeout)
            throws IOException
    {
        return createSocket(SocketFactory.getDefault(), timeout);
    }

    public Socket createSocket(SocketFactory fact, int timeout)
            throws IOException
    {
        final Socket sock = fact.createSocket();
        // The same timeout bounds both the connect and each later read, and 0 means wait without
        // limit for both.
        sock.connect(new InetSocketAddress(getHost(), getPort()), timeout);
        sock.setSoTimeout(timeout);
        return sock;
    }

    public String getType()
    {
        return IIOP_CLEAR_TEXT;
    }

    public String getHost()
    {
        return addr;
    }

    public int getPort()
    {
        return port;
    }

    //---------------------------[ Object overrides ]---------------------------------------------

    public int hashCode()
    {
        // Combines the same two fields that equals compares, so equal endpoints always hash alike.
        return addr.hashCode() ^ port;
    }

    public boolean equals(Object o)
    {
        return o == this || (o instanceof EndPointInfo && equals((EndPointInfo)o));
    }

    private boolean equals(EndPointInfo epi)
    {
        return epi.port == port && epi.addr.equals(addr);
    }
}
