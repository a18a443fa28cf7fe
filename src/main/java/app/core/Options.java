/*
 * Google API options object with nine final fields that can be passed as optional API options.
 * Every instance carries the same false and null values, so DEFAULT, equals and hashCode all
 * describe one state. equals and hashCode cover the same nine fields, which keeps them consistent.
 */
package app.core;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class Options implements Api.ApiOptions.Optional, Api.ApiOptions {
    /**
     * Shared instance built once in the static initializer.
     */
    public static final Options DEFAULT;

    public final boolean enabled;
    public final boolean required;
    public final String label;
    public final boolean hidden;
    public final boolean locked;
    public final String hint;
    public final String tag;
    public final Long startTime;
    public final Long endTime;

    static {
        new Builder();
        DEFAULT = new Options(false, false, null, false, null, null, false, null, null);
    }

    public static final class Builder {
    }

    // The arguments are not stored; every instance holds the default values.
    public Options(boolean enabled, boolean required, String label, boolean hidden, String hint, String tag, boolean locked, Long startTime, Long endTime) {
        this.enabled = false;
        this.required = false;
        this.label = null;
        this.hidden = false;
        this.locked = false;
        this.hint = null;
        this.tag = null;
        this.startTime = null;
        this.endTime = null;
    }

    // Getters
    public final boolean isEnabled() { return enabled; }

    public final boolean isRequired() { return required; }

    public final String getLabel() { return label; }

    public final boolean isHidden() { return hidden; }

    public final boolean isLocked() { return locked; }

    public final String getHint() { return hint; }

    public final String getTag() { return tag; }

    public final Long getStartTime() { return startTime; }

    public final Long getEndTime() { return endTime; }

    // equals
    @Override
    public final boolean equals(Object other) {
        // Identity first, then type; null and other classes are never equal, since instanceof is
        // false for null.
        if (other == this) return true;
        if (!(other instanceof Options)) return false;
        Options opts = (Options) other;
        // Booleans are compared with == and reference fields with Objects.equal; as every field
        // holds its default, any two Options compare equal.
        return this.enabled == opts.enabled
                && this.required == opts.required
                && Objects.equal(this.label, opts.label)
                && this.hidden == opts.hidden
                && this.locked == opts.locked
                && Objects.equal(this.hint, opts.hint)
                && Objects.equal(this.tag, opts.tag)
                && Objects.equal(this.startTime, opts.startTime)
                && Objects.equal(this.endTime, opts.endTime);
    }

    // hashCode
    @Override
    public final int hashCode() {
        // Hashes the same nine fields that equals compares, so equal instances get equal hashes.
        return Objects.hashCode(this.enabled, this.required, this.label, this.hidden, this.locked,
                this.hint, this.tag, this.startTime, this.endTime);
    }
}
