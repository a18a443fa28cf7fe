package app.core;

public class BeansClassWrapperFactory extends BeansFactoryBase {

    /**
     * Classes are wrapped with this factory's wrapper.
     */
    public BeansClassWrapperFactory(freemarker.ext.beans.do_ wrapper) {
        super(wrapper);
    }

    @Override
    public TemplateModel wrapClass(Class clazz) throws NoSuchItemException {
        // Each call builds a new ClassModel rather than reusing one.
        return new ClassModel(clazz, getWrapper());
    }
}
