/*
 * Carries a host, port and SSL context as an SSLEndPointInfo that the Glassfish ORB can accept as
 * SocketInfo.
 */
package weblogic.corba.client.glassfish;

import com.sun.corba.ee.spi.transport.SocketInfo;

import javax.net.ssl.SSLContext;

import weblogic.corba.client.security.SSLEndPointInfo;

public class SslSocketInfoImpl extends SSLEndPointInfo implements SocketInfo {
    public SslSocketInfoImpl(String host, int port, SSLContext ctx) {
        super(host, port, ctx);
    }
}
