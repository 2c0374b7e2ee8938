/*
 * Marshals ListenPoint, a host string followed by an unsigned short port. read and write keep that
 * order, and insert and extract use them to move a value through an Any. type builds the struct
 * TypeCode once from an unbounded string and a ushort, and caches it.
 */
package org.omg.IIOP;

public abstract class ListenPointHelper
{
  private static String  _id = "IDL:omg.org/IIOP/ListenPoint:1.0";

  public static void insert (org.omg.CORBA.Any a, org.omg.IIOP.ListenPoint that)
  {
    // The value is written into a scratch stream and read back into the Any with the struct
    // TypeCode.
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static org.omg.IIOP.ListenPoint extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  private static boolean __active = false;
  public static synchronized org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      synchronized (org.omg.CORBA.TypeCode.class)
      {
        if (__typeCode == null)
        {
          if (__active)
          {
            // This branch is taken only when type is re-entered while the TypeCode is still being
            // built, and it returns a recursive TypeCode by repository id.
            return org.omg.CORBA.ORB.init ().create_recursive_tc (_id);
          }
          __active = true;
          org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [2];
          org.omg.CORBA.TypeCode _tcOf_members0 = null;
          // A bound of 0 means the host string has no length limit.
          _tcOf_members0 = org.omg.CORBA.ORB.init ().create_string_tc (0);
          _members0[0] = new org.omg.CORBA.StructMember (
            "host",
            _tcOf_members0,
            null);
          _tcOf_members0 = org.omg.CORBA.ORB.init ().get_primitive_tc (org.omg.CORBA.TCKind.tk_ushort);
          _members0[1] = new org.omg.CORBA.StructMember (
            "port",
            _tcOf_members0,
            null);
          __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (org.omg.IIOP.ListenPointHelper.id (), "ListenPoint", _members0);
          __active = false;
        }
      }
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static org.omg.IIOP.ListenPoint read (org.omg.CORBA.portable.InputStream istream)
  {
    org.omg.IIOP.ListenPoint value = new org.omg.IIOP.ListenPoint ();
    value.host = istream.read_string ();
    // The port comes back as a signed short; mask with 0xFFFF to get the port number.
    value.port = istream.read_ushort ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, org.omg.IIOP.ListenPoint value)
  {
    // The host is written as a CDR string: a 4-byte length that counts the closing NUL, then the
    // bytes. From an aligned start, host "h" takes bytes 0 to 5 (length 2, 'h', NUL), and the port
    // goes at bytes 6 and 7.
    ostream.write_string (value.host);
    ostream.write_ushort (value.port);
  }

}
