/*
 * Marshals BiDirIIOPServiceContext, a struct whose only member is the listen point sequence. read
 * and write pass the whole sequence to ListenPointListHelper, and insert and extract go through
 * them to fill or read an Any. type lazily builds the struct TypeCode from that sequence's
 * TypeCode and caches it.
 */
package org.omg.IIOP;

public abstract class BiDirIIOPServiceContextHelper
{
  private static String  _id = "IDL:omg.org/IIOP/BiDirIIOPServiceContext:1.0";

  public static void insert (org.omg.CORBA.Any a, org.omg.IIOP.BiDirIIOPServiceContext that)
  {
    // The context is written to a scratch stream and read back into the Any, so later changes to
    // the passed object do not affect the Any.
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static org.omg.IIOP.BiDirIIOPServiceContext extract (org.omg.CORBA.Any a)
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
          // During construction __active is set, so a call that re-enters here gets a recursive
          // TypeCode by repository id instead of looping.
          if (__active)
          {
            return org.omg.CORBA.ORB.init ().create_recursive_tc (_id);
          }
          __active = true;
          org.omg.CORBA.StructMember[] _members0 = new org.omg.CORBA.StructMember [1];
          org.omg.CORBA.TypeCode _tcOf_members0 = null;
          // The member TypeCode comes from the list helper, so the struct TypeCode stays
          // consistent with how the sequence is marshalled.
          _tcOf_members0 = org.omg.IIOP.ListenPointListHelper.type ();
          _members0[0] = new org.omg.CORBA.StructMember (
            "listen_points",
            _tcOf_members0,
            null);
          __typeCode = org.omg.CORBA.ORB.init ().create_struct_tc (org.omg.IIOP.BiDirIIOPServiceContextHelper.id (), "BiDirIIOPServiceContext", _members0);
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

  public static org.omg.IIOP.BiDirIIOPServiceContext read (org.omg.CORBA.portable.InputStream istream)
  {
    org.omg.IIOP.BiDirIIOPServiceContext value = new org.omg.IIOP.BiDirIIOPServiceContext ();
    // The wire form is the sequence alone, so reading the context means reading that one list.
    value.listen_points = org.omg.IIOP.ListenPointListHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, org.omg.IIOP.BiDirIIOPServiceContext value)
  {
    org.omg.IIOP.ListenPointListHelper.write (ostream, value.listen_points);
  }

}
