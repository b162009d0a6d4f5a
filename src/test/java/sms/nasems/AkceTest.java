package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AkceTest extends StartApp.OnServer {
    /** The stand-in's data as it stands. */
    String serverData() { return StartApp.serverData(server); }

    /** Answers the ZOO trip "ZÚČASTNÍM SE" by bus and confirms; waits for the sync to store it. */
    Activity answerZoo(Activity akce) throws Exception {
        View root = akce.getWindow().getDecorView();
        StartApp.click(root, "ZÚČASTNÍM SE");
        StartApp.click(root, "Autobusem se třídou");
        StartApp.click(root, "ODESLAT ODPOVĚĎ");
        StartApp.dialogClick("ANO");
        StartApp.startServices();
        StartApp.waitFor(() -> serverData().contains("{-}4{-}101{-}1{-}1{-}"));
        return akce;
    }

    @Test
    public void seedEventsShow() throws Exception {
        List<String> texts = StartApp.visibleTexts(StartApp.openModule("AKCE"));
        assertTrue(texts.contains("Výlet do ZOO"));
        assertTrue(texts.contains("Vánoční besídka"));
        assertTrue(texts.contains("250 Kč"));
        assertTrue(texts.contains("Proběhlé akce")); // the party is past
    }

    @Test
    public void answerShowsAsGivenAfterSync() throws Exception {
        Activity akce = answerZoo(StartApp.openModule("AKCE"));
        assertTrue(serverData().contains("attachments{-}Autobusem se třídou"));
        StartApp.waitFor(() -> StartApp.visibleTexts(akce).contains("UPRAVIT ODPOVĚĎ"));
        List<String> texts = StartApp.visibleTexts(akce);
        assertTrue(texts.contains("Zúčastním se"));
        assertTrue(texts.contains("UPRAVIT ODPOVĚĎ"));
    }

    @Test
    public void editingChangesTheAnswer() throws Exception {
        Activity akce = answerZoo(StartApp.openModule("AKCE"));
        StartApp.waitFor(() -> StartApp.visibleTexts(akce).contains("UPRAVIT ODPOVĚĎ"));
        View root = akce.getWindow().getDecorView();
        StartApp.click(root, "UPRAVIT ODPOVĚĎ");
        StartApp.dialogClick("ANO");
        StartApp.click(root, "NEZÚČASTNÍM SE");
        StartApp.click(root, "Dovezeme sami");
        StartApp.click(root, "ODESLAT");
        StartApp.dialogClick("ANO");
        StartApp.startServices();
        StartApp.waitFor(() -> serverData().contains("{-}5{-}101{-}1{-}1{-}"));
        StartApp.waitFor(() -> StartApp.visibleTexts(akce).contains("Nezúčastním se"));
        List<String> texts = StartApp.visibleTexts(akce);
        assertTrue(serverData().contains("attachments{-}Dovezeme sami"));
        assertTrue(texts.contains("Nezúčastním se"));
        assertTrue(texts.contains("Dovezeme sami"));
    }

    @Test
    public void deletingTheEditClearsIt() throws Exception {
        Activity akce = answerZoo(StartApp.openModule("AKCE"));
        StartApp.waitFor(() -> StartApp.visibleTexts(akce).contains("UPRAVIT ODPOVĚĎ"));
        View root = akce.getWindow().getDecorView();
        StartApp.click(root, "UPRAVIT ODPOVĚĎ");
        StartApp.dialogClick("ANO");
        StartApp.click(root, "SMAZAT");
        StartApp.dialogClick("ANO");
        List<String> texts = StartApp.visibleTexts(akce);
        assertFalse(texts.contains("SMAZAT"));
        assertTrue(texts.contains("UPRAVIT ODPOVĚĎ"));
        assertTrue(texts.contains("Zúčastním se"));
    }

    @Test
    public void decliningTheQuestionSendsNothing() throws Exception {
        Activity akce = StartApp.openModule("AKCE");
        View root = akce.getWindow().getDecorView();
        StartApp.click(root, "ZÚČASTNÍM SE");
        StartApp.click(root, "ODESLAT ODPOVĚĎ");
        StartApp.dialogClick("NE");
        StartApp.startServices();
        StartApp.settle(3000);
        assertFalse(serverData().contains("{-}4{-}101{-}1{-}1{-}"));
        assertTrue(StartApp.visibleTexts(akce).contains("ODESLAT ODPOVĚĎ"));
    }

    @Test
    public void calendarGetsTheEventsOwnTimes() throws Exception {
        Activity akce = StartApp.openModule("AKCE");
        View title = StartApp.byText(akce, "Výlet do ZOO");
        StartApp.tap(((ViewGroup) ((ViewGroup) title.getParent()).getChildAt(1)).getChildAt(0)); // the calendar icon
        StartApp.dialogClick("ANO");
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("08:30:00", NasemsUtils.formatDate(new Date(intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)), "HH:mm:ss"));
        assertEquals("15:00:00", NasemsUtils.formatDate(new Date(intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)), "HH:mm:ss"));
    }
}
