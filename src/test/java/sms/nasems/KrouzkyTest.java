package sms.nasems;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KrouzkyTest extends StartApp.OnServer {
    /** The club's card: the list entry around its name. */
    static View card(Activity a, String club) {
        View v = StartApp.byText(a, club);
        while (v.getParent() != a.findViewById(R.id.linearkrouzky)) v = (View) v.getParent();
        return v;
    }

    @Test
    public void seedClubsShow() throws Exception {
        Activity shown = StartApp.openModule("KROUŽKY");
        List<String> texts = StartApp.visibleTexts(shown);
        assertTrue(texts.contains("Angličtina pro nejmenší"));
        assertTrue(texts.contains("8 / 10"));
        assertTrue(texts.contains("Zbývají 2 místa"));
        assertTrue(texts.contains("Mgr. Eva Malá"));
        assertTrue(texts.contains("Keramika"));
        assertTrue(texts.contains("Flétna"));
        assertTrue(texts.contains("UZAVŘENO"));
    }

    @Test
    public void signingUpReachesTheServer() throws Exception {
        Activity shown = StartApp.openModule("KROUŽKY");
        StartApp.click(card(shown, "Angličtina pro nejmenší"), "PŘIHLÁSIT DÍTĚ");
        StartApp.dialogClick("ANO");
        StartApp.startServices();
        StartApp.waitFor(() -> StartApp.texts(card(shown, "Angličtina pro nejmenší")).contains("PŘIHLÁŠENO"));
        List<String> texts = StartApp.texts(card(shown, "Angličtina pro nejmenší"));
        assertTrue(texts.contains("PŘIHLÁŠENO"));
        assertTrue(texts.contains("9 / 10"));
        assertTrue(StartApp.serverData(server).contains("logs{-}KR1{-}Angličtina pro nejmenší{-}Hravá angličtina pro děti od 4 let.{-}úterý 15:00–15:45{-}10{-}9{-}10{-}Třída Berušky{-}Mgr. Eva Malá{-}900{-}0{-}0{-}{-}9{-}101"));
    }

    @Test
    public void signingOffWithAReason() throws Exception {
        Activity shown = StartApp.openModule("KROUŽKY");
        StartApp.click(card(shown, "Keramika"), "Keramika");
        StartApp.click(card(shown, "Keramika"), "ODHLÁSIT DÍTĚ");
        View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<EditText> reason = StartApp.editors(dialog);
        reason.get(0).setText("Stěhujeme se");
        StartApp.click(dialog, "Odhlásit dítě");
        StartApp.startServices();
        StartApp.waitFor(() -> StartApp.texts(card(shown, "Keramika")).contains("NENÍ PŘIHLÁŠENO"));
        List<String> texts = StartApp.texts(card(shown, "Keramika"));
        assertTrue(texts.contains("NENÍ PŘIHLÁŠENO"));
        assertTrue(texts.contains("11 / 12"));
        assertTrue(StartApp.serverData(server).contains("{-}Stěhujeme se{-}0{-}101"));
    }

    @Test
    public void aRefusedSignUpCanBeDeleted() throws Exception {
        Activity shown = StartApp.openModule("KROUŽKY");
        // The school closes the club meanwhile, so the stand-in refuses the sign-up (error-tosend).
        String data = StartApp.serverData(server);
        java.nio.file.Files.writeString(server.dataFile(), data.replace("{-}0{-}101{-}0{-}1\n", "{-}0{-}101{-}0{-}0\n"));
        StartApp.click(card(shown, "Angličtina pro nejmenší"), "PŘIHLÁSIT DÍTĚ");
        StartApp.dialogClick("ANO");
        StartApp.startServices();
        StartApp.waitFor(() -> StartApp.texts(card(shown, "Angličtina pro nejmenší")).contains("PŘIHLÁŠENÍ SE NEPODAŘILO ODESLAT"));
        // the club opens again and the next sync ("ZNOVU PŘIPOJIT") brings records that lack it: the refused sign-up stays
        java.nio.file.Files.writeString(server.dataFile(), data);
        StartApp.sync();
        assertTrue(StartApp.texts(card(shown, "Angličtina pro nejmenší")).contains("PŘIHLÁŠENÍ SE NEPODAŘILO ODESLAT"));
        StartApp.click(card(shown, "Angličtina pro nejmenší"), "SMAZAT");
        assertNotNull(StartApp.byText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Přejete si vymazat neodeslané přihlášení?"));
        StartApp.dialogClick("ANO");
        List<String> texts = StartApp.texts(card(shown, "Angličtina pro nejmenší"));
        assertFalse(texts.contains("PŘIHLÁŠENÍ SE NEPODAŘILO ODESLAT"));
        assertTrue(texts.contains("PŘIHLÁSIT DÍTĚ"));
        assertTrue(NasemsUtils.selectedChild.oldLogs.isEmpty());
        assertTrue(app.model.SessionRegistry.messages.isEmpty());
        assertTrue(StartApp.serverData(server).contains("{-}8{-}10{-}Třída Berušky"));
    }
}
