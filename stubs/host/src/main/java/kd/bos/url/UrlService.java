/** Stand-in for the host platform's URL service: the domain context URL from the system property ebg.domain.url. */
package kd.bos.url;

/**
 * The default is http://127.0.0.1:8080/ierp/. A "localhost" host name is given as 127.0.0.1, because the code reads a
 * URL naming localhost as a test / licence-free environment.
 */
public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("ebg.domain.url", "http://127.0.0.1:8080/ierp/").replace("localhost", "127.0.0.1");
    }
}
