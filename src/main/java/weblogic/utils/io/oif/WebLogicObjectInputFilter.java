package weblogic.utils.io.oif;

import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

/**
 * Applies the default deserialization filter to object input streams.
 * <p>
 * Where the JRE has the public filter API ({@link JreFilterSupport#PUBLIC}), a filter built from
 * a pattern is set on each stream; a JVM-wide filter, if any, still applies (both are merged).
 * Elsewhere, class names are checked against a legacy blacklist before their classes are
 * resolved.
 * <p>
 * System properties:
 * <ul>
 * <li><tt>weblogic.oif.serialFilter</tt>: the filter pattern, in the syntax of
 * {@link ObjectInputFilter.Config#createFilter(String)}; default {@link #DEFAULT_PATTERN}.</li>
 * <li><tt>weblogic.oif.blacklist</tt>: comma separated class names and package prefixes that the
 * legacy check rejects (an entry matches the class itself and every class in that package and
 * its subpackages); default {@link #DEFAULT_BLACKLIST}.</li>
 * </ul>
 */
public final class WebLogicObjectInputFilter {

    public static final String FILTER_PROPERTY = "weblogic.oif.serialFilter";
    public static final String BLACKLIST_PROPERTY = "weblogic.oif.blacklist";

    /** Rejects well-known deserialization gadget packages. */
    public static final String DEFAULT_PATTERN =
        "!org.apache.commons.collections.functors.*;"
        + "!org.apache.commons.collections4.functors.*;"
        + "!org.codehaus.groovy.runtime.*;"
        + "!com.sun.org.apache.xalan.internal.xsltc.trax.*";

    public static final String DEFAULT_BLACKLIST =
        "org.apache.commons.collections.functors,"
        + "org.apache.commons.collections4.functors,"
        + "org.codehaus.groovy.runtime,"
        + "com.sun.org.apache.xalan.internal.xsltc.trax";

    private WebLogicObjectInputFilter() {
    }

    /**
     * Whether this JRE can filter streams; otherwise the legacy blacklist is checked. This build's
     * classes need Java 17, so in practice the public API is there.
     */
    private static boolean jreFilters() {
        // Only when both hold are streams given a filter; otherwise the legacy blacklist check
        // runs instead.
        return JreFilterSupport.isEnabled() && JreFilterSupport.getFilterClass().equals("java.io.ObjectInputFilter");
    }

    /**
     * Sets the filter on the stream, before any object is read from it. A stream that already has
     * its own (non JVM-wide) filter keeps it.
     */
    public static void setWebLogicFilterForStream(ObjectInputStream in) {
        if (!jreFilters()) {
            return;
        }
        // The property is read for every stream, so a change to it applies to streams set up after
        // the change.
        ObjectInputFilter filter = ObjectInputFilter.Config.createFilter(getProperty(FILTER_PROPERTY, DEFAULT_PATTERN));
        if (filter == null) {
            // an empty pattern: nothing to filter
            return;
        }
        // The JVM-wide filter, or null when none is configured.
        ObjectInputFilter global = ObjectInputFilter.Config.getSerialFilter();
        if (global != null) {
            // Under merge, a class either filter rejects is rejected. It is allowed when either
            // allows it and neither rejects it. Otherwise the result is undecided.
            filter = ObjectInputFilter.merge(filter, global);
        }
        try {
            // Throws IllegalStateException when the stream already has a filter other than the
            // JVM-wide one, or has already read objects; that filter then stays.
            in.setObjectInputFilter(filter);
        } catch (IllegalStateException alreadySet) {
        }
    }

    /**
     * Where the JRE cannot filter streams, rejects a class whose name the blacklist names.
     * @throws InvalidClassException if the class is blacklisted
     */
    public static void checkLegacyBlacklistIfNeeded(String className) throws InvalidClassException {
        // A null name passes unchecked, as does every name when the JRE filters streams.
        if (jreFilters() || className == null) {
            return;
        }
        String name = className;
        // "[[Lpkg.Cls;" -> "pkg.Cls"
        int dims = 0;
        // Counts the leading '[' of an array name: "[[Lorg.x.Y;" gives 2, and the element name
        // "org.x.Y" is checked. Primitive arrays such as "[I" keep their name.
        while (dims < name.length() && name.charAt(dims) == '[') {
            dims++;
        }
        if (dims > 0 && name.startsWith("L", dims) && name.endsWith(";")) {
            name = name.substring(dims + 1, name.length() - 1);
        }
        // Read on every call; empty entries from ",," or a trailing comma are skipped below.
        for (String entry : getProperty(BLACKLIST_PROPERTY, DEFAULT_BLACKLIST).split(",")) {
            entry = entry.trim();
            // The "." makes a prefix match whole package names: entry "a.b" matches "a.b", "a.b.C"
            // and "a.b.c.D", but not "a.bc.D".
            if (!entry.isEmpty() && (name.equals(entry) || name.startsWith(entry + "."))) {
                // Reports the name as given, array form included.
                throw new InvalidClassException(className, "Unauthorized deserialization attempt");
            }
        }
    }

    private static String getProperty(String name, String def) {
        try {
            return System.getProperty(name, def);
        } catch (SecurityException se) {
            return def;
        }
    }
}
