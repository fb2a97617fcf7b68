/*
 * Robolectric tests of the activity that the launcher intent opens. They cover three cases:
 * starting the game when the OBB file already exists, asking for confirmation when it is missing,
 * and the dialogs that follow each storage-permission result. Each test builds a fresh controller
 * from launcher() and calls create() only after arranging storage access and files. The static
 * helpers are also imported by DownloadTaskTest, so changing their signatures affects both
 * classes.
 */
package jp.co.daldaro.alcheringa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;

import jp.co.daldaro.android.alcheringa.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Passed as the permissions argument when the tests call onRequestPermissionsResult by hand.
     */
    static final String[] PERMISSIONS = {PERMISSION};

    // Builds the activity that the manifest's launcher intent names, as Android opens the app.
    static ActivityController<DownloadActivity> launcher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher intent stops naming DownloadActivity, so every test
        // also checks the app's entry point.
        assertEquals(DownloadActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(DownloadActivity.class, launch);
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Click handlers may post their work, such as showing the next dialog or finishing, so the
        // main looper is drained before callers assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        // Tests compare this by identity to tell whether a call showed a new dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void existingObbStartsTheGame() throws Exception {
        grantStorage();
        ActivityController<DownloadActivity> controller = launcher();
        // The path is read from the not-yet-created activity, so the file can exist before
        // create() looks for it.
        File obb = new File(controller.get().getFilename());
        // Expected layout: the obb directory for the package, then main.<version
        // 11>.<package>.obb.
        assertTrue(obb.getPath().endsWith("/Android/obb/jp.co.daldaro.android.alcheringa/main.11.jp.co.daldaro.android.alcheringa.obb"));
        obb.getParentFile().mkdirs();
        obb.createNewFile();

        DownloadActivity activity = controller.create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Removed so the file is not left in place for later tests.
        obb.delete();
    }

    @Test
    public void missingObbAsksFirstAndNoFinishes() {
        grantStorage();
        DownloadActivity activity = launcher().create().get();

        AlertDialog confirm = latestDialog();
        assertEquals("ダウンロードの確認", shadowOf(confirm).getTitle());
        // Declining the confirmation ends the activity.
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionResultsLeadToTheirDialogs() {
        // Storage is not granted here, so create() is expected to request it with request code 1.
        DownloadActivity activity = launcher().create().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(PERMISSION, request.requestedPermissions[0]);

        int[] denied = {PackageManager.PERMISSION_DENIED};
        // With a rationale due, a denial shows the explanation dialog, and its positive button
        // issues a new request object.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        activity.onRequestPermissionsResult(1, PERMISSIONS, denied);
        AlertDialog rationale = latestDialog();
        assertEquals("このアプリは、外部ストレージにデータを保存するための許可が必要です。", shadowOf(rationale).getMessage());
        click(rationale, DialogInterface.BUTTON_POSITIVE);
        assertNotSame(request, shadow.getLastRequestedPermission());

        // Without a rationale, the denial is treated as permanent and the dialog points the user
        // to the app's permission settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, false);
        activity.onRequestPermissionsResult(1, PERMISSIONS, denied);
        AlertDialog never = latestDialog();
        assertTrue(shadowOf(never).getMessage().toString().contains("設定＞アプリ情報＞アプリの権限"));
        // Empty arrays, as for an interrupted request, show a fresh dialog with the same settings
        // message.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNotSame(never, latestDialog());
        assertEquals(shadowOf(never).getMessage(), shadowOf(latestDialog()).getMessage());

        AlertDialog before = latestDialog();
        // Results for any other request code are ignored: no new dialog and no finish.
        activity.onRequestPermissionsResult(2, PERMISSIONS, denied);
        assertSame(before, latestDialog());
        assertFalse(activity.isFinishing());

        // A grant on request code 1 leads straight to the download confirmation.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("ダウンロードの確認", shadowOf(latestDialog()).getTitle());
    }
}
