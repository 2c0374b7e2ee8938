/*
 * Marshals the SSL_SEC_TRANS struct and describes it as a CORBA TypeCode. read and write handle
 * the three fields in declaration order, each as an unsigned short, and insert and extract reuse
 * them to move a value into or out of an Any. type builds the struct TypeCode once and caches it
 * for every later caller.
 */
package org.omg.CSIIOP;

public abstract class SSL_SEC_TRANSHelper
{
  private static String  _id = "IDL:omg.org/CSIIOP/SSL_SEC_TRANS:1.0";

  public static void insert (org.omg.CORBA.Any a, SSL_SEC_TRANS that)
  {
    // The value is written to a scratch stream, then read back into the Any with the struct
    // TypeCode, so the Any holds a marshalled copy.
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static SSL_SEC_TRANS extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  private static boolean __active = false;
  /**
   * Builds the TypeCode under the lock on first use and returns the cached one after that.
   */
  public static synchronized org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      synchronized (org.omg.CORBA.TypeCode.class)
      {
        if (__typeCode == null)
        {
          // __active is true only while the TypeCode is being built, so a re-entrant call during
          // construction gets a recursive TypeCode by repository id instead of recursing again.
          if (__active)
          {
            return org.omg.CORBA.ORB.init ().create_recursive_tc (_id);
          }
          __active = true;
          org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [3];
          org.omg.CORBA.TypeCode _tcOf_members0 = null;
          _tcOf_members0 = AssociationOptionsHelper.type ();
          _members0[0] = new org.omg.CORBA.StructMember (
            "target_supports",
            _tcOf_members0,
            null);
          _tcOf_members0 = AssociationOptionsHelper.type ();
          _members0[1] = new org.omg.CORBA.StructMember (
            "target_requires",
            _tcOf_members0,
            null);
          // port has no alias type of its own and is described as a plain tk_ushort.
          _tcOf_members0 = org.omg.CORBA.ORB.init ().get_primitive_tc (org.omg.CORBA.TCKind.tk_ushort);
          _members0[2] = new org.omg.CORBA.StructMember (
            "port",
            _tcOf_members0,
            null);
          __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (SSL_SEC_TRANSHelper.id (), "SSL_SEC_TRANS", _members0);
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

  public static SSL_SEC_TRANS read (org.omg.CORBA.portable.InputStream istream)
  {
    SSL_SEC_TRANS value = new SSL_SEC_TRANS ();
    // Each read_ushort returns a Java short, so values above 32767 come out negative; for example
    // a port of 50000 is stored as -15536, and -15536 & 0xFFFF gives back 50000.
    value.target_supports = istream.read_ushort ();
    value.target_requires = istream.read_ushort ();
    value.port = istream.read_ushort ();
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, SSL_SEC_TRANS value)
  {
    // The order must match read: target_supports, target_requires, then port, 6 bytes in all.
    ostream.write_ushort (value.target_supports);
    ostream.write_ushort (value.target_requires);
    ostream.write_ushort (value.port);
  }
}
