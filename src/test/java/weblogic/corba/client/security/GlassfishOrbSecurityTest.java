/*
 * Runs the shared authentication scenario from SecurityTestBase after selecting the GlassFish ORB
 * creation type, which must precede any ORB creation.
 */
package weblogic.corba.client.security;

import org.junit.Test;

import weblogic.corba.client.naming.ClientORBHelper;
import weblogic.corba.client.naming.OrbCreationType;

public class GlassfishOrbSecurityTest extends SecurityTestBase {

    @Test
    public void authenticateWithGlassfishOrb() throws Exception {
        ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
        authenticateThroughHelper();
    }
}
