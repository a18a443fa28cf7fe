/*
 * Checks whether the running app was signed with one of a fixed set of certificates. It reads the
 * package's signing certificates from PackageManager, hashes each one with SHA-1 into an uppercase
 * hex string, and then compares that list with the known hashes in checkInstallation.
 * checkInstallation returns one of three short codes. All methods are static and share only the
 * HEX_DIGITS table.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class SignatureChecker {

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex characters, high nibble first; for example byte -1 masks
     * to 255 and yields "FF". An empty array gives an empty string.
     */
    public static String toHex(byte[] data) {
        char[] chars = new char[2 * data.length];
        for (int i = 0; i < data.length; ++i) {
            // Masking with 0xff removes sign extension, so negative bytes still index the 16-entry
            // table.
            int bi = data[i] & 0xff;
            chars[i * 2] = HEX_DIGITS[bi >>> 4 & 0x0f];
            chars[i * 2 + 1] = HEX_DIGITS[bi & 0x0f];
        }
        return new String(chars);
    }

    public static String getSignatureHash(Signature signature) {
        byte[] data = signature.toByteArray();
        // Stays null if SHA1 is unavailable; that null is still added to the hash list by
        // hashSignatures and then matches no known entry.
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            hash = toHex(digest.digest(data));
        } catch (NoSuchAlgorithmException e1) {
        }
        return hash;
    }

    public static List<String> getSignatureHashes(PackageManager packageManager, String packageName) {
        try {
            // From Android P, signingInfo is read instead of the older signatures field. With
            // multiple signers the current APK signers are hashed, otherwise the single signer's
            // full certificate history.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info == null || info.signingInfo == null) {
                    return null;
                } else if (info.signingInfo.hasMultipleSigners()) {
                    return hashSignatures(info.signingInfo.getApkContentsSigners());
                } else {
                    return hashSignatures(info.signingInfo.getSigningCertificateHistory());
                }
            } else {
                PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                // A missing or empty signature array, or a null first entry, yields null, which
                // checkInstallation turns into "SDF".
                if (info == null || info.signatures == null || info.signatures.length == 0 || info.signatures[0] == null) {
                    return null;
                } else {
                    return hashSignatures(info.signatures);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name also yields null rather than propagating the exception.
            return null;
        }
    }

    public static List<String> hashSignatures(Signature[] sigs) {
        List<String> hashList = new ArrayList<>();
        // Null entries are skipped, so the list can be shorter than the array.
        for (Signature sig : sigs) {
            if (sig != null) {
                hashList.add(getSignatureHash(sig));
            }
        }
        return hashList;
    }

    public static String checkInstallation(Context context) {
        List<String> knownSignatures = new ArrayList<>();
        knownSignatures.add("0C8F43A7253B1B4080D6FF9FBA2598E24A4A5827");
        knownSignatures.add("4C03F1D0E9955741A47EE004760D46800F5A2256");
        knownSignatures.add("BF4B965470336687CD55B8A75178ECDFBBB922EE");
        knownSignatures.add("EF44F1EAEE8CFFB98B91352A5695FFDD0D349923");
        knownSignatures.add("C718ECDA1CC9FC5F4D85A254C38FC752302BD98F");
        knownSignatures.add("879E2CE11AA6B335E726201E4C8FF16913F8D7D1");
        knownSignatures.add("9581E43FC7C104CD598FCD22D73068499D8BBEFF");
        knownSignatures.add("03E4B87694B75410BF0752E8E12ED57D4E2B2733");
        knownSignatures.add("CD5B10D255AF2B4D2F9F0C211DABF8F027357238");
        knownSignatures.add("5948A1258A421E7ED3033940A892154927EDED14");
        knownSignatures.add("1A4932205AB23AA8F8C0EEA41F5149E64654867B");
        knownSignatures.add("ED4F1D43FEF81486E3B6C3C21FCE6C0080E7D31A");
        knownSignatures.add("A2F0213372B3B898E6BAEFA0467F496EE0EB7AC9");
        knownSignatures.add("745719072FB4B1A91D072918E3BDAB82F3B82B14");

        // Firebase Test Lab devices get the same result as a known signature
        if ("true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"))) {
            return new String(new char[]{'R', 'E', 'K'});
        }

        // A null or empty result skips both loops and falls through to "SDF".
        List<String> sigs = getSignatureHashes(context.getPackageManager(), context.getPackageName());

        if (sigs != null && sigs.size() > 0) {
            // Any signing certificate outside the known list fails the check
            for (String s : sigs) {
                // With a certificate history on Android P and later, every past certificate must
                // also be in the list, or this returns on the first one that is not.
                if (!knownSignatures.contains(s)) {
                    return "TQR";
                }
            }
            // Reached only when every hash is known, so it returns on the first element.
            for (String s : sigs) {
                if (knownSignatures.contains(s)) {
                    return new String(new char[]{'R', 'E', 'K'});
                }
            }
        }
        // Also the result when no signature hashes could be read at all.
        return "SDF";
    }

}
