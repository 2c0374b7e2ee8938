/*
 * Wraps a BiDirIIOPServiceContext for use as a CORBA out or inout parameter, with marshalling and
 * the type code delegated to BiDirIIOPServiceContextHelper.
 */
package org.omg.IIOP;

public final class BiDirIIOPServiceContextHolder implements org.omg.CORBA.portable.Streamable
{
  /**
   * Stays null until a constructor or _read sets it; _write hands whatever is here to the helper.
   */
  public org.omg.IIOP.BiDirIIOPServiceContext value = null;

  public BiDirIIOPServiceContextHolder ()
  {
  }

  public BiDirIIOPServiceContextHolder (org.omg.IIOP.BiDirIIOPServiceContext initialValue)
  {
    value = initialValue;
  }

  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = org.omg.IIOP.BiDirIIOPServiceContextHelper.read (i);
  }

  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    org.omg.IIOP.BiDirIIOPServiceContextHelper.write (o, value);
  }

  public org.omg.CORBA.TypeCode _type ()
  {
    return org.omg.IIOP.BiDirIIOPServiceContextHelper.type ();
  }

}
