package freemarker.ext.beans;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

public class BeansClassWrapperFactory extends ClassBasedModelFactory {

    /**
     * Classes are wrapped with this factory's wrapper.
     */
    public BeansClassWrapperFactory(BeansWrapper wrapper) {
        super(wrapper);
    }

    @Override
    public TemplateModel createModel(Class clazz) throws TemplateModelException {
        // Each call builds a new StaticModel rather than reusing one.
        return new StaticModel(clazz, getWrapper());
    }
}
