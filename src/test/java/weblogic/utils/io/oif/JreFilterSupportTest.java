/*
 * Tests how JreFilterSupport decides from java.version whether a stream filter exists, whether a
 * JVM-wide one exists, which filter class applies and the lowest supported update of a release
 * line; on() sets the version and checks both flags.
 */
package weblogic.utils.io.oif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class JreFilterSupportTest {

    private final String version = System.getProperty("java.version");

    @After
    public void restore() {
        System.setProperty("java.version", version);
    }

    private static void on(String v, boolean enabled, boolean global) {
        System.setProperty("java.version", v);
        assertEquals(v, enabled, JreFilterSupport.isEnabled());
        assertEquals(v, global, JreFilterSupport.isGlobalFilterSupported());
    }

    @Test
    public void thisJre() {
        // This JRE has java.io.ObjectInputFilter; its own version is the lowest reported, and a
        // known version exists only when the string has an '_' update part.
        assertTrue(JreFilterSupport.isEnabled());
        assertEquals("java.io.ObjectInputFilter", JreFilterSupport.getFilterClass());
        assertTrue(JreFilterSupport.isGlobalFilterSupported());
        assertEquals(version, JreFilterSupport.getLowestSupportedVersion());
        assertEquals(version.contains("_"), JreFilterSupport.hasKnownSupportedVersion());
    }

    @Test
    public void versionStrings() {
        on("9-ea", true, true);
        assertEquals("java.io.ObjectInputFilter", JreFilterSupport.getFilterClass());
        on("11.0.2", true, true);

        // On 1.8, _112 has nothing; _121 to _172 have a stream filter through sun.misc, and _181
        // also the JVM-wide one. Suffixes after the update such as -ea or -b11 are ignored.
        on("1.8.0_112", false, false);
        assertTrue(JreFilterSupport.hasKnownSupportedVersion());
        assertEquals("1.8.0_121", JreFilterSupport.getLowestSupportedVersion());
        try {
            // Asking for the filter class where filtering is off throws AssertionError.
            JreFilterSupport.getFilterClass();
            fail("a filter class without filtering");
        } catch (AssertionError expected) {
        }
        on("1.8.0_121", true, false);
        assertEquals("sun.misc.ObjectInputFilter", JreFilterSupport.getFilterClass());
        assertEquals("1.8.0_121", JreFilterSupport.getLowestSupportedVersion());
        on("1.8.0_131-ea", true, false);
        on("1.8.0_172-b11", true, false);
        on("1.8.0_181-b13", true, true);
        on("1.8.0", false, false); // no update number
        assertFalse(JreFilterSupport.hasKnownSupportedVersion());

        // 1.7.0_131 has the stream filter and 1.7.0_191 the global one as well; on 1.6 the lowest
        // is _141 and even _999 is not global; 1.5.0_999 has none.
        on("1.7.0_131", true, false);
        on("1.7.0_191", true, true);
        on("1.6.0_140", false, false);
        assertEquals("1.6.0_141", JreFilterSupport.getLowestSupportedVersion());
        on("1.6.0_999", true, false); // no 1.6 update has the global filter
        on("1.5.0_999", false, false);
    }
}
