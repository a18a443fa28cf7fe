/*
 * Generic test of an element of type O against a root of type R.
 */
package app.core;

public interface ElementPredicate<R,C,O>{

    public boolean accept(O element,R root);
    
}
