/*
 * Runs the shared bidirectional callback scenario on the JDK ORB, whose legacy socket factory
 * comes from its ORB data.
 */
package weblogic.corba.client.iiop;

import org.junit.Test;
import org.omg.CORBA.ORB;

public class JdkBiDirTest extends BiDirTestBase {

    protected Object socketFactory(ORB orb) {
        return ((com.sun.corba.se.spi.orb.ORB) orb).getORBData().getLegacySocketFactory();
    }

    @Test(timeout = 60000)
    public void callbackOverOwnConnectionWithJdkOrb() throws Exception {
        callbackOverOwnConnection();
    }
}
