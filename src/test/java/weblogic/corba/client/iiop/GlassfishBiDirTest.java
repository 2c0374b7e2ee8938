/*
 * Runs the shared bidirectional callback scenario on the GlassFish ORB. It reaches the legacy
 * socket factory through that ORB's data, so the base test can inspect its BiDirSocketFactory.
 */
package weblogic.corba.client.iiop;

import org.junit.Test;
import org.omg.CORBA.ORB;

import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.OrbCreationType;

public class GlassfishBiDirTest extends BiDirTestBase {

    protected Object socketFactory(ORB orb) {
        return ((com.sun.corba.ee.spi.orb.ORB) orb).getORBData().getLegacySocketFactory();
    }

    @Test(timeout = 60000)
    public void callbackOverOwnConnectionWithGlassfishOrb() throws Exception {
        // Set before the scenario runs, so the helper builds a GlassFish ORB.
        ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
        callbackOverOwnConnection();
    }
}
