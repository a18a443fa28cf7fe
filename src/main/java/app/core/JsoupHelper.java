/*
 * Wraps jsoup so callers can get a Document from an HTML string, a stream, a file or a URL, or
 * obtain a Connection that has not been sent yet. No method keeps state, so they can be called in
 * any order.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jsoup.Connection;
import org.jsoup.helper.DataUtil;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

/**
 * Static entry points that delegate to HttpConnection, DataUtil and Parser.
 */
public class JsoupHelper {
    public static Document parseWithParser(String html, String baseUri, Parser parser) {
        // The caller supplies the Parser, so that parser's own settings, such as HTML or XML mode,
        // decide the tree that comes back.
        return parser.parseInput(html, baseUri);
    }

    public static Connection connect(String url) {
        return HttpConnection.connect(url);
    }

    public static Document connectWithTimeout(URL url, int timeout) throws IOException {
        Connection connection = HttpConnection.connect(url);
        // The timeout is passed to timeout before get produces the document.
        connection.timeout(timeout);
        // get sends a GET request and parses the response; network failures and HTTP error
        // statuses surface as IOException.
        return connection.get();
    }

    public static Document parseStream(InputStream inputStream, String charsetName, String baseUri) throws IOException {
        return DataUtil.load(inputStream, charsetName, baseUri);
    }

    public static Document parseFile(File file, String charsetName, String baseUri) throws IOException {
        return DataUtil.load(file, charsetName, baseUri);
    }

    public static Document parseHtml(String html) {
        return Parser.parse(html, "");
    }

    public static Document parseHtmlWithBaseUri(String html, String baseUri) {
        return Parser.parse(html, baseUri);
    }
}
