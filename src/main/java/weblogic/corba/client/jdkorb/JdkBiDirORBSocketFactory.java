/*
 * Bidirectional socket factory for the JDK ORB's legacy socket SPI. getEndPointInfo turns an IOR
 * into a SocketInfo for its primary host and port and caches it per IOR in the inherited epiCache.
 * createSocket hands that host and port to the inherited factory.
 */
package weblogic.corba.client.jdkorb;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.legacy.connection.ORBSocketFactory;
import com.sun.corba.se.spi.transport.SocketInfo;

import java.io.IOException;
import java.net.Socket;

import org.omg.CORBA.ORB;

import weblogic.corba.client.iiop.BiDirORBSocketFactory;
import weblogic.corba.client.iiop.BiDirSocketFactory;

public class JdkBiDirORBSocketFactory
    extends BiDirORBSocketFactory
    implements ORBSocketFactory
{
    public JdkBiDirORBSocketFactory() {
        super();
    }

    public JdkBiDirORBSocketFactory(BiDirSocketFactory factory) {
        super(factory);
    }

    @Override
    public SocketInfo getEndPointInfo(
            ORB orb,
            IOR ior,
            SocketInfo socketInfo)
    {
        SocketInfo endPointInfo = (SocketInfo)epiCache.get(ior);
        if (endPointInfo == null) {
            endPointInfo = new JdkIORAdaptor(ior).createSocketInfo();
            epiCache.put(ior, endPointInfo);
        }
        // Runs on every call, on a cache hit or a miss, so the factory sees each ORB that resolves
        // an endpoint; the incoming socketInfo argument is ignored.
        factory.initializeInterceptor(orb);
        return endPointInfo;
    }

    @Override
    public Socket createSocket(SocketInfo socketInfo)
        throws IOException
    {
        return factory.createSocket(
                socketInfo.getHost(),
                socketInfo.getPort());
    }
}
