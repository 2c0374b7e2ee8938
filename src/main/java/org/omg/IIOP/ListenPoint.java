package org.omg.IIOP;

/**
 * IIOP::ListenPoint: a host and port on which the sender accepts connections.
 */
public final class ListenPoint implements org.omg.CORBA.portable.IDLEntity
{
  public String host = null;
  /** IDL unsigned short, carried in a Java short; mask with 0xFFFF for the port number. */
  public short port = (short)0;

  public ListenPoint ()
  {
  }

  /**
   * The port is stored as given, so ports above 32767 are passed as negative shorts.
   */
  public ListenPoint (String _host, short _port)
  {
    host = _host;
    port = _port;
  }

}
