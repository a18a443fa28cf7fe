package app.core;

import freemarker.template.TemplateModel;
import freemarker.template.utility.ClassUtil;

/**
 * A {@link TypeAdapter} that labels each {@link TemplateModel} item via {@link ClassUtil#getFTLTypeDescription}.
 */
public class ItemLabelAdapter extends TypeAdapter {
  public ItemLabelAdapter(TemplateModel model) {
    super(model);
  }

  @Override
  public String compute(Object value) {
    // Every value passed in must be a TemplateModel, or the cast fails.
    TemplateModel temp = (TemplateModel) value;
    return ClassUtil.getFTLTypeDescription(temp);
  }
}
