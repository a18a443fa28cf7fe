package app.core;

public interface Iterable extends ContainerModel {

    TemplateElement iterator() throws NoSuchItemException;

    int size() throws NoSuchItemException;

	TemplateElement getNext() throws NoSuchItemException;

}
