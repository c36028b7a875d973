/*
 * Fills the database with two places, one with coordinates and one without, then builds the main
 * screen visible, runs queued main-thread work and draws its whole window into a PNG.
 */
package dalretor.easynavigation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start command (see README): opens the main screen with two example places under
 * Robolectric and writes it to target/main.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        DataSource db = new DataSource(org.robolectric.RuntimeEnvironment.getApplication());
        db.open();
        db.createPlace("Central Station", "Station Square 1\nTown", "48.1", "11.5", "", "", "", "", "", "");
        db.createPlace("Town Hall", "Market Street 8\nTown", "", "", "", "", "", "", "", "");
        // The places are written before the activity is built, so its first load already sees
        // them.
        db.close();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        // Width and height come from the laid-out window; the qualifiers ask for a 360 by 640 dp
        // screen at xhdpi.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory and the target folder must already exist,
        // or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
