package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketImpl;

/**
 * A socket over a bi-directional connection: the client side of a
 * BiDirSocketImpl that owns the connection, or the server side the ORB gets
 * from BiDirServerSocket.accept(). The socket is connected when constructed.
 */
public class BiDirSocket extends Socket {

  /**
   * Opens a new connection to host:port.
   */
  public BiDirSocket(String host, int port, BiDirSocketFactory factory)
    throws IOException
  {
    // A negative factory timeout becomes 0, because Socket.connect rejects a negative timeout.
    this(new BiDirSocketImpl(factory), new InetSocketAddress(host, port),
      Math.max(factory.getTimeout(), 0));
  }

  /**
   * Runs the bi-directional protocol over an existing connection to
   * host:port (for example an SSL socket).
   */
  public BiDirSocket(String host, int port, Socket underlying,
		     BiDirSocketFactory factory)
    throws IOException
  {
    this(new BiDirSocketImpl(underlying, factory), new InetSocketAddress(host, port));
  }

  /**
   * A socket on the given impl, connected to the given address through it.
   */
  public BiDirSocket(SocketImpl impl, SocketAddress address) throws IOException {
    // A timeout of 0 here makes BiDirSocketImpl.connect use the factory timeout instead.
    this(impl, address, 0);
  }

  private BiDirSocket(SocketImpl impl, SocketAddress address, int timeout)
    throws IOException
  {
    super(impl);
    // Connecting in the constructor means a failed connect throws, and no socket is returned.
    connect(address, timeout);
  }
}
