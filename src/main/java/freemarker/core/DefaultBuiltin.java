/*
 * Expression node that evaluates its operand and yields a template method. When the operand is
 * null, it returns DEFAULT_FUNCTION, which picks the first non-null argument. Otherwise it wraps
 * the operand in a ConstantFunction that returns it whatever is passed.
 */
package freemarker.core;

import freemarker.core.Environment;
import freemarker.template.TemplateException;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public class DefaultBuiltin extends ExpressionNode {

    public static final TemplateMethodModelEx DEFAULT_FUNCTION = new TemplateMethodModelEx() {

        @Override
        public Object exec(List args) throws TemplateModelException {
            // At least one argument is required. For example, (null, x, y) returns x, and if every
            // argument is null the result is null.
            int numArgs = args.size();
            if (numArgs == 0) {
                throw _MessageUtil.newArgCntError("?default", numArgs, 1, Integer.MAX_VALUE);
            }
            for (int i = 0; i < numArgs; i++) {
                TemplateModel arg = (TemplateModel) args.get(i);
                if (arg != null) {
                    return arg;
                }
            }
            return null;
        }
    };

    public DefaultBuiltin() {
        super();
    }

    @Override
    public TemplateModel _eval(Environment env) throws TemplateException {
        TemplateModel model = evaluate(env);
        return model == null ? DEFAULT_FUNCTION : new ConstantFunction(model);
    }

    public static class ConstantFunction implements TemplateMethodModelEx {

        public final TemplateModel value;

        public ConstantFunction(TemplateModel value) {
            this.value = value;
        }

        @Override
        public Object exec(List args) {
            // Arguments, including how many there are, are ignored because the operand already had
            // a value.
            return value;
        }
    }
}
