/*
 * Runs the inherited CSIv2 scenario, authenticateThroughHelper, as one JUnit test.
 */
package weblogic.corba.client.security;

import org.junit.Test;

public class JdkOrbSecurityTest extends SecurityTestBase {

    @Test
    public void authenticateWithJdkOrb() throws Exception {
        authenticateThroughHelper();
    }
}
