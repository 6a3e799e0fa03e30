package com.norrefen.reporter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import reporterstub.ReporterServiceStub;

/**
 * Runs each test against a fresh service stand-in on a free loopback port, pointed at through
 * the app's one setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ReporterServiceStub service;

    @Before
    public void startService() throws Exception {
        service = ReporterServiceStub.start(0, ReporterServiceStub.defaultData());
        System.setProperty("reporter.service.url", service.url());
    }

    /** Serves the stand-in's data with the given changes, e.g. another version record. */
    protected void restartService(String data) throws Exception {
        service.stop();
        service = ReporterServiceStub.start(0, data);
        System.setProperty("reporter.service.url", service.url());
    }

    @After
    public void stopService() {
        service.stop();
        System.clearProperty("reporter.service.url");
    }

    /** Runs the main looper until the condition holds: the app's tasks answer from a background thread. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Presses a button of the dialog on top and lets its handler run. */
    protected static AlertDialog pressDialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one has just started, with its intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        return launch(type, intent);
    }
}
