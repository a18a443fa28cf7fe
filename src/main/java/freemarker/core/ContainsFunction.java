/*
 * String built-in that captures a string and returns a one-argument method that tests whether that
 * string ends with the argument.
 */
package freemarker.core;

import freemarker.core.Environment;
import app.core.ExecResult;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public class ContainsFunction extends BuiltInForString {
    @Override
    public TemplateModel calculateResult(String s, Environment env) {
        return new ContainsCall(s);
    }

    public class ContainsCall implements TemplateMethodModelEx {
        public String value;

        public ContainsCall(String value) {
            this.value = value;
        }

        @Override
        public Object exec(List args) throws TemplateModelException {
            // Exactly one argument is accepted. For value "report.pdf", the argument ".pdf"
            // returns TRUE and "report" returns FALSE.
            checkMethodArgCount(args, 1);
            String suffix = getStringMethodArg(args, 0);
            return value.endsWith(suffix) ? ExecResult.TRUE : ExecResult.FALSE;
        }
    }
}
