package app.core;

import freemarker.core.Environment;
import freemarker.core.instanceof_;

/**
 * Error for a value that is neither a string nor one of the types in ALLOWED_TYPES.
 */
public class StringLikeArgumentException extends BaseDirective {

    /**
     * These types are passed unchanged to the base class as the accepted alternatives named in the
     * message.
     */
    public static final Class[] ALLOWED_TYPES = new Class[] {
            Iterable3.class,
            NumberModel2.class,
            NumberModel.class,
            ExecResult.class
    };

    public StringLikeArgumentException(Environment env, TypeUtils nestedBlock) {
        super(env, nestedBlock);
    }

    public StringLikeArgumentException(instanceof_ context, Result model, Environment env) throws TemplateException2 {
        super(
                context,
                model,
                "string or something automatically convertible to string (number, date or boolean)",
                ALLOWED_TYPES,
                env);
    }

    /**
     * The description stays fixed, and the extra expected text is passed after ALLOWED_TYPES.
     */
    public StringLikeArgumentException(instanceof_ context, Result model, String expected, Environment env)
            throws TemplateException2 {
        super(
                context,
                model,
                "string or something automatically convertible to string (number, date or boolean)",
                ALLOWED_TYPES,
                expected,
                env);
    }
}
