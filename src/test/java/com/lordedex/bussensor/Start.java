/*
 * A command-line runner: main turns key=value words into system properties, then runs this class's
 * single run() test under Robolectric through JUnitCore. run() plays the host: it posts an
 * optional sticky battery broadcast, launches the app, answers the first-run dialog, posts an
 * optional GPS fix and then drives the main looper in real time. BusSensorTest reuses launch and
 * location.
 */
package com.lordedex.bussensor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches BusSensor under Robolectric as Android does and plays the host's part.
 * Words it takes: text=T (typed into the first-run dialog, then Ok), cancel (presses Cancel),
 * fix=LAT,LON (a GPS fix), battery=LEVEL,STATUS (the sticky battery broadcast, STATUS as in
 * BatteryManager: 2 charging, 3 discharging), seconds=N (how long the main looper runs, 30 if not given).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        for (String arg : args) {
            // The limit of 2 keeps any later '=' inside the value. A bare word such as "cancel" is
            // stored as an empty property, so a null check is enough to detect it; "fix=52.5,13.4"
            // gives start.fix = "52.5,13.4".
            String[] word = arg.split("=", 2);
            System.setProperty("start." + word[0], word.length > 1 ? word[1] : "");
        }
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exit code 1 only covers JUnit failures; a throwable inside run exits with 10 through the
        // handler set there.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the app as Android does, through the manifest's launcher intent. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so whichever activity it names is built.
        // setup() runs that activity through create, start, postCreate, resume and visible.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
    }

    /** A fix as a provider reports it now. */
    static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        // Android's own default handler: reports the crash and ends the app.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.out.println("FATAL EXCEPTION: " + thread.getName());
            e.printStackTrace(System.out);
            System.exit(10);
        });
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The battery broadcast must go out before launch. Being sticky, it still reaches a
            // receiver that registers later. Without exactly two comma parts ("" splits into one)
            // nothing is sent.
            String[] battery = System.getProperty("start.battery", "").split(",");
            if (battery.length == 2) {
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra("level", Integer.parseInt(battery[0]))
                        .putExtra("status", Integer.parseInt(battery[1])));
            }
            launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Cancel takes precedence over text; with neither word given, the dialog stays open.
            if (dialog != null && System.getProperty("start.cancel") != null) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            } else if (dialog != null && System.getProperty("start.text") != null) {
                ((EditText) shadowOf(dialog).getView()).setText(System.getProperty("start.text"));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            String[] fix = System.getProperty("start.fix", "").split(",");
            if (fix.length == 2) {
                shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(
                        location(LocationManager.GPS_PROVIDER, Double.parseDouble(fix[0]), Double.parseDouble(fix[1])));
            }
            // Defaults to 30 seconds, in milliseconds: 1000 × 30 = 30000.
            long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("start.seconds", "30"));
            while (System.currentTimeMillis() < end) {
                // idleFor advances the looper clock by 100 ms and runs delayed tasks that come
                // due, while the sleep gives real threads such as timers and HTTP time to work.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
        } catch (Throwable e) {
            // Any throwable, setup included, goes to the handler above, which prints it and exits
            // with 10, so JUnit never records a failure from here.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
    }
}
