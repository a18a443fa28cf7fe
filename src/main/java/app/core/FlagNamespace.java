/*
 * Holds a package name. of() builds a new instance on each call, and equals is not overridden, so
 * equal names give distinct, non-equal objects.
 */
package app.core;

/**
 * The Phenotype namespace, named after the package, that a group of flags belongs to.
 */
public final class FlagNamespace {
    public final String packageName;

    public FlagNamespace(String packageName) {
        this.packageName = packageName;
    }

    public static FlagNamespace of(String packageName) {
        return new FlagNamespace(packageName);
    }
}
