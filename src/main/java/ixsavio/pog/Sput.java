/*
 * Shows one image full-screen on a SurfaceView and lets the user pan, pinch-zoom, double-tap zoom,
 * rotate, fit and share it. The image lives in the static bmp, and the view is described by the
 * static Scale, X and Y fields. Touch handlers, menu actions and surfaceCreated change those
 * fields and then call PaintSput to redraw. The fields are static, so a recreated activity keeps
 * the same image and view position. On first creation, onCreate copies the intent extras into map
 * and into a Bundle, then opens the load dialog with that Bundle.
 */
package ixsavio.pog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;

import ixsavio.base.Options;
import ixsavio.base.IxsaVio;
import ixsavio.base.R;
import ixsavio.base.dialogs.frag_Dialog_Load_Files;

public class Sput extends Activity {

    boolean boOffLine;
    Sput_View sput_view;
    /**
     * Holds the target file name, source URL and page markers taken from the intent; the share
     * action reads sName from it.
     */
    static MAP map = new MAP();
    /**
     * Shared image being shown; null means nothing to draw, and every zoom, pan, rotate and paint
     * path returns early in that case.
     */
    public static Bitmap bmp;

    /**
     * X and Y are the bitmap coordinates of the view's top-left corner, and Scale is screen pixels
     * per bitmap pixel. The other fields are per-gesture scratch values for panning and pinching.
     */
    public static double Scale, Scale0, Do, D, d, X, Y, Xo, Yo,
            Xfix, Yfix, dx, dy, Xcen, Ycen;

    public static boolean isZoom;
    /**
     * Time in milliseconds of the previous finger release, used to detect a double tap.
     */
    public static long lastTime, thisTime;
    public static double t;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sput, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_email:
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "IxsaVio - " + getTitle());
                intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + map.sName));
                startActivity(Intent.createChooser(intent, getString(R.string.st_Share)));
                return true;
            case R.id.menu_fit:
                initImageSV();
                return true;
            case R.id.menu_100:
                if (bmp == null) return true;
                Scale = 1;
                // At Scale 1 this centres the bitmap; a 2000-pixel-wide image in a 1000-pixel-wide
                // view gives X = 1000 − 500 = 500.
                X = bmp.getWidth() / 2f - sput_view.getWidth() / 2f;
                Y = bmp.getHeight() / 2f - sput_view.getHeight() / 2f;
                sput_view.PaintSput();
                return true;
            case R.id.menu_back:
                finish();
                // Recycling frees the pixel memory right away; clearing the static field then
                // keeps later paints from drawing a recycled bitmap.
                if (bmp != null) bmp.recycle();
                bmp = null;
                return true;
            case R.id.menu_opt:
                startActivity(new Intent(getBaseContext(), Options.class));
                return true;
            case R.id.menu_rotate_p90:
                setRotateSV(90f);
                return true;
            case R.id.menu_rotate_m90:
                setRotateSV(-90f);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        IxsaVio.setLang(this);
        // The theme must be set before super.onCreate or it would not apply to this window.
        if (IxsaVio.Options.getBoolean("DarkTheme", true)) {
            setTheme(R.style.DarkTheme);//вызывается до инициализации
        }

        super.onCreate(savedInstanceState);

        sput_view = new Sput_View(this);

        setContentView(sput_view);
        // Keeps the display awake while the image is on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        map.sName = getIntent().getStringExtra("fName");
        map.sURL = getIntent().getStringExtra("URL");
        map.sStart = getIntent().getStringExtra("Start");
        map.sEnd = getIntent().getStringExtra("End");
        map.sBegin = getIntent().getStringExtra("Begin");
        boOffLine = getIntent().getBooleanExtra("offLine", false);

        String Title = getIntent().getStringExtra("Title");
        setTitle(Title);

        // With no name given, the file goes under the Weather folder, named after the URL's last
        // path part with ?, &, +, = and : removed. For example, "img.png?x=1" becomes "img.pngx1".
        if (map.sName == null) map.sName = IxsaVio.pathIxsaVio + "Weather/" + new File(map.sURL).getName().replaceAll("[?&+=:]", "");
        // Adds the expected ending only when the name lacks it, so a name that already ends with
        // sEnd is not doubled.
        if (map.sEnd != null)
            if (!map.sName.endsWith(map.sEnd)) map.sName = map.sName + map.sEnd;

        // These are the same keys that load_Image reads from its Bundle.
        Bundle args_frag = new Bundle();
        args_frag.putInt("id", 1);
        args_frag.putString("Title", Title);
        args_frag.putString("fName", map.sName);
        args_frag.putString("URL", map.sURL);
        args_frag.putString("Start", map.sStart);
        args_frag.putString("End", map.sEnd);
        args_frag.putString("Begin", map.sBegin);
        args_frag.putBoolean("offLine", boOffLine);

        // Runs only on first creation; after a rotation the static bmp is kept and no second
        // download dialog opens.
        if (savedInstanceState == null) { //при смене ориентации не выполняет
            bmp = null;
            frag_Dialog_Load_Files.init(args_frag);
            new frag_Dialog_Load_Files().show(getFragmentManager(), "frag_Dialog_Load_Files");
        }
    }

    /**
     * Draws the visible part of bmp and turns touch gestures into changes of the static Scale, X
     * and Y.
     */
    public static class Sput_View extends SurfaceView implements SurfaceHolder.Callback {

        Paint p = new Paint();
        Rect rect_scale = new Rect();
        Rect rect_view = new Rect();
        Rect rect_text = new Rect();

        public Sput_View(Context context) {
            super(context);
            getHolder().addCallback(this);
            p.setTextSize(28);
            p.setColor(Color.RED);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (bmp != null) {
                // Fits the image width to the view and centres it; a 2000-pixel-wide image in a
                // 1000-pixel view gives Scale 0.5. The pinch distances are cleared so the next
                // pinch starts fresh.
                Scale = getWidth() / (double) bmp.getWidth();
                d = 0;
                Do = 0;
                D = 0;
                Sput.X = bmp.getWidth() / 2f - getWidth() / Scale / 2;
                Sput.Y = bmp.getHeight() / 2f - getHeight() / Scale / 2;
                PaintSput();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        /**
         * Plain Euclidean distance; pinch zoom uses it both for finger spacing and for the view
         * diagonal.
         */
        public double Distance(final double x1, final double y1, final double x2, final double y2) {
            final double deltaX = Math.abs(x1 - x2);
            final double deltaY = Math.abs(y1 - y2);
            return Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Reporting every touch as a click keeps accessibility services informed.
            performClick();
            // With no image there is nothing to move or zoom.
            if (bmp == null) return true;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    // a second tap within 300 ms zooms in
                    thisTime = System.currentTimeMillis();
                    // lastTime is reset after a double tap so that a third quick tap starts a new
                    // pair instead of zooming again.
                    if ((thisTime - lastTime) < 300) {
                        lastTime = 0;
                        // Remembers the bitmap point at the view centre so that the zoom keeps
                        // that point centred.
                        Xfix = Sput.X + getWidth() / 2 / Scale;
                        Yfix = Sput.Y + getHeight() / 2 / Scale;
                        // Double-tap zoom cycles: from 4 it wraps to 1 (0.5 + 0.5); otherwise 1.3
                        // becomes 1.8.
                        if (Scale == 4) Scale = 0.5; //при приближении массштаб кратен 0.5
                        Scale += 0.5;
                        // Stepping past the limit of 4, for example from 3.8 to 4.3, clamps to 4
                        // and re-centres on the middle of the bitmap.
                        if (Scale > 4) {
                            Scale = 4;
                            Sput.X = bmp.getWidth() / 2f - getWidth() / Scale / 2;
                            Sput.Y = bmp.getHeight() / 2f - getHeight() / Scale / 2;
                        } else {
                            Sput.X = Xfix - getWidth() / 2 / Scale;
                            Sput.Y = Yfix - getHeight() / 2 / Scale;
                        }
                        PaintSput();
                    } else lastTime = thisTime;

                    break;
                case MotionEvent.ACTION_DOWN:
                    // Records where the finger went down and the view position at that moment;
                    // moves are then measured from this start.
                    if (event.getPointerCount() > 1) break;
                    isZoom = false;
                    Do = 0;
                    Xo = event.getX();
                    Yo = event.getY();
                    Xfix = Sput.X;
                    Yfix = Sput.Y;
                    dx = 0;
                    dy = 0;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger switches ACTION_MOVE to pinch mode, scaling relative to the
                    // Scale held at this moment.
                    isZoom = true;
                    Scale0 = Scale;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // The pointer count still includes the finger being lifted, so 2 means exactly
                    // one finger stays and panning restarts from it.
                    if (event.getPointerCount() > 2) break;
                    isZoom = false;
                    Do = 0;
                    Xo = event.getX();
                    Yo = event.getY();
                    // If the first pointer is the one lifting, the finger that remains is at index
                    // 1.
                    if (event.getActionIndex() == 0) {
                        Xo = event.getX(1);
                        Yo = event.getY(1);
                    }
                    Xfix = Sput.X;
                    Yfix = Sput.Y;
                    dx = 0;
                    dy = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() > 1 && isZoom) {
                        D = Distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        // The first move of a pinch records the starting finger spacing; Do was
                        // cleared on the last single-finger down or pointer-up.
                        if (Do == 0) Do = D;
                        d = D - Do;
                        Xcen = Sput.X + getWidth() / 2 / Scale;
                        Ycen = Sput.Y + getHeight() / 2 / Scale;
                        // Scale grows by the change in spacing as a fraction of the view diagonal.
                        // On a 1080×1920 view the diagonal is about 2203 pixels, so spreading 220
                        // pixels from Scale0 1 gives about 1.1.
                        Scale = Scale0 + d / Distance(0., 0., getWidth(), getHeight()) * Scale0;
                        if (Scale > 4) Scale = 4;
                        // Scale cannot drop below fit-to-width; at that floor the image is
                        // re-centred instead of kept around Xcen and Ycen.
                        if (Scale < getWidth() / (double) bmp.getWidth()) {
                            Scale = getWidth() / (double) bmp.getWidth();
                            Sput.X = (bmp.getWidth() - getWidth() / Scale) / 2;
                            Sput.Y = (bmp.getHeight() - getHeight() / Scale) / 2;
                        } else {
                            Sput.X = Xcen - getWidth() / 2 / Scale;
                            Sput.Y = Ycen - getHeight() / 2 / Scale;
                        }
                    } else {
                        // The finger offset is converted to bitmap pixels and subtracted, so the
                        // image follows the finger. At Scale 2, a 100-pixel drag to the right
                        // moves X back by 50.
                        dx = (Xo - event.getX()) / Scale;
                        dy = (Yo - event.getY()) / Scale;
                        Sput.X = Xfix + dx;
                        Sput.Y = Yfix + dy;
                    }
                    PaintSput();
                    break;
            }
            return true;
        }

        public void PaintSput() {
            if (bmp == null) return;
            Canvas canvas = getHolder().lockCanvas();

            if (canvas == null) return;

            canvas.drawColor(Color.BLACK);
            // The source rectangle is the bitmap region one view-size divided by Scale wide and
            // tall, starting at X and Y. It is stretched over the whole view.
            rect_scale.set((int) (Sput.X), (int) (Sput.Y), (int) (Sput.X) + (int) (getWidth() / Scale), (int) (Sput.Y + getHeight() / Scale));
            rect_view.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bmp, rect_scale, rect_view, p);
            // Shows the zoom as a percentage, e.g. Scale 0.5 gives "М=50%", drawn near the
            // bottom-left corner.
            String tm = "М=" + Math.round(Scale * 100) + "%";
            p.getTextBounds(tm, 0, tm.length(), rect_text);
            canvas.drawText(tm, 0, getHeight() - rect_text.height(), p);

            getHolder().unlockCanvasAndPost(canvas);
        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Frees the shared image when leaving, as the back menu item also does.
        if (bmp != null) bmp.recycle();
        bmp = null;
    }

    /**
     * Same fit-to-width and centring as surfaceCreated, used by the fit menu item.
     */
    public void initImageSV() {
        if (bmp == null) return;
        Scale = (double) sput_view.getWidth() / bmp.getWidth();
        d = 0;
        Do = 0;
        D = 0;
        X = bmp.getWidth() / 2f - sput_view.getWidth() / Scale / 2;
        Y = bmp.getHeight() / 2f - sput_view.getHeight() / Scale / 2;
        sput_view.PaintSput();
    }

    void setRotateSV(float degrees) {
        if (bmp == null) return;
        // Draws onto a square canvas with sides equal to the longer edge, rotated about its
        // centre. The result is always square, and Scale, X and Y stay as they were.
        int side = Math.max(bmp.getWidth(), bmp.getHeight());
        Bitmap rotateBmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canv = new Canvas(rotateBmp);

        Paint p = new Paint();
        p.setAntiAlias(true);

        Matrix m = new Matrix();
        m.setRotate(degrees, rotateBmp.getWidth() / 2f, rotateBmp.getHeight() / 2f);
        canv.drawBitmap(bmp, m, p);

        // Replaces the shared image with the rotated copy, so each later rotation builds on the
        // previous one.
        bmp = rotateBmp;
        sput_view.PaintSput();
    }
}
