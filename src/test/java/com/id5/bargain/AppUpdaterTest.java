/*
 * Checks that AppUpdater.download keeps a staged APK only when its archive identity matches the
 * parsed update and the installed app, and that ready() checks the staged file again on every
 * call. Robolectric's shadow package manager supplies both the installed app's PackageInfo and the
 * archive info for the staged path, so each case only changes what archive() registers. The
 * update's hash and size are taken from the bytes actually written, so the file contents pass
 * while the identity varies.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * SigningInfo has no public way to set signatures, so the shadow injects the single
     * certificate.
     */
    static SigningInfo signedBy(String certificate) {
        SigningInfo signers = new SigningInfo();
        shadowOf(signers).setSignatures(new Signature[]{new Signature(certificate)});
        return signers;
    }

    /**
     * The registration is keyed on AppUpdater.apk's absolute path, and each call replaces the
     * archive info that the next download or ready call reads.
     */
    void archive(String packageName, String versionName, long versionCode, SigningInfo signers) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.versionName = versionName;
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signers;
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(AppUpdater.apk(context).getAbsolutePath(), archive);
    }

    /**
     * download is passed null as its third argument; the helper returns only the message of the
     * failure that ApiTest.failure expects.
     */
    String refusal(AppUpdate update) {
        return ApiTest.failure(() -> AppUpdater.download(context, update, null)).getMessage();
    }

    @Test
    public void aStagedUpdateMustBeThisAppNewerAndSignedByTheSameSigners() throws Exception {
        // Before anything is staged, ready refuses.
        assertEquals("No ready update", ApiTest.failure(() -> AppUpdater.ready(context)).getMessage());
        byte[] apk = {1, 2, 3};
        File staged = AppUpdater.apk(context);
        staged.getParentFile().mkdirs();
        Files.write(staged.toPath(), apk);
        // Size 3 and the SHA-256 of {1, 2, 3} match the staged file, so no refusal below comes
        // from the contents.
        AppUpdate update = AppUpdate.parse(AppUpdateTest.release().put("version_name", "1.0.1")
                .put("version_code", 2).put("size_bytes", 3)
                .put("sha256", UpdatePayload.hex(MessageDigest.getInstance("SHA-256").digest(apk))));
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signingInfo = signedBy("0102");

        // With no archive info registered yet, with another package name, with a different version
        // name and with a different signer, download refuses with the same identity message.
        assertEquals("Update identity mismatch", refusal(update));
        archive("com.other", "1.0.1", 2, signedBy("0102"));
        assertEquals("Update identity mismatch", refusal(update));
        archive(context.getPackageName(), "1.0.2", 2, signedBy("0102"));
        assertEquals("Update identity mismatch", refusal(update));
        archive(context.getPackageName(), "1.0.1", 2, signedBy("0304"));
        assertEquals("Update identity mismatch", refusal(update));
        // An archive with no signing info gets its own message.
        archive(context.getPackageName(), "1.0.1", 2, null);
        assertEquals("Missing package signature", refusal(update));
        // A refused download leaves no release.json beside the APK.
        assertFalse(new File(staged.getParentFile(), "release.json").exists());

        archive(context.getPackageName(), "1.0.1", 2, signedBy("0102"));
        // On success download returns the staged file itself, and ready then reports the update's
        // version code.
        assertEquals(staged, AppUpdater.download(context, update, null));
        assertEquals(2, AppUpdater.ready(context).versionCode);
        // Once the installed app reports the same version code as the staged update, ready refuses
        // it with the identity message.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .setLongVersionCode(2);
        assertEquals("Update identity mismatch", ApiTest.failure(() -> AppUpdater.ready(context)).getMessage());
        // Replacing the staged bytes after a successful download makes ready fail its hash check.
        Files.write(staged.toPath(), new byte[]{3, 2, 1});
        assertEquals("No verified update", ApiTest.failure(() -> AppUpdater.ready(context)).getMessage());
    }
}
