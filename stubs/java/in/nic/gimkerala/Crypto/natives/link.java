package in.nic.gimkerala.Crypto.natives;

import stubs.backend.BackendSettings;

/**
 * Stand-in for the absent native library: linkTo(c) returns the value of "link.c" in the
 * settings file stubs/backend/link.properties (see stubs.backend.BackendSettings), in the form
 * the callers expect (link.I and link.T are read through a base64 step, so the file holds base64
 * there). Values point at this machine's back-end replacement and share its keys.
 */
public class link {
    public static String linkTo(char c) {
        return BackendSettings.get("link." + c);
    }
}
