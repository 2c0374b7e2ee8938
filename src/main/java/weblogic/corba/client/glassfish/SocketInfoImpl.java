/*
 * Holds a host and port as an EndPointInfo that the Glassfish ORB accepts as SocketInfo.
 */
package weblogic.corba.client.glassfish;

import com.sun.corba.ee.spi.transport.SocketInfo;

import weblogic.corba.client.utils.EndPointInfo;

public class SocketInfoImpl extends EndPointInfo implements SocketInfo {

    public SocketInfoImpl(String host, int port) {
        super(host, port);
    }
}
