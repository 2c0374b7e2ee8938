/*
 * Wraps an SSL_SEC_TRANS value so it can be passed as a CORBA out or inout parameter; reading,
 * writing and the type code all come from SSL_SEC_TRANSHelper.
 */
package org.omg.CSIIOP;

public final class SSL_SEC_TRANSHolder implements org.omg.CORBA.portable.Streamable
{
  public SSL_SEC_TRANS value = null;

  public SSL_SEC_TRANSHolder ()
  {
  }
  public SSL_SEC_TRANSHolder (SSL_SEC_TRANS initialValue)
  {
    value = initialValue;
  }
  public void _read (org.omg.CORBA.portable.InputStream i)
  {
    value = SSL_SEC_TRANSHelper.read (i);
  }
  public void _write (org.omg.CORBA.portable.OutputStream o)
  {
    SSL_SEC_TRANSHelper.write (o, value);
  }
  public org.omg.CORBA.TypeCode _type ()
  {
    return SSL_SEC_TRANSHelper.type ();
  }
}
