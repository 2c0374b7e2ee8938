/*
 * Reuses the bidirectional JDK factory, with a TunneledSocketFactory supplying every socket.
 */
package weblogic.corba.client.jdkorb;

import weblogic.corba.client.http.TunneledSocketFactory;

public class JdkTunneledORBSocketFactory
    extends JdkBiDirORBSocketFactory
{
    public JdkTunneledORBSocketFactory() {
        super(new TunneledSocketFactory());
    }
}
