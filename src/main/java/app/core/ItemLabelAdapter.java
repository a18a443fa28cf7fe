package app.core;

/**
 * A {@link TypeAdapter} that labels each {@link TemplateModel} item via {@link ClassUtil#describe}.
 */
public class ItemLabelAdapter extends TypeAdapter {
  public ItemLabelAdapter(TemplateModel model) {
    super(model);
  }

  @Override
  public String getLabel(Object value) {
    // Every value passed in must be a TemplateModel, or the cast fails.
    TemplateModel temp = (TemplateModel) value;
    return ClassUtil.describe(temp);
  }
}
