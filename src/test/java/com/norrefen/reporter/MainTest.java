/*
 * Checks, on a main screen built fresh for each test, which activity each cell, row and top-bar
 * button starts and with which extras, how a saved login changes the score row and the person
 * button, the confirm dialog on back, the two channels that show a being-built dialog, and that
 * the application has set up the image loader. click and assertOpens only read the next intent
 * recorded by the activity's shadow instead of launching it, so each click is checked on its own;
 * passing a null title skips the title check.
 */
package com.norrefen.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.lorrarix.SharedPreferencesHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's cells, rows and top bar, the channels being built, and the app's start-up work. */
public class MainTest extends AppTestBase {

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the intent that the click started, or null if it started none; each call takes that
     * intent off the shadow's queue.
     */
    private Intent click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertOpens(Class<? extends Activity> expected, String title, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        if (title != null) {
            assertEquals(title, intent.getStringExtra("title"));
        }
    }

    @Test
    public void cellsAndRowsOpenTheirScreens() {
        MainActivity main = main();
        // Cells 1 to 3 map to channel ids 03, 01 and 02 in that order, not in ascending order.
        String[] channels = { "03", "01", "02" };
        int[] cells = { R.id.group_fourcell_1, R.id.group_fourcell_2, R.id.group_fourcell_3 };
        for (int i = 0; i < 3; i++) {
            Intent intent = click(main, cells[i]);
            assertOpens(NoticeTrendsLawsActivity.class, null, intent);
            assertEquals(channels[i], intent.getStringExtra("channelId"));
        }
        assertOpens(QuestionnaireListActivity.class, main.getString(R.string.main_fourcell4), click(main, R.id.group_fourcell_4));
        assertOpens(NewsPapersAssessActivity.class, main.getString(R.string.main_item1), click(main, R.id.group_1));
        assertOpens(BadRecordActivity.class, main.getString(R.string.main_item2), click(main, R.id.group_2));
        assertOpens(FeedBackActivity.class, main.getString(R.string.main_item4), click(main, R.id.group_4));
        assertOpens(VerificationYearActivity.class, main.getString(R.string.main_item5), click(main, R.id.group_5));
        assertOpens(SearchActivity.class, null, click(main, R.id.group_search));
        assertOpens(LoginActivity.class, null, click(main, R.id.group_person));
    }

    @Test
    public void scoreInquiryAsksForLoginFirst() {
        MainActivity main = main();
        // Without a saved login the score row shows a dialog instead of opening, and the dialog's
        // positive button leads to the login screen.
        main.findViewById(R.id.group_3).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertOpens(LoginActivity.class, null, shadowOf(main).getNextStartedActivity());

        // Once login params are saved, the same row opens the score screen, and the person button
        // opens the profile instead of login.
        SharedPreferencesHandler.saveLoginParams(main, "13800138000", "123456");
        assertOpens(ScoreInQuiryActivity.class, main.getString(R.string.main_item3), click(main, R.id.group_3));
        assertOpens(PersonActivity.class, null, click(main, R.id.group_person));
    }

    @Test
    public void backKeyAsksBeforeExit() {
        MainActivity main = main();
        // Back only raises a confirm dialog; the screen keeps running until the dialog is
        // answered.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.confirm_or_not), shadowOf(dialog).getMessage().toString());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void channelsBeingBuiltCloseOnConfirm() {
        MainActivity main = main();
        for (int id : new int[] { R.id.group_1, R.id.group_5 }) {
            // The two row ids start different screens; the intent returned by click is launched
            // for real so that its dialog appears.
            Class<? extends Activity> type = id == R.id.group_1 ? NewsPapersAssessActivity.class : VerificationYearActivity.class;
            Activity page = launch(type, click(main, id));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(page.getString(R.string.channel_building), shadowOf(dialog).getMessage().toString());
            // Confirming the being-built dialog finishes the channel screen.
            pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void imageLoaderIsReadyWhenTheAppStarts() {
        // Robolectric creates the manifest's application class and runs its onCreate before the
        // test, so the shared ImageLoader must already be initialised by then.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ReporterApplication);
        assertTrue(ImageLoader.getInstance().isInited());
    }
}
