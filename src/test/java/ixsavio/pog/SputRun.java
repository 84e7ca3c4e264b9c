/*
 * Builds a viewer intent from system properties and runs Sput under Robolectric until its download
 * dialog closes. It then prints the image's size and scale, or the latest toast when there is no
 * image. show is shared with SputTest: it builds and sets up the activity and supplies the surface
 * callback the host lacks. It then drives the main looper through idleUntil, since load_Image's
 * progress and end messages only arrive there.
 */
package ixsavio.pog;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the viewer, with Robolectric as the Android host: it does the part of the app's
 * screen that opens Sput. Each -Dsput.NAME becomes the extra NAME; run it by name, as the README
 * shows. The tests start Sput through show as well.
 */
@RunWith(RobolectricTestRunner.class)
public class SputRun {

    @Test
    public void run() throws Exception {
        Intent intent = new Intent();
        for (String name : new String[]{"URL", "Title", "Start", "End", "Begin", "fName"}) {
            // load_Image needs both markers non-null for a direct download.
            String value = System.getProperty("sput." + name, name.equals("Start") || name.equals("End") ? "" : null);
            if (value != null) intent.putExtra(name, value);
        }
        // Boolean.getBoolean is true only when the property reads "true", so offLine defaults to
        // false.
        intent.putExtra("offLine", Boolean.getBoolean("sput.offLine"));
        Sput sput = show(intent);
        System.out.println(Sput.bmp == null ? "No image: " + ShadowToast.getTextOfLatestToast()
                : sput.getTitle() + ": " + Sput.map.sName + ", " + Sput.bmp.getWidth() + "x"
                + Sput.bmp.getHeight() + ", Scale " + Sput.Scale);
    }

    /** Starts Sput with the intent and runs the main looper until the load dialog has gone. */
    static Sput show(Intent intent) throws InterruptedException {
        Sput sput = Robolectric.buildActivity(Sput.class, intent).setup().get();
        // A device creates the view's surface after its first layout; Robolectric gives it none.
        sput.sput_view.surfaceCreated(sput.sput_view.getHolder());
        idleUntil(() -> sput.getFragmentManager().findFragmentByTag("frag_Dialog_Load_Files") == null);
        return sput;
    }

    /** Runs the main looper, where load_Image's messages are handled, until done (60 s at most). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // done is checked before each idle, with 20 ms sleeps between rounds. After 60 s it
        // returns without failing, leaving the caller's asserts to catch a load that never ended.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
        }
    }
}
