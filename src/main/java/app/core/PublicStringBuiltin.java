/*
 * FreeMarker string builtin that returns its input escaped by StringEscaper.escapePublic.
 */
package app.core;

import freemarker.core.Environment;

public class PublicStringBuiltin extends StringBuiltin {

	@Override
	public Result evaluateString(String string, Environment en) {
		return new SimpleStringModel(StringEscaper.escapePublic(string));
	}

}
