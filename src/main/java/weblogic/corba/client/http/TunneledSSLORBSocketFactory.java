/*
 * Base for SSL ORB socket factories whose connections travel through an HTTPS tunnel. The
 * constructor builds one TunneledSSLSocketFactory set to the https scheme, and both server sockets
 * and outgoing sockets come from it. Each end point lookup first initializes that factory's
 * interceptor on the given ORB and then runs the inherited lookup.
 */
package weblogic.corba.client.http;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.omg.CORBA.ORB;

import weblogic.corba.client.security.SSLORBSocketFactory;
import weblogic.corba.client.utils.EndPointInfo;

public abstract class TunneledSSLORBSocketFactory extends SSLORBSocketFactory {
    private static final String HTTPS_SCHEME = "https";

    private TunneledSSLSocketFactory factory;

    public TunneledSSLORBSocketFactory() {
        factory = new TunneledSSLSocketFactory();
        factory.setProtocolName(HTTPS_SCHEME);
    }

    @Override
    public ServerSocket createServerSocket(String type, int port) throws IOException {
        return factory.createServerSocket(port);
    }

    @Override
    protected <T extends EndPointInfo> T getEndPointInfo(ORB orb, Object ior) {
        factory.initializeInterceptor(orb);
        return super.getEndPointInfo(orb, ior);
    }

    @Override
    protected Socket createSocketForFactory(EndPointInfo endPointInfo) throws IOException {
        return factory.createSocket(endPointInfo.getHost(), endPointInfo.getPort(), this);
    }

    protected static void p(String s) {
        System.err.println("<TunneledSSLORBSocketFactory> " + s);
    }
}
