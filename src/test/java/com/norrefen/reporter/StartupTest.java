/*
 * Robolectric tests of StartupActivity, started fresh against the test service. The versions the
 * service reports decide what happens at start: with the bundled data the app goes straight to
 * MainActivity; with min 6 and cur 6 it shows an update dialog whose negative button reads
 * version_exit and opens nothing; with min 1 and cur 6 it offers an update whose cancel button
 * moves on. serveVersions restarts the service with the changed data, so it has to run before
 * start(). Login parameters saved beforehand are sent again at start, and the login reply is kept
 * in the preferences.
 */
package com.norrefen.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lorrarix.SharedPreferencesHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import reporterstub.ReporterServiceStub;

/** The start screen's version check and automatic login. */
public class StartupTest extends AppTestBase {

    private StartupActivity start() {
        return launch(StartupActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
    }

    private void serveVersions(int min, int cur) throws Exception {
        JSONObject data = new JSONObject(ReporterServiceStub.defaultData());
        // Only the two version numbers change; the rest of the bundled data stays as it is.
        data.getJSONObject("version").put("min_version", min).put("cur_version", cur);
        restartService(data.toString());
    }

    @Test
    public void currentVersionGoesStraightToMain() throws Exception {
        final StartupActivity activity = start();
        waitUntil(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No dialog at all, so the current version prompts nothing.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void minimumAboveAppForcesUpdate() throws Exception {
        serveVersions(6, 6);
        final StartupActivity activity = start();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.version_exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(dialog.isShowing());
        // With a forced update nothing is started, so the app cannot go past the start screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newerCurrentVersionOffersUpdateAndCancelGoesOn() throws Exception {
        serveVersions(1, 6);
        final StartupActivity activity = start();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.version_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedCredentialsLogInAgain() throws Exception {
        // Stored before the activity starts, so the start screen finds them and logs in with them.
        SharedPreferencesHandler.saveLoginParams(RuntimeEnvironment.getApplication(), "13800138000", "123456");
        final StartupActivity activity = start();
        waitUntil(() -> activity.isFinishing());
        // The login reply is kept as JSON text, carrying the account's name from the service data.
        JSONObject user = new JSONObject(SharedPreferencesHandler.getLoginResultObj(activity));
        assertEquals("张三", user.getString("name"));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedCheckAndLoginStillOpenMain() throws Exception {
        SharedPreferencesHandler.saveLoginParams(RuntimeEnvironment.getApplication(), "13800138000", "123456");
        // With the service stopped, both the version check and the login fail, yet the start
        // screen still moves on to MainActivity.
        service.stop();
        final StartupActivity activity = start();
        waitUntil(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
