package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

import app.model.SessionRegistry;
import nasemsserver.NasemsServer;

@RunWith(RobolectricTestRunner.class)
public class OmluvenkyTest {
    NasemsServer server;

    @Before
    public void start() throws Exception { server = StartApp.startServer(); }

    @After
    public void stop() { server.stop(); }

    /** The first visible view under root whose text is the given one. */
    static View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view showing the text (or the clickable view around it) and lets the app run. */
    static void click(View root, String text) throws InterruptedException {
        View v = byText(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        StartApp.settle(300);
    }

    /** Logs in, opens the module from the menu by its button and waits for the screen. */
    static Activity open(String module) throws InterruptedException {
        Activity menu = StartApp.logIn();
        StartApp.settle(500);
        click(menu.getWindow().getDecorView(), module.toUpperCase());
        Activity shown = StartApp.follow(menu);
        StartApp.settle(500);
        return shown;
    }

    /** Clicks a button of the dialog shown last. */
    static void dialogClick(String text) throws InterruptedException {
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
    }

    /** Starts the sync service the app asked for (NaseMS, whose timer syncs), as the host would. */
    static void startSync() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (next.getComponent().getClassName().equals(NaseMS.class.getName()) && !NasemsUtils.isServiceRunning())
                Robolectric.buildService(NaseMS.class, next).create().startCommand(0, 1);
    }

    /** Syncs and waits until the queue is sent and the screen shows the text (and not the other). */
    static void syncUntil(Activity a, String text, String gone) throws InterruptedException {
        startSync();
        StartApp.waitFor(() -> SessionRegistry.messages.isEmpty() && StartApp.visibleTexts(a).contains(text)
                && !StartApp.visibleTexts(a).contains(gone));
    }

    static String serverData(NasemsServer server) throws Exception {
        Field f = NasemsServer.class.getDeclaredField("dataFile");
        f.setAccessible(true);
        return Files.readString((Path) f.get(server));
    }

    static String day(Calendar c) {
        return c.get(Calendar.DAY_OF_MONTH) + ". " + (c.get(Calendar.MONTH) + 1) + ". " + c.get(Calendar.YEAR);
    }

    @Test
    public void seedNotesShow() throws Exception {
        Activity shown = open("Omluvenky");
        List<String> texts = StartApp.visibleTexts(shown);
        System.out.println(texts);
        assertTrue(texts.contains("Návštěva lékaře"));
        assertTrue(texts.contains("Nachlazení"));
        assertTrue(texts.contains("SCHVÁLENO"));
        assertTrue(texts.contains("Od: Jana Nováková"));
    }

    @Test
    public void newAbsenceReachesTheServerAndShows() throws Exception {
        Activity list = open("Omluvenky");
        click(list.getWindow().getDecorView(), "NOVÁ OMLUVENKA");
        Activity nova = StartApp.follow(list);
        assertTrue(nova instanceof OmluvenkyNova);
        Calendar c = NasemsUtils.getCzechCalendar();
        c.add(Calendar.DAY_OF_YEAR, 20);
        ((DatePicker) nova.findViewById(R.id.omluvenkanovaod)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        String from = day(c);
        c.add(Calendar.DAY_OF_YEAR, 2);
        ((DatePicker) nova.findViewById(R.id.omluvenkanovado)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((EditText) nova.findViewById(R.id.omluvenkanovaduvod)).setText("Angína");
        nova.findViewById(R.id.omluvenkanovaodeslat).performClick();
        StartApp.settle(300);
        Activity back = StartApp.follow(nova);
        assertTrue(back instanceof Omluvenky);
        syncUntil(back, "Angína", "ODESÍLÁ SE");
        List<String> texts = StartApp.visibleTexts(back);
        System.out.println(texts);
        assertTrue(serverData(server).contains("Angína"));
        assertTrue(texts.contains("Angína"));
        assertTrue(texts.contains("od " + from + " do " + day(c)));
        assertFalse(texts.contains("ODESÍLÁ SE"));
    }

    /** The visible editable fields under the view, top to bottom. */
    static List<EditText> editors(View v, List<EditText> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) editors(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Opens the change-of-term form of the note whose reason is shown, as the user confirms it. */
    static List<EditText> openTermForm(Activity list, String reason) throws InterruptedException {
        View card = byText(list.getWindow().getDecorView(), reason);
        while (byText(card, "ZMĚNIT TERMÍN") == null) card = (View) card.getParent();
        click(card, "ZMĚNIT TERMÍN");
        dialogClick("ANO");
        StartApp.settle(1000);
        return editors(card, new java.util.ArrayList<>());
    }

    @Test
    public void changeOfTermShowsTheNewDates() throws Exception {
        Activity list = open("Omluvenky");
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
        while (byText(card, "ODESLAT") == null) card = (View) card.getParent();
        click(card, "ODESLAT");
        dialogClick("ANO");
        syncUntil(list, "ODESLÁNO", "ODESÍLÁ SE");
        String changed = "od " + from + " do " + day(c);
        StartApp.waitFor(() -> StartApp.visibleTexts(list).contains(changed));
        List<String> texts = StartApp.visibleTexts(list);
        System.out.println(texts);
        assertTrue(texts.contains("Byla provedena změna termínu na:"));
        assertTrue(texts.contains(changed));
        assertTrue(serverData(server).contains(new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " 00:00:00{-}OM-12"));
    }

    @Test
    public void startOfABegunNoteCannotChange() throws Exception {
        Activity list = open("Omluvenky");
        List<EditText> fields = openTermForm(list, "Nachlazení");
        fields.get(0).performClick();
        StartApp.settle(300);
        assertEquals("Začátek omluvenky nelze změnit. Toto datum již proběhlo", ShadowToast.getTextOfLatestToast());
    }
}
