/*
 * Adapts the bidirectional IIOP socket factory to the Glassfish ORB's legacy socket-factory
 * interface. getEndPointInfo turns an IOR into a SocketInfo through GlassfishIORAdaptor and stores
 * it in the inherited epiCache, so later lookups for the same IOR skip the adaptor. createSocket
 * then opens a connection to that host and port through the wrapped BiDirSocketFactory.
 */
package weblogic.corba.client.glassfish;

import com.sun.corba.ee.spi.ior.IOR;
import com.sun.corba.ee.spi.legacy.connection.GetEndPointInfoAgainException;
import com.sun.corba.ee.spi.legacy.connection.ORBSocketFactory;
import com.sun.corba.ee.spi.transport.SocketInfo;

import java.io.IOException;
import java.net.Socket;

import org.omg.CORBA.ORB;

import weblogic.corba.client.iiop.BiDirORBSocketFactory;
import weblogic.corba.client.iiop.BiDirSocketFactory;

/**
 * This IIOP socket factory supports weblogic iiop URLs.
 */
public class GlassfishBiDirORBSocketFactory extends BiDirORBSocketFactory implements ORBSocketFactory {

    public GlassfishBiDirORBSocketFactory() {
    }

    public GlassfishBiDirORBSocketFactory(BiDirSocketFactory factory) {
        super(factory);
    }

    // the SocketInfo parameter is ignored; end point infos are cached per IOR
    @Override
    public SocketInfo getEndPointInfo(ORB orb, IOR ior, SocketInfo socketInfo) {
        SocketInfo epi = (SocketInfo) epiCache.get(ior);
        if (epi == null) {
            GlassfishIORAdaptor iorAdaptor = new GlassfishIORAdaptor(ior);
            epi = iorAdaptor.createSocketInfo();
            epiCache.put(ior, epi);
        }
        // This runs on cache hits as well, so the interceptor is initialized for whichever ORB is
        // passed on each lookup.
        factory.initializeInterceptor(orb);
        return epi;
    }

    @Override
    public Socket createSocket(SocketInfo endPointInfo) throws IOException, GetEndPointInfoAgainException {
        return factory.createSocket(endPointInfo.getHost(), endPointInfo.getPort());
    }
}
