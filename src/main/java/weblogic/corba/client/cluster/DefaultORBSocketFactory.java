package weblogic.corba.client.cluster;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import org.omg.CORBA.ORB;

import weblogic.corba.j2ee.naming.ORBHelper;

public abstract class DefaultORBSocketFactory {

    protected static final boolean DEBUG = false;

    /**
     * System property that allow for changing the default to
     * disallow using cluster fail-over.
     */
    private static final String ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME = "weblogic.thinclient.enableClusterFailOver";
    /**
     * Read once at class load. Any value other than "true" disables fail-over.
     */
    private static final boolean ENABLE_CLUSTER_FAILOVER = initializeEnableClusterFailOverProperty();


    /**
     * -1 marks a timeout not yet read. setOrbSocketTimeout fills it once from the ORB, and later
     * calls keep that first value.
     */
    private int timeout = -1; // not yet read from the ORB

    /**
     * Creates a server socket on the given port using the default factory.
     *
     * @return the new ServerSocket
     */
    public ServerSocket createServerSocket(String type, int port) throws IOException {
            // The type argument is ignored; this always returns a plain server socket from the
            // default factory.
            ServerSocketFactory sf = ServerSocketFactory.getDefault();
            return sf.createServerSocket(port);
    }

    protected void setOrbSocketTimeout(ORB orb) {
        if (timeout < 0) {
            timeout = ORBHelper.getORBHelper().getORBTimeout(orb);
        }
    }

    protected Socket createSocket (String host, int port) throws IOException {
        try {
            Socket sock = SocketFactory.getDefault().createSocket();
            // The same ORB timeout bounds both the connect and each later read.
            sock.connect(new InetSocketAddress(host, port), timeout);
            sock.setSoTimeout(timeout);
            return sock;
        } catch (IOException ie) {
            /* An empty host gets a dummy socket instead of an error. */
            if (host.trim().length() == 0) {
                return new DummySocket();
            }
            /*
             * Recoverable connection failures (ConnectException, NoRouteToHostException
             * and SocketTimeoutException) yield a dummy socket carrying the exception,
             * so the client can fail over to the next provider.
             */
            else if (ENABLE_CLUSTER_FAILOVER && isRecoverableException(ie)) {
                return new DummySocket(ie);
            } else {
                throw ie;
            }
        }
    }

    private boolean isRecoverableException(IOException ie) {
        return ie instanceof ConnectException ||
                ie instanceof NoRouteToHostException ||
                ie instanceof SocketTimeoutException;
    }

    protected static void p(String s) {
        System.err.println("<ORBSocketFactory> " + s);
    }
    private static boolean initializeEnableClusterFailOverProperty() {
        boolean enabled = true;

         try {
            enabled = System.getProperty(ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME, "true").equals("true");
        } catch (SecurityException se) {
            // if not permitted to read this property, allow it on the client side
        }
        return enabled;
    }
}
