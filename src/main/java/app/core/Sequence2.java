package app.core;

/**
 * A model with a size and indexed access to its items.
 */
public interface Sequence2 extends TemplateModel {

    
    /**
     * @return the number of items in the sequence.
     * @throws NoSuchItemException 
     */
    int size() throws NoSuchItemException;
    
    TemplateModel get(int index) throws NoSuchItemException;
    
    
}
