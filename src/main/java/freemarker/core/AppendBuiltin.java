/*
 * String built-in that returns a one-argument template method bound to the base string. Calling
 * that method appends its argument unless the base already ends with it.
 */
package freemarker.core;

import freemarker.core.Environment;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

public class AppendBuiltin extends BuiltInForString {

    @Override
    public TemplateModel calculateResult(String baseString, Environment env) {
        return new AppendFunction(baseString);
    }

    public class AppendFunction implements TemplateMethodModelEx {

        public String baseString;

        public AppendFunction(String baseString) {
            this.baseString = baseString;
        }

        @Override
        public Object exec(List args) throws TemplateModelException {
            checkMethodArgCount(args, 1);
            String otherString = getStringMethodArg(args, 0);
            // Appending is idempotent: "file.txt" with ".txt" stays "file.txt", while "file" gives
            // "file.txt". An empty argument always matches, so the base comes back unchanged.
            if (baseString.endsWith(otherString)) {
                return new SimpleScalar(baseString);
            } else {
                return new SimpleScalar(baseString + otherString);
            }
        }
    }
}
