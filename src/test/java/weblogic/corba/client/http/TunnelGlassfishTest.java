/*
 * Runs the tunnel naming and callback scenario over https with the GlassFish ORB.
 */
package weblogic.corba.client.http;

import org.junit.Test;

public class TunnelGlassfishTest extends TunnelTestBase {

    @Test
    public void httpsTunnelWithGlassfishOrb() throws Exception {
        namingAndCallbackThroughTunnel("https", "glassfish");
    }
}
