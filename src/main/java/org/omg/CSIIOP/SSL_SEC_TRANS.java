package org.omg.CSIIOP;

/**
 * CSIIOP::SSL_SEC_TRANS, the CSIv1 SSL tagged component (TAG_SSL_SEC_TRANS, 20).
 */
public final class SSL_SEC_TRANS implements org.omg.CORBA.portable.IDLEntity
{
  /** AssociationOptions (IDL unsigned short). */
  public short target_supports = (short)0;
  /** AssociationOptions (IDL unsigned short). */
  public short target_requires = (short)0;
  /** IDL unsigned short; mask with 0xFFFF for the port number. */
  public short port = (short)0;

  public SSL_SEC_TRANS ()
  {
  }

  /**
   * Values are stored as given. A port such as 40000 is passed as (short) 40000, which is -25536.
   */
  public SSL_SEC_TRANS (short _target_supports, short _target_requires, short _port)
  {
    target_supports = _target_supports;
    target_requires = _target_requires;
    port = _port;
  }
}
