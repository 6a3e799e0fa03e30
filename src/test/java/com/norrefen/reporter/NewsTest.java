/*
 * Exercises the channel lists, the article page and keyword search against the stub service's
 * default data, reading rows, titles and colours from the laid-out list views. The helpers open a
 * channel from a main-screen cell, wait until the list holds data rows, and count only data rows
 * by subtracting header and footer views from the adapter count. Read items are drawn in GREY, so
 * the colour of a tapped title is how these tests check that a read mark was kept. Paging and
 * failures are driven by scrolling with setSelection and by stopping or restarting the stub
 * service.
 */
package com.norrefen.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.layout.PullToRefreshListView;
import com.lorrarix.SharedPreferencesHandler;
import com.model.DataLoader;
import com.util.ColorProgressBar;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import reporterstub.ReporterServiceStub;

/** News channel lists, the article page and keyword search. */
public class NewsTest extends AppTestBase {

    /**
     * Text colour of read items, compared against the colours of list titles.
     */
    private static final int GREY = Color.parseColor("#898989");

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static NoticeTrendsLawsActivity channel(MainActivity main, int cell) {
        main.findViewById(cell).performClick();
        return follow(main, NoticeTrendsLawsActivity.class);
    }

    /**
     * Adapter count minus header and footer views; an adapter of 22 with one header and one footer
     * gives 20.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The laid-out row at the given list position. */
    private static View row(ListView list, int position) {
        // Idles first so that layout for a new selection has run; children are indexed from the
        // first visible position, so position 25 with first visible position 20 is child 5.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static TextView title(ListView list, int position) {
        return (TextView) row(list, position).findViewById(R.id.listcell_title);
    }

    private static void tap(ListView list, int position) {
        // Passes the position as both the item position and its id.
        list.performItemClick(row(list, position), position, position);
    }

    /** The load-more footer's state (it is off-screen while it is not a laid-out row). */
    private static boolean footerShown(NoticeTrendsLawsActivity activity) {
        return ((View) activity.findViewById(R.id.pullto_content).getParent()).getVisibility() == View.VISIBLE;
    }

    private static PullToRefreshListView listOf(NoticeTrendsLawsActivity activity) throws Exception {
        // The list loads in the background, so the helper waits until at least one data row is
        // present.
        final PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.puulto_listview);
        waitUntil(() -> rows(list) > 0);
        return list;
    }

    @Test
    public void channelListRefreshesLoadsMoreAndOpensTappedItem() throws Exception {
        NoticeTrendsLawsActivity activity = channel(main(), R.id.group_fourcell_1);
        assertEquals(activity.getString(R.string.main_fourcell1), ((TextView) activity.findViewById(R.id.textview_title)).getText().toString());
        final PullToRefreshListView list = listOf(activity);
        // The first page holds 20 items and the footer is shown, so more can be loaded.
        assertEquals(20, rows(list));
        assertTrue(footerShown(activity));
        // Position 1 is the first item, because position 0 is the pull-to-refresh header.
        assertEquals("关于2016年度新闻记者证核验工作的通知", title(list, 1).getText().toString());
        assertEquals("2016-03-01 09:30", ((TextView) row(list, 1).findViewById(R.id.listcell_date)).getText().toString());

        // Bringing the footer into view loads the next page; the list grows to 25 rows and the
        // footer hides, so nothing more is offered.
        list.setSelection(20);
        waitUntil(() -> rows(list) == 25);
        list.setSelection(25);
        assertEquals("关于上半年报刊审读情况的通报", title(list, 25).getText().toString());
        assertFalse(footerShown(activity));

        list.setSelection(0);
        // The item is unread before the tap; after it the intent carries contentId and author, and
        // the title turns GREY.
        assertTrue(title(list, 1).getCurrentTextColor() != GREY);
        tap(list, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("N0301", intent.getStringExtra("contentId"));
        assertEquals("报刊处", intent.getStringExtra("author"));
        assertEquals(GREY, title(list, 1).getCurrentTextColor());

        long t = SystemClock.uptimeMillis();
        // A drag from y=10 to y=600 pulls the header far enough down that releasing it starts a
        // refresh, which takes the list back to a first page of 20 with the footer shown.
        for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 100 },
                { MotionEvent.ACTION_MOVE, 200 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } }) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        waitUntil(() -> rows(list) == 20);
        assertTrue(footerShown(activity));
    }

    @Test
    public void failedLoadMoreKeepsItsPageAndRefreshReplacesTheList() throws Exception {
        NoticeTrendsLawsActivity activity = channel(main(), R.id.group_fourcell_1);
        final PullToRefreshListView list = listOf(activity);
        for (int round = 0; round < 2; round++) {
            // With the service stopped, reaching the footer fails with a toast while the loaded
            // rows stay.
            service.stop();
            ShadowToast.reset();
            list.setSelection(20);
            waitUntil(() -> ShadowToast.getLatestToast() != null);
            // Scrolling away and back is what asks for the page again once the service is
            // restarted.
            list.setSelection(0);
            restartService(ReporterServiceStub.defaultData());
            // In the first round, a pull refresh after the failure replaces the list with the
            // first page, still 20 rows, and hides the header progress bar.
            if (round == 0) {
                list.startRefresh();
                waitUntil(() -> activity.findViewById(R.id.head_progressBar).getVisibility() == View.GONE);
                assertEquals(20, rows(list));
            }
        }
        // After two failures, one followed by a refresh and one not, loading more still fetches
        // the second page: 25 rows, with the last item at position 25.
        list.setSelection(20);
        // The wait also ends if the footer hides, so a wrong result fails the asserts below
        // instead of timing out.
        waitUntil(() -> rows(list) != 20 || !footerShown(activity));
        assertEquals(25, rows(list));
        list.setSelection(25);
        assertEquals("关于上半年报刊审读情况的通报", title(list, 25).getText().toString());
    }

    @Test
    public void joiningOntoAnEmptyListKeepsOnlyTheNewRows() throws Exception {
        JSONArray rows = new JSONArray("[{\"content_id\":\"N1\"}]");
        // Joining rows onto an empty array, and inserting a row at the top of an empty array, each
        // gives just the new rows.
        assertEquals("N1", DataLoader.getInstance().joinJSONArray(new JSONArray(), rows).getJSONObject(0).getString("content_id"));
        assertEquals(1, DataLoader.getInstance().insertStacktop(new JSONArray(), rows.getJSONObject(0)).length());
    }

    @Test
    public void shortPageEndsLoadingAndReadMarksAreKeptPerAccount() throws Exception {
        MainActivity main = main();
        NoticeTrendsLawsActivity first = channel(main, R.id.group_fourcell_2);
        ListView list = listOf(first);
        // This channel has 3 items, fewer than a page, so no footer is shown.
        assertEquals(3, rows(list));
        assertFalse(footerShown(first));
        // Position 0 is the header and starts nothing.
        tap(list, 0);
        assertNull(shadowOf(first).getNextStartedActivity());
        tap(list, 2);
        assertEquals("N0102", shadowOf(first).getNextStartedActivity().getStringExtra("contentId"));

        // Reopening the channel shows item 2 as read and item 1 as unread.
        list = listOf(channel(main, R.id.group_fourcell_2));
        assertEquals(GREY, title(list, 2).getCurrentTextColor());
        assertTrue(title(list, 1).getCurrentTextColor() != GREY);

        // After a login is saved, the same item shows as unread again, so read marks are kept per
        // account.
        SharedPreferencesHandler.saveLoginParams(main, "13800138000", "123456");
        list = listOf(channel(main, R.id.group_fourcell_2));
        assertTrue(title(list, 2).getCurrentTextColor() != GREY);
    }

    /**
     * The first child of the nav bar acts as the back button.
     */
    private static void back(WebViewActivity article) {
        ((ViewGroup) article.getNavBar()).getChildAt(0).performClick();
    }

    @Test
    public void articleShowsPageGoesBackInHistoryAndCloses() throws Exception {
        NoticeTrendsLawsActivity channel = channel(main(), R.id.group_fourcell_3);
        tap(listOf(channel), 1);
        WebViewActivity article = follow(channel, WebViewActivity.class);
        WebView webView = (WebView) article.findViewById(R.id.webview);
        final ShadowWebView web = shadowOf(webView);
        // The article is fetched in the background and shown through loadDataWithBaseURL.
        waitUntil(() -> web.getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL shown = web.getLastLoadDataWithBaseURL();
        assertTrue(shown.data.contains("新闻记者证管理办法"));
        assertTrue(shown.data.contains(article.getString(R.string.content_author) + "法规处"));
        // The time is shown to the minute and followed directly by a tag.
        assertTrue(shown.data.contains("2016-01-15 09:00<"));
        assertTrue(shown.data.contains("<p>本办法适用于"));
        TextView title = (TextView) article.findViewById(R.id.textview_title);
        assertEquals(article.getString(R.string.main_fourcell3), title.getText().toString());

        // Ordinary http links stay inside the web view.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/page.html"));
        // While the web view can go back, back steps through its history instead of closing the
        // article.
        web.setCanGoBack(true);
        back(article);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(article.isFinishing());
        web.setCanGoBack(false);
        // Once the history is gone, a page title and a finished about:blank make the activity load
        // the article HTML again (a new call with the same data) while keeping the channel title.
        web.getWebChromeClient().onReceivedTitle(webView, "page");
        web.getWebViewClient().onPageFinished(webView, "about:blank");
        assertTrue(web.getLastLoadDataWithBaseURL() != shown);
        assertEquals(shown.data, web.getLastLoadDataWithBaseURL().data);
        assertEquals(article.getString(R.string.main_fourcell3), title.getText().toString());
        // With no history left, back closes the article.
        back(article);
        assertTrue(article.isFinishing());

        // Percent signs in title, author and time must come through literally in the HTML.
        article = launch(WebViewActivity.class, new Intent(article, WebViewActivity.class).putExtra("contentId", "N0301")
                .putExtra("content_title", "核验率达100%").putExtra("author", "5%编辑").putExtra("time", "2016-03-01 09:30%"));
        final ShadowWebView percent = shadowOf((WebView) article.findViewById(R.id.webview));
        waitUntil(() -> percent.getLastLoadDataWithBaseURL() != null);
        assertTrue(percent.getLastLoadDataWithBaseURL().data.contains("核验率达100%</div>"));
        assertTrue(percent.getLastLoadDataWithBaseURL().data.contains("5%编辑<span>"));

        // An unknown content id shows a not-found toast that names the id.
        launch(WebViewActivity.class, new Intent(article, WebViewActivity.class).putExtra("contentId", "N9999"));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("未找到该内容：N9999", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageByAddressHandsLinksToTheirApps() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", "http://127.0.0.1/a.html");
        WebViewActivity page = launch(WebViewActivity.class, intent);
        WebView webView = (WebView) page.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        assertEquals("http://127.0.0.1/a.html", web.getLastLoadedUrl());

        // Each link is taken over by the page and started as an intent: files by ACTION_VIEW, bare
        // or mailto addresses by ACTION_SENDTO with a mailto: address, tel links by ACTION_DIAL,
        // and smsto links with the text after the number moved into sms_body.
        String[][] links = {
                { "http://127.0.0.1/files/report.pdf", Intent.ACTION_VIEW, "http://127.0.0.1/files/report.pdf" },
                { "editor@example.com", Intent.ACTION_SENDTO, "mailto:editor@example.com" },
                { "mailto:editor@example.com", Intent.ACTION_SENDTO, "mailto:editor@example.com" },
                { "tel:02012345678", Intent.ACTION_DIAL, "tel:02012345678" },
                { "smsto:13800138000:hello", Intent.ACTION_SENDTO, "smsto:13800138000" } };
        // Declared outside the loop so that the last intent, the sms one, can be checked for its
        // body afterwards.
        Intent started = null;
        for (String[] link : links) {
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, link[0]));
            started = shadowOf(page).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }
        assertEquals("hello", started.getStringExtra("sms_body"));
        // A plain http page stays inside the web view and starts nothing.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1/b.html"));
        assertNull(shadowOf(page).getNextStartedActivity());

        ColorProgressBar bar = (ColorProgressBar) page.findViewById(R.id.progressbar);
        // Progress 50 draws the bar to half the view's width; for a 400-pixel view, the last drawn
        // rect ends at 200.
        web.getWebChromeClient().onProgressChanged(webView, 50);
        Canvas canvas = new Canvas();
        bar.draw(canvas);
        assertEquals(bar.getWidth() / 2f, shadowOf(canvas).getLastDrawnRect().right, 0.01f);

        page.findViewById(R.id.textview_close).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void searchFindsNewsMarksReadAndOpensIt() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.group_search).performClick();
        final SearchActivity search = follow(main, SearchActivity.class);
        EditText keyword = (EditText) search.findViewById(R.id.editview);
        final ListView list = (ListView) search.findViewById(R.id.listview);
        // Searching with an empty keyword only shows a toast.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(search.getString(R.string.search_key_null), ShadowToast.getTextOfLatestToast());

        keyword.setText("记者证");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // This keyword matches 4 items, and position 0 holds the first result.
        waitUntil(() -> rows(list) == 4);
        assertEquals("关于2016年度新闻记者证核验工作的通知", title(list, 0).getText().toString());
        tap(list, 1);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("N0201", intent.getStringExtra("contentId"));
        // Detail pages opened from search carry a fixed title string rather than a channel name.
        assertEquals(search.getString(R.string.search_details_title), intent.getStringExtra("title"));
        assertEquals(GREY, title(list, 1).getCurrentTextColor());
        assertTrue(title(list, 0).getCurrentTextColor() != GREY);

        // A keyword without matches ends in a no-result dialog once the progress dialog has gone,
        // and the earlier 4 rows stay in the list.
        keyword.setText("无此关键字");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(search.getString(R.string.search_null), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(4, rows(list));
    }
}
