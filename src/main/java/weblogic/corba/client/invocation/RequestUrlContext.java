/*
 * Data value holding one request URL; RequestUrlContextInterceptor wraps it in an Any and encodes
 * it into a service context on outgoing requests.
 */
package weblogic.corba.client.invocation;

import org.omg.CORBA.portable.IDLEntity;

/************************************************************************
 * Class that describes the RequestUrl service context.
 *
 *************************************************************************/

final public class RequestUrlContext implements IDLEntity {

	public String requestUrl = null;

	public RequestUrlContext() {

	}

	public RequestUrlContext( String _requestUrl) {
		requestUrl = _requestUrl;
	}

}
