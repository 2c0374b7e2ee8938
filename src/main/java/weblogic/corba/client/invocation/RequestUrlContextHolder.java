/*
 * Streamable holder for a RequestUrlContext, the usual CORBA wrapper for passing such a value as
 * an out or inout argument. Reading, writing and the type code each delegate to
 * RequestUrlContextHelper, so the holder keeps no encoding logic of its own.
 */
package weblogic.corba.client.invocation;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/************************************************************************
 * Class that provides corba-level holding support for 
 * RequestUrlContext objects.
 *
 *************************************************************************/

final public
class RequestUrlContextHolder implements Streamable {

    public RequestUrlContext value = null;

    public RequestUrlContextHolder () {

    }

    public RequestUrlContextHolder(RequestUrlContext _value) {
	value = _value;
    }
    
    public void _read(InputStream i) {
	value = RequestUrlContextHelper.read(i);
    }
    
    public void _write(OutputStream o) {
	RequestUrlContextHelper.write(o,value);
    }
    
    public TypeCode _type() {
	return RequestUrlContextHelper.type();
    }

}
