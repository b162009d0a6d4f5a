package sms.nasems;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import nasemsserver.NasemsServer;

@RunWith(RobolectricTestRunner.class)
public class FotoTest {
    NasemsServer server;

    @Before
    public void start() throws Exception { server = StartApp.startServer(); }

    @After
    public void stop() { server.stop(); }

    static View byText(Activity a, String text) {
        List<TextView> views = new ArrayList<>();
        StartApp.collect(a.getWindow().getDecorView(), views);
        for (TextView v : views) if (v.getText().toString().trim().equalsIgnoreCase(text)) return v;
        return null;
    }

    static void clickUp(View v) {
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        v.performClick();
    }

    static void dump(MyImageView iv) {
        android.graphics.drawable.Drawable d = iv.getDrawable();
        String bm = d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth() + "x" + Integer.toHexString(((android.graphics.drawable.BitmapDrawable) d).getBitmap().getPixel(4, 4)) : String.valueOf(d);
        System.out.println("IV " + iv.filePrefix + "/" + iv.fileSuffix + " " + bm + " pb=" + (iv.progressBar == null ? "null" : iv.progressBar.getVisibility()));
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Activity menu = StartApp.logIn();
        StartApp.settle(1000);
        System.out.println("MENU " + StartApp.visibleTexts(menu));
        clickUp(byText(menu, "Fotogalerie"));
        StartApp.settle(500);
        Activity foto = StartApp.follow(menu);
        StartApp.settle(3000);
        System.out.println(foto.getClass().getSimpleName() + " " + StartApp.visibleTexts(foto));
        for (MyImageView iv : ((Foto) foto).imageViews) dump(iv);
        clickUp(byText(foto, "Podzimní tvoření"));
        StartApp.settle(500);
        Activity view = StartApp.follow(foto);
        StartApp.settle(4000);
        System.out.println(view.getClass().getSimpleName() + " " + StartApp.visibleTexts(view));
        for (MyImageView iv : ((FotoView) view).imageViews) dump(iv);
    }
}
