package weblogic.corba.client.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.omg.CORBA.ORB;

import weblogic.corba.client.iiop.BiDirSocketFactory;
import weblogic.corba.client.security.SSLORBSocketFactory;
import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * Tunneled socket factory for HTTPS tunnels. The tunnel requests are made
 * through HttpsURLConnection; when the environment gave an SSLContext for the
 * ORB, its socket factory becomes the default one of HttpsURLConnection,
 * otherwise the JVM default SSL setup is used.
 */
public class TunneledSSLSocketFactory extends TunneledSocketFactory {

    private boolean sslInitialized = false;

    /**
     * Also picks up the SSLContext the environment gave for the ORB, once.
     */
    @Override
    public void initializeInterceptor(ORB orb) {
        // The base setup runs on every call. The SSL step below runs only on the first call.
        super.initializeInterceptor(orb);
        synchronized (this) {
            if (sslInitialized) {
                return;
            }
            // The flag is set before the lookup, so a lookup that returns null is not retried on a
            // later call.
            sslInitialized = true;
        }
        SSLContext ctx = ORBHelper.getORBHelper().getSSLContext(orb);
        if (DEBUG) { p("initializeInterceptor(): SSLContext from the environment: " + ctx); }
        if (ctx != null) {
            // This sets the JVM-wide default for HttpsURLConnection, so every HTTPS connection
            // opened afterwards uses this context too.
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        }
    }

    /**
     * Creates a socket to the given host/port through the HTTPS tunnel; when
     * the tunnel ends the SSL factory's end point cache is cleared.
     */
    public Socket createSocket(String host, int port, SSLORBSocketFactory sslORBSocketFactory)
        throws IOException
    {
        // setTunnel is called first. The socket connects to tunnelHost:tunnelPort, and host and
        // port go to the impl as the destination.
        setTunnel(host, port);
        if (DEBUG) { p("createSocket(" + tunnelHost + ":" + tunnelPort + " -> " + host + ":" + port + ")"); }
        return new TunneledSocket(new SSLTunneledSocketImpl(this, host, port, sslORBSocketFactory),
            new InetSocketAddress(tunnelHost, tunnelPort));
    }

    protected static void p(String msg) {
        System.err.println("<TunneledSSLSocketFactory> " + msg);
    }

    private static final class SSLTunneledSocketImpl extends TunneledSocketImpl {
        private final SSLORBSocketFactory sslORBSocketFactory;

        SSLTunneledSocketImpl(BiDirSocketFactory factory, String host, int port,
                              SSLORBSocketFactory sslORBSocketFactory)
        {
            super(factory, host, port);
            this.sslORBSocketFactory = sslORBSocketFactory;
        }

        @Override
        protected void cleanUp() {
            // The base cleanup runs first, then the SSL factory's cache is cleared. This happens
            // when the tunnel ends.
            super.cleanUp();
            sslORBSocketFactory.clearCache();
        }
    }
}
