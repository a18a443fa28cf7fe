/*
 * Template built-in that lower-cases its string argument using the environment's locale rules and
 * returns a SimpleScalar.
 */
package freemarker.core;

import freemarker.core.Environment;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;

public class LowerCaseFunction extends BuiltInForString {
    @Override
    public TemplateModel calculateResult(String s, Environment environment) {
        return new SimpleScalar(s.toLowerCase(environment.getLocale()));
    }
}
