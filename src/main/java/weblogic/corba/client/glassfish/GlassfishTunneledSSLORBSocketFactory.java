/*
 * Connects the HTTPS-tunneled SSL factory to the Glassfish ORB's socket-factory interface. The
 * Glassfish getEndPointInfo call goes to the inherited two-argument version, which initializes the
 * tunnel interceptor and builds end point infos through the GlassfishIORAdaptor from
 * createIORAdaptor. createSocket then opens the tunneled connection through
 * createSocketForFactory.
 */
package weblogic.corba.client.glassfish;

import com.sun.corba.ee.spi.ior.IOR;
import com.sun.corba.ee.spi.legacy.connection.ORBSocketFactory;
import com.sun.corba.ee.spi.transport.SocketInfo;

import java.io.IOException;
import java.net.Socket;

import org.omg.CORBA.ORB;

import weblogic.corba.client.http.TunneledSSLORBSocketFactory;
import weblogic.corba.client.utils.EndPointInfo;
import weblogic.corba.client.utils.IORAdaptor;

public class GlassfishTunneledSSLORBSocketFactory extends TunneledSSLORBSocketFactory implements ORBSocketFactory {

    // called by glassfish - just call weblogic's lower level version
    @Override
    public SocketInfo getEndPointInfo(ORB orb, IOR ior, SocketInfo socketInfo) {
        return (SocketInfo) getEndPointInfo(orb, ior);
    }

    // supplies the glassfish ior adaptor
    @Override
    protected IORAdaptor createIORAdaptor(Object ior) {
        return new GlassfishIORAdaptor((IOR) ior);
    }

    // glassfish version simply delegates to weblogic's method
    @Override
    public Socket createSocket(SocketInfo endPointInfo) throws IOException {
        return createSocketForFactory((EndPointInfo) endPointInfo);
    }
}
