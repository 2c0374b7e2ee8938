/*
 * Adapts the JDK ORB's legacy socket SPI onto the inherited SSL bidirectional factory. The
 * three-argument getEndPointInfo forwards to the inherited two-argument form, and createIORAdaptor
 * supplies a JdkIORAdaptor for the JDK IOR type.
 */
package weblogic.corba.client.jdkorb;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.legacy.connection.ORBSocketFactory;
import com.sun.corba.se.spi.transport.SocketInfo;

import java.io.IOException;
import java.net.Socket;

import org.omg.CORBA.ORB;

import weblogic.corba.client.iiop.BiDirSSLORBSocketFactory;
import weblogic.corba.client.utils.EndPointInfo;
import weblogic.corba.client.utils.IORAdaptor;

public class JdkBiDirSSLORBSocketFactory
    extends BiDirSSLORBSocketFactory
    implements ORBSocketFactory
{
    @Override
    public SocketInfo getEndPointInfo(
            ORB orb,
            IOR ior,
            SocketInfo socketInfo)
    {
        return (SocketInfo)getEndPointInfo(orb, ior);
    }

    @Override
    protected IORAdaptor createIORAdaptor(Object ior) {
        return new JdkIORAdaptor((IOR)ior);
    }

    @Override
    public Socket createSocket(SocketInfo socketInfo)
        throws IOException
    {
        // The cast needs a SocketInfo that is also an EndPointInfo, such as SocketInfoImpl; any
        // other implementation throws ClassCastException.
        return createSocketForFactory((EndPointInfo)socketInfo);
    }
}
