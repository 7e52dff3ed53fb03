/*
 * Downloads, verifies and stages an app update in an app-update folder under the files directory.
 * download fetches the APK into candidate.apk and checks its package name, version and signing
 * certificates against the installed app. It then moves the file to update.apk and only afterwards
 * writes release.json, so that file never describes an APK that failed the check. ready rebuilds
 * the AppUpdate from release.json and repeats both the payload match and the package check before
 * returning it.
 */
package com.id5.bargain;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdater {
    static final AtomicBoolean BUSY = new AtomicBoolean();
    /**
     * A single shared worker thread, so tasks submitted to it run one at a time in submission
     * order.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    static File directory(Context context) {
        return new File(context.getFilesDir(), "app-update");
    }

    static File apk(Context context) {
        return new File(directory(context), "update.apk");
    }

    static File download(Context context, AppUpdate update, UpdatePayload.Progress progress)
            throws Exception {
        File directory = directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Update directory unavailable");
        }
        File finalApk = apk(context);
        File temporaryApk = new File(directory, "candidate.apk");
        // If update.apk already matches this release, the network step is skipped and the file is
        // only re-verified below.
        if (!UpdatePayload.matches(finalApk, update)) {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(
                    BuildVariant.SERVER_URL + update.downloadPath()).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
            try {
                if (connection.getResponseCode() != 200) {
                    throw new IOException("Update download unavailable");
                }
                long declared = connection.getContentLengthLong();
                // A length of -1 means none was declared and is allowed; a declared length must
                // equal sizeBytes exactly.
                if (declared >= 0 && declared != update.sizeBytes) {
                    throw new IOException("Update size mismatch");
                }
                try (InputStream stream = connection.getInputStream()) {
                    UpdatePayload.copy(stream, new File(directory, "download.part"),
                            temporaryApk, update, progress);
                }
                // Checked before the move, so update.apk is never replaced by a package that fails
                // the identity check.
                verifyPackage(context, temporaryApk, update);
                Files.move(temporaryApk.toPath(), finalApk.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                connection.disconnect();
                // After a successful move the candidate no longer exists and this does nothing;
                // after a failure it removes the unverified file.
                Files.deleteIfExists(temporaryApk.toPath());
            }
        }
        // Runs on both paths, so an update.apk kept from earlier is still checked against the app
        // installed now.
        verifyPackage(context, finalApk, update);
        // Written with the same keys parse reads so ready can rebuild it; package_name comes from
        // the running app, and parse accepts only com.id5.bargain.
        JSONObject release = new JSONObject()
                .put("available", true)
                .put("package_name", context.getPackageName())
                .put("version_name", update.versionName)
                .put("version_code", update.versionCode)
                .put("min_sdk", update.minSdk)
                .put("size_bytes", update.sizeBytes)
                .put("sha256", update.sha256)
                .put("release_notes", update.notes);
        // The file is written as release.part and then moved into place, so release.json never
        // holds half-written content.
        File metadata = new File(directory, "release.part");
        Files.write(metadata.toPath(), release.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(metadata.toPath(), new File(directory, "release.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return finalApk;
    }

    static AppUpdate ready(Context context) throws Exception {
        File metadata = new File(directory(context), "release.json");
        // A file over 20,000 bytes is refused before it is read.
        if (!metadata.isFile() || metadata.length() > 20_000) {
            throw new IOException("No ready update");
        }
        AppUpdate update = AppUpdate.parse(new JSONObject(new String(
                Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8)));
        // A release.json that reports no update, or that no longer matches update.apk, counts as
        // no ready update.
        if (update == null || !UpdatePayload.matches(apk(context), update)) {
            throw new IOException("No verified update");
        }
        verifyPackage(context, apk(context), update);
        return update;
    }

    private static void verifyPackage(Context context, File apk, AppUpdate expected)
            throws Exception {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), flags);
        // For example, with version 41 installed and 42 expected, the check passes only if the
        // archive reports 42, the same version name, this package and the same set of signers; an
        // archive at 41 fails as not newer.
        if (archive == null
                || !context.getPackageName().equals(archive.packageName)
                || !expected.versionName.equals(archive.versionName)
                || version(archive) != expected.versionCode
                || version(archive) <= version(installed)
                || !signers(archive).equals(signers(installed))) {
            throw new IOException("Update identity mismatch");
        }
    }

    static long version(PackageInfo info) {
        // Below Android P only the int versionCode is available.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    private static Set<String> signers(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = info.signingInfo == null
                    ? null : info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null || signatures.length == 0) {
            throw new IOException("Missing package signature");
        }
        // Each certificate becomes a SHA-256 hex string, and comparing the sets ignores signer
        // order and duplicates.
        Set<String> result = new HashSet<>();
        for (Signature signature : signatures) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            result.add(UpdatePayload.hex(digest.digest(signature.toByteArray())));
        }
        return result;
    }

}
