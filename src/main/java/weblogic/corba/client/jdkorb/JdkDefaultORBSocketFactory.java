/*
 * Non-bidirectional JDK ORB socket factory. Each getEndPointInfo call first calls the inherited
 * setOrbSocketTimeout on the ORB. It then builds a fresh SocketInfo from the IOR's primary
 * address, with no caching. createSocket opens a socket to that host and port through the
 * inherited createSocket(host, port).
 */
package weblogic.corba.client.jdkorb;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.legacy.connection.ORBSocketFactory;
import com.sun.corba.se.spi.transport.SocketInfo;

import java.io.IOException;
import java.net.Socket;

import org.omg.CORBA.ORB;

import weblogic.corba.client.cluster.DefaultORBSocketFactory;

public class JdkDefaultORBSocketFactory
    extends DefaultORBSocketFactory
    implements ORBSocketFactory
{
    @Override
    public SocketInfo getEndPointInfo(
            ORB orb,
            IOR ior,
            SocketInfo endPointInfo)
    {
        setOrbSocketTimeout(orb);
        return new JdkIORAdaptor(ior).createSocketInfo();
    }

    @Override
    public Socket createSocket(SocketInfo endPointInfo)
        throws IOException
    {
        return createSocket(endPointInfo.getHost(), endPointInfo.getPort());
    }
}
