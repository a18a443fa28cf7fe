/*
 * Mutable pair of a string key and a value of type T.
 */
package app.core;

public class NamedValue<T> {
        public String key ;
        public T value ;
        /**
         * The value starts as null.
         */
        public NamedValue(String key) {
                this(key, null);
        }
        public NamedValue(String key, T value) {
                this.key = key;
                this.value = value;
        }
}
