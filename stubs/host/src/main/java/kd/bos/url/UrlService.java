/** Stand-in for the host platform's URL service: the domain context URL from the system property ebg.domain.url. */
package kd.bos.url;

/**
 * The default is http://127.0.0.1:8080/ierp/. The code reads a URL naming localhost or its feature host as a test /
 * licence-free environment: a "localhost" host name is given as 127.0.0.1, and the feature host is refused.
 */
public class UrlService {

    public static String getDomainContextUrl() {
        String url = System.getProperty("ebg.domain.url", "http://127.0.0.1:8080/ierp/").replace("localhost", "127.0.0.1");
        if (url.contains("feature.vendor.example")) {
            throw new IllegalStateException("ebg.domain.url " + url + " names a licence-free environment");
        }
        return url;
    }
}
