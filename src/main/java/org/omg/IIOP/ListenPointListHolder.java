/*
 * Wraps an array of ListenPoint for CORBA out or inout parameters, with marshalling and the type
 * code taken from ListenPointListHelper.
 */
package org.omg.IIOP;

public final class ListenPointListHolder implements org.omg.CORBA.portable.Streamable
{
  /**
   * The whole array is replaced by _read rather than filled in place.
   */
  public org.omg.IIOP.ListenPoint value[] = null;

  public ListenPointListHolder ()
  {
  }

  public ListenPointListHolder (org.omg.IIOP.ListenPoint[] initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = org.omg.IIOP.ListenPointListHelper.read (i);
  }

  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    org.omg.IIOP.ListenPointListHelper.write (o, value);
  }

  public org.omg.CORBA.TypeCode _type ()
  {
    return org.omg.IIOP.ListenPointListHelper.type ();
  }

}
