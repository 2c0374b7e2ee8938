package weblogic.corba.client.glassfish;

import com.sun.corba.ee.spi.ior.IOR;
import com.sun.corba.ee.spi.legacy.connection.ORBSocketFactory;
import com.sun.corba.ee.spi.transport.SocketInfo;

import java.io.IOException;
import java.net.Socket;

import org.omg.CORBA.ORB;

import weblogic.corba.client.cluster.DefaultORBSocketFactory;

/**
 * Nothing is cached here, so each lookup rebuilds the info from the IOR.
 */
public class GlassfishDefaultORBSocketFactory extends DefaultORBSocketFactory implements ORBSocketFactory {

    // always sets the socket timeout, then derives the socket info from the IOR
    @Override
    public SocketInfo getEndPointInfo(ORB orb, IOR ior, SocketInfo endPointInfo) {
        // we ignore the endPointInfo
        setOrbSocketTimeout(orb);
        // Only the IOR's primary address is used, and the ORB socket timeout is applied before it
        // on every call.
        return new GlassfishIORAdaptor(ior).createSocketInfo();
    }

    @Override
    public Socket createSocket(SocketInfo endPointInfo) throws IOException {
        return createSocket(endPointInfo.getHost(), endPointInfo.getPort());
    }
}
