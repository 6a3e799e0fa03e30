/*
 * Robolectric tests that drive the account screens against a stubbed report service. They cover
 * logging in, field checks on login and registration, the registration code countdown, changing
 * account details, logging out and querying scores. Each test builds MainActivity, clicks views by
 * id, and waits for toasts, dialogs, finishing activities or started intents, using AppTestBase
 * helpers to follow or launch started activities and to reach the stub through service. Field
 * check tests feed inputs in the order the screens check them, so each case expects the message of
 * the first rule still failing.
 */
package com.norrefen.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrarix.SharedPreferencesHandler;
import com.util.MD5;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import reporterstub.ReporterServiceStub;

/** Login, registration, the person centre with modify, and score inquiry. */
public class AccountTest extends AppTestBase {

    /**
     * The stub's default data logs in PHONE with password 123456 as 张三 and shows ID for that
     * account; ID passes the check character and its 17th digit is odd.
     */
    static final String PHONE = "13800138000", ID = "440106198001010019";

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String user(Activity a) throws Exception {
        // Reads the name field from the stored login result JSON.
        return new JSONObject(SharedPreferencesHandler.getLoginResultObj(a)).getString("name");
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog is showing, so a dismissed dialog cannot match the
        // next expected message.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    static void waitForToast(String text) throws Exception {
        // Only the latest toast is compared, so the wait ends as soon as the newest toast carries
        // this text.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static LoginActivity openLogin(MainActivity main) {
        // Tapping the person group without a login leads to LoginActivity.
        click(main, R.id.group_person);
        return follow(main, LoginActivity.class);
    }

    private static void logIn(MainActivity main) throws Exception {
        LoginActivity login = openLogin(main);
        type(login, R.id.editview_phone, PHONE);
        type(login, R.id.editview_password, "123456");
        click(login, R.id.textview_login);
        // The login screen finishing means the service accepted the credentials and the result was
        // stored.
        waitUntil(login::isFinishing);
    }

    /** Asks for a code and types the one the service made. */
    private void enterCode(RegisterActivity reg, String phone) throws Exception {
        click(reg, R.id.textview_authcode);
        waitForToast(reg.getString(R.string.register_authcode_send));
        // The typed code is read back from the stub for that phone, so it matches what the service
        // will check.
        type(reg, R.id.editview_authcode, service.codeFor(phone));
    }

    @Test
    public void loginSavesCredentialsAndUser() throws Exception {
        MainActivity main = main();
        logIn(main);
        assertEquals("123456", SharedPreferencesHandler.getLoginParams(main).password);
        assertEquals("张三", user(main));
    }

    @Test
    public void loginChecksFieldsAndShowsServiceMessage() throws Exception {
        LoginActivity login = openLogin(main());
        // Cases in check order: an empty phone, a 10-digit phone, an empty password, then a wrong
        // password that passes the local checks and returns the service's message.
        String[][] cases = { { "", "1" }, { "1380013800", "1" }, { PHONE, "" }, { PHONE, "654321" } };
        int[] toasts = { R.string.login_phone_null, R.string.login_phone_invalid, R.string.login_psw_null };
        for (int i = 0; i < cases.length; i++) {
            type(login, R.id.editview_phone, cases[i][0]);
            type(login, R.id.editview_password, cases[i][1]);
            click(login, R.id.textview_login);
            // The first three cases map to local toasts by index; the fourth, past the end of
            // toasts, expects the service text.
            waitForToast(i < toasts.length ? login.getString(toasts[i]) : "用户名或密码错误");
        }
        assertFalse(login.isFinishing());
        // No failed attempt stores credentials.
        assertNull(SharedPreferencesHandler.getLoginParams(login));
    }

    @Test
    public void registrationCountsDownAndLogsIn() throws Exception {
        LoginActivity login = openLogin(main());
        click(login, R.id.textview_register);
        // The register screen is started for a result; the test launches it itself with the
        // captured intent and later hands the result back.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity reg = launch(RegisterActivity.class, request);
        String phone = "13912345678";
        type(reg, R.id.editview_phone, phone);
        enterCode(reg, phone);
        TextView button = reg.findViewById(R.id.textview_authcode);
        // Right after sending, the button is disabled and shows a number of seconds followed by s.
        assertTrue(!button.isEnabled() && text(reg, R.id.textview_authcode).matches("\\d+s"));
        // The button is still disabled after 58 seconds and enabled by 60, so the countdown ends
        // between the two, and the label then reads register_valid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertFalse(button.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(button.isEnabled());
        assertEquals(reg.getString(R.string.register_valid), button.getText().toString());

        type(reg, R.id.editview_name, "李四");
        // group_xb2 together with the even 17th digit of 440106198503120023 is expected to store
        // the sex 女.
        click(reg, R.id.group_xb2);
        type(reg, R.id.editview_password, "abc123");
        type(reg, R.id.editview_password_re, "abc123");
        type(reg, R.id.editview_dwmc, "广州日报社");
        type(reg, R.id.editview_sfzh, "440106198503120023");
        click(reg, R.id.textview_done);
        waitUntil(reg::isFinishing);
        JSONObject account = service.account(phone);
        assertEquals("女", account.getString("sex"));
        // The service receives the MD5 of the fixed prefix jzt_p joined to the password, not the
        // plain password.
        assertEquals(MD5.getStringMD5String("jzt_pabc123"), account.getString("password"));

        // Delivering the register result to LoginActivity makes it log in as the new user and
        // finish.
        shadowOf(login).receiveResult(request, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        waitUntil(login::isFinishing);
        assertEquals("李四", user(login));
    }

    @Test
    public void registrationChecksFieldsInOrderThenService() throws Exception {
        RegisterActivity reg = launch(RegisterActivity.class, new Intent(main(), RegisterActivity.class));
        // A number starting with 2 is refused by the code button before any request, with
        // register_msg11.
        type(reg, R.id.editview_phone, "23800138000");
        click(reg, R.id.textview_authcode);
        assertEquals(reg.getString(R.string.register_msg11), dialogMessage());
        // group_xb2 stays selected through the loop; each step fills one field, and each press of
        // done expects the message of the first rule still failing.
        click(reg, R.id.group_xb2);
        // The 123457 entry expects register_msg10, then matching passwords move on to
        // register_msg7. The ID ending in 8 fails its check character, and ID itself still expects
        // register_sfz_valid while group_xb2 is selected; it gets past that check only after
        // group_xb1 is clicked below.
        Object[][] steps = {
            { R.id.editview_phone, "", R.string.register_msg1 },
            { R.id.editview_phone, PHONE, R.string.register_msg2 },
            { R.id.editview_authcode, "123456", R.string.register_msg3 },
            { R.id.editview_name, "张三", R.string.register_msg4 },
            { R.id.editview_password, "123456", R.string.register_msg5 },
            { R.id.editview_password_re, "123457", R.string.register_msg10 },
            { R.id.editview_password_re, "123456", R.string.register_msg7 },
            { R.id.editview_dwmc, "南方日报社", R.string.register_msg9 },
            { R.id.editview_sfzh, "440106198001010018", R.string.register_sfz_valid },
            { R.id.editview_sfzh, ID, R.string.register_sfz_valid },
        };
        for (Object[] step : steps) {
            type(reg, (Integer) step[0], (String) step[1]);
            click(reg, R.id.textview_done);
            assertEquals(reg.getString((Integer) step[2]), dialogMessage());
            // Each dialog is dismissed so that dialogMessage sees only the next one.
            pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        click(reg, R.id.group_xb1);
        click(reg, R.id.textview_done);
        // With the local checks passed, the typed 123456 is refused by the service as a wrong
        // code.
        waitForToast("验证码错误");
        enterCode(reg, PHONE);
        click(reg, R.id.textview_done);
        // PHONE already belongs to 张三, so even a correct code ends in the service's duplicate
        // message, and the screen stays open.
        waitForToast("该手机号已注册");
        assertFalse(reg.isFinishing());
    }

    @Test
    public void personCentreShowsAccountAndModifyRefreshesBoth() throws Exception {
        MainActivity main = main();
        logIn(main);
        click(main, R.id.group_person);
        PersonActivity person = follow(main, PersonActivity.class);
        assertEquals("张三", text(person, R.id.textview_name));
        assertEquals("南方日报社", text(person, R.id.textview_dwmc));
        click(person, R.id.group_info);
        PersonInfoActivity info = follow(person, PersonInfoActivity.class);
        assertEquals(PHONE, text(info, R.id.textview_result_phone));
        assertEquals(ID, text(info, R.id.textview_result_sfzh));

        click(info, R.id.textview_modify);
        Intent request = shadowOf(info).getNextStartedActivityForResult().intent;
        RegisterActivity reg = launch(RegisterActivity.class, request);
        // In modify mode the phone field is locked.
        assertFalse(reg.findViewById(R.id.editview_phone).isEnabled());
        enterCode(reg, PHONE);
        type(reg, R.id.editview_name, "张三丰");
        type(reg, R.id.editview_dwmc, "广州日报社");
        click(reg, R.id.textview_done);
        // A successful modify shows a dialog instead of finishing, so the test waits for its
        // message.
        waitUntil(() -> reg.getString(R.string.register_change_success).equals(dialogMessage()));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("张三丰", service.account(PHONE).getString("name"));

        // Returning the result to PersonInfoActivity updates both it and the still open
        // PersonActivity, as the four checks below expect.
        shadowOf(info).receiveResult(request, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("张三丰", text(info, R.id.textview_result_name));
        assertEquals("广州日报社", text(info, R.id.textview_result_dwmc));
        assertEquals("张三丰", text(person, R.id.textview_name));
        assertEquals("广州日报社", text(person, R.id.textview_dwmc));
    }

    @Test
    public void logoutClearsLoginAndPersonCentreNeedsOne() throws Exception {
        MainActivity main = main();
        logIn(main);
        click(main, R.id.group_person);
        PersonActivity person = follow(main, PersonActivity.class);
        click(person, R.id.textview_logout);
        // Logging out removes the stored login params.
        assertNull(SharedPreferencesHandler.getLoginParams(main));
        openLogin(main);
        PersonActivity again = launch(PersonActivity.class, new Intent(main, PersonActivity.class));
        // Without a login, PersonActivity finishes at once and starts LoginActivity.
        assertTrue(again.isFinishing());
        follow(again, LoginActivity.class);
    }

    private ScoreInQuiryActivity openScore() {
        MainActivity main = main();
        // Credentials are stored directly, so the score screen opens without going through login.
        SharedPreferencesHandler.saveLoginParams(main, PHONE, "123456");
        click(main, R.id.group_3);
        return follow(main, ScoreInQuiryActivity.class);
    }

    private static void query(ScoreInQuiryActivity score, String name, String id) {
        type(score, R.id.edittext_name, name);
        type(score, R.id.edittext_cardnum, id);
        click(score, R.id.textview_query);
    }

    private static String row(ListView list, int position) {
        // Each year row is a plain TextView built straight from the adapter.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void scoreOfYearPickedFromPopupShowsFirstMatch() throws Exception {
        JSONObject data = new JSONObject(ReporterServiceStub.defaultData());
        // Adds a second 2015 score for 张三 after the default rows; the result still expects 86, so
        // the earliest matching row is the one shown.
        data.getJSONArray("scores").put(new JSONObject("{year:'2015',name:'张三',idcard:'" + ID + "',examescore:'40'}"));
        restartService(data.toString());
        ScoreInQuiryActivity score = openScore();
        int year = Integer.parseInt(text(score, R.id.textview_year));
        click(score, R.id.group_year);
        assertTrue(score.mPopupWindow.isShowing());
        ListView list = score.mListView;
        // With the current year Y in the year field, the popup lists Y down to 2004, which is Y -
        // 2003 rows; row 0 is Y and row Y - 2004 is 2004.
        assertEquals(year - 2003, list.getAdapter().getCount());
        assertEquals(year + "", row(list, 0));
        assertEquals("2004", row(list, year - 2004));
        // Rows go down one year per position, so position Y - 2015 is the row for 2015.
        list.performItemClick(null, year - 2015, year - 2015);
        assertFalse(score.mPopupWindow.isShowing());
        assertEquals("2015", text(score, R.id.textview_year));

        query(score, "张三", ID);
        // The result screen starts only after the service replies.
        waitUntil(() -> shadowOf(score).peekNextStartedActivity() != null);
        ScoreInQuiryResultActivity result = follow(score, ScoreInQuiryResultActivity.class);
        assertEquals("86", text(result, R.id.textview_result_score));
        assertEquals("2015", text(result, R.id.textview_result_year));
    }

    @Test
    public void scoreChecksFieldsAndReportsNoMatch() throws Exception {
        ScoreInQuiryActivity score = openScore();
        // A space-only name, an empty ID, a 17-character ID, then a valid query the stub holds no
        // score for, each expecting its own toast.
        String[][] cases = { { " ", ID }, { "张三", "" }, { "张三", "44010619800101001" }, { "张三", ID } };
        int[] toasts = { R.string.query_notify_name, R.string.query_notify_idcard,
            R.string.query_notify_idcard_valid, R.string.scoreinquiry_null };
        for (int i = 0; i < cases.length; i++) {
            query(score, cases[i][0], cases[i][1]);
            waitForToast(score.getString(toasts[i]));
        }
        // None of the cases opens the result screen.
        assertNull(shadowOf(score).getNextStartedActivity());
    }
}
