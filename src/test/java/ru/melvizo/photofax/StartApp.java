/*
 * Launches MainActivity under Robolectric, optionally after storing a login, then calls
 * runServices() and draws the activity's whole window into a bitmap. It saves that picture next to
 * the texts visibleTexts() reports and prints those texts as well. The login is stored before
 * launch(), so it is already there when the activity is created. The capture comes after
 * runServices(), so it shows whatever that call changed on the screen.
 */
package ru.melvizo.photofax;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.melvizo.photofax.activity.MainActivity;

/**
 * The start, run by the README's start command (not by the test run): the app as Android starts
 * it, pointed at the stand-in fax server (-Dphotofax.server.url, else one on a loopback port), with
 * the login given by -Dphotofax.login and -Dphotofax.password stored as a past login would be.
 * Writes the screen as target/start/screen.png and its visible texts as target/start/screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // Without photofax.login nothing is stored. Without photofax.password the login doubles as
        // the password, so -Dphotofax.login=demo on its own stores demo with the password demo.
        String login = System.getProperty("photofax.login");
        if (login != null) {
            loggedIn(login, System.getProperty("photofax.password", login));
        }
        MainActivity activity = launch().get();
        runServices();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the window must already be laid out:
        // a zero width or height makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        // The result of mkdirs is not checked; if the folder cannot be made, the FileOutputStream
        // below fails with FileNotFoundException.
        dir.mkdirs();
        OutputStream out = new FileOutputStream(new File(dir, "screen.png"));
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The trailing newline ends both the file and the console print on a line break; with no
        // visible texts each of them is a single empty line.
        String texts = String.join("\n", visibleTexts(activity)) + "\n";
        // Written as UTF-8 so non-ASCII texts come out the same whatever the platform's default
        // charset is.
        Files.write(new File(dir, "screen.txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
        System.out.print("Screen (target/start/screen.png):\n" + texts);
    }
}
