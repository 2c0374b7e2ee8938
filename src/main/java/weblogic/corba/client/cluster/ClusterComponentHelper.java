/*
 * Converts the cluster struct to and from CORBA streams and Anys, and builds its TypeCode on first
 * use. write emits the fields in a fixed order: algorithm string, the idempotent and
 * stickToFirstServer booleans, the jndiName string, the replica sequence through ReplicaSeqHelper,
 * and a 64-bit version. read consumes them in that same order. type() lists them the same way, so
 * all three must change together. insert writes the value into a stream taken from the Any and
 * reads it back under type(); extract reads straight from the Any's stream.
 */
package weblogic.corba.client.cluster;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ObjectHelper;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

public abstract class ClusterComponentHelper {
    private static String _id = "IDL:weblogic/corba/client/cluster/ClusterComponent/ClusterComponent:1.0";
    public ClusterComponentHelper() {
    }

    public static void insert (Any a, ClusterComponent that) {
        org.omg.CORBA.portable.OutputStream out = a.create_output_stream();
        a.type(type());
        write(out, that);
        // Loading the written bytes back through read_value is what stores the value in the Any,
        // tagged with the struct TypeCode.
        a.read_value(out.create_input_stream(), type());
    }

    public static ClusterComponent extract (Any a) {
        return read(a.create_input_stream());
    }

    private static TypeCode typeCode = null;
    private static boolean active = false;
    /**
     * The result is cached in typeCode. While it is being built, active is true, so a re-entrant
     * call during construction gets a recursive TypeCode by id instead of starting the build
     * again.
     */
    public static synchronized TypeCode type() {
        if (typeCode == null) {
            synchronized (org.omg.CORBA.TypeCode.class) {
                if (typeCode == null) {
                    if (active) {
                        return ORB.init().create_recursive_tc(_id);
                    }
                    active = true;
                    // Six members, in the same order that read and write use on the wire.
                    StructMember[] _members0 = new StructMember[6];
                    TypeCode _tcOf_members0 = null;
                    // A bound of 0 makes the string unbounded; jndiName uses the same kind.
                    _tcOf_members0 = ORB.init().create_string_tc(0);
                    _members0[0] = new StructMember(
                            "algorithm",
                            _tcOf_members0,
                            null);
                    _tcOf_members0 = ORB.init().get_primitive_tc(TCKind.tk_boolean);
                    _members0[1] = new StructMember(
                            "idempotent",
                            _tcOf_members0,
                            null);
                    _tcOf_members0 = ORB.init().get_primitive_tc(TCKind.tk_boolean);
                    _members0[2] = new StructMember(
                            "stickToFirstServer",
                            _tcOf_members0,
                            null);
                    _tcOf_members0 = ORB.init().create_string_tc(0);
                    _members0[3] = new StructMember(
                            "jndiName",
                            _tcOf_members0,
                            null);
                    _tcOf_members0 = ObjectHelper.type();
                    // The replicas are an unbounded sequence of object references, aliased under
                    // ReplicaSeqHelper's id as ReplicaSeq.
                    _tcOf_members0 = ORB.init().create_sequence_tc(0, _tcOf_members0);
                    _tcOf_members0 = ORB.init().create_alias_tc(ReplicaSeqHelper.id(), "ReplicaSeq", _tcOf_members0);
                    _members0[4] = new StructMember(
                            "replicas",
                            _tcOf_members0,
                            null);
                    // A long long, matching write_longlong and read_longlong for the version
                    // field.
                    _tcOf_members0 = ORB.init().get_primitive_tc(TCKind.tk_longlong);
                    _members0[5] = new StructMember(
                            "version",
                            _tcOf_members0,
                            null);
                    typeCode = ORB.init().create_struct_tc(ClusterComponentHelper.id(), "ClusterComponent", _members0);
                    // Cleared only after the struct TypeCode is cached, so later calls return
                    // typeCode.
                    active = false;
                }
            }
        }
        return typeCode;
    }

    public static String id() {
        return _id;
    }

    public static ClusterComponent read(org.omg.CORBA.portable.InputStream istream) {
        ClusterComponent value = new ClusterComponent();
        value.algorithm = istream.read_string();
        value.idempotent = istream.read_boolean();
        value.stickToFirstServer = istream.read_boolean();
        value.jndiName = istream.read_string();
        value.replicas = ReplicaSeqHelper.read(istream);
        value.version = istream.read_longlong();
        return value;
    }

    public static void write(org.omg.CORBA.portable.OutputStream ostream, ClusterComponent value) {
        ostream.write_string(value.algorithm);
        ostream.write_boolean(value.idempotent);
        ostream.write_boolean(value.stickToFirstServer);
        ostream.write_string(value.jndiName);
        ReplicaSeqHelper.write(ostream, value.replicas);
        ostream.write_longlong(value.version);
    }

}
