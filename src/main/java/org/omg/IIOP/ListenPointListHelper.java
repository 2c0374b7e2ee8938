/*
 * Marshals an array of ListenPoint as an unbounded sequence. write() emits the element count as a
 * 32-bit long, then each element through ListenPointHelper, and read() consumes them in that same
 * order. insert() writes the array into a stream from the Any and loads those bytes back into it
 * under type(), and extract() reads them out again.
 */
package org.omg.IIOP;

/**
 * Helper for IIOP::ListenPointList, an unbounded sequence of ListenPoint.
 */
public abstract class ListenPointListHelper
{
  private static String  _id = "IDL:omg.org/IIOP/ListenPointList:1.0";

  public static void insert (org.omg.CORBA.Any a, org.omg.IIOP.ListenPoint[] that)
  {
    org.omg.CORBA.portable.OutputStream out = a.create_output_stream ();
    a.type (type ());
    write (out, that);
    a.read_value (out.create_input_stream (), type ());
  }

  public static org.omg.IIOP.ListenPoint[] extract (org.omg.CORBA.Any a)
  {
    return read (a.create_input_stream ());
  }

  private static org.omg.CORBA.TypeCode __typeCode = null;
  public static synchronized org.omg.CORBA.TypeCode type ()
  {
    if (__typeCode == null)
    {
      __typeCode = org.omg.IIOP.ListenPointHelper.type ();
      // Bound 0 makes the sequence unbounded, and the alias then names it ListenPointList under
      // _id.
      __typeCode = org.omg.CORBA.ORB.init ().create_sequence_tc (0, __typeCode);
      __typeCode = org.omg.CORBA.ORB.init ().create_alias_tc (org.omg.IIOP.ListenPointListHelper.id (), "ListenPointList", __typeCode);
    }
    return __typeCode;
  }

  public static String id ()
  {
    return _id;
  }

  public static org.omg.IIOP.ListenPoint[] read (org.omg.CORBA.portable.InputStream istream)
  {
    org.omg.IIOP.ListenPoint value[] = null;
    // The count comes from the stream itself, and a negative count makes the array allocation
    // throw NegativeArraySizeException.
    int _len0 = istream.read_long ();
    value = new org.omg.IIOP.ListenPoint[_len0];
    for (int _o1 = 0;_o1 < value.length; ++_o1)
      value[_o1] = org.omg.IIOP.ListenPointHelper.read (istream);
    return value;
  }

  public static void write (org.omg.CORBA.portable.OutputStream ostream, org.omg.IIOP.ListenPoint[] value)
  {
    ostream.write_long (value.length);
    for (int _i0 = 0;_i0 < value.length; ++_i0)
      org.omg.IIOP.ListenPointHelper.write (ostream, value[_i0]);
  }

}
