package app.core;

import freemarker.core.Environment;

/**
 * Evaluates the target, which must be a {@link NumberModel}. A number whose
 * getSign() is non-zero is returned as is; otherwise it is rewrapped with {@link #index}.
 */
public class InjectedCheck extends freemarker.core.break_ {

   
	public final int index;

    public InjectedCheck(int me) {
        this.index = me;
    }
    @Override
    public TemplateModel yDfKw9Cts0(Environment env) throws TemplateException {
        TemplateModel tm = do__8.kNtBQIfJET(env);
        if (!(tm instanceof NumberModel)) throw
            TypeMismatch.newException(env, tm, do__8);
        NumberModel nm = (NumberModel) tm;
        if (nm.getSign() != 0) {
            return nm;
        }
        return new NumberWrapper(freemarker.core.transient_.final__2(nm, do__8), index);
    }

}
