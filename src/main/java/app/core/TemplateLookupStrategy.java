/*
 * Turns a localized lookup condition into a LocaleDefaults result. DEFAULT passes the condition's
 * own name and locale straight back to its create method and tries no other names or locales
 * itself.
 */
package app.core;

public abstract class TemplateLookupStrategy {

    public static final TemplateLookupStrategy DEFAULT = new DefaultLookupStrategy();
    public abstract LocaleDefaults lookup(LocalizedValue localizedLookupCondition);

    public static class DefaultLookupStrategy extends TemplateLookupStrategy {

        public DefaultLookupStrategy() { }

        @Override
        public LocaleDefaults lookup(LocalizedValue cond) {
            return cond.create(cond.getName(), cond.getLocale());
        }

        @Override
        public String toString() {
            return "TemplateLookupStrategy.DEFAULT_2_3_0";
        }
    }
}
