/*
 * Robolectric tests that launch BusSensor through its launcher intent, feed it system events
 * (battery broadcasts, simulated location fixes, connectivity and airplane-mode changes, crashes,
 * boot) and check what it shows, logs, stores, loads or posts. start() fills the shared controller
 * and activity fields, which later steps and cancelTimer read, so a test must start the activity
 * before touching activity. Reports posted to the in-process HTTP server arrive on the server's
 * thread in the reports queue and are drained by nextReport on the test thread. Main-looper work
 * only runs when idle or idleUntil drives the looper, so most events are followed by one of them.
 */
package com.lordedex.bussensor;

import static android.os.BatteryManager.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.LocationRequest;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.lordedex.LordedexApp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BusSensorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Written by the HttpServer handler thread and read by the test thread, so it has to be a
     * thread-safe blocking queue.
     */
    private final BlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<>();
    private ActivityController<? extends Activity> controller;
    private BusSensor activity;

    private BusSensor start() throws Exception {
        controller = Start.launch();
        return activity = (BusSensor) controller.get();
    }

    private BusSensor startWithPhoneId4711() throws Exception {
        // Seeds the preferences of a device that already ran once, with phone ID 4711, so no
        // first-run dialog is needed. commit writes synchronously, so the values are in place
        // before the activity's creation reads them.
        app.getSharedPreferences(BusSensor.PREFS_PRIVATE, Context.MODE_PRIVATE).edit()
                .putString(BusSensor.FRESH_OR_NOT, "NOT_FRESH").putInt(BusSensor.PHONE_ID_PREF, 4711).commit();
        return start();
    }

    @After
    public void cancelTimer() {
        // timer1 is a java.util.Timer whose thread would otherwise keep firing report tasks into
        // later tests; nothing is cancelled when the test never started the activity.
        if (activity != null) activity.timer1.cancel();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper, where broadcasts, location callbacks and
        // dialog clicks are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times with 100 ms sleeps, about 30 seconds, which gives the report timer
        // and the HTTP threads real time while looper work keeps running. The final assert turns a
        // timeout into a failure instead of a hang.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean logged(String message) {
        // Only entries under the tag "Main" count, and the message must match exactly.
        return ShadowLog.getLogsForTag("Main").stream().anyMatch(log -> log.msg.equals(message));
    }

    /** A fleet server on this machine (stubs/hosts) that keeps each report and answers 201. */
    private HttpServer fleetServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/gps_pos/", exchange -> {
            Map<String, String> report = new HashMap<>();
            // Decodes the body as a URL-encoded form; for a repeated field name only the last
            // value is kept.
            for (NameValuePair field : URLEncodedUtils.parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8))
                report.put(field.getName(), field.getValue());
            reports.add(report);
            // A length of -1 tells HttpServer that no response body follows.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private Map<String, String> nextReport(String... keys) throws InterruptedException {
        // idleUntil asserts that the queue is non-empty, so the poll below cannot return null.
        idleUntil(() -> !reports.isEmpty());
        Map<String, String> report = reports.poll();
        // Keeps only the named keys, so callers compare just those fields. A named key the report
        // lacks is simply absent: a no-fix report asked for bad_fix, latitude and phone_id
        // compares equal to Map.of("bad_fix", "2").
        report.keySet().retainAll(List.of(keys));
        return report;
    }

    private void sendBattery(int level, int status, int health) {
        // Voltage and temperature are fixed at 3800 and 250, so a report should carry 3800 / 1000
        // = "3.8" and 250 / 10 = "25.0" (Android sends millivolts and tenths of a degree).
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("voltage", 3800).putExtra("temperature", 250).putExtra("status", status).putExtra("health", health));
        idle();
    }

    @Test
    public void startsAndLoadsLoginPage() throws Exception {
        WebView web = startWithPhoneId4711().findViewById(R.id.web_engine);
        assertEquals("http://fleet.transit.example/driver_login/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("StingeretteDriverClient", shadowOf(web).getWebViewClient().getClass().getSimpleName());
    }

    @Test
    public void firstRunStoresDeviceIdAndLaterStartDoesNotAsk() throws Exception {
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("deviceid4711");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SharedPreferences prefs = app.getSharedPreferences(BusSensor.PREFS_PRIVATE, Context.MODE_PRIVATE);
        assertEquals(4711, prefs.getInt(BusSensor.PHONE_ID_PREF, -1));
        assertEquals("NOT_FRESH", prefs.getString(BusSensor.FRESH_OR_NOT, null));
        assertEquals(4711, activity.phone_id);

        // @After only cancels the timer of the latest activity, so the first one's timer is
        // cancelled here before the second start.
        activity.timer1.cancel();
        assertEquals(4711, start().phone_id);
        // The same dialog object is still the latest, meaning the second start showed no new
        // dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void linksAndLoadErrorsFollowConnectivity() throws Exception {
        WebView web = startWithPhoneId4711().findViewById(R.id.web_engine);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true means the client loads the link itself, which the last loaded URL
        // confirms.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://fleet.transit.example/route/"));
        assertEquals("http://fleet.transit.example/route/", shadowOf(web).getLastLoadedUrl());

        // A null active network simulates being offline. The link is expected to stay unloaded, an
        // error page to be loaded as data and a toast to be shown.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        client.shouldOverrideUrlLoading(web, "http://fleet.transit.example/stops/");
        assertEquals("http://fleet.transit.example/route/", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastLoadData().data.contains("could not connect"));
        assertEquals("Attempt to connect to 3G failed.", ShadowToast.getTextOfLatestToast());

        // A timeout error and a host-lookup error are expected to give different error pages.
        client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "timeout", "http://fleet.transit.example/");
        assertTrue(shadowOf(web).getLastLoadData().data.contains("too slow"));
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://fleet.transit.example/");
        assertTrue(shadowOf(web).getLastLoadData().data.contains("could not connect"));
    }

    @Test
    public void gpsFixesAndProviderChanges() throws Exception {
        startWithPhoneId4711();
        // Expected request: at most one update per 1000 ms and per 10 m of movement.
        LocationRequest request = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(1000, request.getIntervalMillis());
        assertEquals(10f, request.getMinUpdateDistanceMeters(), 0);

        shadowOf(lm).simulateLocation(Start.location(LocationManager.GPS_PROVIDER, 52.52, 13.40));
        idle();
        assertTrue(logged("Location Changed"));
        // The fix should have set gpsLastUpdateTime to roughly the current time, within 5 seconds.
        assertTrue(System.currentTimeMillis() - activity.gpsLastUpdateTime < 5000);

        // Disabling GPS is expected to send the user to the location settings screen; enabling it
        // again toasts with the phone ID.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
        assertEquals("GPS Enabled for Phone ID: 4711", ShadowToast.getTextOfLatestToast());
        activity.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        assertEquals("Status Changed: GPS Temporarily Unavailable for Phone ID: 4711", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseStopsGpsAndReportsUntilResume() throws Exception {
        startWithPhoneId4711();
        // Kept because resume replaces timer1. A cancelled java.util.Timer throws
        // IllegalStateException on schedule, so the throw proves pause cancelled it; resume must
        // then create a new Timer, since a cancelled one cannot be reused.
        Timer resumed = activity.timer1;
        controller.pause();
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertThrows(IllegalStateException.class, () -> resumed.schedule(new TimerTask() { public void run() {} }, 0));
        controller.resume();
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertNotSame(resumed, activity.timer1);
    }

    @Test
    public void reportsGpsFixToFleetServerEveryTenSeconds() throws Exception {
        HttpServer server = fleetServer();
        try {
            startWithPhoneId4711();
            // Sent before the fix so the report carries battery fields.
            sendBattery(80, BATTERY_STATUS_CHARGING, BATTERY_HEALTH_GOOD);
            shadowOf(lm).simulateLocation(Start.location(LocationManager.GPS_PROVIDER, 52.52, 13.40));
            Map<String, String> report = nextReport("bad_fix", "latitude", "longitude", "phone_id", "battLevel",
                    "battVoltage", "battTemperature", "battStatus", "battHealth", "time");
            // Double-to-string drops the trailing zero, so 13.40 is expected as "13.4". The time
            // is gpsLastUpdateTime formatted in the default time zone, and a GPS fix gives bad_fix
            // "0".
            assertEquals(Map.of("bad_fix", "0", "latitude", "52.52", "longitude", "13.4", "phone_id", "4711",
                    "battLevel", "80", "battVoltage", "3.8", "battTemperature", "25.0", "battStatus", "Charging",
                    "battHealth", "Good", "time", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(activity.gpsLastUpdateTime))),
                    report);
            // The status is only logged once the 201 answer has come back. "Outstanding1" shows
            // one request was counted while pending, and the counter must be back to 0 afterwards.
            idleUntil(() -> logged("HTTP Return Status: 201"));
            assertTrue(logged("Outstanding1"));
            assertEquals(0, ((LordedexApp) app).getOutstandingHttpRequests().intValue());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void reportsNetworkFixElseNoFix() throws Exception {
        HttpServer server = fleetServer();
        try {
            // The timer is cancelled so that only the manual runs below post reports.
            startWithPhoneId4711().timer1.cancel();
            activity.new GetandReportLastLocation().run();
            // With no fix at all only bad_fix "2" is expected, without latitude or phone_id.
            assertEquals(Map.of("bad_fix", "2"), nextReport("bad_fix", "latitude", "phone_id"));

            shadowOf(lm).simulateLocation(Start.location(LocationManager.NETWORK_PROVIDER, 48.1, 11.6));
            activity.new GetandReportLastLocation().run();
            // A fix from the network provider is expected to be reported with bad_fix "1".
            assertEquals(Map.of("bad_fix", "1", "latitude", "48.1", "phone_id", "4711"),
                    nextReport("bad_fix", "latitude", "phone_id"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void batteryTextAndChargerAlertAtMostOnceIn15Minutes() throws Exception {
        // Registers a 1500 ms clip with no preparation delay under the alert file's path so
        // ShadowMediaPlayer can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/chargerstatuschanged.wav"),
                new ShadowMediaPlayer.MediaInfo(1500, 0));
        List<ShadowMediaPlayer> played = new ArrayList<>();
        // Collects every player created, so played.size() counts the alerts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        startWithPhoneId4711();

        sendBattery(50, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_OVERHEAT);
        assertEquals(List.of("Dis-charging", "Over Heat", "3.8", "25.0"),
                List.of(activity.battStatus, activity.battHealth, activity.battVoltage, activity.battTemperature));
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());
        // A second status broadcast right after the first alert plays nothing, because of the
        // 15-minute limit.
        sendBattery(50, BATTERY_STATUS_DISCHARGING, BATTERY_HEALTH_GOOD);
        assertEquals(1, played.size());

        // Resetting the last alert time to 0 moves it far into the past. With the limit out of the
        // way, charging at the same level 50 is still expected to stay silent, while the broadcast
        // at level 40 plays the second alert.
        activity.lastAlertPlayedTime = 0;
        sendBattery(50, BATTERY_STATUS_CHARGING, BATTERY_HEALTH_GOOD);
        assertEquals(1, played.size());
        sendBattery(40, BATTERY_STATUS_CHARGING, BATTERY_HEALTH_GOOD);
        assertEquals(2, played.size());
    }

    @Test
    public void airplaneModeSwitchedOffAtStartAndOnServiceStateChange() throws Exception {
        // Airplane mode is on before the start; the activity is expected to switch it off and
        // broadcast the change with state false.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        startWithPhoneId4711();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
        Intent changed = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(i.getAction())).findFirst().get();
        assertFalse(changed.getBooleanExtra("state", true));

        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        // A service-state broadcast is expected to trigger the same check again.
        app.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE"));
        idle();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
    }

    @Test
    public void crashReportWrittenThenHandedOn() throws Exception {
        // Saved and restored because the activity replaces the default handler. The recorder is
        // installed before the start so that the activity's handler passes crashes on to it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            startWithPhoneId4711();
            Throwable crash = new RuntimeException("outer", new IllegalStateException("inner"));
            // Calls whatever default handler is current, which is the activity's. It is expected
            // to write stack.trace in the app's files directory, with the cause after a separator,
            // and then pass the same throwable on.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            String report = new String(Files.readAllBytes(activity.getFileStreamPath("stack.trace").toPath()), UTF_8);
            assertTrue(report.startsWith("java.lang.RuntimeException: outer"));
            assertTrue(report.contains("crashReportWrittenThenHandedOn"));
            assertTrue(report.contains("--------- Cause ---------\n\njava.lang.IllegalStateException: inner"));
            assertEquals(List.of(crash), handedOn);

            // An uncaught exception on another thread goes through the same default handler and
            // overwrites the file.
            Thread background = new Thread(() -> { throw new IllegalStateException("background"); });
            background.start();
            background.join();
            report = new String(Files.readAllBytes(activity.getFileStreamPath("stack.trace").toPath()), UTF_8);
            assertTrue(report.startsWith("java.lang.IllegalStateException: background"));
            assertEquals(2, handedOn.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void bootStartsBusSensorInNewTask() {
        // An activity started from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, which is
        // checked below.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BusSensor.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
