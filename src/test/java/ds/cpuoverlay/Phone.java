package ds.cpuoverlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ds.cooltool.R;
import ds.cpuoverlay.service.CoolToolService;
import ds.cpuoverlay.model.ThemeManager;
import ds.cpuoverlay.preset.PresetStorage;
import ds.cpuoverlay.system.DeviceId;
import ds.cpuoverlay.ui.ActivityMessenger;
import ds.cpuoverlay.ui.MainActivity;
import ds.cpuoverlay.ui.widget.CpuText;

/**
 * Plays the person and the system around the app: a phone's device state, the launcher, the
 * service's start, and time passing.
 */
public final class Phone {
    private static final List<ServiceController<CoolToolService>> services = new ArrayList<>();

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh process of the app (its singletons start empty), an ANDROID_ID, the overlay
     * permission granted and the sticky battery broadcast.
     */
    public static void prepare() throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[]{PresetStorage.class, ActivityMessenger.class, DeviceId.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields())
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        }
        ThemeManager.clearCachedTheme();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a9e1b7d4c60");
        ShadowSettings.setCanDrawOverlays(true);
        // the memory that this machine has, as the phone's ActivityManager reports it
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        try {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/proc/meminfo"))) {
                long bytes = line.matches("\\w+:\\s+\\d+ kB") ? Long.parseLong(line.replaceAll("\\D", "")) * 1024 : 0;
                if (line.startsWith("MemTotal:")) memory.totalMem = bytes;
                if (line.startsWith("MemAvailable:")) memory.availMem = bytes;
            }
        } catch (java.io.IOException ignored) {
        }
        shadowOf(app().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 76)
                .putExtra("temperature", 315).putExtra("voltage", 4012).putExtra("plugged", 2));
    }

    /** Opens the launcher activity and lets its start-up finish; the about dialog is closed. */
    public static MainActivity openSettings() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle(500);
        if (ShadowDialog.getLatestDialog() != null)
            ShadowDialog.getLatestDialog().dismiss();
        return activity;
    }

    /** Chooses Start in the options menu and does the system's part for the service. */
    public static CoolToolService startFromMenu(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.im_toggleService);
        return startRequested();
    }

    /** Creates and starts the service that the app asked for, and reports it running. */
    public static CoolToolService startRequested() {
        Intent started = shadowOf(app()).getNextStartedService();
        CoolToolService service = create(started).startCommand(0, 1).get();
        reportRunning(true);
        idle(100);
        return service;
    }

    /** Creates the service as the system does for the intent; stopServices ends it after the test. */
    public static ServiceController<CoolToolService> create(Intent intent) {
        ServiceController<CoolToolService> controller = Robolectric.buildService(CoolToolService.class, intent).create();
        services.add(controller);
        return controller;
    }

    /**
     * Destroys the services that the test created and still run, waits for their sampling threads
     * and runs what these posted, so that none of it reaches the next test's start-up.
     */
    public static void stopServices() throws Exception {
        for (ServiceController<CoolToolService> controller : services) {
            CpuText cpuText = field(controller.get(), "cpuText");
            if (!cpuText.executor.isShutdown())
                controller.destroy();
            cpuText.executor.awaitTermination(5, TimeUnit.SECONDS);
        }
        services.clear();
        idle(600);
    }

    public static void reportRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), CoolToolService.class);
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(
                running ? Collections.singletonList(info) : Collections.emptyList());
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the overlay's sampling thread run for real for about the given time. */
    public static void sample(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 250) {
            Thread.sleep(250);
            idle(250);
        }
    }

    public static View panel(CoolToolService service) throws ReflectiveOperationException {
        return field(service, "panelLayout");
    }

    public static CpuText cpuText(CoolToolService service) throws ReflectiveOperationException {
        return panel(service).findViewById(R.id.cpuTextView);
    }

    /** A private field of the app's object, such as a view that the screen holds. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    /** The message that ActivityMessenger shows last on the activity, as a Snackbar. */
    public static String message(android.app.Activity activity) {
        idle(100);
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
