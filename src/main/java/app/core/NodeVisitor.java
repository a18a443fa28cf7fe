/*
 * Callbacks for opening and closing jsoup nodes, given their tree depth.
 */
package app.core;

/**
 * Node visitor interface.
 */
public interface NodeVisitor {
    void onNodeOpen(org.jsoup.nodes.Node node, int depth);

    void onNodeClose(org.jsoup.nodes.Node node, int depth);
}
