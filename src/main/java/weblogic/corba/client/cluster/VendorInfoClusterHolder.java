/*
 * A Streamable holder for one vendor cluster context value. _read, _write and _type each defer to
 * VendorInfoClusterHelper.
 */
package weblogic.corba.client.cluster;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Streamable;

public final class VendorInfoClusterHolder implements Streamable {
    /**
     * Starts null; _read overwrites it with a freshly read value.
     */
    public VendorInfoCluster value = null;

    public VendorInfoClusterHolder() {
    }

    public VendorInfoClusterHolder(VendorInfoCluster initialValue) {
        value = initialValue;
    }

    public void _read(org.omg.CORBA.portable.InputStream i) {
        value = VendorInfoClusterHelper.read(i);
    }

    public void _write(org.omg.CORBA.portable.OutputStream o) {
        VendorInfoClusterHelper.write(o, value);
    }

    public TypeCode _type() {
        return VendorInfoClusterHelper.type();
    }

}
