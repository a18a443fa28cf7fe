package freemarker.core;

import freemarker.core.Environment;
import freemarker.template.SimpleDate;
import freemarker.template.TemplateDateModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

/**
 * Evaluates the target, which must be a {@link TemplateDateModel}. A date whose
 * getDateType() is non-zero is returned as is; otherwise it is rewrapped with {@link #index}.
 */
public class InjectedCheck extends BuiltIn {

   
	public final int index;

    public InjectedCheck(int me) {
        this.index = me;
    }
    @Override
    public TemplateModel _eval(Environment env) throws TemplateException {
        TemplateModel tm = target.eval(env);
        if (!(tm instanceof TemplateDateModel)) throw
            BuiltInForDate.newNonDateException(env, tm, target);
        TemplateDateModel nm = (TemplateDateModel) tm;
        if (nm.getDateType() != 0) {
            return nm;
        }
        return new SimpleDate(EvalUtil.modelToDate(nm, target), index);
    }

}
