package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import app.model.SessionRegistry;

@RunWith(RobolectricTestRunner.class)
public class OmluvenkyTest extends StartApp.OnServer {
    /** Syncs and waits until the queue is sent and the screen shows the text (and not the other). */
    static void syncUntil(Activity a, String text, String gone) throws InterruptedException {
        StartApp.startServices();
        StartApp.waitFor(() -> SessionRegistry.messages.isEmpty() && StartApp.visibleTexts(a).contains(text)
                && !StartApp.visibleTexts(a).contains(gone));
    }

    static String day(Calendar c) {
        return c.get(Calendar.DAY_OF_MONTH) + ". " + (c.get(Calendar.MONTH) + 1) + ". " + c.get(Calendar.YEAR);
    }

    @Test
    public void seedNotesShow() throws Exception {
        Activity shown = StartApp.openModule("OMLUVENKY");
        List<String> texts = StartApp.visibleTexts(shown);
        assertTrue(texts.contains("Návštěva lékaře"));
        assertTrue(texts.contains("Nachlazení"));
        assertTrue(texts.contains("SCHVÁLENO"));
        assertTrue(texts.contains("Od: Jana Nováková"));
    }

    @Test
    public void newAbsenceReachesTheServerAndShows() throws Exception {
        Activity list = StartApp.openModule("OMLUVENKY");
        Activity nova = StartApp.open(list, "NOVÁ OMLUVENKA");
        assertTrue(nova instanceof OmluvenkyNova);
        Calendar c = NasemsUtils.getCzechCalendar();
        c.add(Calendar.DAY_OF_YEAR, 20);
        ((DatePicker) nova.findViewById(R.id.omluvenkanovaod)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        String from = day(c);
        c.add(Calendar.DAY_OF_YEAR, 2);
        ((DatePicker) nova.findViewById(R.id.omluvenkanovado)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((EditText) nova.findViewById(R.id.omluvenkanovaduvod)).setText("Angína");
        Activity back = StartApp.open(nova, R.id.omluvenkanovaodeslat);
        assertTrue(back instanceof Omluvenky);
        syncUntil(back, "Angína", "ODESÍLÁ SE");
        List<String> texts = StartApp.visibleTexts(back);
        assertTrue(StartApp.serverData(server).contains("Angína"));
        assertTrue(texts.contains("Angína"));
        assertTrue(texts.contains("od " + from + " do " + day(c)));
        assertFalse(texts.contains("ODESÍLÁ SE"));
    }

    /** Opens the change-of-term form of the note whose reason is shown, as the user confirms it. */
    static List<EditText> openTermForm(Activity list, String reason) throws InterruptedException {
        View card = StartApp.byText(list, reason);
        while (StartApp.byText(card, "ZMĚNIT TERMÍN") == null) card = (View) card.getParent();
        StartApp.click(card, "ZMĚNIT TERMÍN");
        StartApp.dialogClick("ANO");
        StartApp.settle(1000);
        return StartApp.editors(card);
    }

    @Test
    public void changeOfTermShowsTheNewDates() throws Exception {
        Activity list = StartApp.openModule("OMLUVENKY");
        List<EditText> fields = openTermForm(list, "Návštěva lékaře");
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("d. M. yyyy");
        String from = fields.get(0).getText().toString();
        Calendar c = NasemsUtils.getCzechCalendar();
        c.setTime(f.parse(fields.get(1).getText().toString()));
        c.add(Calendar.DAY_OF_YEAR, 2);
        fields.get(1).performClick();
        StartApp.settle(300);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle(300);
        View card = (View) fields.get(1).getParent();
        while (StartApp.byText(card, "ODESLAT") == null) card = (View) card.getParent();
        StartApp.click(card, "ODESLAT");
        StartApp.dialogClick("ANO");
        syncUntil(list, "ODESLÁNO", "ODESÍLÁ SE");
        String changed = "od " + from + " do " + day(c);
        StartApp.waitFor(() -> StartApp.visibleTexts(list).contains(changed));
        List<String> texts = StartApp.visibleTexts(list);
        assertTrue(texts.contains("Byla provedena změna termínu na:"));
        assertTrue(texts.contains(changed));
        assertTrue(StartApp.serverData(server).contains(new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " 00:00:00{-}OM-12"));
    }

    @Test
    public void startOfABegunNoteCannotChange() throws Exception {
        Activity list = StartApp.openModule("OMLUVENKY");
        List<EditText> fields = openTermForm(list, "Nachlazení");
        fields.get(0).performClick();
        StartApp.settle(300);
        assertEquals("Začátek omluvenky nelze změnit. Toto datum již proběhlo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newAbsenceOpensOnTodayAndRefusesAnEndBeforeTheStart() throws Exception {
        Activity nova = StartApp.open(StartApp.openModule("OMLUVENKY"), "NOVÁ OMLUVENKA");
        Calendar c = NasemsUtils.getCzechCalendar();
        DatePicker to = nova.findViewById(R.id.omluvenkanovado);
        assertEquals(day(c), to.getDayOfMonth() + ". " + (to.getMonth() + 1) + ". " + to.getYear());
        c.add(Calendar.DAY_OF_YEAR, -1);
        to.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        StartApp.tap(nova.findViewById(R.id.omluvenkanovaodeslat));
        assertFalse(nova.isFinishing());
        assertEquals("Neplatně zadané datum", ShadowToast.getTextOfLatestToast());
        assertTrue(NasemsUtils.selectedChild.drafts.isEmpty());
        assertTrue(SessionRegistry.messages.isEmpty());
    }
}
