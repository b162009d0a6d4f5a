package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.model.SessionRegistry;

@RunWith(RobolectricTestRunner.class)
public class DochazkaTest extends StartApp.OnServer {
    /** The day's label on screen ("STŘEDA 16.12."): Monday of this week (as the stand-in's seed counts) + days. */
    static String day(Activity a, int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        if (c.getTime().after(new Date())) c.add(Calendar.DATE, -7);
        c.add(Calendar.DATE, days);
        String dm = " " + c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + ".";
        for (String t : StartApp.visibleTexts(a)) if (t.endsWith(dm)) return t;
        throw new AssertionError("no day" + dm + " on screen");
    }

    /** The texts shown after the day's label, up to the next day. */
    static List<String> dayTexts(Activity a, String label) {
        List<String> texts = StartApp.visibleTexts(a);
        List<String> out = new ArrayList<>();
        for (int i = texts.indexOf(label) + 1; i < texts.size() && !texts.get(i).matches("\\p{Lu}+ \\d+\\.\\d+\\."); i++)
            out.add(texts.get(i));
        return out;
    }

    @Test
    public void seedDaysShowWithTheirStates() throws Exception {
        Activity d = StartApp.openModule("DOCHÁZKA");
        assertEquals("Celý den", dayTexts(d, day(d, 9)).get(0));
        assertEquals("Celý den", dayTexts(d, day(d, 7)).get(0));
        assertTrue(dayTexts(d, day(d, 8)).contains("Pro tento den je vystavena omluvenka"));
    }

    @Test
    public void changingADayReachesTheStandInAndShowsAfterSync() throws Exception {
        Activity d = StartApp.openModule("DOCHÁZKA");
        String wednesday = day(d, 9);
        View root = d.getWindow().getDecorView();
        StartApp.click(root, wednesday);
        StartApp.click(root, "Dopoledne bez oběda");
        StartApp.click(root, "ODESLAT 1 ZMĚNU");
        StartApp.dialogClick("ODESLAT");
        StartApp.startServices();
        StartApp.waitFor(() -> SessionRegistry.messages.isEmpty() && dayTexts(d, wednesday).get(0).equals("Dopoledne bez oběda"));
        assertTrue(SessionRegistry.messages.isEmpty());
        assertTrue(StartApp.serverData(server).matches("(?s).*\\ngroups\\{-\\}101\\{-\\}[^{]*D.*"));
        assertEquals("Dopoledne bez oběda", dayTexts(d, wednesday).get(0));
    }

    @Test
    public void aLockedDayIsRefused() throws Exception {
        Activity d = StartApp.openModule("DOCHÁZKA");
        StartApp.click(d.getWindow().getDecorView(), day(d, 7));
        assertEquals("Tento den byl školou již uzamknut", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFullDayIsRefused() throws Exception {
        Activity d = StartApp.openModule("DOCHÁZKA");
        String thursday = day(d, 10);
        View root = d.getWindow().getDecorView();
        StartApp.click(root, thursday);
        assertTrue(dayTexts(d, thursday).contains("15/15"));
        StartApp.click(root, "Odpoledne (jen oběd a odpočinek)");
        assertEquals("Byla dosažena maximální kapacita", ShadowToast.getTextOfLatestToast());
        assertEquals("Celý den", dayTexts(d, thursday).get(0));
    }
}
