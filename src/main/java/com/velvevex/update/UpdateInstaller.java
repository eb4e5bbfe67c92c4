/*
 * Checks a downloaded APK against the installed app before passing it to the system package
 * installer. verify reads the PackageInfo of both, reduces their signing certificates to sets of
 * SHA-256 hex digests, and calls verifyPackageMetadata. That method requires the same package
 * name, equal non-empty digest sets and a strictly higher version code. permission opens the
 * unknown-sources settings screen when install rights are missing. install starts ACTION_VIEW on
 * the provider's content URI with read permission granted.
 */
package com.velvevex.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

/// Pre-install verification of a downloaded update and hand-off to the system package installer.
public final class UpdateInstaller {
    private UpdateInstaller() {}

    public static boolean canInstallPackages(Context context) {
        return context != null && context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Returns true only if installs are already allowed. Otherwise it opens the settings screen
     * for this package and returns false, so the caller has to check again once the user comes
     * back.
     */
    public static boolean permission(Activity activity) {
        if (activity == null) return false;
        if (canInstallPackages(activity)) return true;
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
        return false;
    }

    public static void install(Activity activity) {
        if (activity == null) return;
        // The path is the single segment FILE_NAME, which is the only path the provider's
        // validatedFile accepts.
        Uri uri = Uri.parse("content://com.velvevex.updates/" + UpdateFileProvider.FILE_NAME);
        // The read-grant flag lets the installer activity open the URI through the provider.
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, UpdateFileProvider.MIME_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void verify(Context context, File apk) throws PackageManager.NameNotFoundException,
            java.io.IOException {
        if (context == null || apk == null || !apk.isFile()) throw new java.io.IOException("UPDATE_FILE_MISSING");
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo archive = getArchiveInfo(manager, apk.getPath());
        PackageInfo installed = getInstalledInfo(manager, packageName);
        // getPackageInfo throws NameNotFoundException rather than returning null for a missing
        // package; getPackageArchiveInfo returns null when it cannot parse the APK.
        if (archive == null || installed == null) throw new java.io.IOException("UPDATE_PACKAGE_OR_SIGNATURE");
        verifyPackageMetadata(packageName, versionCode(installed), extractCertDigests(installed),
                archive.packageName, versionCode(archive), extractCertDigests(archive));
    }

    private static PackageInfo getArchiveInfo(PackageManager manager, String apkPath) {
        // From API 28, GET_SIGNING_CERTIFICATES is tried first, falling back to GET_SIGNATURES
        // when it yields no digests; earlier releases use only GET_SIGNATURES.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNING_CERTIFICATES);
            if (info != null && !extractCertDigests(info).isEmpty()) return info;
            return manager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        }
        return manager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
    }

    private static PackageInfo getInstalledInfo(PackageManager manager, String packageName)
            throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            if (info != null && !extractCertDigests(info).isEmpty()) return info;
            return manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        }
        return manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    }

    private static long versionCode(PackageInfo info) {
        // From API 28, getLongVersionCode also includes versionCodeMajor in the high 32 bits;
        // earlier releases read the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static Set<String> extractCertDigests(PackageInfo packageInfo) {
        Set<String> digests = new HashSet<>();
        if (packageInfo == null) return digests;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            Signature[] signingCerts = signingInfo.getApkContentsSigners();

            // If there are no current signers and only one signer, the certificate history is
            // used. When there are several signers there is no fallback here, and the legacy
            // signatures below are tried instead.
            if (signingCerts == null || signingCerts.length == 0) {
                boolean shouldUseHistory = !signingInfo.hasMultipleSigners();
                if (shouldUseHistory) {
                    signingCerts = signingInfo.getSigningCertificateHistory();
                }
            }
            addDigestSet(signingCerts, digests);
        }

        // The legacy signatures array is read only when signingInfo gave nothing, so one set never
        // mixes the two sources.
        if (digests.isEmpty() && packageInfo.signatures != null) {
            addDigestSet(packageInfo.signatures, digests);
        }
        return digests;
    }

    private static void addDigestSet(Signature[] signatures, Set<String> out) {
        if (signatures == null) return;
        for (Signature signature : signatures) {
            if (signature != null) out.add(sha256(signature.toByteArray()));
        }
    }

    public static void verifyPackageMetadata(String installedPackageName, long installedVersionCode,
            Set<String> installedSignatures, String archivePackageName, long archiveVersionCode,
            Set<String> archiveSignatures) throws java.io.IOException {
        // The checks run in a fixed order: name, then signatures, then version. The first mismatch
        // decides the message, and an empty installed name is always rejected.
        if (installedPackageName == null || installedPackageName.isEmpty()
                || !installedPackageName.equals(archivePackageName)) {
            throw new java.io.IOException("UPDATE_PACKAGE_MISMATCH");
        }
        // The sets must be equal, not just overlap. For example, installed {a} against archive {a,
        // b} fails.
        if (installedSignatures == null || archiveSignatures == null || installedSignatures.isEmpty()
                || archiveSignatures.isEmpty() || !installedSignatures.equals(archiveSignatures)) {
            throw new java.io.IOException("UPDATE_SIGNATURE_MISMATCH");
        }
        // Installed version code 41 against archive 41 throws UPDATE_VERSION_NOT_NEWER; archive 42
        // passes.
        if (archiveVersionCode <= installedVersionCode) {
            throw new java.io.IOException("UPDATE_VERSION_NOT_NEWER");
        }
    }

    public static String sha256(byte[] bytes) {
        try {
            // A null input is hashed as an empty array, and the result is always 64 lowercase hex
            // characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes == null ? new byte[0] : bytes);
            char[] hex = "0123456789abcdef".toCharArray();
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The mask turns the signed byte into 0 to 255. For example, byte -1 becomes 255,
                // and its high nibble 15 and low nibble 15 give "ff".
                int value = digest[i] & 0xff;
                out[i * 2] = hex[value >>> 4];
                out[i * 2 + 1] = hex[value & 15];
            }
            return new String(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
