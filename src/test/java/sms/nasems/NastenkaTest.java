package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NastenkaTest extends StartApp.OnServer {
    static Nastenka open() throws Exception {
        return (Nastenka) StartApp.openModule("NÁSTĚNKA");
    }

    static TextView containing(Activity a, String text) {
        List<TextView> views = new ArrayList<>();
        StartApp.collect(a.getWindow().getDecorView(), views);
        for (TextView v : views) if (v.getText().toString().contains(text)) return v;
        return null;
    }

    @Test
    public void seedNoticesShowWithTheirDates() throws Exception {
        List<String> texts = StartApp.visibleTexts(open());
        assertTrue(texts.toString(), texts.contains("Uzavření školy o prázdninách") && texts.contains("Sběr papíru")
                && texts.contains("Ve dnech 23. 12. – 2. 1. bude škola uzavřena."));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d+\\.\\d+\\.\\d{4} v \\d+:\\d\\d")));
    }

    @Test
    public void aLongNoticeExpands() throws Exception {
        Nastenka board = open();
        TextView text = containing(board, "Milí rodiče");
        assertTrue(text.getText().toString(), text.getText().toString().endsWith("zobrazit\u00a0více"));
        Spanned shown = (Spanned) text.getText();
        ExpandSpan more = shown.getSpans(0, shown.length(), ExpandSpan.class)[0];
        more.onClick(text);
        StartApp.settle(300);
        assertTrue(text.getText().toString(), text.getText().toString().contains("nástěnce u vchodu"));
        assertEquals(Integer.MAX_VALUE, text.getMaxLines());
    }

    @Test
    public void readMarksClearOnceTheBoardIsSeen() throws Exception {
        Activity menu = StartApp.logIn();
        StartApp.settle(1000);
        NasemsUtils.showNotification("Nástěnka", "Podzimní slavnost", "MŠ Sluníčko, Praha 4", "N103", "Nástěnka", "CH-1");
        NotificationManager nm = (NotificationManager) menu.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, nm.getActiveNotifications().length);
        StartApp.open(menu, "NÁSTĚNKA");
        StartApp.settle(500);
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void aNoticeReadOnTheBoardStaysReadThroughTheNextSyncs() throws Exception {
        Activity menu = StartApp.logIn();
        StartApp.settle(1000);
        MenuTest.pickSecondChild(menu); // his school has a new noticeboard post
        assertTrue(StartApp.visibleTexts(menu).contains("Upozornění: 3"));
        menu = StartApp.open(StartApp.open(menu, "NÁSTĚNKA"), R.id.imageView2);
        assertTrue(StartApp.visibleTexts(menu).contains("Upozornění: 2"));
        for (int i = 0; i < 2; i++) StartApp.sync();
        StartApp.settle(300);
        List<String> texts = StartApp.visibleTexts(menu);
        assertTrue(texts.toString(), texts.contains("Upozornění: 2"));
    }

    @Test
    public void theSearchStaysWhenTheBoardIsOpenedAgain() throws Exception {
        Nastenka board = open();
        ((EditText) board.findViewById(R.id.spinner7)).setText("papír");
        Activity again = StartApp.open(StartApp.open(board, R.id.imageView2), "NÁSTĚNKA");
        StartApp.settle(300);
        List<String> texts = StartApp.visibleTexts(again);
        assertTrue(texts.toString(), texts.contains("papír") && texts.contains("Sběr papíru"));
        assertFalse(texts.toString(), texts.contains("Uzavření školy o prázdninách"));
    }

    @Test
    public void itsImageShowsAndOpensFullScreen() throws Exception {
        Nastenka board = open();
        MyImageView image = FotoTest.tile(board.photos, "n101");
        board.scrollView.scrollTo(0, StartApp.top(image) - StartApp.top(board.scrollView));
        // The host's draw pass tells the window's scroll listeners that the view scrolled.
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        scrolled.invoke(board.scrollView.getViewTreeObserver());
        Bitmap sent = BitmapFactory.decodeFile("stubs/server/photos/n101.png");
        StartApp.waitFor(() -> FotoTest.bitmap(image) != null && FotoTest.bitmap(image).getWidth() == sent.getWidth());
        assertEquals(sent.getWidth(), FotoTest.bitmap(image).getWidth());
        assertEquals(sent.getPixel(4, 4), FotoTest.bitmap(image).getPixel(4, 4));
        image.performClick();
        StartApp.settle(300);
        FotoFS fs = (FotoFS) StartApp.follow(board);
        StartApp.settle(2000);
        MyImageView shown = FotoTest.slide(fs);
        assertEquals("n101", shown.fileSuffix);
        StartApp.waitFor(() -> FotoTest.bitmap(shown) != null && FotoTest.bitmap(shown).getWidth() == sent.getWidth());
        assertEquals(sent.getPixel(4, 4), FotoTest.bitmap(shown).getPixel(4, 4));
    }
}
