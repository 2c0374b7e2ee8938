/*
 * Adds bi-directional connection handling on top of the SSL ORB socket factory. Server sockets
 * come from a BiDirSSLSocketFactory, and the ORB is passed to that factory on each endpoint
 * lookup. Each outgoing SSL socket built by the superclass is wrapped by the same factory. While
 * cluster failover is enabled, connect, no-route and timeout failures return a DummySocket instead
 * of an exception.
 */
package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.omg.CORBA.ORB;

import weblogic.corba.client.cluster.DummySocket;
import weblogic.corba.client.security.SSLORBSocketFactory;
import weblogic.corba.client.utils.EndPointInfo;

public abstract class BiDirSSLORBSocketFactory extends SSLORBSocketFactory {

  private BiDirSSLSocketFactory factory = new BiDirSSLSocketFactory();

  /**
   * Create a server socket for the vanilla case.
   */
  @Override
  public ServerSocket createServerSocket(String type, int port)
    throws IOException
  {
    return factory.createServerSocket(port);
  }

  /**
   * Overriden to make sure bidir interceptor gets set up
   */
  @Override
  protected <T extends EndPointInfo> T getEndPointInfo(ORB orb, Object obj) {
    // Runs on every lookup and before the superclass resolves the endpoint, so the interceptor
    // setup comes first.
    factory.initializeInterceptor(orb);
    return super.getEndPointInfo(orb,obj);
  }

  /**
   * Overriden to create the socket through the bi-directional factory.
   */
  @Override
  protected Socket createSocketForFactory(EndPointInfo epi) throws IOException {
    try {
      // The superclass builds the SSL socket first; the factory then wraps it together with the
      // host, port and this ORB socket factory.
      return factory.createSocket(epi.getHost(), epi.getPort(), super.createSocketForFactory(epi), this);
    } catch (IOException ie) {
      if (!ENABLE_CLUSTER_FAILOVER) {
        throw ie;
      } else if (ie instanceof ConnectException ||
          ie instanceof NoRouteToHostException ||
          ie instanceof SocketTimeoutException)
      {
        // Returning a DummySocket lets the caller carry on instead of receiving the connection
        // error; any other IOException still propagates.
        return new DummySocket();
      } else {
        throw ie;
      }
    }
  }

  protected static void p(String s) {
    System.err.println("<BiDirSSLORBSocketFactory> " + s);
  }

  private static final String ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME =
    "weblogic.thinclient.enableClusterFailOver";
  private static boolean ENABLE_CLUSTER_FAILOVER = initializeEnableClusterFailOverProperty();

  private static boolean initializeEnableClusterFailOverProperty() {
    boolean enabled = true;
    try {
      // Only the exact string "true" enables failover, so "TRUE" or "yes" disables it; a
      // SecurityException leaves the default of enabled.
      enabled = System.getProperty(ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME, "true").equals("true");
    }
    catch (SecurityException se) {
    }
    return enabled;
  }
}
