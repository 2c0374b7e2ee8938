/*
 * Runs the shared cluster balancing and fail-over scenario with the default client ORB.
 */
package weblogic.corba.client.cluster;

import org.junit.Test;

public class JdkClusterTest extends ClusterTestBase {

    @Test
    public void balanceAndFailOverWithJdkOrb() throws Exception {
        balanceAndFailOver();
    }
}
