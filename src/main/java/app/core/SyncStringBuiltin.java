/*
 * FreeMarker string builtin that returns its input escaped by StringEscaper.escapeSynchronized.
 */
package app.core;

import freemarker.core.Environment;

public class SyncStringBuiltin extends StringBuiltin {

	@Override
	public Result evaluateString(String string, Environment en) {
		return new SimpleStringModel(StringEscaper.escapeSynchronized(string));
	}

}
