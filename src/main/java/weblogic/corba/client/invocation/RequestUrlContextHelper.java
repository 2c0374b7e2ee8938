/*
 * Marshals the one-field RequestUrlContext struct to and from CORBA streams and Any values. insert
 * and extract go through write and read, which handle only the requestUrl string. The field order
 * there must match the struct TypeCode that type() builds.
 */
package weblogic.corba.client.invocation;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/************************************************************************
 * Class that provides corba-level marshalling support for
 * RequestUrlContext objects: struct RequestUrlContext { string requestUrl; }.
 *
 *************************************************************************/

abstract public class RequestUrlContextHelper {

    private static String _id = "IDL:weblogic/corba/client/invocation/RequestUrlContext:1.0";

    /**
     * Built once by type() under the class lock, then shared by every insert and by callers of
     * type().
     */
    private static TypeCode typeCode = null;

    public static void insert(Any a, RequestUrlContext that) {
	OutputStream out = a.create_output_stream();
	a.type(type());
	write(out, that);
	// Loads the bytes just written back into the Any as its value, so the Any carries the data as
	// well as its type.
	a.read_value(out.create_input_stream(), type());
    }

    public static RequestUrlContext extract(Any a) {
	return read(a.create_input_stream());
    }

    synchronized public static TypeCode type() {
	if (typeCode == null) {
	    StructMember[] members = new StructMember[1];
	    // A bound of 0 makes the member an unbounded string.
	    members[0] = new StructMember("requestUrl",
		    ORB.init().create_string_tc(0), null);
	    typeCode = ORB.init().create_struct_tc(id(), "RequestUrlContext", members);
	}
	return typeCode;
    }

    public static String id() {
	return _id;
    }

    public static RequestUrlContext read(InputStream istream) {
	RequestUrlContext value = new RequestUrlContext();
	value.requestUrl = istream.read_string();
	return value;
    }

    public static void write(OutputStream ostream, RequestUrlContext value) {
	ostream.write_string(value.requestUrl);
    }

}
