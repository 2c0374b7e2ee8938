/*
 * Abstracts opening a URLConnection for a URL, for tunneled socket requests.
 */
package weblogic.corba.client.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public interface UrlConnectionFactory {

  URLConnection createUrlConnection(URL url) throws IOException;

}
