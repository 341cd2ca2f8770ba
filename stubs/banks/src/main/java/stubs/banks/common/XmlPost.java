/** Stand-in plumbing for the banks' HTTP front ends that take XML posts: read, parse, answer, or answer the error. */
package stubs.banks.common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.function.Function;

import org.w3c.dom.Element;

/**
 * The request body is parsed as XML (its encoding as it declares it) and handed to the bank's answer; when the body
 * cannot be parsed or the answer fails, the bank's error answer for the exception goes back instead. Always 200.
 */
public final class XmlPost implements HttpHandler {

    /** The bank's answer bytes for a request (the exchange gives the path and query). */
    public interface Answer {
        byte[] answer(Element request, HttpExchange exchange) throws Exception;
    }

    private final String contentType;
    private final Answer answer;
    private final Function<Exception, byte[]> error;

    private XmlPost(String contentType, Answer answer, Function<Exception, byte[]> error) {
        this.contentType = contentType;
        this.answer = answer;
        this.error = error;
    }

    /** A handler answering with the content type. */
    public static XmlPost of(String contentType, Answer answer, Function<Exception, byte[]> error) {
        return new XmlPost(contentType, answer, error);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            body = answer.answer(Xml.parse(StandInHttpServer.body(exchange)), exchange);
        } catch (Exception e) {
            body = error.apply(e);
        }
        StandInHttpServer.answer(exchange, 200, contentType, body);
    }
}
