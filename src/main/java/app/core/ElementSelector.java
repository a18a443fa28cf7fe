/*
 * Runs jsoup CSS selectors over an element: select parses the query with QueryParser and passes
 * the resulting Evaluator to selectElements, which gathers matches through Collector.collect.
 */
package app.core;

import org.jsoup.nodes.Element;
import org.jsoup.select.Collector;
import org.jsoup.select.Elements;
import org.jsoup.select.Evaluator;
import org.jsoup.select.QueryParser;

public class ElementSelector {
    public static Elements select(String query, Element element) {
        Checks.notEmpty(query);
        return selectElements(QueryParser.parse(query), element);
    }

    public static Elements selectElements(Evaluator evaluator, Element element) {
        Checks.notNull(evaluator);
        Checks.notNull(element);
        return Collector.collect(evaluator, element);
    }

    public static class SelectorException extends IllegalStateException {
        /**
         * Builds the message with String.format, so args must fit the format.
         */
        public SelectorException(String format, Object... args) {
            super(String.format(format, args));
        }
    }
}
