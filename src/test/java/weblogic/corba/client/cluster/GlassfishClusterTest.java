/*
 * Runs the shared cluster balancing and fail-over scenario after switching the client ORB creation
 * type to the GlassFish ORB.
 */
package weblogic.corba.client.cluster;

import org.junit.Test;

import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.OrbCreationType;

public class GlassfishClusterTest extends ClusterTestBase {

    @Test
    public void balanceAndFailOverWithGlassfishOrb() throws Exception {
        ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
        balanceAndFailOver();
    }
}
