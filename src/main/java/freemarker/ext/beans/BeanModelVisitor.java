package freemarker.ext.beans;

/**
 * Callback that receives a bean model object.
 */
public interface BeanModelVisitor {


    /**
     * Called with a bean model object.
     *
     * @param model the bean model object
     */
    void visit(ClassIntrospector model);
}
