package weblogic.corba.client.iiop;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/**
 * Socket implementation for bi-directional IIOP: one connection carries the
 * client side (our requests and the peer's replies) and the server side (the
 * peer's requests and our replies).</p>
 *
 * <p>The impl that made the connection owns it and is the client side. A
 * reader thread takes whole GIOP messages off the connection: Request (0),
 * CancelRequest (2) and LocateRequest (3) go to the input pipe of
 * <code>serverImpl</code>, which the factory hands to the ORB through
 * BiDirServerSocket.accept(); every other message goes to the owner's own
 * input pipe; a Fragment (7) follows the message it continues. Both sides
 * write through the owner's write(), one whole message at a time.</p>
 *
 * <p>The connection stays open while either side is in use: closing one side
 * closes the connection only if the other side is closed or was never handed
 * to the ORB, or if the factory has seen the peer go away.</p>
 */
public class BiDirSocketImpl extends SocketImpl implements Runnable {

  /**
   * If reading the property throws, for example a SecurityException, debug output stays off.
   */
  private static final boolean getDebug() {
    try {
      return Boolean.getBoolean("weblogic.debug.client.iiop");
    } catch(Exception e) {
      return false;
    }
  }

  private static final boolean DEBUG = getDebug();

  /** GIOP message header length: magic, version, flags, type, size. */
  private static final int GIOP_HEADER_SIZE = 12;
  /**
   * These values are the GIOP message type, found in header byte 7.
   */
  private static final int MSG_REQUEST = 0;
  private static final int MSG_CANCEL_REQUEST = 2;
  private static final int MSG_LOCATE_REQUEST = 3;
  private static final int MSG_FRAGMENT = 7;
  /**
   * These are bits of the flags byte (header byte 6): bit 0 marks little-endian, bit 1 marks that
   * more fragments follow.
   */
  private static final int FLAG_LITTLE_ENDIAN = 0x01;
  private static final int FLAG_MORE_FRAGMENTS = 0x02;

  protected BiDirSocketFactory factory;
  /** The server side of this connection; set on the owner by connect. */
  protected BiDirSocketImpl serverImpl;
  /** Write end of this side's input pipe: what is written here the ORB reads. */
  protected OutputStream outpipe;

  /** The impl owning the connection: this one, or the one this copy was made from. */
  private final BiDirSocketImpl owner;
  /**
   * This side's input buffer. outpipe writes into it, and inpipe reads from it.
   */
  private final Pipe pipe = new Pipe();
  private final InputStream inpipe;
  private final OutputStream sideOut;
  /**
   * The owner and its other sides share this lock, so close() sees accepted and sideClosed of both
   * sides consistently.
   */
  private final Object stateLock;
  /**
   * Options set before a socket exists are kept here and returned by getOption.
   */
  private final Map<Integer, Object> options = new HashMap<Integer, Object>();

  // connection state, used on the owner only
  private Socket sock;
  private InputStream in;
  private OutputStream out;
  private InetSocketAddress remote;
  private int connectTimeout;
  /**
   * Volatile, because the reader thread and the other sides read it through isClosed() without a
   * lock.
   */
  private volatile boolean closed = false;

  // per side state
  private volatile boolean sideClosed = false;
  /**
   * The server side counts as in use only after the ORB has accepted it. Until then, closing the
   * client side closes the connection.
   */
  private volatile boolean accepted = false;
  /**
   * Applies per side, to pipe reads only. 0 waits without limit.
   */
  private volatile int soTimeout = 0;

  /**
   * A client side impl that opens its own connection when connected.
   */
  public BiDirSocketImpl(BiDirSocketFactory factory) {
    this.factory = factory;
    this.owner = this;
    this.stateLock = new Object();
    this.outpipe = new PipeOutputStream(pipe);
    this.inpipe = new PipeInputStream();
    this.sideOut = new MessageOutputStream();
    // the client side is in use by the ORB from the start
    this.accepted = true;
  }

  /**
   * A client side impl over an existing (normally already connected) socket.
   */
  public BiDirSocketImpl(Socket sock, BiDirSocketFactory factory) {
    // sock may already be connected. connectInternal connects it only if it is not.
    this(factory);
    this.sock = sock;
  }

  /**
   * Another side of the connection owned by <code>impl</code>; with
   * <code>isServer</code> it is the server side that the ORB accepts.
   */
  protected BiDirSocketImpl(BiDirSocketImpl impl, boolean isServer)
    throws IOException
  {
    // Only an owner can have other sides, so every side shares a single owner and lock.
    if(impl.owner != impl) {
      throw new SocketException("not the owner of a connection: "+impl);
    }
    this.factory = impl.factory;
    this.owner = impl;
    this.stateLock = impl.stateLock;
    this.outpipe = new PipeOutputStream(pipe);
    this.inpipe = new PipeInputStream();
    this.sideOut = new MessageOutputStream();
    // A non-server side is in use as soon as it is made.
    this.accepted = !isServer;
  }

  /**
   * Creates the server side impl for the connection this impl owns.
   */
  protected BiDirSocketImpl createServerImpl() throws IOException {
    // This hook can be overridden. Its result must have this impl as owner, which the constructor
    // checks.
    return new BiDirSocketImpl(this, true);
  }

  /**
   * Creates the unconnected socket used when no socket was given.
   */
  protected Socket createSocket() throws IOException {
    return new Socket();
  }

  /**
   * Host address of the peer of this connection.
   */
  public String getServerHost() {
    InetSocketAddress r = owner.remote;
    if(r == null) {
      return null;
    }
    // An unresolved address gives back its host name as given, with no lookup.
    return r.getAddress() != null ? r.getAddress().getHostAddress() : r.getHostString();
  }

  /**
   * Port of the peer of this connection.
   */
  public int getServerPort() {
    InetSocketAddress r = owner.remote;
    // Returns -1 (and the host returns null) until the owner has connected.
    return r == null ? -1 : r.getPort();
  }

  protected void create(boolean stream) throws IOException {
    if(!stream) {
      throw new SocketException("datagram sockets are not supported");
    }
  }

  protected void connect(String host, int port) throws IOException {
    connect(new InetSocketAddress(host, port), 0);
  }

  protected void connect(InetAddress address, int port) throws IOException {
    connect(new InetSocketAddress(address, port), 0);
  }

  /**
   * On the owner: connects (connectInternal), creates the server side, starts
   * the reader and hands the server side to the factory. On the server side
   * (called from BiDirServerSocket.accept): marks it accepted by the ORB.
   */
  protected void connect(SocketAddress address, int timeout) throws IOException {
    // Server side: copies the owner's addresses and does no network work.
    if(owner != this) {
      // if the connection is already gone, the pipe is at end of stream and
      // the ORB closes this side on its first read
      this.address = owner.address;
      this.port = owner.port;
      this.localport = owner.localport;
      this.accepted = true;
      if(DEBUG) {
	p("accepted server side of "+owner);
      }
      return;
    }
    if(!(address instanceof InetSocketAddress)) {
      throw new IllegalArgumentException("unsupported address type: "+address);
    }
    this.remote = (InetSocketAddress)address;
    this.address = remote.getAddress();
    this.port = remote.getPort();
    // A positive timeout wins; otherwise the factory timeout is used, floored at 0. For example, a
    // factory timeout of -1 gives 0, which means no limit.
    if(timeout > 0) {
      this.connectTimeout = timeout;
    } else {
      this.connectTimeout = Math.max(factory.getTimeout(), 0);
    }
    if(DEBUG) {
      p("connect("+address+", "+connectTimeout+")");
    }
    // If connecting fails, the impl is marked closed and its socket closed. No server side or
    // reader is created.
    try {
      connectInternal();
    } catch(IOException ioe) {
      closed = true;
      closeSocket();
      throw ioe;
    }
    // Order matters. The server side must exist before the reader starts, since requests go to its
    // pipe. It is handed to the factory last, and its pipe buffers any requests that arrive until
    // the ORB accepts it.
    serverImpl = createServerImpl();
    Thread reader = new Thread(this, "BiDirSocketImpl reader "+address);
    // A daemon thread, so it does not keep the JVM alive.
    reader.setDaemon(true);
    reader.start();
    factory.acceptOrQueueServerImpl(serverImpl);
  }

  /**
   * Opens the connection to the address given to connect, unless the socket
   * given at construction is already connected.
   */
  protected void connectInternal() throws IOException {
    if(sock == null) {
      sock = createSocket();
    }
    if(!sock.isConnected()) {
      sock.connect(remote, connectTimeout);
    }
    in = sock.getInputStream();
    out = sock.getOutputStream();
    // Prefers the peer the socket actually reached. getInetAddress is null while the socket is
    // unconnected.
    if(sock.getInetAddress() != null) {
      this.address = sock.getInetAddress();
      this.port = sock.getPort();
    }
    this.localport = sock.getLocalPort();
  }

  /**
   * Reader loop of the owner: routes each GIOP message to the side it is
   * for, until the connection ends.
   */
  public void run() {
    byte[] header = new byte[GIOP_HEADER_SIZE];
    OutputStream fragmentTarget = outpipe;
    // GIOP 1.2: request id -> side of a message whose fragments are still to come
    Map<Integer, OutputStream> fragmentTargets = new HashMap<Integer, OutputStream>();
    try {
      // An end of stream at a message boundary exits cleanly. One inside a message, or a bad
      // header, throws and goes to the catch. Both routes end in cleanUp.
      while(!isClosed()) {
	if(!readFully(header, 0, GIOP_HEADER_SIZE, true)) {
	  if(DEBUG) {
	    p("run(): end of connection");
	  }
	  break;
	}
	if(header[0] != 'G' || header[1] != 'I' || header[2] != 'O' || header[3] != 'P') {
	  throw new StreamCorruptedException("not a GIOP message");
	}
	int size = messageSize(header, 0);
	// Rejects sizes that would overflow GIOP_HEADER_SIZE + size, including values that read as
	// negative. The largest accepted size is 2147483635, which gives a 2147483647-byte array.
	if(size < 0 || size > Integer.MAX_VALUE - GIOP_HEADER_SIZE) {
	  throw new StreamCorruptedException("bad GIOP message size: "+size);
	}
	byte[] msg = new byte[GIOP_HEADER_SIZE + size];
	System.arraycopy(header, 0, msg, 0, GIOP_HEADER_SIZE);
	readFully(msg, GIOP_HEADER_SIZE, size, false);
	int type = header[7];
	boolean more = (header[6] & FLAG_MORE_FRAGMENTS) != 0;
	// GIOP 1.2 messages start with the request id, so interleaved fragments of several
	// messages find their side by it; GIOP 1.1 fragments continue the last fragmented message
	Integer id = (header[5] >= 2 && size >= 4)
	  ? Integer.valueOf(readInt(msg, GIOP_HEADER_SIZE, header[6])) : null;
	OutputStream target;
	switch(type) {
	  // Requests from the peer go to the server side. Everything else, replies included, goes to
	  // the client side.
	  case MSG_REQUEST:
	  case MSG_CANCEL_REQUEST:
	  case MSG_LOCATE_REQUEST:
	    target = serverImpl.outpipe;
	    break;
	  case MSG_FRAGMENT:
	    // A GIOP 1.2 fragment is routed by its request id. The entry is removed and put back only
	    // if more fragments follow. An unknown id goes to the client side.
	    target = (id != null) ? fragmentTargets.remove(id) : fragmentTarget;
	    if(target == null) {
	      target = outpipe;
	    }
	    break;
	  default:
	    target = outpipe;
	}
	if(more) {
	  fragmentTarget = target;
	  if(id != null) {
	    fragmentTargets.put(id, target);
	  }
	}
	if(DEBUG) {
	  p("run(): GIOP type "+type+", "+msg.length+" bytes to the "+
	    (target == outpipe ? "client" : "server")+" side");
	}
	// Never blocks, because the pipe grows. If that side's reader is closed the data is dropped;
	// if its writer is closed, the IOException ends the loop.
	target.write(msg, 0, msg.length);
	target.flush();
      }
    } catch(ThreadDeath td) {
      throw td;
    } catch(Throwable t) {
      if(DEBUG) {
	t.printStackTrace();
      }
    } finally {
      cleanUp();
    }
  }

  /**
   * Reads len bytes from the connection. A read timeout set on a given socket
   * only means nothing has arrived yet, so the read goes on. Returns false on
   * end of stream before the first byte if atStart, else fails with
   * EOFException.
   */
  private boolean readFully(byte[] b, int off, int len, boolean atStart)
    throws IOException
  {
    // A SocketTimeoutException only means nothing arrived yet, so the read is retried. Once the
    // connection is closed, the timeout is thrown instead.
    int done = 0;
    while(done < len) {
      int r;
      try {
	r = in.read(b, off + done, len - done);
      } catch(SocketTimeoutException ste) {
	if(isClosed()) {
	  throw ste;
	}
	continue;
      }
      if(r < 0) {
	if(atStart && done == 0) {
	  return false;
	}
	throw new EOFException("connection closed inside a GIOP message");
      }
      done += r;
    }
    return true;
  }

  /**
   * Size field of the GIOP header at off, in the byte order of its flags.
   */
  private static int messageSize(byte[] h, int off) {
    // The size is in header bytes 8 to 11.
    return readInt(h, off + 8, h[off + 6]);
  }

  /**
   * The four bytes at off, in the byte order of the GIOP flags.
   */
  private static int readInt(byte[] h, int off, byte flags) {
    // Example: bytes 00 00 01 00 read as 256 in big-endian and as 65536 in little-endian. With the
    // high bit set the result is negative, so callers check it.
    int b0 = h[off] & 0xff;
    int b1 = h[off + 1] & 0xff;
    int b2 = h[off + 2] & 0xff;
    int b3 = h[off + 3] & 0xff;
    if((flags & FLAG_LITTLE_ENDIAN) != 0) {
      return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }
    return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
  }

  /**
   * Called when the reader ends: the connection is gone, both sides read end
   * of stream after what they have been given.
   */
  protected void cleanUp() {
    if(DEBUG) {
      p("cleanUp()");
    }
    // Set first, so write() and readFully() stop using the connection.
    closed = true;
    if(serverImpl != null) {
      // Removed from the factory so a dead server side is not handed to the ORB. Closing the pipes
      // gives each side end of stream once its buffered data is read.
      factory.removeServerImpl(serverImpl);
      try { serverImpl.outpipe.close(); } catch(IOException ioe) {}
    }
    try { outpipe.close(); } catch(IOException ioe) {}
    closeSocket();
  }

  /**
   * Writes one whole message to the connection; both sides write through the
   * owner.
   */
  protected synchronized void write(byte[] buf, int off, int len) throws IOException {
    // Synchronized on the owner, since both sides call owner.write(). Each message therefore goes
    // out whole, without another side's bytes in between.
    if(isClosed() || out == null) {
      throw new SocketException("Connection closed");
    }
    out.write(buf, off, len);
    out.flush();
  }

  /**
   * Whether the connection is closed.
   */
  protected boolean isClosed() {
    return owner.closed;
  }

  /**
   * Closes this side; the connection goes too when the other side is not in
   * use or the peer is gone.
   */
  protected void close() throws IOException {
    // Runs at most once per side. The decision is made under the shared lock.
    boolean shutdown;
    synchronized(stateLock) {
      if(sideClosed) {
	return;
      }
      sideClosed = true;
      BiDirSocketImpl other = (owner == this) ? serverImpl : owner;
      // Example: the client side closes while the accepted server side is still open, so the
      // connection stays up. When the server side closes later, the owner is closed, so the
      // connection shuts down.
      boolean otherInUse = other != null && other.accepted && !other.sideClosed;
      shutdown = !otherInUse || factory.isPeerGone();
    }
    if(DEBUG) {
      p("close() "+(owner == this ? "client" : "server")+" side, closing connection: "+shutdown);
    }
    // Drops buffered data, discards later puts, and makes a blocked read fail with "Socket
    // closed".
    pipe.closeReader();
    if(owner != this) {
      factory.removeServerImpl(this);
    }
    if(shutdown) {
      owner.shutdown();
    }
  }

  /**
   * Closes the connection itself, on the owner.
   */
  private void shutdown() {
    // Runs at most once. Closing the socket also ends the reader, whose cleanUp repeats these
    // closes, each of which has no further effect.
    synchronized(stateLock) {
      if(closed) {
	return;
      }
      closed = true;
    }
    try { outpipe.close(); } catch(IOException ioe) {}
    if(serverImpl != null) {
      try { serverImpl.outpipe.close(); } catch(IOException ioe) {}
    }
    closeSocket();
  }

  /**
   * Any side closes the owner's socket.
   */
  private void closeSocket() {
    Socket s = owner.sock;
    if(s != null) {
      try { s.close(); } catch(IOException ioe) {}
    }
  }

  protected InputStream getInputStream() throws IOException {
    return inpipe;
  }

  protected OutputStream getOutputStream() throws IOException {
    return sideOut;
  }

  protected int available() throws IOException {
    return pipe.available();
  }

  protected void sendUrgentData(int data) throws IOException {
    // Needs the owner's socket, so it fails before one exists.
    if(owner.sock == null) {
      throw new SocketException("urgent data is not supported");
    }
    owner.sock.sendUrgentData(data);
  }

  /**
   * This impl only ever connects, so bind, listen and accept fail.
   */
  protected void bind(InetAddress host, int port) throws IOException {
    throw new SocketException("a bi-directional connection cannot be bound");
  }

  protected void listen(int backlog) throws IOException {
    throw new SocketException("a bi-directional connection cannot listen");
  }

  protected void accept(SocketImpl s) throws IOException {
    throw new SocketException("a bi-directional connection cannot accept");
  }

  /**
   * SO_TIMEOUT applies to reading this side's pipe; other options go to the
   * connection's socket, or are kept here when there is none.
   */
  public void setOption(int optID, Object value) throws SocketException {
    // Stays with this side and governs only its pipe reads. The reader's socket reads are
    // unaffected.
    if(optID == SO_TIMEOUT) {
      soTimeout = ((Integer)value).intValue();
      return;
    }
    Socket s = owner.sock;
    if(s == null) {
      synchronized(options) {
	options.put(optID, value);
      }
      return;
    }
    switch(optID) {
      case TCP_NODELAY:
	s.setTcpNoDelay(((Boolean)value).booleanValue());
	break;
      case SO_KEEPALIVE:
	s.setKeepAlive(((Boolean)value).booleanValue());
	break;
      case SO_OOBINLINE:
	s.setOOBInline(((Boolean)value).booleanValue());
	break;
      case SO_LINGER:
	// An Integer turns linger on for that many seconds; any other value, such as Boolean.FALSE,
	// turns it off.
	if(value instanceof Integer) {
	  s.setSoLinger(true, ((Integer)value).intValue());
	} else {
	  s.setSoLinger(false, 0);
	}
	break;
      case SO_SNDBUF:
	s.setSendBufferSize(((Integer)value).intValue());
	break;
      case SO_RCVBUF:
	s.setReceiveBufferSize(((Integer)value).intValue());
	break;
      case IP_TOS:
	s.setTrafficClass(((Integer)value).intValue());
	break;
      case SO_REUSEADDR:
	s.setReuseAddress(((Boolean)value).booleanValue());
	break;
      default:
	throw new SocketException("unsupported option: "+optID);
    }
  }

  public Object getOption(int optID) throws SocketException {
    if(optID == SO_TIMEOUT) {
      return Integer.valueOf(soTimeout);
    }
    Socket s = owner.sock;
    if(optID == SO_BINDADDR) {
      // With no socket yet, this returns the wildcard address.
      return s != null ? s.getLocalAddress() : new InetSocketAddress(0).getAddress();
    }
    if(s == null) {
      synchronized(options) {
	Object value = options.get(optID);
	if(value != null) {
	  return value;
	}
      }
      // Defaults when there is no socket and nothing was set: linger off (-1), 8192-byte buffers,
      // traffic class 0, false for the rest.
      switch(optID) {
	case SO_LINGER:
	  return Integer.valueOf(-1);
	case SO_SNDBUF:
	case SO_RCVBUF:
	  return Integer.valueOf(8192);
	case IP_TOS:
	  return Integer.valueOf(0);
	default:
	  return Boolean.FALSE;
      }
    }
    switch(optID) {
      case TCP_NODELAY:
	return Boolean.valueOf(s.getTcpNoDelay());
      case SO_KEEPALIVE:
	return Boolean.valueOf(s.getKeepAlive());
      case SO_OOBINLINE:
	return Boolean.valueOf(s.getOOBInline());
      case SO_LINGER:
	// getSoLinger returns -1 when linger is off.
	return Integer.valueOf(s.getSoLinger());
      case SO_SNDBUF:
	return Integer.valueOf(s.getSendBufferSize());
      case SO_RCVBUF:
	return Integer.valueOf(s.getReceiveBufferSize());
      case IP_TOS:
	return Integer.valueOf(s.getTrafficClass());
      case SO_REUSEADDR:
	return Boolean.valueOf(s.getReuseAddress());
      default:
	throw new SocketException("unsupported option: "+optID);
    }
  }

  public String toString() {
    return "BiDirSocketImpl["+(owner == this ? "client" : "server")+" side, peer "+
      getServerHost()+":"+getServerPort()+(isClosed() ? ", closed" : "")+"]";
  }

  private static void p(String s) {
    System.err.println("<BiDirSocketImpl> "+s);
  }

  /**
   * Buffer between the reader (or a subclass's receive loop) and the ORB
   * reading one side. It grows as needed, so the reader never blocks on a
   * side that is slow or not yet accepted.
   */
  private static final class Pipe {
    /**
     * Data lives in buf[start, start + count).
     */
    private byte[] buf = new byte[1024];
    private int start = 0;
    private int count = 0;
    private boolean writerClosed = false;
    private boolean readerClosed = false;

    synchronized void put(byte[] b, int off, int len) throws IOException {
      // Nobody reads this side any more. Dropping the data keeps the reader loop running for the
      // other side.
      if(readerClosed) {
	// nobody reads this side any more
	return;
      }
      if(writerClosed) {
	throw new IOException("Pipe closed");
      }
      // Compacts when the data fits, otherwise grows to max(2 * length, needed). Example: length
      // 1024, start 1000, count 20, len 100 fits after compacting; count + len = 1500 grows the
      // buffer to 2048.
      if(start + count + len > buf.length) {
	if(count + len > buf.length) {
	  byte[] nb = new byte[Math.max(buf.length * 2, count + len)];
	  System.arraycopy(buf, start, nb, 0, count);
	  buf = nb;
	} else {
	  System.arraycopy(buf, start, buf, 0, count);
	}
	start = 0;
      }
      System.arraycopy(b, off, buf, start + count, len);
      count += len;
      notifyAll();
    }

    synchronized int take(byte[] b, int off, int len, int timeout) throws IOException {
      // A zero-length read returns 0 at once, even at end of stream.
      if(len == 0) {
	return 0;
      }
      long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
      boolean interrupted = false;
      try {
	while(count == 0 && !writerClosed && !readerClosed) {
	  try {
	    if(timeout > 0) {
	      long left = deadline - System.currentTimeMillis();
	      // Timing out leaves buffered data in place, so the next read can still return it.
	      if(left <= 0) {
		throw new SocketTimeoutException("Read timed out");
	      }
	      wait(left);
	    } else {
	      wait();
	    }
	  } catch(InterruptedException ie) {
	    // like a socket read, an interrupt does not end the wait
	    interrupted = true;
	  }
	}
      } finally {
	// Restores the interrupt status the wait cleared.
	if(interrupted) {
	  Thread.currentThread().interrupt();
	}
      }
      if(readerClosed) {
	throw new SocketException("Socket closed");
      }
      // Only reached when the writer is closed. Buffered data is delivered first, then -1.
      if(count == 0) {
	return -1;
      }
      int n = Math.min(len, count);
      System.arraycopy(buf, start, b, off, n);
      start += n;
      count -= n;
      if(count == 0) {
	start = 0;
      }
      return n;
    }

    synchronized int available() {
      return count;
    }

    synchronized void closeWriter() {
      writerClosed = true;
      notifyAll();
    }

    synchronized void closeReader() {
      readerClosed = true;
      count = 0;
      start = 0;
      // Frees the buffer, since nothing will read it.
      buf = new byte[0];
      notifyAll();
    }
  }

  /** Write end of a side's pipe; closing it gives the reader end of stream. */
  private static final class PipeOutputStream extends OutputStream {
    private final Pipe pipe;

    PipeOutputStream(Pipe pipe) {
      this.pipe = pipe;
    }

    public void write(int b) throws IOException {
      pipe.put(new byte[] { (byte)b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      if(off < 0 || len < 0 || off + len > b.length) {
	throw new IndexOutOfBoundsException();
      }
      pipe.put(b, off, len);
    }

    public void close() throws IOException {
      pipe.closeWriter();
    }
  }

  /** What the ORB reads from this side. */
  private final class PipeInputStream extends InputStream {
    public int read() throws IOException {
      byte[] b = new byte[1];
      // soTimeout is read on every call, so a new SO_TIMEOUT applies from the next read.
      int r = pipe.take(b, 0, 1, soTimeout);
      return r < 0 ? -1 : (b[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if(off < 0 || len < 0 || off + len > b.length) {
	throw new IndexOutOfBoundsException();
      }
      return pipe.take(b, off, len, soTimeout);
    }

    public int available() throws IOException {
      return pipe.available();
    }
  }

  /**
   * What the ORB writes on this side: collected into whole GIOP messages,
   * each handed to the owner's write() in one call, so messages of the two
   * sides never interleave on the connection.
   */
  private final class MessageOutputStream extends OutputStream {
    private byte[] buf = new byte[256];
    private int count = 0;

    public void write(int b) throws IOException {
      write(new byte[] { (byte)b }, 0, 1);
    }

    /**
     * Synchronized per side, so one side's writes never mix in its own buffer.
     */
    public synchronized void write(byte[] b, int off, int len) throws IOException {
      if(off < 0 || len < 0 || off + len > b.length) {
	throw new IndexOutOfBoundsException();
      }
      if(sideClosed) {
	throw new SocketException("Socket closed");
      }
      if(count + len > buf.length) {
	byte[] nb = new byte[Math.max(buf.length * 2, count + len)];
	System.arraycopy(buf, 0, nb, 0, count);
	buf = nb;
      }
      System.arraycopy(b, off, buf, count, len);
      count += len;
      int start = 0;
      // Sends every complete message in the buffer. A partial message waits for later writes;
      // flush() does not send it.
      while(count - start >= GIOP_HEADER_SIZE) {
	if(buf[start] != 'G' || buf[start + 1] != 'I' || buf[start + 2] != 'O' ||
	   buf[start + 3] != 'P')
	{
	  // Drops the buffer, so the next write starts fresh.
	  count = 0;
	  throw new StreamCorruptedException("not a GIOP message");
	}
	// The size is read as unsigned. Example: ff ff ff ff gives 4294967295 + 12, which is rejected.
	long total = GIOP_HEADER_SIZE + (messageSize(buf, start) & 0xffffffffL);
	if(total > Integer.MAX_VALUE) {
	  count = 0;
	  throw new StreamCorruptedException("bad GIOP message size: "+total);
	}
	if(count - start < total) {
	  break;
	}
	owner.write(buf, start, (int)total);
	start += (int)total;
      }
      // Moves the unsent remainder to the front of the buffer.
      if(start > 0) {
	System.arraycopy(buf, start, buf, 0, count - start);
	count -= start;
      }
    }
  }
}
