/*
 * JDK SocketInfo view of a plain host-and-port EndPointInfo, created by
 * JdkIORAdaptor.createSocketInfo.
 */
package weblogic.corba.client.jdkorb;

import com.sun.corba.se.spi.transport.SocketInfo;

import weblogic.corba.client.utils.EndPointInfo;

public class SocketInfoImpl
     extends EndPointInfo
     implements SocketInfo
{
    public SocketInfoImpl(String host, int port) {
        super(host, port);
    }
}
