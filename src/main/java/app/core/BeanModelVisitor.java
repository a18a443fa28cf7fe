package app.core;

/**
 * Callback that receives a bean model object.
 */
public interface BeanModelVisitor {


    /**
     * Called with a bean model object.
     *
     * @param model the bean model object
     */
    void visit(freemarker.ext.beans.if_ model);
}
