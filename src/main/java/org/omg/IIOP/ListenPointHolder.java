/*
 * Wraps a ListenPoint so it can be passed as a CORBA out or inout parameter; each stream operation
 * and the type code come from ListenPointHelper.
 */
package org.omg.IIOP;

public final class ListenPointHolder implements org.omg.CORBA.portable.Streamable
{
  /**
   * Stays null until set by a constructor or by _read.
   */
  public org.omg.IIOP.ListenPoint value = null;

  public ListenPointHolder ()
  {
  }

  public ListenPointHolder (org.omg.IIOP.ListenPoint initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = org.omg.IIOP.ListenPointHelper.read (i);
  }

  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    org.omg.IIOP.ListenPointHelper.write (o, value);
  }

  public org.omg.CORBA.TypeCode _type ()
  {
    return org.omg.IIOP.ListenPointHelper.type ();
  }

}
