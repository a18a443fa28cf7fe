package app.core;

import freemarker.template.TemplateModel;

import java.util.List;

/**
 * Sequence view over a list; elements are cast to TemplateModel on access.
 */
public class ListSequence implements Sequence2 {
    public List items;

    public ListSequence(List items) {
        this.items = items;
    }

    @Override
    public TemplateModel get(int index) {
        return (TemplateModel) items.get(index);
    }

    @Override
    public int size() {
        return this.items.size();
    }
}
