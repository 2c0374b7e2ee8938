/*
 * Marshals a VendorInfoCluster struct as a 64-bit version followed by its replica sequence, which
 * is delegated to ReplicaSeqHelper. insert() and extract() move that encoding through an Any
 * tagged with type(), and type() builds the struct TypeCode lazily and caches it in a static
 * field.
 */
package weblogic.corba.client.cluster;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

/**
 * Marshalling helper for VendorInfoCluster. read(), write() and type() list the fields in the same
 * order: version, replicas.
 */
public abstract class VendorInfoClusterHelper {
    private static String _id = "IDL:weblogic/corba/client/cluster/ClusterComponent/VendorInfoCluster:1.0";

    public VendorInfoClusterHelper() {
    }

    public static void insert(Any a, VendorInfoCluster that) {
        org.omg.CORBA.portable.OutputStream out = a.create_output_stream();
        a.type(type());
        write(out, that);
        a.read_value(out.create_input_stream(), type());
    }

    public static VendorInfoCluster extract(Any a) {
        return read(a.create_input_stream());
    }

    private static TypeCode typeCode = null;
    /**
     * Set while type() is building the struct, so a re-entrant call during that build gets a
     * recursive TypeCode by id instead of starting the build again.
     */
    private static boolean active = false;

    public static synchronized TypeCode type() {
        if (typeCode == null) {
            // The second null check under this lock keeps the struct built at most once. Both
            // monitors are reentrant, so a nested call from the same thread reaches the active
            // test.
            synchronized (org.omg.CORBA.TypeCode.class) {
                if (typeCode == null) {
                    if (active) {
                        return ORB.init().create_recursive_tc(_id);
                    }
                    active = true;
                    StructMember[] _members0 = new StructMember[2];
                    _members0[0] = new StructMember(
                            "version",
                            ORB.init().get_primitive_tc(TCKind.tk_longlong),
                            null);
                    _members0[1] = new StructMember(
                            "replicas",
                            ReplicaSeqHelper.type(),
                            null);
                    typeCode = ORB.init().create_struct_tc(VendorInfoClusterHelper.id(), "VendorInfoCluster", _members0);
                    active = false;
                }
            }
        }
        return typeCode;
    }

    public static String id() {
        return _id;
    }

    public static VendorInfoCluster read(org.omg.CORBA.portable.InputStream istream) {
        VendorInfoCluster value = new VendorInfoCluster();
        // Field order must match write() and the member order in type(): the eight-byte version
        // first, then the replica count and references.
        value.version = istream.read_longlong();
        value.replicas = ReplicaSeqHelper.read(istream);
        return value;
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream, VendorInfoCluster value) {
        ostream.write_longlong(value.version);
        ReplicaSeqHelper.write(ostream, value.replicas);
    }

}
