/*
 * Marshals the DiscardSecurityContext struct, whose one field is a 64-bit context id, to and from
 * CORBA streams and Any values. insert writes through write and then loads the bytes into the Any.
 * extract reads straight from the Any's stream through read. type() builds the matching struct
 * TypeCode once and caches it.
 */
package weblogic.corba.client.security;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * CORBA marshalling for DiscardSecurityContext: struct DiscardSecurityContext
 * { long long securityContextId; }.
 */
public abstract class DiscardSecurityContextHelper
{
    private static String _id = "IDL:weblogic/corba/client/security/DiscardSecurityContext:1.0";

    private static TypeCode typeCode = null;

    public static void insert (Any a, DiscardSecurityContext that)
    {
        OutputStream out = a.create_output_stream();
        a.type(type());
        write(out, that);
        // Without this step the Any would hold a type but no value.
        a.read_value(out.create_input_stream(), type());
    }

    public static DiscardSecurityContext extract (Any a)
    {
        // The Any's type is not checked, so an Any that holds another type is read as if it held a
        // long long.
        return read(a.create_input_stream());
    }

    public static synchronized TypeCode type ()
    {
        if (typeCode == null)
        {
            StructMember[] members = new StructMember[1];
            // Must stay in step with read and write, which move just this one 8-byte field.
            members[0] = new StructMember("securityContextId",
                ORB.init().get_primitive_tc(TCKind.tk_longlong), null);
            typeCode = ORB.init().create_struct_tc(id(), "DiscardSecurityContext", members);
        }
        return typeCode;
    }

    public static String id ()
    {
        return _id;
    }

    public static DiscardSecurityContext read (InputStream istream)
    {
        DiscardSecurityContext value = new DiscardSecurityContext();
        value.securityContextId = istream.read_longlong();
        return value;
    }

    public static void write (OutputStream ostream, DiscardSecurityContext value)
    {
        ostream.write_longlong(value.securityContextId);
    }
}
