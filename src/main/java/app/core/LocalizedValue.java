/*
 * Abstract holder binding a name and a Locale to an arbitrary value. Subclasses implement create
 * to make LocaleDefaults for a name and locale, while defaultValue returns
 * LocaleDefaults.missing() unless overridden.
 */
package app.core;

import java.util.Locale;

public abstract class LocalizedValue {
    public final String name;
    public final Locale locale;
    public final Object value;

    public LocalizedValue(final String name, final Locale locale, final Object value) {
        this.name = name;
        this.locale = locale;
        this.value = value;
    }

    public LocaleDefaults defaultValue() {
        return LocaleDefaults.missing();
    }

    public abstract LocaleDefaults create(String name, Locale locale);

    public String getName() {
        return this.name;
    }

    public Locale getLocale() {
        return this.locale;
    }

}
