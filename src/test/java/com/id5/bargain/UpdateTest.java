/*
 * Tests the in-app update. The stub serves a release, and the app offers it once started. When the
 * served bytes change after the offer, the download fails its hash check and leaves no files
 * behind. A second try from Settings downloads the release and commits an install session; when
 * that session succeeds, an INSTALL activity is started.
 */
package com.id5.bargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The property is cleared after each test, and while stub.apk is unset the stub's update check
     * answers that no release is available.
     */
    @After
    public void noRelease() {
        System.clearProperty("stub.apk");
    }

    /** The package manager's answer for the archive at path, and for the installed app: one signer. */
    static void device(MainActivity activity, File path) {
        SigningInfo signers = new SigningInfo();
        // The archive and the installed app are given the same single signer, so the two
        // signatures match.
        shadowOf(signers).setSignatures(new Signature[]{new Signature("0102")});
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.versionName = "1.0.1";
        // The version name and code agree with the stub.apk properties that the test sets.
        archive.setLongVersionCode(2);
        archive.signingInfo = signers;
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(path.getAbsolutePath(), archive);
        // The installed package's signing info is changed in place, so the signer the app reads
        // for itself is this one.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signingInfo = signers;
    }

    static AlertDialog offered() throws Exception {
        // Only a dialog that is both the latest and showing counts as an offer.
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void downloadsVerifiesAndInstallsANewerReleaseAndRefusesOneThatDoesNotMatch() throws Exception {
        Api.pair(RuntimeEnvironment.getApplication(), StubServer.start().code);
        File release = File.createTempFile("release", ".apk");
        // The stub reads this file at each update check to report its size and SHA-256.
        Files.write(release.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        // The release properties are set before the activity starts, so the update check made at
        // start already sees the release.
        System.setProperty("stub.apk", release.getPath());
        System.setProperty("stub.apk.version_name", "1.0.1");
        System.setProperty("stub.apk.version_code", "2");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File directory = AppUpdater.directory(activity);
        // Archive info is registered at both files in the update directory that the test expects
        // to be read.
        device(activity, new File(directory, "candidate.apk"));
        device(activity, AppUpdater.apk(activity));

        AlertDialog dialog = offered();
        assertEquals("更新到 1.0.1", shadowOf(dialog).getMessage().toString());
        // Rewriting the eight bytes in reverse keeps the size but changes the hash, so the
        // download no longer matches the hash the offer was made with.
        Files.write(release.toPath(), new byte[]{8, 7, 6, 5, 4, 3, 2, 1});
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> "更新失败：Update hash mismatch".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure neither the APK nor release.json is left in the update directory.
        assertFalse(AppUpdater.apk(activity).exists());
        assertFalse(new File(directory, "release.json").exists());

        Ui.waitFor(() -> Ui.withText(activity, "设置") != null);
        Ui.click(activity, "设置");
        Ui.click(activity, "检查更新");
        // A fresh check from Settings reads the rewritten file, so this offer carries the matching
        // hash.
        offered().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait lasts until release.json is written and the updater's busy flag is cleared, so
        // the files are checked only after the download has finished.
        Ui.waitFor(() -> new File(directory, "release.json").exists() && !AppUpdater.BUSY.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppUpdater.apk(activity).exists());
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // The session was committed with the app's status receiver, which the installer answers.
        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
        // The installer's answer leads to an activity started with the INSTALL action.
        assertEquals("com.id5.bargain.INSTALL",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
