/*
 * Tests which classes FilteringObjectInputStream refuses, driven by the filter pattern and
 * blacklist system properties and by java.version, which the tests overwrite to act like older
 * JREs. Each test round-trips objects through write and read; @After puts the version back and
 * clears both properties.
 */
package weblogic.utils.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

import weblogic.utils.io.oif.WebLogicObjectInputFilter;

public class FilteringObjectInputStreamTest {

    public static class Gadget implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Read when JUnit builds the instance, before any test changes it.
     */
    private final String version = System.getProperty("java.version");

    @After
    public void restore() {
        System.setProperty("java.version", version);
        System.clearProperty(WebLogicObjectInputFilter.FILTER_PROPERTY);
        System.clearProperty(WebLogicObjectInputFilter.BLACKLIST_PROPERTY);
    }

    private static byte[] write(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }

    private static Object read(byte[] data) throws Exception {
        try (FilteringObjectInputStream in = new FilteringObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }

    /**
     * A refused class surfaces as InvalidClassException from readObject.
     */
    private static void assertRejected(byte[] data) throws Exception {
        try {
            read(data);
            fail("read a rejected class");
        } catch (InvalidClassException expected) {
        }
    }

    @Test
    public void streamFilterFromThePropertyOnThisJre() throws Exception {
        byte[] gadget = write(new Gadget());
        Date date = new Date(42);
        assertTrue(read(gadget) instanceof Gadget); // the default pattern lets it through
        // The '!' pattern refuses classes in weblogic.utils.io, which holds Gadget, while
        // java.util.Date still reads.
        System.setProperty(WebLogicObjectInputFilter.FILTER_PROPERTY, "!weblogic.utils.io.*");
        assertRejected(gadget);
        assertEquals(date, read(write(date)));
        // a JVM-wide filter still applies beside the stream's own
        ObjectInputFilter.Config.setSerialFilter(ObjectInputFilter.Config.createFilter("!java.util.BitSet"));
        assertRejected(write(new BitSet()));
    }

    @Test
    public void legacyBlacklistWhereTheJreCannotFilter() throws Exception {
        byte[] gadget = write(new Gadget());
        byte[] array = write(new Gadget[] {new Gadget()});
        // the same stream naming a class that does not exist
        byte[] missing = new String(gadget, StandardCharsets.ISO_8859_1).replace("$Gadget", "$Gidget")
                .getBytes(StandardCharsets.ISO_8859_1);
        System.setProperty(WebLogicObjectInputFilter.FILTER_PROPERTY, "!weblogic.utils.io.*"); // not used here
        System.setProperty(WebLogicObjectInputFilter.BLACKLIST_PROPERTY, "java.util.concurrent, weblogic.utils");
        // The blacklist is a comma list of prefixes; Gadget, an array of it and the renamed class
        // are all refused under the weblogic.utils entry.
        for (String v : new String[] {"1.8.0_101", "1.8.0_121"}) { // no filter; only the sun.misc one
            System.setProperty("java.version", v);
            assertRejected(gadget);
            assertRejected(array);
            assertRejected(missing); // rejected before the class is resolved
            assertEquals(new Date(42), read(write(new Date(42))));
        }
        // "weblogic.util" is a string prefix of Gadget's package weblogic.utils.io but not a whole
        // name in it, so Gadget is read.
        System.setProperty(WebLogicObjectInputFilter.BLACKLIST_PROPERTY, "weblogic.util");
        assertTrue(read(gadget) instanceof Gadget); // a prefix matches whole names only
        System.clearProperty(WebLogicObjectInputFilter.BLACKLIST_PROPERTY);
        assertTrue(read(gadget) instanceof Gadget); // the default blacklist
    }
}
