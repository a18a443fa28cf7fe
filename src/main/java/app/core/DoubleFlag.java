/*
 * Flag whose values are parsed from strings into Double, giving null when the text is not a
 * number.
 */
package app.core;

public final class DoubleFlag extends Flag {
    /**
     * The super call gets the fixed name "measurement.test.double_flag" and true, whatever str and
     * flag hold.
     */
    public DoubleFlag(FlagRegistry flagRegistry, String str, Double d, boolean flag) {
        super(flagRegistry, "measurement.test.double_flag", d,true, null);
    }

    @Override
    public final Object parseValue(Object obj) {
        try {
            return Double.valueOf(Double.parseDouble((String) obj));
        } catch (NumberFormatException e) {
            String name = super.getName();
            int length = String.valueOf(name).length();
            String str = (String) obj;
            // The 27 covers the fixed text: 25 characters of prefix plus 2 for ": ".
            StringBuilder stringBuilder = new StringBuilder(((27 + length) + str.length()));
            stringBuilder.append("Invalid double value for ");
            stringBuilder.append(name);
            stringBuilder.append(": ");
            stringBuilder.append(str);
            return null;
        }
    }
}
