/*
 * Marshals an array of CORBA object references as an unbounded sequence. write() puts the length
 * as a 32-bit long and then each reference through ObjectHelper, and read() takes them back in
 * that order, so a two-element array becomes a count of 2 followed by two references. insert() and
 * extract() carry the same bytes through an Any tagged with type(), which is built on first call
 * and cached.
 */
package weblogic.corba.client.cluster;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ObjectHelper;
import org.omg.CORBA.TypeCode;

/**
 * Marshalling helper for ReplicaSeq, an unbounded sequence of object references.
 */
public abstract class ReplicaSeqHelper {
    private static String _id = "IDL:weblogic/corba/client/cluster/ClusterComponent/ReplicaSeq:1.0";

    public ReplicaSeqHelper() {
    }

    public static void insert(Any a, org.omg.CORBA.Object[] that) {
        org.omg.CORBA.portable.OutputStream out = a.create_output_stream();
        a.type(type());
        write(out, that);
        a.read_value(out.create_input_stream(), type());
    }

    public static org.omg.CORBA.Object[] extract(Any a) {
        return read(a.create_input_stream());
    }

    private static TypeCode typeCode = null;

    public static synchronized TypeCode type() {
        if (typeCode == null) {
            // The element TypeCode comes first, is wrapped in an unbounded sequence (bound 0), and
            // is then aliased as ReplicaSeq under _id.
            typeCode = ObjectHelper.type();
            typeCode = ORB.init().create_sequence_tc(0, typeCode);
            typeCode = ORB.init().create_alias_tc(ReplicaSeqHelper.id(), "ReplicaSeq", typeCode);
        }
        return typeCode;
    }

    public static String id() {
        return _id;
    }

    public static org.omg.CORBA.Object[] read(org.omg.CORBA.portable.InputStream istream) {
        int len = istream.read_long();
        org.omg.CORBA.Object[] value = new org.omg.CORBA.Object[len];
        for (int i = 0; i < value.length; i++) {
            value[i] = ObjectHelper.read(istream);
        }
        return value;
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream, org.omg.CORBA.Object[] value) {
        // A null array throws NullPointerException here, before anything is written.
        ostream.write_long(value.length);
        for (int i = 0; i < value.length; i++) {
            ObjectHelper.write(ostream, value[i]);
        }
    }

}
