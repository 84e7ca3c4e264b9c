/*
 * Exercises the viewer end to end against a local HttpServer. serve builds a 400x200 PNG and
 * routes every request through answer, which counts requests so tests can prove how many downloads
 * happened. Each test opens Sput through intent, shown or SputRun.show, then checks Sput's static
 * state (bmp, map, Scale, X, Y), the dialog, toasts and started intents. release holds /slow
 * mid-body until a test lets it go.
 */
package ixsavio.pog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ixsavio.base.IxsaVio;
import ixsavio.base.Options;
import ixsavio.base.R;

@RunWith(RobolectricTestRunner.class)
public class SputTest {

    /**
     * The first line has ".png" but not "/map", so a scan needing both markers on one line must
     * skip it and take the second. The third line has no "/map" either.
     */
    static final String PAGE = "<p>map.png</p>\n<img src=\"/map.png\">\n<img src=\"/other.png\">\n";
    /**
     * Large enough that the 5000 bytes sent before the hold are a small part; 300000 / 1024 = 292
     * is the pb_1 maximum the progress test expects.
     */
    static final int SLOW_SIZE = 300000;

    HttpServer server;
    String base;
    byte[] png;
    final AtomicInteger requests = new AtomicInteger();
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void serve() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", bytes);
        png = bytes.toByteArray();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Frees a handler still waiting on /slow, so stopping the server does not leave it blocked
        // for up to 30 s.
        release.countDown();
        server.stop(0);
    }

    /** /map.png, a page that links it, /slow (held after 5000 bytes until release), /moved to /map.png, else 404. */
    void answer(HttpExchange exchange) throws IOException {
        // Counts every request, including 404s and the redirect.
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.equals("/map.png") ? png : path.equals("/page") ? PAGE.getBytes()
                : path.equals("/slow") ? new byte[SLOW_SIZE] : null;
        if (path.equals("/moved")) {
            exchange.getResponseHeaders().add("Location", base + "/map.png");
            // Length -1 sends no body, so the client must follow Location itself when redirects
            // are off.
            exchange.sendResponseHeaders(302, -1);
        } else if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            int sent = 0;
            if (path.equals("/slow")) {
                // Setting sent to 5000 both writes the first part and makes the final write send
                // only the rest.
                out.write(body, 0, sent = 5000);
                out.flush();
                try {
                    // Waits at most 30 s, then sends the remainder even if the test never releases
                    // it.
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // For every path but /slow, sent is 0 and the whole body goes at once.
            out.write(body, sent, body.length - sent);
        }
        exchange.close();
    }

    /** The intent of the app's screen that opens the viewer: extras as name, value pairs. */
    static Intent intent(String... extras) {
        // Start and End default to "" so a bare URL is a direct download; pairs given later
        // overwrite them.
        Intent intent = new Intent().putExtra("Title", "Map").putExtra("Start", "").putExtra("End", "");
        // Pairs are read two at a time, so an odd count throws on the last name.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    /** Sput showing the 400x200 PNG that is already in Weather/. */
    Sput shown() throws Exception {
        // Writing the file first lets offLine show it without touching the server.
        Files.write(new File(IxsaVio.pathIxsaVio + "Weather/map.png").toPath(), png);
        return SputRun.show(intent("URL", base + "/map.png").putExtra("offLine", true));
    }

    static DialogFragment dialog(Sput sput) {
        return (DialogFragment) sput.getFragmentManager().findFragmentByTag("frag_Dialog_Load_Files");
    }

    static void assertShown(Sput sput) {
        assertEquals(400, Sput.bmp.getWidth());
        assertEquals(200, Sput.bmp.getHeight());
        // Fit matches the view's width: with a view w px wide, Scale is w / 400.
        assertEquals(sput.sput_view.getWidth() / 400.0, Sput.Scale, 1e-9);
        assertNull(dialog(sput));
    }

    @Test
    public void directDownloadIsSavedInWeatherAndShownFitted() throws Exception {
        Sput sput = SputRun.show(intent("URL", base + "/map.png"));
        // The saved name comes from the URL's last path part, placed in Weather/.
        assertEquals(IxsaVio.pathIxsaVio + "Weather/map.png", Sput.map.sName);
        assertEquals(png.length, new File(Sput.map.sName).length());
        assertShown(sput);

        // The JDK follows a redirect within one protocol itself; one from https to http is left to
        // the code, as here.
        HttpURLConnection.setFollowRedirects(false);
        try {
            // /moved answers 302 with /map.png, so the image shown proves the code followed the
            // Location itself.
            assertShown(SputRun.show(intent("URL", base + "/moved")));
        } finally {
            // The setting is global to the JVM, so it is restored even when the assert fails.
            HttpURLConnection.setFollowRedirects(true);
        }
    }

    @Test
    public void pageScrapeDownloadsTheLinkOfTheFirstLineWithBothMarkers() throws Exception {
        assertShown(SputRun.show(intent("URL", base + "/page", "Start", "/map", "End", ".png", "Begin", base)));
        // Two requests: one for the page and one for the link built from Begin and the matched
        // part.
        assertEquals(2, requests.get());
    }

    @Test
    public void offLineShowsTheFileThereWithoutARequest() throws Exception {
        assertShown(shown());
        // offLine reads the saved file, and no request reaches the server.
        assertEquals(0, requests.get());
    }

    @Test
    public void failedDownloadsToastAndShowNothing() throws Exception {
        // A 404 and a page with no line holding both markers.
        for (Intent failing : new Intent[]{intent("URL", base + "/none.png"),
                intent("URL", base + "/page", "Start", "/nowhere", "End", ".png", "Begin", base)}) {
            Sput sput = SputRun.show(failing);
            assertNull(Sput.bmp);
            assertEquals(sput.getString(R.string.st_Load_Error), ShadowToast.getTextOfLatestToast());
            assertNull(dialog(sput));
            // With no image, the menu and the gestures do nothing.
            for (int item : new int[]{R.id.menu_fit, R.id.menu_100, R.id.menu_rotate_p90}) shadowOf(sput).clickMenuItem(item);
            touch(sput, MotionEvent.ACTION_DOWN, 100, 100);
            pinch(sput, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100);
            pinch(sput, MotionEvent.ACTION_MOVE, 200);
            assertNull(Sput.bmp);
        }
        // One toast for each failing intent.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void progressShowsAndCancelKeepsThePartReceived() throws Exception {
        // Built directly rather than through show, which would wait for the dialog to go while
        // /slow is held.
        ActivityController<Sput> controller = Robolectric.buildActivity(Sput.class, intent("URL", base + "/slow")).setup();
        DialogFragment dialog = dialog(controller.get());
        // Matches setCancelable(false) in the dialog.
        assertFalse(dialog.isCancelable());
        ProgressBar pb_1 = dialog.getDialog().findViewById(R.id.pb_1);
        ProgressBar pb_2 = dialog.getDialog().findViewById(R.id.pb_2);
        // After the first 5000 bytes pb_1 is expected at 5000 / 1024 = 4, with a maximum of 292.
        SputRun.idleUntil(() -> pb_1.getProgress() == 5000 / 1024);
        assertEquals("Map", ((TextView) dialog.getDialog().findViewById(R.id.tv_msg)).getText().toString());
        assertEquals(SLOW_SIZE / 1024, pb_1.getMax());
        // For a direct download pb_2 is expected at its last step, 2 of 2.
        assertEquals(2, pb_2.getProgress());
        assertEquals(2, pb_2.getMax());

        // After a rotation the new dialog goes on with the same download.
        Sput sput = controller.recreate().get();
        dialog = dialog(sput);
        dialog.getDialog().findViewById(R.id.btn_cancel).performClick();
        // Cancel only sets the flag; the dialog stays while the copy is blocked on the held body.
        assertNotNull(dialog(sput));
        // Lets the rest of the body arrive, so the copy can see the flag and send its end message.
        release.countDown();
        SputRun.idleUntil(() -> dialog(sput) == null);
        long kept = new File(Sput.map.sName).length();
        // The file written so far is kept: at least the first 5000 bytes, but less than the whole
        // body.
        assertTrue(kept >= 5000 && kept < SLOW_SIZE);
        // A single request across the rotation shows the loader was reused, not restarted.
        assertEquals(1, requests.get());
        assertNull(dialog(sput));
    }

    @Test
    public void menuFitsZoomsRotatesSharesAndGoesBack() throws Exception {
        Sput sput = shown();
        ShadowActivity activity = shadowOf(sput);
        activity.clickMenuItem(R.id.menu_100);
        assertEquals(1, Sput.Scale, 0);
        // At scale 1 the image centre (200, 100) sits at the view centre, so X and Y give the
        // view's top-left in image pixels. A 320 px wide view, for example, gives X = 200 - 160 =
        // 40.
        assertEquals(200 - sput.sput_view.getWidth() / 2.0, Sput.X, 1e-9);
        assertEquals(100 - sput.sput_view.getHeight() / 2.0, Sput.Y, 1e-9);
        activity.clickMenuItem(R.id.menu_fit);
        assertEquals(sput.sput_view.getWidth() / 400.0, Sput.Scale, 1e-9);
        // Each rotation leaves a 400x400 bitmap.
        for (int rotate : new int[]{R.id.menu_rotate_p90, R.id.menu_rotate_m90}) {
            activity.clickMenuItem(rotate);
            assertEquals(400, Sput.bmp.getWidth());
            assertEquals(400, Sput.bmp.getHeight());
        }

        activity.clickMenuItem(R.id.menu_email);
        Intent chooser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(sput.getString(R.string.st_Share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The shared stream is a file URI of the saved map in Weather/.
        assertEquals(Uri.parse("file://" + IxsaVio.pathIxsaVio + "Weather/map.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("IxsaVio - Map", send.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.clickMenuItem(R.id.menu_opt);
        assertEquals(Options.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
        activity.clickMenuItem(R.id.menu_back);
        // Back finishes the activity and clears the static bitmap.
        assertTrue(sput.isFinishing());
        assertNull(Sput.bmp);
    }

    void touch(Sput sput, int action, float x, float y) {
        // Every event carries time 0, so two taps in a row fall inside any double-tap interval.
        sput.sput_view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Two fingers at (100, 100) and (100 + spread, 100). */
    void pinch(Sput sput, int action, float spread) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        at[0].x = at[0].y = at[1].y = 100;
        at[1].x = 100 + spread;
        // Two pointers with ids 0 and 1; metaState, buttonState, deviceId, edgeFlags, source and
        // flags are 0, and both precisions are 1.
        sput.sput_view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void dragMovesAgainstTheFingerAndDoubleTapZoomsAboutTheCentre() throws Exception {
        Sput sput = shown();
        double x = Sput.X, y = Sput.Y, scale = Sput.Scale;
        touch(sput, MotionEvent.ACTION_DOWN, 100, 100);
        touch(sput, MotionEvent.ACTION_MOVE, 60, 80);
        // Moving the finger by (-40, -20) screen px moves X and Y by +40 / scale and +20 / scale
        // image px.
        assertEquals(x + 40 / scale, Sput.X, 1e-9);
        assertEquals(y + 20 / scale, Sput.Y, 1e-9);

        double centre = Sput.X + sput.sput_view.getWidth() / 2 / Sput.Scale;
        touch(sput, MotionEvent.ACTION_UP, 60, 80);
        touch(sput, MotionEvent.ACTION_DOWN, 60, 80);
        touch(sput, MotionEvent.ACTION_UP, 60, 80);
        // The second down and up make a double tap: Scale grows by 0.5 while the image point at
        // the view's centre stays put.
        assertEquals(scale + 0.5, Sput.Scale, 1e-9);
        assertEquals(centre, Sput.X + sput.sput_view.getWidth() / 2 / Sput.Scale, 1e-9);

        // A 100 px wider spread scales the starting scale by 100 / diagonal, however many moves.
        scale = Sput.Scale;
        touch(sput, MotionEvent.ACTION_DOWN, 100, 100);
        pinch(sput, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100);
        // This first move at the starting spread changes nothing. The two later moves at 200 give
        // the same scale, so the change is measured from the start, not added per move.
        pinch(sput, MotionEvent.ACTION_MOVE, 100);
        for (int move = 0; move < 2; move++) {
            pinch(sput, MotionEvent.ACTION_MOVE, 200);
            assertEquals(scale * (1 + 100 / Math.hypot(sput.sput_view.getWidth(), sput.sput_view.getHeight())), Sput.Scale, 1e-9);
        }
    }

    @Test
    public void fileNameComesFromTheUrlAndEndIsAppendedOnce() throws Exception {
        // With no fName, ? and = drop out of the URL's last part and End is added: map.php?id=5
        // becomes map.phpid5.gif.
        SputRun.show(intent("URL", base + "/map.php?id=5", "End", ".gif").putExtra("offLine", true));
        assertEquals(IxsaVio.pathIxsaVio + "Weather/map.phpid5.gif", Sput.map.sName);
        SputRun.show(intent("URL", base + "/map.php?id=5", "End", ".gif", "fName", "/maps/a.gif").putExtra("offLine", true));
        // fName is used as it stands, and End is not added to it again.
        assertEquals("/maps/a.gif", Sput.map.sName);
    }

    @Test
    public void optionsSetTheThemeAndLanguageOfTheNextViewer() throws Exception {
        Intent intent = intent("URL", base + "/map.png").putExtra("offLine", true);
        // With nothing set in Options, the viewer opens in the dark theme.
        assertEquals(R.style.DarkTheme, (int) shadowOf(SputRun.show(intent)).callGetThemeResId());

        // Changes made on the Options screen land in the shared preferences that the next Sput
        // reads as it starts.
        Options options = Robolectric.setupActivity(Options.class);
        ((CheckBoxPreference) options.findPreference("DarkTheme")).setChecked(false);
        ((ListPreference) options.findPreference("Lang")).setValue("ru");
        Sput sput = SputRun.show(intent);
        assertEquals(android.R.style.Theme_Holo_Light, (int) shadowOf(sput).callGetThemeResId());
        // Strings now come from the Russian resources.
        assertEquals("Отправить карту", sput.getString(R.string.st_Share));
        // PopupMenu only supplies an empty Menu for onCreateOptionsMenu to inflate into.
        Menu menu = new PopupMenu(sput, sput.sput_view).getMenu();
        sput.onCreateOptionsMenu(menu);
        assertEquals("По ширине", menu.findItem(R.id.menu_fit).getTitle());

        // A new Options screen applies the language too, since setLang runs before it inflates.
        assertEquals("Язык", Robolectric.setupActivity(Options.class).findPreference("Lang").getTitle());
    }
}
