package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nasemsserver.NasemsServer;

@RunWith(RobolectricTestRunner.class)
public class NastaveniTest {
    NasemsServer server;

    @Before
    public void start() throws Exception { server = StartApp.startServer(); }

    @After
    public void stop() { server.stop(); }

    /** Clicks the first visible button under root whose text is text. */
    static boolean click(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof android.widget.Button && text.equalsIgnoreCase(((TextView) root).getText().toString().trim())) return root.performClick();
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (click(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    /** Logs in and opens Nastavení from the menu. */
    static Activity openSettings() throws Exception {
        Activity menu = StartApp.logIn();
        StartApp.settle(500);
        assertTrue(click(menu.getWindow().getDecorView(), "NASTAVENÍ"));
        StartApp.settle(200);
        Activity shown = StartApp.follow(menu);
        StartApp.settle(300);
        return shown;
    }

    @Test
    public void theSeedParentsDetailsShow() throws Exception {
        Activity shown = openSettings();
        System.out.println(StartApp.visibleTexts(shown));
        assertTrue(shown instanceof Nastaveni);
        assertTrue(StartApp.visibleTexts(shown).toString().contains("Jana Nováková"));
    }
}
