/*
 * Abstract base that exposes a Scope field and leaves binding a key to an instance to subclasses.
 */
package app.core;

public abstract class ScopeHolder {

    public abstract Binding bind(String key, Object instance);

    public Scope _mScope;

    public Scope getScope() {
        return _mScope;
    }
}
