package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Hashtable;

import org.omg.CORBA.ORB;

/**
 * Base ORB transport factory for IIOP over bi-directional connections.</P>
 *
 * Delegates socket creation to a BiDirSocketFactory.
 * 
 */
public abstract class BiDirORBSocketFactory
{

  /**
   * Hashtable keeps get and put synchronized for callers on different threads.
   */
  protected Hashtable<Object, Object> epiCache = new Hashtable<Object, Object>();
  protected static final boolean DEBUG = false;

  protected BiDirSocketFactory factory;

  protected BiDirORBSocketFactory() {
    this(new BiDirSocketFactory());
  }

  protected BiDirORBSocketFactory(BiDirSocketFactory factory) {
    this.factory = factory;
  }

  /**
   * Creates a bi-directional server socket on the given port.
   *
   * @param type the socket type, not used
   * @param port the port
   */
  public ServerSocket createServerSocket(String type, int port) throws IOException {
    // The port argument is passed on; the socket type is ignored.
    return factory.createServerSocket(port);
  }

  public void setOrbSocketTimeout(ORB orb) {
    factory.setOrbSocketTimeout(orb);
  }

  protected static void p(String s) {
    System.err.println("<BiDirORBSocketFactory> "+s);
  }

}
