/*
 * Base for FreeMarker built-ins that render through a subclass hook. setOutputFormat must be
 * called with a non-null format before _eval, which checks the format and then delegates to
 * renderTemplate.
 */
package freemarker.core;

import freemarker.core.Environment;
import app.core.OutputFormat;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.utility.NullArgumentException;

import java.util.Objects;

public abstract class TemplateDirectiveBase extends SpecialBuiltIn
{
	public OutputFormat outputFormat;

	public void setOutputFormat(final OutputFormat outputFormat)
	{
		// A null argument fails here, at setup, rather than at the next evaluation.
		NullArgumentException.check(outputFormat);
		this.outputFormat = outputFormat;
	}

	public abstract TemplateModel renderTemplate(final Environment env) throws TemplateException;

	@Override
	public TemplateModel _eval(final Environment env) throws TemplateException
	{
		// Guards against evaluation before setOutputFormat was ever called.
		Objects.requireNonNull(this.outputFormat, "outputFormat was null");
		return renderTemplate(env);
	}

}
