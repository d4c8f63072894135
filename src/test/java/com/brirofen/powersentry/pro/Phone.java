package com.brirofen.powersentry.pro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone's part that Robolectric leaves to the caller: the battery's plugged state, media info
 * for the player, creating the services that the app starts and starting the activities it asks
 * for.
 */
class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final AppPreferences pref = new AppPreferences(app);
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final List<ActivityController<?>> activities = new ArrayList<>();

    Phone() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The player service is bound as well as started: it is created first to hand on its binder.
        ServiceController<MediaPlayerService> player = Robolectric.buildService(MediaPlayerService.class).create();
        services.put(MediaPlayerService.class.getName(), player);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), player.get().onBind(null));
    }

    /** What only a test does: puts the base app on the phone, which lets a run past the check. */
    void installBaseApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = CommonUtilities.appPackageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    void plugged(boolean plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(
                BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        idle();
    }

    /** The battery changes and the system says so. */
    void power(boolean on) {
        plugged(on);
        app.sendBroadcast(new Intent(on ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        idle();
    }

    /** Runs what the main thread has queued and starts every service that the app asked for. */
    @SuppressWarnings("unchecked")
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()).get());
    }

    ActivityController<? extends Activity> controller(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        activities.add(controller);
        return controller;
    }

    /** Starts the activity that an intent names, as the system would. */
    Activity start(Intent intent) throws ClassNotFoundException {
        Activity activity = controller(intent).setup().get();
        idle();
        return activity;
    }

    Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the activity that the app asked for last. */
    Activity startNext() throws ClassNotFoundException {
        return start(shadowOf(app).getNextStartedActivity());
    }

    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    File logFile() {
        return new File((app.getExternalFilesDir(null).getAbsolutePath() + "/").replaceAll("data", "media")
                + "PowerSentry/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " - PowerSentryLog.txt");
    }

    String log() throws Exception {
        return logFile().exists() ? new String(Files.readAllBytes(logFile().toPath())) : "";
    }

    /** Closes what a test opened. */
    void close() {
        for (ActivityController<?> controller : activities) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already destroyed
            }
        }
        idle();
    }
}
