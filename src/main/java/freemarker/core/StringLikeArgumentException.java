/*
 * Type-mismatch exception for places needing a string or something convertible to one.
 * ALLOWED_TYPES lists the accepted model types and is passed to UnexpectedTypeException together
 * with a fixed description.
 */
package freemarker.core;

import freemarker.core.Environment;
import app.core.ExecResult;
import freemarker.template.TemplateDateModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateNumberModel;
import freemarker.template.TemplateScalarModel;

public class StringLikeArgumentException extends UnexpectedTypeException {

    /**
     * ExecResult is the boolean entry here, matching the word "boolean" in the description text.
     */
    public static final Class[] ALLOWED_TYPES = new Class[] {
            TemplateScalarModel.class,
            TemplateNumberModel.class,
            TemplateDateModel.class,
            ExecResult.class
    };

    /**
     * Takes an already built error description, so ALLOWED_TYPES is not passed.
     */
    public StringLikeArgumentException(Environment env, _ErrorDescriptionBuilder nestedBlock) {
        super(env, nestedBlock);
    }

    public StringLikeArgumentException(Expression context, TemplateModel model, Environment env) throws InvalidReferenceException {
        super(
                context,
                model,
                "string or something automatically convertible to string (number, date or boolean)",
                ALLOWED_TYPES,
                env);
    }

    /**
     * Like the three-argument form, but also forwards the caller's expected text; the fixed
     * description is still used.
     */
    public StringLikeArgumentException(Expression context, TemplateModel model, String expected, Environment env)
            throws InvalidReferenceException {
        super(
                context,
                model,
                "string or something automatically convertible to string (number, date or boolean)",
                ALLOWED_TYPES,
                expected,
                env);
    }
}
