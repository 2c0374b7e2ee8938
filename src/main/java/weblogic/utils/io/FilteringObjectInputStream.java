package weblogic.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import weblogic.utils.io.oif.WebLogicObjectInputFilter;

/**
 * A Java specification compliant subclass of ObjectInputStream which applies the default WebLogic server filter to deserialized objects.
 */
public class FilteringObjectInputStream extends ObjectInputStream {

	/**
	 * @throws java.io.IOException If this stream cannot allocate such prerequisites as a serialization hashmap.
	 */
    protected FilteringObjectInputStream() throws IOException {
    	// Both constructors install the filter on the stream itself, so subclasses using the
    	// no-arg form are filtered too.
    	WebLogicObjectInputFilter.setWebLogicFilterForStream(this);
	}

    /**
	 * @param is The input stream that this ObjectInputStream should read from.
	 * @throws java.io.IOException If this stream cannot allocate such prerequisites as a serialization hashmap.
	 */
	public FilteringObjectInputStream(InputStream is) throws IOException {
		super(is);
    	// The filter is set after super(is) has read the stream header and before any object is
    	// read.
    	WebLogicObjectInputFilter.setWebLogicFilterForStream(this);
	}

	/**
     * Checks the legacy blacklist if needed, then delegates to super.
     */
    @Override
    protected Class<?> resolveClass(final ObjectStreamClass desc) throws ClassNotFoundException, IOException {
        // The legacy blacklist runs before the class is loaded, so a rejected name throws
        // InvalidClassException without resolving the class.
        checkLegacyBlacklistIfNeeded(desc.getName());
        return super.resolveClass(desc);
    }

	/**
	 * Check the legacy blacklist filter, if possible
	 * @param className the name of the class to check
	 * @throws InvalidClassException if the class is filtered out
	 */
	protected void checkLegacyBlacklistIfNeeded(String className) throws InvalidClassException {
		// Protected so subclasses can change or skip the legacy check while keeping resolveClass's
		// order.
		WebLogicObjectInputFilter.checkLegacyBlacklistIfNeeded(className);
	}
}
