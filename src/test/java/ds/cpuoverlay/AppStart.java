package ds.cpuoverlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        File out = new File("target/start");
        out.mkdirs();

        Phone.prepare();
        MainActivity activity = Phone.openSettings();
        CoolToolService service = Phone.startFromMenu(activity);
        Phone.sample(6000);

        save(activity.getWindow().getDecorView(), new File(out, "settings.png"));
        View panel = Phone.panel(service);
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
