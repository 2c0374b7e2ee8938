/*
 * Runs the tunnel naming and callback scenario over plain http with the JDK ORB.
 */
package weblogic.corba.client.http;

import org.junit.Test;

public class TunnelJdkTest extends TunnelTestBase {

    @Test
    public void httpTunnelWithJdkOrb() throws Exception {
        namingAndCallbackThroughTunnel("http", "jdk");
    }
}
