package app.core;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

/**
 * A model with a size and indexed access to its items.
 */
public interface Sequence2 extends TemplateModel {

    
    /**
     * @return the number of items in the sequence.
     * @throws TemplateModelException 
     */
    int size() throws TemplateModelException;
    
    TemplateModel get(int index) throws TemplateModelException;
    
    
}
