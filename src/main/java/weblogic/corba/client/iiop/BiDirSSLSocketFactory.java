package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import weblogic.corba.client.security.SSLORBSocketFactory;

/**
 * Bi-directional factory for SSL connections: the SSL socket is made by the
 * SSL ORB socket factory and the bi-directional protocol runs over it.
 */
public class BiDirSSLSocketFactory extends BiDirSocketFactory {

  /**
   * Wraps the connected SSL socket to host:port in a bi-directional socket;
   * when the connection ends the SSL factory's end point cache is cleared.
   */
  public Socket createSocket(String host, int port, Socket underlying,
			     SSLORBSocketFactory sslORBSocketFactory)
    throws IOException
  {
    if(DEBUG) {
      p("createSocket("+host+":"+port+", "+underlying+")");
    }
    // The SSL socket comes in as underlying. host and port only form the address this socket is
    // connected to and reports.
    return new BiDirSocket(
      new BiDirSSLSocketImpl(underlying, this, sslORBSocketFactory),
      new InetSocketAddress(host, port));
  }

  protected static void p(String s) {
    System.err.println("<BiDirSSLSocketFactory> "+s);
  }
}
