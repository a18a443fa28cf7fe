/*
 * Declares a name search by string and registration of StringPair listeners.
 */
package app.core;

import java.util.List;

public interface MemberLookup {
	List<String> findNames(String test);

	public void addListener(StringPair memberAndReturnType);
}
