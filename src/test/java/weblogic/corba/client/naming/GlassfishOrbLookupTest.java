/*
 * Runs the shared two-address lookup on the GlassFish ORB, expecting the helper's current ORB to
 * be its ORBImpl.
 */
package weblogic.corba.client.naming;

import org.junit.Test;

public class GlassfishOrbLookupTest extends OrbLookupTestBase {

    @Test
    public void lookupWithGlassfishOrb() throws Exception {
        ClientORBHelper.setCreationType(OrbCreationType.GLASSFISH_ORB);
        lookupThroughHelper("com.sun.corba.ee.impl.orb.ORBImpl");
    }
}
