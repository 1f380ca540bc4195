/*
 * Reads the signing certificates of an installed package through PackageManagerHolder and hashes
 * them with SHA1. A digest is produced only when the package has exactly one signature; otherwise,
 * or when no SHA1 MessageDigest can be obtained, the result is null.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.pm.PackageManagerHolder;

public class SignatureUtils {

    public static byte[] getSignatureDigest(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        /*
         * Retrieve package signatures
         */
        PackageInfo packageInfo = PackageManagerHolder.getInstance(context)
                        .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        Signature[] signatures = packageInfo.signatures;
        // Null signatures and several signatures both give null, so callers cannot tell those
        // cases apart.
        if (signatures == null || signatures.length != 1) {
            return null;
        }

        /*
         * Hash the signature
         */
        MessageDigest md = getMessageDigest("SHA1");
        if (md != null) {
            return md.digest(packageInfo.signatures[0].toByteArray());
        } else {
            return null;
        }
    }

    public static MessageDigest getMessageDigest(String algorithm) {
        MessageDigest md = null;
        // Makes at most two attempts and returns null when both throw NoSuchAlgorithmException.
        for (int i = 0; i < 2; i++) {
            try {
                md = MessageDigest.getInstance(algorithm);
                if (md != null) {
                    break;
                }
            } catch (NoSuchAlgorithmException e) {
                // Ignore.
            }
        }

        return md;
    }

}
