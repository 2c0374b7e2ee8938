/*
 * Creates bi-directional sockets and server sockets, and pairs server sockets waiting in accept
 * with server-side socket impls from connections. A dummy server socket on an ephemeral port fixes
 * the local address. initializeInterceptor advertises that address once through the
 * BiDirInterceptor as its listen point. Unless client ping is disabled, it also queues a one-shot
 * task that registers a disconnect listener setting peerGone. Whichever side arrives first waits
 * in one of two lists guarded by the serverSockets lock.
 */
package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.IIOP.ListenPoint;

import weblogic.corba.client.ClientORBInitializer;
import weblogic.corba.client.cluster.DummySocket;
import weblogic.corba.client.utils.ORBWrapper;
import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.rmi.extensions.DisconnectEvent;
import weblogic.rmi.extensions.DisconnectListener;

/**
 * An ORB transport factory for Bi-direction IIOP.<BR>
 *
 * This ORBSocketFactory provides communications over bidirectional
 * connections.  When IIOP is provided over bi-directional communication
 * links, the IIOP client acts as a server.  This enables communication
 * from the server to the client over the semantic client to server connection.
 * In other words, it enables the use of the client to server connection as
 * a callback link.  A server may send an invocation to a client.</P>
 *
 * Install this ORBSocketFactory into the ORB at initialization time.
 * 
 */
public class BiDirSocketFactory implements RMIClientSocketFactory, RMIServerSocketFactory {

  private static final boolean getDebug() {
    try {
      return Boolean.getBoolean("weblogic.debug.client.iiop");
    } catch(Exception e) {
      return false;
    }
  }

  private static final boolean getDisableClientPing() {
    try {
      return Boolean.getBoolean("weblogic.iiop.client.ping.disable");
    } catch(Exception e) {
      return false;
    }
  }

  /**
   * -1 means not yet read; setOrbSocketTimeout fills it from the ORB only while it is negative.
   */
  private int timeout = -1;

  private static final String ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME =
    "weblogic.thinclient.enableClusterFailOver";
  private static final boolean ENABLE_CLUSTER_FAILOVER = initializeEnableClusterFailOverProperty();
  protected static final boolean DEBUG = getDebug();
  private static final boolean disableClientPing = getDisableClientPing();

  /**
   * Server sockets blocked in accept with no impl yet, oldest first; only touched while holding
   * this list's lock, as is serverImpls.
   */
  private final LinkedList serverSockets = new LinkedList();
  /**
   * Server-side impls that arrived before any accept call, oldest first.
   */
  private final LinkedList serverImpls = new LinkedList();

  private boolean initialized = false;
  private ServerSocket dummySocket;
  private InetSocketAddress localAddress;
  /**
   * Set by BiDirListener when the disconnect monitor reports a disconnect; nothing here resets it.
   */
  private boolean peerGone = false;
  
  public BiDirSocketFactory() {
    if(DEBUG) {
      p("initialized");
    }
    // If the port cannot be bound or the local host cannot be resolved, the failure is only logged
    // and localAddress stays null.
    try {
      // the dummy socket stays open as long as this factory exists
      // to reserve the port advertised as listen point
      dummySocket = new ServerSocket(0);
      localAddress = new InetSocketAddress(InetAddress.getLocalHost(),
	dummySocket.getLocalPort());
    }catch(IOException ioe) {
      if(DEBUG) {
	ioe.printStackTrace();
      }
    }
  }

  /**
   * Creates a bi-directional server socket.
   * @return The new server socket.
   * @param port The port.
   */
  public ServerSocket createServerSocket(int port) throws IOException {
    if(DEBUG) {
      p("createServerSocket("+port+")");
    }
    return new BiDirServerSocket(port, this);
  }

  public Socket createSocket(String host, int port) throws IOException {
    if(DEBUG) {
      p("createSocket("+host+":"+port+")");
    }
    try {
      return new BiDirSocket(host, port, this);
    } catch (IOException ie) {
      // With failover on, only connect, no-route and timeout failures become a DummySocket; any
      // other IOException propagates.
      if (!ENABLE_CLUSTER_FAILOVER) {
        throw ie;
      } else if (ie instanceof ConnectException ||
          ie instanceof NoRouteToHostException ||
          ie instanceof SocketTimeoutException)
      {
        if (DEBUG) p("created DummySocket()");
        return new DummySocket();
      } else {
        throw ie;
      }
    }
  }

  public Socket createSocket(String host, int port, Socket underlying) throws IOException {
    if(DEBUG) {
      p("createSocket("+host+":"+port+")");
    }
    // Unlike the two-argument form, failures here are never replaced by a DummySocket.
    return new BiDirSocket(host, port, underlying, this);
  }

  public void initializeInterceptor (final ORB orb) {
    if(DEBUG) {
      p("initializeInterceptor("+orb+")");
    }
    // Double-checked so the timeout, interceptor lookup and listen point setup run once per
    // factory.
    if(!initialized) {
      synchronized(this) {
	if(!initialized) {
	  setOrbSocketTimeout(orb);
	  try {
	    // Set before the lookup, so a lookup failing with InvalidName is logged and never retried
	    // on later calls.
	    initialized = true;
	    BiDirInterceptor bidir = (BiDirInterceptor)orb.
	      resolve_initial_references("BiDirInterceptor");
	    bidir.setListenPoint(orb, createListenPoint());
	    if (!disableClientPing) {
	      // The task runs on the next outgoing request, and the interceptor clears it first. An
	      // INTERNAL from the disconnect monitor is swallowed, and the registration is not
	      // attempted again.
	      bidir.setDeferredRegistration(
		      new Runnable() {
			public void run() {
			  try {
			    ClientORBInitializer.getDisconnectMonitor().addDisconnectListener(
				    new ORBWrapper(orb), new BiDirListener());
			  }catch (INTERNAL in) {
			    // not up yet
			  }
			  catch (Exception e) {
			    if(DEBUG) {
			      e.printStackTrace();
			    }
			  }
			}
		      });
	    }
	  } catch(InvalidName in) {
	    if(DEBUG) {
	      in.printStackTrace();
	    }
	  }
	}
      }
    }
  }


  void setOrbSocketTimeout(ORB orb) {
    // Only the first ORB seen supplies the timeout; later calls leave it unchanged.
    if(this.timeout < 0) {
      this.timeout = ORBHelper.getORBHelper().getORBTimeout(orb);
    }
  }

  private ListenPoint createListenPoint() 
  { 
    // A port above 32767 wraps negative in the short cast, e.g. 40000 becomes -25536, because
    // ListenPoint.port is an IDL unsigned short mapped to Java short.
    return new ListenPoint(localAddress.getAddress().getHostAddress(), 
      (short)localAddress.getPort());
  }

  public InetSocketAddress getLocalAddress() {
    return localAddress;
  }


  BiDirSocketImpl getOrQueueServerSocket(ServerSocket ss){
    if(DEBUG) {
      p("getOrQueueServerSocket("+ss+")");
    }
    // Hands back the oldest queued impl if there is one. Otherwise the server socket is queued,
    // and the null return tells it to wait for accept(impl).
    synchronized(serverSockets) {
      try {
	return (BiDirSocketImpl)serverImpls.removeFirst();
      } catch(NoSuchElementException nsee) {
	serverSockets.add(ss);
	return null;
      }
    }
  }

  void acceptOrQueueServerImpl(BiDirSocketImpl serverImpl) {
    if(DEBUG) {
      p("acceptOrQueueServerImpl("+serverImpl+")");
    }
    synchronized(serverSockets) {
      try {
	((BiDirServerSocket)serverSockets.removeFirst()).accept(serverImpl);
      } catch(NoSuchElementException nsee) {
	serverImpls.add(serverImpl);
      }
    }
  }

  boolean isPeerGone() {
    return peerGone;
  }

  private final class BiDirListener implements DisconnectListener {

    public void onDisconnect(DisconnectEvent disconnectEvent) {
      peerGone = true;
    }

  }

  protected static void p(String s) {
    System.err.println("<BiDirSocketFactory> "+s);
  }

  private static boolean initializeEnableClusterFailOverProperty() {
    boolean enabled = true;
    try {
      enabled = System.getProperty(ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME, "true").equals("true");
    } catch (SecurityException se) {
      // leave it at default
    }
    return enabled;
  }

  public void removeServerImpl(BiDirSocketImpl serverImpl) {
    synchronized(serverSockets) {
      // Removes an impl still waiting for accept; this does nothing if a server socket already
      // took it.
      serverImpls.remove(serverImpl);
    }
  }

  public int getTimeout() {
    return timeout;
  }
}
