/*
 * Runs the shared transaction scenario with creation type GLASSFISH_ORB, expecting the ee ORBImpl.
 */
package weblogic.corba.client.transaction;

import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.OrbCreationType;

public class GlassfishTransactionTest extends TransactionTestBase {

    @BeforeClass
    public static void useGlassfishOrb() {
        ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
    }

    @Test
    public void transactionWithGlassfishOrb() throws Exception {
        transactionAroundNamingCall("com.sun.corba.ee.impl.orb.ORBImpl");
    }
}
