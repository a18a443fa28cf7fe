/*
 * Hooks for applying a symbol string to DecimalFormatSymbols and a RoundingMode to a
 * DecimalFormat.
 */
package app.core;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public interface NumberFormatConfigurer {
    void setSymbol(DecimalFormatSymbols symbols, String symbol);
    void setRoundingMode(DecimalFormat format, RoundingMode roundingMode);
}
