/*
 * SSL endpoint carrying its SSLContext that also implements the JDK SocketInfo, built by
 * JdkIORAdaptor.createSSLEndPointInfo.
 */
package weblogic.corba.client.jdkorb;

import com.sun.corba.se.spi.transport.SocketInfo;

import javax.net.ssl.SSLContext;

import weblogic.corba.client.security.SSLEndPointInfo;

public class SslSocketInfoImpl
    extends SSLEndPointInfo
    implements SocketInfo
{
    public SslSocketInfoImpl(String host, int port, SSLContext ctx) {
        super(host, port, ctx);
    }
}
