package app.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;

/**
 * Static entry points that delegate to HttpConnector, DocumentLoader and HtmlParser.
 */
public class JsoupHelper {
    public static Document parseWithParser(String html, String baseUri, HtmlParser parser) {
        return parser.parseDocument(html, baseUri);
    }

    public static Connection connect(String url) {
        return HttpConnector.connect(url);
    }

    public static Document connectWithTimeout(URL url, int timeout) throws IOException {
        Connection connection = HttpConnector.connectUrl(url);
        // The timeout is passed to do__4 before new__4 produces the document.
        connection.do__4(timeout);
        return connection.new__4();
    }

    public static Document parseStream(InputStream inputStream, String charsetName, String baseUri) throws IOException {
        return DocumentLoader.loadStream(inputStream, charsetName, baseUri);
    }

    public static Document parseFile(File file, String charsetName, String baseUri) throws IOException {
        return DocumentLoader.loadFile(file, charsetName, baseUri);
    }

    public static Document parseHtml(String html) {
        // The base URI passed is always "".
        return HtmlParser.parse(html, "");
    }

    public static Document parseHtmlWithBaseUri(String html, String baseUri) {
        return HtmlParser.parse(html, baseUri);
    }
}
