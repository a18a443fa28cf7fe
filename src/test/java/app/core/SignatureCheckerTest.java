/*
 * Robolectric tests of SignatureChecker: the test application must not pass the install check, and
 * toHex must give two uppercase digits for each byte.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureCheckerTest {

    /** The start's tamper check stays in force: an install without a known signer is not passed. */
    @Test
    public void installWithoutSignatureDataIsNotPassed() {
        // The Robolectric application has no known signer, so the check returns "SDF".
        assertEquals("SDF", SignatureChecker.checkInstallation(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void hexIsTwoUppercaseDigitsPerByte() {
        // Each byte becomes two digits: 0 gives "00", 0x3a gives "3A" and 0xff gives "FF", with no
        // sign extension.
        assertEquals("003AFF", SignatureChecker.toHex(new byte[] {0, 0x3a, (byte) 0xff}));
    }
}
