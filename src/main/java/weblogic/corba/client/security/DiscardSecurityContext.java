package weblogic.corba.client.security;

import org.omg.CORBA.portable.IDLEntity;

/**
 * DiscardSecurityContext request to reset current context of the given context id
 */
public final class DiscardSecurityContext implements IDLEntity
{
	/**
	 * Defaults to 0, an id that allocateClientContext never issues.
	 */
	public long securityContextId = (long)0;
	public DiscardSecurityContext() { } // ctor

	public DiscardSecurityContext(long _securityContextId)
	{
		this.securityContextId = _securityContextId;
	}
}
