package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class JidelnicekTest extends StartApp.OnServer {
    /** The meals of the day the screen shows. */
    static List<String> shownDay(Activity jidelnicek) {
        return StartApp.texts(((TabHost) jidelnicek.findViewById(R.id.tabhostjidelnicek)).getCurrentView());
    }

    /** Opens the day picker and taps the day whose label contains the given date "d. M. yyyy". */
    static void pickDay(Activity jidelnicek, String date) throws InterruptedException {
        jidelnicek.findViewById(R.id.spinner5).performClick();
        StartApp.settle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<TextView> views = new ArrayList<>();
        StartApp.collect(dialog.getWindow().getDecorView(), views);
        for (TextView v : views) {
            if (v.getText().toString().contains(date)) {
                ((View) v.getParent()).performClick();
                break;
            }
        }
        StartApp.settle(300);
    }

    static String day(int fromMonday) {
        Calendar c = NasemsUtils.getCzechCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        c.add(Calendar.DATE, fromMonday);
        return c.get(Calendar.DAY_OF_MONTH) + ". " + (c.get(Calendar.MONTH) + 1) + ". " + c.get(Calendar.YEAR);
    }

    @Test
    public void showsTheCurrentWeeksMealsWithAllergens() throws Exception {
        Activity shown = StartApp.openModule("JÍDELNÍČEK");
        List<String> day = shownDay(shown);
        String label = ((TextView) shown.findViewById(R.id.spinner5)).getText().toString();
        boolean thisWeek = false;
        for (int i = 0; i < 5; i++) thisWeek |= label.endsWith(day(i));
        assertTrue(label, thisWeek);
        assertEquals(List.of("PŘESNÍDÁVKA", "OBĚD", "SVAČINA"), List.of(day.get(0), day.get(3), day.get(6)));
        assertTrue(day.contains("alergeny: 1 - Obiloviny obsahující lepek, 7 - mléko a výrobky z něj"));
        assertTrue(day.contains("alergeny: 1 - Obiloviny obsahující lepek, 3 - vejce a výrobky z nich, 9 - celer a výrobky z něj"));
    }

    @Test
    public void switchingTheDayShowsThatDaysMeals() throws Exception {
        Activity shown = StartApp.openModule("JÍDELNÍČEK");
        pickDay(shown, day(0));
        assertTrue(((TextView) shown.findViewById(R.id.spinner5)).getText().toString().endsWith(day(0)));
        assertTrue(shownDay(shown).contains("Chléb s pomazánkou, čaj"));
        pickDay(shown, day(1));
        List<String> tuesday = shownDay(shown);
        assertTrue(((TextView) shown.findViewById(R.id.spinner5)).getText().toString().endsWith(day(1)));
        assertTrue(tuesday.contains("Hrachová polévka; rybí filé, bramborová kaše"));
        assertFalse(tuesday.contains("Chléb s pomazánkou, čaj"));
    }

    @Test
    public void aMenuOfMoreThan21DaysStillSwitchesTheDay() throws Exception {
        server.stop();
        server = StartApp.startServer(line -> !line.startsWith("events{-}1{-}3{-}-1{-}@mon+4 ") ? line
                : line + IntStream.rangeClosed(5, 20).mapToObj(n -> "\n" + line.replace("@mon+4", "@mon+" + n)).collect(Collectors.joining()));
        Activity shown = StartApp.openModule("JÍDELNÍČEK");
        pickDay(shown, day(1));
        assertTrue(((TextView) shown.findViewById(R.id.spinner5)).getText().toString().endsWith(day(1)));
        assertTrue(shownDay(shown).contains("Chléb se sýrem, mrkev"));
    }

    @Test
    public void aDayWithNoMealsShowsNone() throws Exception {
        Activity shown = StartApp.openModule("JÍDELNÍČEK");
        pickDay(shown, day(-3));
        List<String> friday = shownDay(shown);
        assertTrue(((TextView) shown.findViewById(R.id.spinner5)).getText().toString().endsWith(day(-3)));
        assertEquals(List.of(), friday);
    }
}
