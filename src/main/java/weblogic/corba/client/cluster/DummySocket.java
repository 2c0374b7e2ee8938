package weblogic.corba.client.cluster;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * A socket that is never connected. The socket factories hand it back instead of throwing when a
 * cluster member cannot be reached: the first read or write fails with the connection error, the
 * ORB reports a communication failure for the request, and ClusterInterceptor fails over to another
 * replica.
 */
public final class DummySocket extends java.net.Socket {

    private final IOException failure;

    /**
     * A socket whose use fails with "Socket is not connected".
     */
    public DummySocket() {
        this(null);
    }

    /**
     * A socket whose use fails with the given exception (typically the one the connect attempt
     * threw).
     */
    public DummySocket(IOException failure) {
        this.failure = failure;
    }

    /**
     * Each call throws, the first one included. The stored connect failure is rethrown every time,
     * so the caller sees why the member could not be reached.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        throw failure();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw failure();
    }

    /**
     * With no stored failure, a new SocketException is made on each call.
     */
    private IOException failure() {
        return failure != null ? failure : new SocketException("Socket is not connected");
    }

    @Override
    public String toString() {
        return "DummySocket[" + (failure == null ? "unconnected" : failure.toString()) + "]";
    }
}
