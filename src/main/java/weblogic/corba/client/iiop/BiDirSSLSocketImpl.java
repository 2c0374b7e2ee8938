/*
 * A bi-directional socket implementation whose sockets come from the JVM default SSLSocketFactory.
 * It keeps the SSL ORB socket factory it was built with and clears that factory's cache on
 * clean-up. Server-side copies made by createServerImpl share the same factory.
 */
package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import weblogic.corba.client.security.SSLORBSocketFactory;

public class BiDirSSLSocketImpl extends BiDirSocketImpl {

  private SSLORBSocketFactory sslORBSocketFactory;

  public BiDirSSLSocketImpl(Socket sock, BiDirSocketFactory factory,
                            SSLORBSocketFactory sslORBSocketFactory)
  {
    super(sock, factory);
    this.sslORBSocketFactory = sslORBSocketFactory;
  }

  private BiDirSSLSocketImpl(BiDirSSLSocketImpl im, boolean isServer) throws IOException {
    // Server-side copy taken from an existing connection; it shares the SSL factory.
    super(im, isServer);
    this.sslORBSocketFactory = im.sslORBSocketFactory;
  }

  protected BiDirSocketImpl createServerImpl() throws IOException {
    return new BiDirSSLSocketImpl(this, true);
  }

  protected void cleanUp() {
    super.cleanUp();
    // Runs after the parent clean-up, so the cached state is dropped as well once the connection
    // is torn down.
    this.sslORBSocketFactory.clearCache();
  }

  protected Socket createSocket() throws IOException {
    return SSLSocketFactory.getDefault().createSocket();
  }
}
