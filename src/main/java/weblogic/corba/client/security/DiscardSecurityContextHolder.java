/*
 * A CORBA Streamable holder that carries a DiscardSecurityContext as an out or inout parameter;
 * reading, writing and the type code all delegate to DiscardSecurityContextHelper, which defines
 * the wire format.
 */
package weblogic.corba.client.security;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class DiscardSecurityContextHolder implements Streamable
{
    /**
     * Null until set by the constructor or filled by _read.
     */
    public DiscardSecurityContext value = null;

    public DiscardSecurityContextHolder() { }

    public DiscardSecurityContextHolder (DiscardSecurityContext initialValue)
    {
        value = initialValue;
    }

    public void _read (InputStream i)
    {
        value = DiscardSecurityContextHelper.read(i);
    }

    public void _write (OutputStream o)
    {
        DiscardSecurityContextHelper.write(o, value);
    }

    public TypeCode _type ()
    {
        return DiscardSecurityContextHelper.type();
    }
}
