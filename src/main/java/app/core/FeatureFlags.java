/*
 * Turns the session's long feature-flag value into a 64-character binary string and answers
 * whether a given position holds a 1.
 */
package app.core;

public class FeatureFlags {

    public String bits;

    public FeatureFlags(final long featureFlags) {
        // Zero-padding to 64 characters makes position 0 the most significant bit; for flags 5
        // (binary 101), positions 61 and 63 are '1'.
        this.bits = String.format("%64s", Long.toBinaryString(featureFlags)).replace(' ', '0');
        AppLogger.log("QID " + this.bits, null);
    }

    public static boolean isCurrentBitSet(final int position) {
        return (new FeatureFlags(UserSession.getFeatureFlags())).bitAt(position);
    }

    public static boolean isEnabled(final int position) {
        return isCurrentBitSet(position);
    }

    public boolean bitAt(final int n) {
        if (n >= bits.length()) {
            return false;
        }

        return bits.charAt(n) == '1';
    }

}
