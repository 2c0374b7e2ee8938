/*
 * A Streamable holder for a replica reference array, which delegates marshalling and the TypeCode
 * to ReplicaSeqHelper.
 */
package weblogic.corba.client.cluster;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Streamable;

public final class ReplicaSeqHolder implements Streamable {
    /**
     * Replaced wholesale by _read; null until set, and _write hands it to the helper as it stands.
     */
    public org.omg.CORBA.Object[] value = null;

    public ReplicaSeqHolder() {
    }

    public ReplicaSeqHolder(org.omg.CORBA.Object[] initialValue) {
        value = initialValue;
    }

    public void _read(org.omg.CORBA.portable.InputStream i) {
        value = ReplicaSeqHelper.read(i);
    }

    public void _write(org.omg.CORBA.portable.OutputStream o) {
        ReplicaSeqHelper.write(o, value);
    }

    public TypeCode _type() {
        return ReplicaSeqHelper.type();
    }

}
