/*
 * Describes one IIOP-over-SSL endpoint and opens sockets to it. The socket factory comes from the
 * given SSLContext, or from the JVM default SSL factory when none was given. createSocket either
 * connects directly with the timeout or, when a proxy host is configured, opens an HTTP CONNECT
 * tunnel through the proxy and layers SSL over that tunnel. The proxy host and port are read once,
 * from system properties, when the class loads.
 */
package weblogic.corba.client.security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import weblogic.corba.client.utils.EndPointInfo;

public class SSLEndPointInfo extends EndPointInfo
{
    /**
     * SSLORBSocketFactory.createServerSocket compares against this value to decide whether to hand
     * out an SSL server socket.
     */
    static final String IIOP_SSL_TYPE = "IIOP_SSL_WLS";
    private static final String proxyHost = getProxyHost();
    /**
     * Integer.getInteger yields 80 when the property is unset or not a number; an exception while
     * reading yields 0, which turns the proxy off.
     */
    private static final int proxyPort = getProxyPort();

    private final SSLContext ctx;

    public SSLEndPointInfo(String host, int port)
    {
        this(host, port, null);
    }

    public SSLEndPointInfo(String host, int port, SSLContext ctx)
    {
        super(host, port);
        this.ctx = ctx;
    }

    /**
     * Null when the property is unset or reading it throws, and either case means no proxy.
     */
    private static String getProxyHost()
    {
        try
        {
            return System.getProperty("iiops.ProxyHost");
        }
        catch (Exception ignore)
        {
            return null;
        }
    }

    private static int getProxyPort()
    {
        try
        {
            return Integer.getInteger("iiops.ProxyPort", 80);
        }
        catch (Exception ignore)
        {
            return 0;
        }
    }

    public SSLContext getContext()
    {
        return ctx;
    }

    public String getType()
    {
        return IIOP_SSL_TYPE;
    }

    public Socket createSocket(int timeout)
      throws IOException
    {
        if (isProxyDefined())
        {
            return createProxySSLSocket(getSslSocketFactory(),
                getHost(),
                getPort(),
                proxyHost,
                proxyPort);
        }

        return createSocket(getSslSocketFactory(), timeout);
    }

    private boolean isProxyDefined()
    {
        // For example, with no iiops.ProxyHost the host is null and the connection is direct; with
        // the host set and no port property, the port is 80 and the tunnel is used.
        return proxyHost != null && proxyPort > 0;
    }

    private SSLSocketFactory getSslSocketFactory()
    {
        // A null context falls back to the JVM-wide default SSL socket factory.
        return getContext() != null ? getContext().getSocketFactory() : (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * This method creates a socket through a HTTP tunnel
     */
    private static Socket createProxySSLSocket(SSLSocketFactory fact,
      String  host,
      int port,
      String  proxyHost,
      int        proxyPort)
      throws IOException
    {
        // A plain socket to the proxy first; SSL is only layered on after the proxy confirms the
        // tunnel.
        Socket sock = SocketFactory.getDefault().createSocket(proxyHost, proxyPort);

        // send out a HTTP CONNECT.
        String connect = "CONNECT " + host + ":" + port + " HTTP/1.1\r\n\r\n";
        OutputStream os = sock.getOutputStream();
        os.write(connect.getBytes());
        os.flush();

        // we got HTTP response lines to go through
        BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));

        // Check for an OK response message.  Discarding the first Body
        // part as it is just the HTTP version in it.
        String resp = reader.readLine(); // HTTP/x.x yyy zzzzzz
        // For the status line "HTTP/1.1 200 Connection established", the first token is skipped
        // and 200 is accepted; 407 throws "HTTP error: 407", and a line with no second token or a
        // non-numeric one throws "Bad HTTP response".
        StringTokenizer toks = new StringTokenizer(resp);
        try
        {
            toks.nextToken();
            int code = Integer.parseInt(toks.nextToken());
            if (code < 200 || code > 299) throw new ConnectException("HTTP error: " + code);
        }
        catch (NoSuchElementException | NumberFormatException nsee)
        {
            throw new ConnectException("Bad HTTP response");
        }

        // flush to HTTP empty line.
        while (reader.readLine().length() > 0) ;

        // wrap up plain socket with SSL connection.
        return fact.createSocket(sock, host, port, true);
    }
}
