/*
 * A Streamable holder that carries one cluster struct by reference for out and inout parameters.
 * It hands reading, writing and the TypeCode to ClusterComponentHelper.
 */
package weblogic.corba.client.cluster;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Streamable;

public final class ClusterComponentHolder implements Streamable {
    /**
     * Stays null until assigned or read; _write passes it to the helper unchanged.
     */
    public ClusterComponent value = null;

    public ClusterComponentHolder() {
    }

    public ClusterComponentHolder(ClusterComponent initialValue) {
        value = initialValue;
    }

    public void _read(org.omg.CORBA.portable.InputStream i) {
        value = ClusterComponentHelper.read(i);
    }

    public void _write(org.omg.CORBA.portable.OutputStream o) {
        ClusterComponentHelper.write(o, value);
    }

    public TypeCode _type() {
        return ClusterComponentHelper.type();
    }

}
