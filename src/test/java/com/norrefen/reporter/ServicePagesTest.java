/*
 * Robolectric tests that reach the feedback, questionnaire and bad-record pages through cells of a
 * freshly set-up MainActivity, then check what those pages show and what the shared test service
 * stored. open, commitFeedback and submit drive a page the way a user or the questionnaire page's
 * own script would. alertShowing and message read the newest dialog through ShadowDialog. The
 * tests then read the stored records back through service.feedbacks() and
 * service.questionnaires(). A submission's result dialog appears later rather than at once, so the
 * tests poll with waitUntil before reading it.
 */
package com.norrefen.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.layout.TabBarView;
import com.model.Configs;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Feedback, the questionnaire and bad records. */
public class ServicePagesTest extends AppTestBase {

    /**
     * Prefix that the bundled questionnaire HTML puts in front of the URL-encoded answer JSON; the
     * page's WebViewClient has to claim URLs that start with it.
     */
    private static final String SUBMIT = "reporter_survey://confirm?jsonstr=";

    /**
     * Each call builds a new MainActivity through its whole lifecycle with setup(), clicks the
     * cell with the given id and hands the result to follow with the page class the test expects.
     */
    private static <T extends BaseActivity> T open(int cellId, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(cellId).performClick();
        return follow(main, type);
    }

    private static FeedBackActivity commitFeedback(FeedBackActivity page, String text) {
        EditText edit = (EditText) page.findViewById(R.id.editview_feedback);
        edit.setText(text);
        ViewGroup form = (ViewGroup) edit.getParent();
        // The submit control is found as the view right after the edit box in the same parent, so
        // this depends on the layout order; a view placed between them would take the click
        // instead.
        form.getChildAt(form.indexOfChild(edit) + 1).performClick();
        return page;
    }

    private static boolean alertShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog is a subclass of AlertDialog, so without the second check a progress
        // dialog would count as the result alert.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
    }

    private static String message() {
        // Assumes the newest dialog is an AlertDialog, so call it only after alertShowing has
        // returned true.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void feedbackIsSentAndThePageCloses() throws Exception {
        FeedBackActivity page = commitFeedback(open(R.id.group_4, FeedBackActivity.class), "版面太小");
        waitUntil(() -> alertShowing());
        assertEquals(page.getString(R.string.questionnaire_commit_success), message());
        JSONObject kept = service.feedbacks().get(0);
        assertEquals("版面太小", kept.getString("feedback_content"));
        // The time must use exactly this pattern or parse throws; it is read in the default time
        // zone, and the one-minute tolerance allows for however long the round trip took.
        long sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(kept.getString("feedback_time")).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60000);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Pressing OK on the success alert is what closes the feedback page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void emptyFeedbackOrNoServiceKeepsThePageOpen() throws Exception {
        // Text of only spaces counts as empty.
        FeedBackActivity page = commitFeedback(open(R.id.group_4, FeedBackActivity.class), "  ");
        assertEquals(page.getString(R.string.feedback_content_null), ShadowToast.getTextOfLatestToast());
        // A null here also proves that no progress dialog was opened, so the blank text never
        // reached the service.
        assertTrue(ShadowDialog.getLatestDialog() == null);

        service.stop();
        // Clears the earlier empty-content toast so that the wait below ends on a new toast and
        // not on the old one.
        ShadowToast.reset();
        commitFeedback(page, "版面太小");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNotEquals(page.getString(R.string.feedback_content_null), ShadowToast.getTextOfLatestToast());
        // A dialog was opened for the request and is closed again after the failure; if none had
        // been opened this line would throw.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(page.isFinishing());
    }

    private static String answers(int count) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 1; i <= count; i++) {
                // Answer i is the letter at i % 4 in "ABCD": 1 gives B, 2 gives C, 3 gives D and 4
                // gives A.
                json.put(String.valueOf(i), "ABCD".substring(i % 4, i % 4 + 1));
            }
        } catch (Exception e) {
            // JSONException is checked, so it is wrapped to let the helper be used inside
            // expressions.
            throw new AssertionError(e);
        }
        return json.toString();
    }

    private static void submit(QuestionnaireWebActivity page, String json) throws Exception {
        WebView web = (WebView) page.findViewById(R.id.webview);
        // URLEncoder turns a space into '+', while the page's encodeURIComponent gives %20, so the
        // URL is rewritten to match what the page itself would send.
        String url = SUBMIT + URLEncoder.encode(json, "UTF-8").replace("+", "%20");
        // True means the client handles the URL itself instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    @Test
    public void questionnaireFromTheListIsAnsweredAndSent() throws Exception {
        QuestionnaireListActivity list = open(R.id.group_fourcell_4, QuestionnaireListActivity.class);
        String[] titles = list.getResources().getStringArray(R.array.arr_questionnaire);
        String[] urls = list.getResources().getStringArray(R.array.questionnaire_urllist);
        ListView rows = (ListView) list.findViewById(R.id.listview);
        assertEquals(titles.length, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        // Each row shows the title with the questionnaire_title_time string appended.
        assertEquals(titles[0] + list.getString(R.string.questionnaire_title_time),
                ((TextView) row.findViewById(R.id.textview_name)).getText().toString());
        rows.performItemClick(row, 0, 0);
        // peek leaves the started intent queued, unlike getNextStartedActivity, which removes it.
        Intent intent = shadowOf(list).peekNextStartedActivity();
        assertEquals(titles[0], intent.getStringExtra("title"));
        assertEquals(urls[0], intent.getStringExtra("url"));

        QuestionnaireWebActivity page = follow(list, QuestionnaireWebActivity.class);
        assertEquals(urls[0], shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        try (InputStream in = page.getAssets().open(urls[0].substring(urls[0].lastIndexOf('/') + 1))) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The page declares 61 questions, which is why 61 answers count as complete and 60 do
            // not.
            assertTrue(html.contains("QUESTION_COUNT = 61;"));
            assertTrue(html.contains("\"" + SUBMIT + "\" + encodeURIComponent(JSON.stringify("));
        }

        submit(page, answers(61));
        waitUntil(() -> alertShowing());
        assertEquals(page.getString(R.string.questionnaire_commit_success), message());
        JSONObject kept = service.questionnaires().get(0);
        assertEquals(answers(61), kept.getString("question_content"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
    }

    @Test
    public void incompleteQuestionnaireIsNotSent() throws Exception {
        // Started straight with a url extra, without going through the list.
        QuestionnaireWebActivity page = launch(QuestionnaireWebActivity.class,
                new Intent().putExtra("url", "file:///android_asset/questionnaire.html"));
        for (String json : new String[] { "{}", answers(60) }) {
            submit(page, json);
            // The alert is checked with no wait, so the incomplete answers are turned down on the
            // spot.
            assertTrue(alertShowing());
            assertEquals(page.getString(R.string.questionnaire_commit_null), message());
            pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        // Runs any queued main-thread work before checking that nothing reached the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.questionnaires().isEmpty());
        assertFalse(page.isFinishing());
    }

    private static String shownUrl(BadRecordActivity page) {
        // Idles the main looper first, so that loads still waiting in its queue are counted.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) page.findViewById(R.id.group_webview).findViewById(R.id.webview);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static boolean selected(TabBarView tabs, int i) {
        // A tab counts as selected when its view_line child is VISIBLE.
        return tabs.getChildAt(i).findViewById(R.id.view_line).getVisibility() == View.VISIBLE;
    }

    private static void back(BadRecordActivity page) {
        // Sends a full press, down then up; Activity's default back handling acts on the up event
        // only after the down has been tracked.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void badRecordTabsShowTheirPagesAndBackGoesBackInside() {
        BadRecordActivity page = open(R.id.group_2, BadRecordActivity.class);
        String[] titles = page.getResources().getStringArray(R.array.arr_badrecord);
        TabBarView tabs = (TabBarView) page.findViewById(R.id.tabbarview);
        assertEquals(2, tabs.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i).findViewById(R.id.textview_name)).getText().toString());
        }
        // Configs names the pages: badType=2 the punished units, badType=1 the punished reporters.
        assertEquals("被处分单位", titles[0]);
        // The first tab starts selected and shows the unit page.
        assertTrue(selected(tabs, 0) && !selected(tabs, 1));
        assertEquals(Configs.BadRecoed_Unit, shownUrl(page));

        tabs.getChildAt(1).performClick();
        assertTrue(selected(tabs, 1) && !selected(tabs, 0));
        assertEquals(Configs.BadRecoed_Person, shownUrl(page));
        tabs.getChildAt(0).performClick();
        assertEquals(Configs.BadRecoed_Unit, shownUrl(page));

        WebView web = (WebView) page.findViewById(R.id.group_webview).findViewById(R.id.webview);
        shadowOf(web).setCanGoBack(true);
        back(page);
        // While the WebView can go back, Back steps back inside it, and the page stays open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(web).setCanGoBack(false);
        back(page);
        // Once the WebView cannot go back, the count stays at 1 and Back closes the page instead.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(page.isFinishing());
    }
}
