/*
 * Drives the main screen, the QR scanner and the web page through Robolectric's shadowed location
 * manager, camera and preview surface, plus the location and push SDK classes, and checks what
 * ends up in SharedPreferencesHandler and in the stub service's query log. Each test runs against
 * the fresh service that the base class starts, and enableGps runs before every test so that
 * gpsFix can feed locations to a provider that is enabled and permitted. Scanner tests keep a
 * fixed order: open the camera through the surface callbacks, send preview frames, run the main
 * looper until the result arrives, then stop the decode thread so that no frame is still being
 * handled when the test ends.
 */
package com.norrefen.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.baidu.location.BDLocation;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.layout.qrcode.QRcodeActivity;
import com.lorrarix.SharedPreferencesHandler;
import com.umeng.message.PushAgent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's location fix, QR scan and push, through the device and SDK stand-ins. */
public class DeviceTest extends AppTestBase {

    /**
     * Loopback http address, used both as the scanned QR text and as the page that should open;
     * the query log is expected to record this same value as its url.
     */
    private static final String PAGE = "http://127.0.0.1/notice.html";
    /**
     * Set in enableGps before each test and used by gpsFix to deliver simulated fixes.
     */
    private LocationManager locationManager;

    /**
     * Grants fine location and enables the GPS provider before each test, so that the screens
     * under test can register for GPS updates and receive the fixes sent by gpsFix.
     */
    @Before
    public void enableGps() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Stamps the fix with the current wall clock and elapsed-realtime clock so that it reads as a
     * fresh, complete fix, then idles the main looper for one second of fake time so that
     * listeners posted there have handled it before the caller asserts.
     */
    private void gpsFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets the preview surface appear, as the window would, and answers the camera the scanner opened. */
    private static Camera openCamera(QRcodeActivity scanner) {
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Iterates over a copy, because a surfaceCreated callback may add or remove callbacks
        // while this loop runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The scanner keeps its camera in a private field, read here by reflection; the asserts
        // check that the camera was bound to this holder and is previewing before any frame is
        // sent.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        assertTrue(shadowOf(camera).isPreviewing());
        return camera;
    }

    /** Ends the scanner's decode thread and takes what it sent, so that no frame outlives the test. */
    private static void stopDecoder(QRcodeActivity scanner) throws InterruptedException {
        // quitSafely lets messages already queued on the decode thread finish, join waits for the
        // thread to end, and idling the main looper then delivers whatever result the thread
        // posted back.
        HandlerThread decoder = ReflectionHelpers.getField(scanner, "mDecodeThread");
        decoder.quitSafely();
        decoder.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An NV21 preview frame, white, with the QR code of the text (if any) in its Y plane. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        // Sizes the frame from the camera's preview parameters: NV21 is a full-size Y plane
        // followed by a half-size interleaved chroma plane, so 1.5 bytes per pixel; a 640×480
        // preview gives 460800 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 0xff in every byte makes the Y plane white; only the Y plane is then written with the QR
        // modules.
        Arrays.fill(nv21, (byte) 0xff);
        if (text != null) {
            // The code is two thirds of the shorter side, centred; for 640×480 that is a 320-pixel
            // square whose top-left corner is at x=160, y=80.
            int side = Math.min(size.width, size.height) * 2 / 3;
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int left = (size.width - side) / 2;
            int top = (size.height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (qr.get(x, y)) {
                        // Each dark module becomes luminance 0 at row top+y, column left+x of the
                        // Y plane, whose rows are size.width bytes long.
                        nv21[(top + y) * size.width + left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    @Test
    public void gpsFixOnMainScreenIsSaved() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen stores the GPS fix as "lat,lng" text.
        gpsFix(30.5, 114.3);
        assertEquals("30.5,114.3", SharedPreferencesHandler.getLocation(main));
    }

    @Test
    public void fixesOfOtherTypesOrNearZeroAreDropped() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls the listener directly, as the location SDK would; this fix, of type 161, is
        // stored.
        main.mBDLocationListener.onReceiveLocation(new BDLocation(31.2, 121.4, 161));
        assertEquals("31.2,121.4", SharedPreferencesHandler.getLocation(main));
        // Each of these must leave the stored value unchanged: a fix of type 62, a fix with
        // latitude 0.6, and null.
        BDLocation[] dropped = { new BDLocation(30.5, 114.3, 62), new BDLocation(0.6, 114.3, 61), null };
        for (BDLocation fix : dropped) {
            main.mBDLocationListener.onReceiveLocation(fix);
            assertEquals("31.2,121.4", SharedPreferencesHandler.getLocation(main));
        }
    }

    @Test
    public void scannedWebAddressOpensPageAndLogsQuery() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fix is saved before scanning, because the query log is expected to carry it as its
        // place.
        gpsFix(30.5, 114.3);
        ArrayList<View> qrButton = new ArrayList<>();
        // The scan button is found by its label text rather than by an id.
        main.getWindow().getDecorView().findViewsWithText(qrButton, main.getString(R.string.scan_main),
                View.FIND_VIEWS_WITH_TEXT);
        qrButton.get(0).performClick();
        QRcodeActivity scanner = follow(main, QRcodeActivity.class);
        Camera camera = openCamera(scanner);
        // A frame that encodes PAGE is decoded on the scanner's decode thread, and the scanner
        // finishes once the result comes back.
        shadowOf(camera).invokePreviewCallback(frame(camera, PAGE));
        waitUntil(scanner::isFinishing);
        // a frame that comes before the surface goes: the page opens once
        shadowOf(camera).invokePreviewCallback(frame(camera, PAGE));
        stopDecoder(scanner);

        WebViewActivity page = follow(scanner, WebViewActivity.class);
        // Only one page was started; a second started intent would mean that the late frame opened
        // the page again.
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertEquals(PAGE, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // The query is logged over the network from a background thread, so the test waits until
        // the stub has recorded it.
        waitUntil(() -> !service.queryLogs().isEmpty());
        JSONObject log = service.queryLogs().get(0);
        assertEquals(PAGE, log.getString("url"));
        assertEquals("30.5,114.3", log.getString("place"));
        // The time must have the shape "yyyy-M-d HH:mm:ss", where month and day may have one or
        // two digits.
        assertTrue(log.getString("time").matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void blankFrameIsSkippedAndOtherTextIsRejected() throws Exception {
        // Launched on its own with an explicit intent, so no main screen or saved fix is involved.
        QRcodeActivity scanner = launch(QRcodeActivity.class, new Intent(RuntimeEnvironment.getApplication(), QRcodeActivity.class));
        Camera camera = openCamera(scanner);
        // A blank frame carries no QR code and must produce neither a toast nor a result.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        byte[] text = frame(camera, "GD2015000123");
        // the camera keeps sending frames: one is taken as soon as the blank one is done with
        waitUntil(() -> {
            // Sending the frame inside the condition repeats it on every poll until one frame is
            // taken and answered with a toast.
            shadowOf(camera).invokePreviewCallback(text);
            return ShadowToast.getLatestToast() != null;
        });
        // Text that is not a web address gives the error toast, and the scanner stays open without
        // starting a page.
        assertEquals(scanner.getString(R.string.scan_result_error), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        assertNull(shadowOf(scanner).getNextStartedActivity());
        stopDecoder(scanner);
    }

    @Test
    public void scannedPageWithoutSavedLocationLogsWithNewFix() throws Exception {
        // Opened as a scanned page (isQrcode) while no location is saved yet.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", PAGE).putExtra("isQrcode", true);
        WebViewActivity page = launch(WebViewActivity.class, intent);
        // This fix of type 62 is ignored, so nothing is saved yet.
        page.mBDLocationListener.onReceiveLocation(new BDLocation(31.2, 121.4, 62));
        assertNull(SharedPreferencesHandler.getLocation(page));
        // Two GPS fixes arrive, but exactly one log is expected, and both the log and the saved
        // value hold the first fix.
        gpsFix(30.5, 114.3);
        gpsFix(31.2, 121.4);
        waitUntil(() -> !service.queryLogs().isEmpty());
        List<JSONObject> logs = service.queryLogs();
        assertEquals(1, logs.size());
        assertEquals("30.5,114.3", logs.get(0).getString("place"));
        assertEquals("30.5,114.3", SharedPreferencesHandler.getLocation(page));
    }

    @Test
    public void closedScreensStopTheirLocationClients() {
        // Both screens are destroyed before any fix arrives; if either one still listened, the GPS
        // fix would be saved and the null check would fail.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", PAGE).putExtra("isQrcode", true);
        Robolectric.buildActivity(WebViewActivity.class, intent).setup().destroy();
        gpsFix(30.5, 114.3);
        assertNull(SharedPreferencesHandler.getLocation(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void pushedNewsOpensWhenMainResumes() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // A push registration id is saved when the main screen starts up and must not be empty.
        String id = SharedPreferencesHandler.getUmengRegistrar(main);
        assertFalse(id.isEmpty());
        // A push message with a title in its body and an extra that holds infoid, news_time and
        // author.
        PushAgent.getInstance(main).push("{\"body\":{\"title\":\"核验通知\"},\"extra\":{\"infoid\":\"N0301\","
                + "\"news_time\":\"2016-03-01 09:30:00\",\"author\":\"报刊处\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        // Receiving the push starts nothing on its own; the stored message is acted on at the next
        // resume.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Pausing and resuming the main screen opens the pushed item and clears the stored
        // message.
        controller.pause().resume();
        WebViewActivity page = follow(main, WebViewActivity.class);
        assertNull(SharedPreferencesHandler.getPushMsg(main));
        WebView web = page.findViewById(R.id.webview);
        waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The HTML holds text that is not in the push, so it comes from the service's content for
        // the infoid, together with the push's title and author, and news_time shown to the
        // minute.
        assertTrue(html, html.contains("请于3月31日前完成新闻记者证核验") && html.contains("核验通知")
                && html.contains("报刊处") && html.contains("2016-03-01 09:30"));
        // A second main screen keeps the same registration id rather than getting a new one.
        assertEquals(id, SharedPreferencesHandler.getUmengRegistrar(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void malformedPushIsClearedWithoutOpening() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Invalid JSON, a message without extra, one whose body is not an object, and one whose
        // extra is not an object.
        String[] messages = { "not json", "{\"body\":{\"title\":\"x\"}}", "{\"body\":\"x\",\"extra\":{}}",
                "{\"body\":{},\"extra\":\"x\"}" };
        for (String message : messages) {
            PushAgent.getInstance(main).push(message);
            shadowOf(Looper.getMainLooper()).idle();
            // Each raw message is stored exactly as received; the next resume clears it and starts
            // no screen.
            assertEquals(message, SharedPreferencesHandler.getPushMsg(main));
            controller.pause().resume();
            assertNull(SharedPreferencesHandler.getPushMsg(main));
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }
}
