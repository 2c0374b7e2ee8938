package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;

public class BiDirServerSocket extends ServerSocket {

  private static final boolean getDebug() {
    try {
      return Boolean.getBoolean("weblogic.debug.client.iiop");
    } catch(Exception e) {
      return false;
    }
  }

  private static final boolean DEBUG = getDebug();

  private BiDirSocketImpl myImpl = null;
  private BiDirSocketFactory factory;
  
  public BiDirServerSocket(int port, BiDirSocketFactory factory) 
    throws IOException 
  {
    // The port is bound here, but getLocalPort reports the factory's reserved port instead.
    super(port);
    this.factory = factory;
  }

  public int getLocalPort() {
    // Reports the port advertised as the listen point, not the one bound by the constructor.
    return factory.getLocalAddress().getPort();
  }

  public Socket accept() throws IOException {
    if(DEBUG) {
      p("accept()");
    }
    // Returns a waiting connection at once if one is queued; otherwise this socket is queued and
    // waits for accept(impl), which may deliver before the lock below is taken.
    BiDirSocketImpl queued = factory.getOrQueueServerSocket(this);
    synchronized(this) {
      if(queued != null) {
	this.myImpl = queued;
      }
      // The loop guards against spurious wakeups and interrupts; an interrupt never ends the wait,
      // close() does.
      while(myImpl == null) {
	if(isClosed()) {
	  throw new SocketException("Socket is closed");
	}
	try {
	  wait();
	} catch(InterruptedException ie) {
	  // someone woke me up ...
	}
      }
      BiDirSocketImpl impl = myImpl;
      // Cleared so the next accept call starts from an empty slot.
      this.myImpl = null;
      if(DEBUG) {
	p("accept() succeeded");
      }
      return createSocket(impl);
    }
  }

  protected Socket createSocket(SocketImpl impl) throws IOException {
    return new BiDirSocket(impl, new InetSocketAddress(
      ((BiDirSocketImpl)impl).getServerHost(), 
      ((BiDirSocketImpl)impl).getServerPort()));
  }
  
  /**
   * Called by the factory with a queued connection; wakes the thread blocked in accept.
   */
  public synchronized void accept(BiDirSocketImpl impl) {
    if(DEBUG) {
      p("accept("+impl+")");
    }
    this.myImpl = impl;
    notify();
  }
  
  /**
   * Closes the socket and wakes a thread blocked in accept.
   */
  public void close() throws IOException {
    super.close();
    synchronized(this) {
      notifyAll();
    }
  }

  private static final void p(String msg) {
    System.out.println("<BiDirServerSocket>: "+msg);
  }

}
