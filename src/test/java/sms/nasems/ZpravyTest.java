package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.model.MessageItem;
import app.model.ThreadGroup;

/** The messages module as a user runs it from the menu, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZpravyTest extends StartApp.OnServer {
    static int textColor(Activity activity, String text) {
        return ((TextView) StartApp.byText(activity, text)).getCurrentTextColor();
    }

    @Test
    public void listShowsTheSeedConversations() throws Exception {
        Activity list = StartApp.openModule("ZPRÁVY");
        List<String> texts = StartApp.visibleTexts(list);
        assertTrue(list instanceof Zpravy);
        assertTrue(texts.contains("Pláštěnky na zítřek"));
        assertTrue(texts.contains("Děkujeme, přineseme."));
        assertTrue(texts.contains("Fotografování třídy"));
    }

    @Test
    public void replyReachesTheStandInAndIsShownAfterTheSync() throws Exception {
        Activity dialog = StartApp.open(StartApp.openModule("ZPRÁVY"), "Pláštěnky na zítřek");
        assertTrue(dialog instanceof ZpravyDialog);
        dialog.findViewById(R.id.imageButton3).performClick();
        StartApp.settle(200);
        assertEquals("Je nutné vyplnit text zprávy", ShadowToast.getTextOfLatestToast());
        assertEquals(0, NasemsUtils.selectedChild.marks.size());

        ((EditText) dialog.findViewById(R.id.editText2)).setText("Vezmeme i rukavice.");
        dialog.findViewById(R.id.imageButton3).performClick();
        StartApp.settle(200);
        assertTrue(StartApp.visibleTexts(dialog).contains("Vezmeme i rukavice."));
        assertEquals(1, NasemsUtils.selectedChild.marks.size());
        assertEquals(Color.parseColor("#e67112"), textColor(dialog, "Vezmeme i rukavice.")); // sending

        StartApp.startServices();
        StartApp.waitFor(() -> NasemsUtils.selectedChild.marks.isEmpty());
        ThreadGroup conversation = NasemsUtils.selectedChild.links.stream().filter(g -> g.groupName.equals("Z11")).findFirst().get();
        MessageItem last = conversation.items.get(conversation.items.size() - 1);
        assertEquals("Vezmeme i rukavice.", last.text); // the stand-in's copy
        assertEquals(Color.WHITE, textColor(dialog, "Vezmeme i rukavice.")); // sent
    }

    @Test
    public void newMessageStartsAConversation() throws Exception {
        Activity create = StartApp.open(StartApp.openModule("ZPRÁVY"), "NOVÁ ZPRÁVA");
        assertTrue(create instanceof ZpravyCreate);
        write(create);
        StartApp.tap(create.findViewById(R.id.spinner2));
        StartApp.dialogClick("Ředitelka školy");
        Activity list = StartApp.open(create, R.id.lyoutzpravynovabuttonodeslat);
        assertTrue(list instanceof Zpravy);
        assertTrue(StartApp.visibleTexts(list).contains("Vyzvednutí v pátek"));

        StartApp.startServices();
        StartApp.waitFor(() -> NasemsUtils.selectedChild.bookmarks.isEmpty());
        assertTrue(NasemsUtils.selectedChild.links.stream().anyMatch(g -> g.recipient.equals("Vyzvednutí v pátek") && g.reference.equals("2")));
        assertTrue(StartApp.visibleTexts(list).contains("Vyzvednutí v pátek"));
        // the next new message opens on the recipient picked last
        assertEquals("Ředitelka školy", ((TextView) StartApp.open(list, "NOVÁ ZPRÁVA").findViewById(R.id.spinner2)).getText().toString());
    }

    @Test
    public void aRefusedNewMessageIsResentToItsGroup() throws Exception {
        Activity menu = StartApp.logIn();
        StartApp.settle(1000);
        // A sign-up to a club closed meanwhile goes in the same batch, so the stand-in refuses it (error-tosend).
        java.nio.file.Files.writeString(server.dataFile(), StartApp.serverData(server).replace("{-}0{-}101{-}0{-}1\n", "{-}0{-}101{-}0{-}0\n"));
        Activity clubs = StartApp.open(menu, "KROUŽKY");
        StartApp.click(KrouzkyTest.card(clubs, "Angličtina pro nejmenší"), "PŘIHLÁSIT DÍTĚ");
        StartApp.dialogClick("ANO");
        Activity create = StartApp.open(StartApp.open(menu, "ZPRÁVY"), "NOVÁ ZPRÁVA");
        write(create);
        Activity list = StartApp.open(create, R.id.lyoutzpravynovabuttonodeslat);
        StartApp.startServices();
        StartApp.waitFor(() -> StartApp.visibleTexts(list).contains("ODESLAT"));
        StartApp.click(list, "ODESLAT");
        StartApp.dialogClick("ANO");
        StartApp.startServices();
        StartApp.waitFor(() -> NasemsUtils.selectedChild.bookmarks.isEmpty());
        assertTrue(NasemsUtils.selectedChild.links.stream().anyMatch(g -> g.recipient.equals("Vyzvednutí v pátek") && g.reference.equals("1")));
    }

    /** Fills in the new message's subject and text. */
    static void write(Activity create) {
        ((EditText) create.findViewById(R.id.editText3)).setText("Vyzvednutí v pátek");
        ((EditText) create.findViewById(R.id.editText4)).setText("V pátek Elišku vyzvedne babička.");
    }
}
