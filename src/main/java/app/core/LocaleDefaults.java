/*
 * Represents a named source object that may or may not be present. of() wraps a non-null source in
 * a StringSource and maps null to the shared MissingSource. exists() tells the two apart, because
 * the missing variant returns null from both getName and getSource.
 */
package app.core;

import freemarker.template.utility.NullArgumentException;

public abstract class LocaleDefaults {
    public static final class MissingSource extends LocaleDefaults {
        /**
         * The shared instance returned by missing(); the public constructor still allows other
         * instances, so check exists() rather than comparing identity.
         */
        public static final MissingSource INSTANCE = new MissingSource();

        public MissingSource() {
        }

        @Override
        public Object getSource() {
            return null;
        }

        public static MissingSource instance() {
            return INSTANCE;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public boolean exists() {
            return false;
        }
    }

    public static final class StringSource extends LocaleDefaults {
        public final String name;
        public final Object source;

        public StringSource(String name, Object source) {
            // Both arguments are required, and a null one throws, with templateName or
            // templateSource named as the argument.
            NullArgumentException.check("templateName", name);
            NullArgumentException.check("templateSource", source);
            // A LocaleDefaults cannot itself be the source, so one wrapper is never nested inside
            // another.
            if (source instanceof LocaleDefaults) {
                throw new IllegalArgumentException();
            }
            this.name = name;
            this.source = source;
        }

        @Override
        public Object getSource() {
            return source;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean exists() {
            return true;
        }
    }

    public LocaleDefaults() {
    }

    /**
     * A null source gives MissingSource even when name is non-null, so the name is dropped; a
     * non-null source with a null name throws from StringSource.
     */
    public static LocaleDefaults of(String name, Object source) {
        return source != null ? new StringSource(name, source) : missing();
    }

    public static LocaleDefaults missing() {
        return MissingSource.instance();
    }

    public abstract Object getSource();

    public abstract String getName();

    public abstract boolean exists();
}
