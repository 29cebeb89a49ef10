package ds.cpuoverlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import ds.cooltool.R;
import ds.cpuoverlay.service.CoolToolService;
import ds.cpuoverlay.ui.MainActivity;

/**
 * The start command (README): starts the app under Robolectric as a person does, starts the
 * overlay from the options menu, lets it sample this machine, and writes what it shows to
 * target/start. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File out = new File("target/start");
        out.mkdirs();

        // The device state a phone has, and the overlay permission granted as a person would.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a9e1b7d4c60");
        ShadowSettings.setCanDrawOverlays(true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 76)
                .putExtra("temperature", 315).putExtra("voltage", 4012).putExtra("plugged", 2));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // the about dialog of the first start
        android.app.Dialog about = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (about != null) about.dismiss();

        shadowOf(activity).clickMenuItem(R.id.im_toggleService);
        Intent started = shadowOf(app).getNextStartedService();
        // The system's part: create the service, start it and report it running.
        CoolToolService service = Robolectric.buildService(CoolToolService.class, started).create().startCommand(0, 1).get();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, CoolToolService.class);
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));

        for (int i = 0; i < 12; i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        save(activity.getWindow().getDecorView(), new File(out, "settings.png"));
        Field field = CoolToolService.class.getDeclaredField("panelLayout");
        field.setAccessible(true);
        View panel = (View) field.get(service);
        save(panel, new File(out, "overlay.png"));
        String text = ((TextView) panel.findViewById(R.id.cpuTextView)).getText().toString();
        Files.write(new File(out, "overlay.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        System.out.println("Overlay shows:\n" + text + "\nScreenshots: " + out.getAbsolutePath());
    }

    private static void save(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
