package weblogic.utils.io.oif;

import java.util.HashMap;
import java.util.Map;

/**
 * Specifies the JRE's level of filtering support
 */
public enum JreFilterSupport {

    /**
     * Filtering is not supported by the current JRE
     */
    NONE {
        @Override
        boolean hasFilterSupport() {
            return false;
        }
    },
    
    /**
     * The current JRE is a JDK or JRE prior to Java 9
     */
    HIDDEN {
        @Override
        String getFilterClassPackage() {
            return HIDDEN_FILTER_PACKAGE;
        }
    },
    
    /**
     * The current JRE is a Java 9 (or later) JRE
     */
    PUBLIC {
        @Override
        String getFilterClassPackage() {
            return PUBLIC_FILTER_PACKAGE;
        }
    };
    
    private static final String PUBLIC_FILTER_PACKAGE = "java.io";
    private static final String HIDDEN_FILTER_PACKAGE = "sun.misc";
    private static final String RELATIVE_FILTER_CLASS_NAME = ".ObjectInputFilter";
    
    private static final Map<String, Integer> minimumBuildNums = new HashMap<String, Integer>();
    static {
        // These are the minimum update numbers per pre-9 release line with filtering. For example,
        // 1.8.0_121 qualifies and 1.8.0_112 does not. Lines not listed map to Integer.MAX_VALUE
        // and so never qualify.
        minimumBuildNums.put("1.6.", 141);
        minimumBuildNums.put("1.7.", 131);
        minimumBuildNums.put("1.8.", 121);
    }
    
    private static final Map<String, Integer> minimumBuildNumsForGlobalFilter = new HashMap<String, Integer>();
    static {
        // The global filter needs a later update than stream filtering, for example 1.8.0_181
        // rather than _121. No 1.6 line is listed, so 1.6 never qualifies.
        minimumBuildNumsForGlobalFilter.put("1.7.", 191);
        minimumBuildNumsForGlobalFilter.put("1.8.", 181);
    }
    
    
    /**
     * Checks if the current JRE supports filtering
     * @return true if the current JRE supports filtering, false otherwise
     */
    public static boolean isEnabled() {
        return forJre().hasFilterSupport();
    }

    /**
     * Get the version number in a format suitable for messaging. If the JRE
     * supports filtering, the current version is returned; otherwise the
     * minimum version providing this support for the current JDK level.
     * 
     * @return the version number
     */
    public static String getLowestSupportedVersion() {
        String version = getCurrentVersion();
        if (isEnabled())
        {
            return version;
        }
        else
        {
            // The result keeps the version prefix up to the underscore. For example, "1.8.0_101"
            // becomes "1.8.0_121". This needs an underscore in the version; check
            // hasKnownSupportedVersion first.
            return getJdkLevel(version) + "_" + getMinimumBuildNum(version);
        }
    }

    public static boolean isGlobalFilterSupported() {
        String version = getCurrentVersion();
        // Any version not starting with "1." is treated as Java 9 or later and always supported,
        // without parsing a build number.
        if ( usesJigsawJRENumbering(version) ) {
            return true;
        }       
        if (getBuildNum(version) >= getMinimumBuildNumForGlobalFilter(version)) {            
            return true;
        }
        return false;       
    }

    /**
     * Determine whether the currently-running JRE version carries an update
     * level (e.g., _131), so that the minimum supported version can be known.
     * 
     * @return true if the currently-running JRE version is well-known
     */
    public static boolean hasKnownSupportedVersion() {
        String version = getCurrentVersion();
        return version.contains("_");
    }

    /**
     * 
     * @return the current version of the JRE as a string
     */
    public static String getCurrentVersion() {
        return System.getProperty("java.version");
    }

    /**
     * Gets the full name of the ObjectInputFilter class for the current JRE
     * @return the full name of the ObjectInputFilter class for the current JRE 
     */
    public static String getFilterClass() {
        return forJre().getFilterClassPackage()  + RELATIVE_FILTER_CLASS_NAME;
    }
    
    String getFilterClassPackage() {
        // NONE inherits this because it does not override the method, so getFilterClass throws
        // AssertionError on a JRE without filtering.
        throw new AssertionError("No filter class package defined for this JDK");
    }
    
    /**
     * If true, this JRE supports filtering. Otherwise, this JRE does not. (The
     * default implementation returns true.)
     * @return whether or not this JRE supports filtering
     */
    boolean hasFilterSupport() {
        return true;
    }
    
    private static JreFilterSupport forJre() {
        
        String version = getCurrentVersion();
        // The Jigsaw release of the JRE began with version numbers like:
        // java.version = 9-ea (early access)
        // java.version = 9 (final release)
        
        // Determine whether we're running on Jigsaw
        // Jigsaw JRE versions do not start with "1."
        if (usesJigsawJRENumbering(version)) {
            return PUBLIC;
        }
        
        // Otherwise, we're on a pre-Jigsaw JRE
        if (getBuildNum(version) < getMinimumBuildNum(version)) {
            return NONE;
        }
        
        return HIDDEN;
    }

    private static int getMinimumBuildNum(String version) {
        for (Map.Entry<String, Integer> entry : minimumBuildNums.entrySet()) {
            if (version.startsWith(entry.getKey())) {
                return entry.getValue().intValue();
            }
        }
        // For an unknown release line this returns Integer.MAX_VALUE, so forJre reports NONE.
        return Integer.MAX_VALUE;
    }

    private static int getMinimumBuildNumForGlobalFilter(String version) {
        for (Map.Entry<String, Integer> entry : minimumBuildNumsForGlobalFilter.entrySet()) {
            if (version.startsWith(entry.getKey())) {
                return entry.getValue().intValue();
            }
        }
        return Integer.MAX_VALUE;
    }       

    private static boolean usesJigsawJRENumbering(String version) {
        return !version.startsWith("1.");
    }

    private static String getJdkLevel(String version) {
        // This throws StringIndexOutOfBoundsException when the version has no underscore, since
        // indexOf returns -1.
        return version.substring(0, version.indexOf("_"));
    }

    private static int getBuildNum(String version) {
        // Without an underscore, indexOf + 1 is 0, so the whole version string is parsed.
        final String substring = version.substring(version.indexOf("_") + 1);
        try {
            return Integer.parseInt(substring);
        } catch (NumberFormatException e) {
            // This handles suffixes such as "1.8.0_131-ea" by keeping the leading digits, giving
            // 131. If the first character is not a digit, parsing the empty prefix rethrows
            // NumberFormatException.
            for (int i=0; i<substring.length(); i++)
            {
                if (!Character.isDigit(substring.charAt(i)))
                {
                    return Integer.parseInt(substring.substring(0,i));
                }
            }
            throw e;
        }
    }
}
