package app.core;

import freemarker.core.Environment;

import java.util.Objects;

public abstract class TemplateDirectiveBase extends TemplateDirective
{
	public OutputFormat outputFormat;

	public void setOutputFormat(final OutputFormat outputFormat)
	{
		Preconditions.checkNotNull(outputFormat);
		this.outputFormat = outputFormat;
	}

	public abstract Result renderTemplate(final Environment env) throws TemplateException;

	@Override
	public Result evaluate(final Environment env) throws TemplateException
	{
		Objects.requireNonNull(this.outputFormat, "outputFormat was null");
		return renderTemplate(env);
	}

}
