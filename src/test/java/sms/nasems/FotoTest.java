package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import app.model.AlbumEntry;
import app.model.ScreenSlideFragment;

@RunWith(RobolectricTestRunner.class)
public class FotoTest extends StartApp.OnServer {
    /**
     * Robolectric keeps androidx's statics from test to test, each test with its own data dir; the
     * FileProvider reads its roots anew, as in a new process.
     */
    @Before
    public void newFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The image view of the window showing the given drawable resource. */
    static ImageView byImage(View v, int res) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == res) return (ImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = byImage(((ViewGroup) v).getChildAt(i), res);
                if (found != null) return found;
            }
        return null;
    }

    static Bitmap bitmap(MyImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    static MyImageView tile(List<MyImageView> views, String photo) {
        for (MyImageView v : views) if (v.fileSuffix.equals(photo)) return v;
        return null;
    }

    /** From the menu: the gallery's album list. */
    static Foto openGallery() throws Exception {
        Activity menu = StartApp.logIn();
        StartApp.settle(1000);
        return openGallery(menu);
    }

    static Foto openGallery(Activity menu) throws Exception {
        Foto foto = (Foto) StartApp.open(menu, "FOTOGALERIE");
        StartApp.waitFor(() -> tile(foto.imageViews, "p011") != null && bitmap(tile(foto.imageViews, "p011")) != null);
        return foto;
    }

    static FotoView openAlbum(String name, String photo) throws Exception {
        return openAlbum(openGallery(), name, photo);
    }

    static FotoView openAlbum(Foto foto, String name, String photo) throws Exception {
        FotoView view = (FotoView) StartApp.open(foto, name);
        StartApp.waitFor(() -> tile(view.imageViews, photo) != null && bitmap(tile(view.imageViews, photo)) != null);
        return view;
    }

    @Test
    public void albumsShowWithThumbnailsFromTheServersBytes() throws Exception {
        Foto foto = openGallery();
        List<String> texts = StartApp.visibleTexts(foto);
        assertTrue(texts.toString(), texts.contains("Podzimní tvoření") && texts.contains("Výlet na statek"));
        Bitmap sent = BitmapFactory.decodeFile("stubs/server/photos/p011.jpg");
        StartApp.waitFor(() -> bitmap(tile(foto.imageViews, "p011")).getWidth() == sent.getWidth());
        Bitmap shown = bitmap(tile(foto.imageViews, "p011"));
        assertEquals(sent.getWidth(), shown.getWidth());
        assertEquals(sent.getPixel(4, 4), shown.getPixel(4, 4));
    }

    @Test
    public void fullScreenPhotoSwipesAndZooms() throws Exception {
        FotoView view = openAlbum("Podzimní tvoření", "p002");
        tile(view.imageViews, "p001").performClick();
        StartApp.settle(300);
        FotoFS fs = (FotoFS) StartApp.follow(view);
        StartApp.settle(2000);
        assertEquals("p001", slide(fs).fileSuffix);
        drag(fs.pager, 0.1f, 0.9f);
        StartApp.settle(1500);
        MyImageView next = slide(fs);
        assertEquals("p002", next.fileSuffix);
        StartApp.waitFor(() -> bitmap(next) != null);
        Matrix before = new Matrix(next.getImageMatrix());
        pinch(next);
        StartApp.settle(300);
        assertNotEquals(before, next.getImageMatrix());
    }

    @Test
    public void newestAtTheBottomTurnsTheAlbumsOrderAndTheFullScreenFollows() throws Exception {
        FotoView view = openAlbum("Podzimní tvoření", "p002");
        String first = view.imageViews.get(0).fileSuffix, last = view.imageViews.get(view.imageViews.size() - 1).fileSuffix;
        StartApp.click(view, "Řazení fotografií");
        StartApp.dialogClick("Nejnovější dole");
        StartApp.settle(500);
        assertEquals(last, view.imageViews.get(0).fileSuffix);
        assertEquals(first, view.imageViews.get(view.imageViews.size() - 1).fileSuffix);
        assertEquals(last, slide(openFullScreen(view, last)).fileSuffix);
    }

    /** The album's photo opened full screen from its tile, once its full image has come. */
    static FotoFS openFullScreen(String photo) throws Exception {
        return openFullScreen(openAlbum("Podzimní tvoření", "p002"), photo);
    }

    /** The photo of the open album opened full screen from its tile, once its full image has come. */
    static FotoFS openFullScreen(FotoView view, String photo) throws Exception {
        tile(view.imageViews, photo).performClick();
        StartApp.settle(300);
        FotoFS fs = (FotoFS) StartApp.follow(view);
        StartApp.waitFor(() -> !slide(fs).selected && bitmap(slide(fs)) != null);
        return fs;
    }

    @Test
    public void anUncachedPhotoOpensFullScreenWithItsOwnBytes() throws Exception {
        FotoFS fs = openFullScreen("p001");
        MyImageView shown = slide(fs);
        assertEquals("p001", shown.fileSuffix);
        assertFalse("still the thumbnail placeholder", shown.selected);
        assertTrue(new File(fs.getCacheDir(), "CH-1-p001.dat").exists());
        Bitmap sent = BitmapFactory.decodeFile("stubs/server/photos/p001.png");
        assertEquals(sent.getWidth(), bitmap(shown).getWidth());
        assertEquals(sent.getPixel(3, 3), bitmap(shown).getPixel(3, 3));
    }

    @Test
    public void fullScreenShareGivesTheChooserWithThePhotosContentUri() throws Exception {
        Intent chooser = share(openFullScreen("p002"));
        assertNotNull("no chooser", chooser);
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("sms.nasems.fileprovider", uri.getAuthority());
    }

    @Test
    public void aPhotoTheServerListsAsLikedShowsTheFullHeart() throws Exception {
        FotoView view = openAlbum("Podzimní tvoření", "p001");
        ImageView heart = tile(view.imageViews, "p001").placeholderView;
        assertEquals(R.drawable.likefull3new, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, heart.getVisibility());
        assertEquals(View.INVISIBLE, tile(view.imageViews, "p002").placeholderView.getVisibility());
        tile(view.imageViews, "p001").performClick();
        StartApp.settle(300);
        FotoFS fs = (FotoFS) StartApp.follow(view);
        StartApp.settle(300);
        assertEquals(R.drawable.likefull2, shadowOf(((ImageView) fs.findViewById(R.id.textView23)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aDoubleTapZoomsThePhotoAndASecondReturnsIt() throws Exception {
        MyImageView photo = slide(openFullScreen("p002"));
        Matrix fitted = new Matrix(photo.getImageMatrix());
        tap(photo, 0);
        tap(photo, 100);
        assertNotEquals(fitted, photo.getImageMatrix());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(photo, 0);
        tap(photo, 100);
        assertEquals(fitted, photo.getImageMatrix());
    }

    @Test
    public void aTapOnThePhotoShowsTheHiddenControls() throws Exception {
        FotoFS fs = openFullScreen("p002");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, fs.controlsView.getVisibility());
        tap(slide(fs), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, fs.controlsView.getVisibility());
    }

    /** SDÍLET on the full-screen photo; answers the activity it starts (the chooser), or null. */
    static Intent share(FotoFS fs) throws InterruptedException {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        fs.findViewById(R.id.textView20).performClick();
        StartApp.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** One finger down and up at the view's middle, after the given milliseconds. */
    static void tap(View v, long after) {
        long t = SystemClock.uptimeMillis() + after;
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static MyImageView slide(FotoFS fs) {
        return ((ScreenSlideFragment) fs.pager.getAdapter().instantiateItem(fs.pager, fs.pager.getCurrentItem())).imageView;
    }

    /** One finger across the view, from and to as parts of its width. */
    static void drag(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f, x0 = v.getWidth() * from, x1 = v.getWidth() * to;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y, 0));
    }

    static MotionEvent two(long t, long at, int action, float cx, float cy, float d) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties(); pp[i].id = i; pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords(); pc[i].x = cx + (i == 0 ? -d : d); pc[i].y = cy; pc[i].pressure = 1; pc[i].size = 1;
        }
        return MotionEvent.obtain(t, at, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers on the view spread apart. */
    static void pinch(View v) {
        long t = SystemClock.uptimeMillis();
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 20, cy, 0));
        v.dispatchTouchEvent(two(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, cx, cy, 20));
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(two(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, cx, cy, 20 + i * 10));
        v.dispatchTouchEvent(two(t, t + 240, MotionEvent.ACTION_POINTER_UP | second, cx, cy, 120));
    }

    @Test
    public void likeReachesTheServerAndShowsAfterTheSync() throws Exception {
        FotoView view = openAlbum("Podzimní tvoření", "p002");
        StartApp.tap(byImage(view.getWindow().getDecorView(), R.drawable.likefull4));
        tile(view.imageViews, "p002").performClick();
        StartApp.settle(300);
        Activity shown = backToMenu(view);
        waitForTheLikeSynced("p002");
        assertTrue(album("A10").tags.contains("p002"));
        FotoView again = openAlbum(openGallery(shown), "Podzimní tvoření", "p002");
        assertNotNull(byImage(again.getWindow().getDecorView(), R.drawable.likefull3new));
    }

    @Test
    public void afterTheLikeModeTheFirstPhotoOpensAsTheOneOnScreen() throws Exception {
        FotoView view = openAlbum("Podzimní tvoření", "p002");
        assertEquals("0", tile(view.imageViews, "p002").getTag().toString());
        StartApp.tap(byImage(view.getWindow().getDecorView(), R.drawable.likefull4));
        StartApp.tap(tile(view.imageViews, "p001"));
        StartApp.tap(view.findViewById(R.id.fotolikezrusit));
        FotoFS fs = openFullScreen(view, "p002");
        assertFalse("still the thumbnail", slide(fs).selected);
        assertNotNull("no chooser", share(fs));
        StartApp.tap(fs.findViewById(R.id.textView23));
        backToMenu(fs);
        StartApp.startServices();
        waitForTheLikeSynced("p002");
        StartApp.settle(300); // the sync's redraw runs before the test ends
        assertTrue(StartApp.serverData(server).contains("tags{-}p002"));
    }

    @Test
    public void anAlbumOpenedWithTheServerOutOfReachShowsTheConnectionErrorOnceAndStops() throws Exception {
        Foto foto = openGallery();
        System.setProperty("nasems.server", "http://127.0.0.1:1/");
        StartApp.open(foto, "Výlet na statek");
        StartApp.waitFor(() -> connectionErrors() > 0);
        StartApp.settle(2000);
        assertEquals(1, connectionErrors());
        assertTrue(FotoImageCache.downloadBuffer.isEmpty() && !FotoImageCache.downloadRunning);
    }

    static long connectionErrors() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> StartApp.texts(d.getWindow().getDecorView()).contains("Chyba spojení")).count();
    }

    /** Back, screen after screen, to the menu (which sends the likes). */
    static Activity backToMenu(Activity shown) throws InterruptedException {
        for (int i = 0; i < 4 && !(shown instanceof menu); i++) {
            shown.onBackPressed();
            StartApp.settle(300);
            shown = StartApp.follow(shown);
        }
        assertTrue(shown.getClass().getName(), shown instanceof menu);
        return shown;
    }

    /** Waits until the sync has sent the like and brought the album back with it. */
    static void waitForTheLikeSynced(String photo) throws InterruptedException {
        StartApp.waitFor(() -> album("A10") != null && album("A10").tags.contains(photo) && NasemsUtils.selectedChild.reports.isEmpty());
    }

    static AlbumEntry album(String id) {
        if (NasemsUtils.selectedChild == null) return null;
        for (AlbumEntry a : NasemsUtils.selectedChild.records) if (a.id.equals(id)) return a;
        return null;
    }

    @Test
    public void shareBuildsAnIntentWithTheFileProvidersUri() throws Exception {
        FotoView view = openAlbum("Podzimní tvoření", "p002");
        StartApp.tap(byImage(view.getWindow().getDecorView(), R.drawable.iconshare3));
        tile(view.imageViews, "p001").performClick();
        StartApp.waitFor(() -> !view.pendingShares.isEmpty() && view.pendingShares.get(0).loaded);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        view.findViewById(R.id.fotosdiletodeslat).performClick();
        StartApp.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getAction(), share.getAction().startsWith(Intent.ACTION_SEND));
        Object stream = share.getExtras().get(Intent.EXTRA_STREAM);
        Uri uri = stream instanceof List ? (Uri) ((List<?>) stream).get(0) : (Uri) stream;
        assertEquals("content", uri.getScheme());
        assertEquals("sms.nasems.fileprovider", uri.getAuthority());
    }

    @Test
    public void anImageTheServerLacksStopsItsProgressBar() throws Exception {
        FotoView view = openAlbum("Výlet na statek", "p011");
        MyImageView missing = tile(view.imageViews, "p012");
        StartApp.waitFor(() -> missing.progressBar.getVisibility() != View.VISIBLE);
        assertNotEquals(View.VISIBLE, missing.progressBar.getVisibility());
    }
}
