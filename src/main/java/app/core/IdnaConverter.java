package app.core;

import java.net.IDN;

public class IdnaConverter implements IdnaConverter2 {
    @Override
    public String toAscii(String domain) {
        // Name.DEFAULT.value passes through untouched. Other input goes to IDN.toASCII, which
        // throws IllegalArgumentException for invalid labels.
        return Name.DEFAULT.value.equals(domain) ? Name.DEFAULT.value : IDN.toASCII(domain);
    }

    @Override
    public String toUnicode(String domain) {
        return IDN.toUnicode(domain);
    }
}
