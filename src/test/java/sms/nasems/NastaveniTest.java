package sms.nasems;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NastaveniTest extends StartApp.OnServer {
    @Test
    public void theSeedParentsDetailsShow() throws Exception {
        Activity shown = StartApp.openModule("NASTAVENÍ");
        assertTrue(shown instanceof Nastaveni);
        assertTrue(StartApp.visibleTexts(shown).toString().contains("Jana Nováková"));
    }

    @Test
    public void aChangedFirstNameReachesTheServerAndShowsAfterTheSync() throws Exception {
        Activity shown = StartApp.openModule("NASTAVENÍ");
        StartApp.click(shown, "ZMĚNA JMÉNA");
        Dialog dialog = ShadowDialog.getLatestDialog();
        StartApp.editors(dialog.getWindow().getDecorView()).get(1).setText("Janička");
        StartApp.click(dialog.getWindow().getDecorView(), "ODESLAT");
        StartApp.settle(2000);
        // a new process knows no name until the sync brings it
        NasemsUtils.address3 = NasemsUtils.city2 = NasemsUtils.country2 = NasemsUtils.deviceModel = "";
        shown = StartApp.openModule("NASTAVENÍ");
        assertTrue(StartApp.visibleTexts(shown).toString().contains("Janička Nováková"));
    }

    @Test
    public void aPasswordChangeChecksTheCurrentPasswordAndTheNextLoginUsesTheNewOne() throws Exception {
        Activity shown = StartApp.openModule("NASTAVENÍ");
        StartApp.click(shown, "ZMĚNA HESLA");
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> f = StartApp.editors(dialog.getWindow().getDecorView());
        f.get(1).setText("Mrozek2025");
        f.get(2).setText("Mrozek2025");
        StartApp.click(dialog.getWindow().getDecorView(), "POTVRDIT ZMĚNU HESLA");
        assertTrue(StartApp.texts(dialog.getWindow().getDecorView()).toString().contains("Není vyplněno aktuální heslo"));
        f.get(0).setText("Tucnak2024");
        StartApp.click(dialog.getWindow().getDecorView(), "POTVRDIT ZMĚNU HESLA");
        StartApp.settle(2000);

        StartApp.enterLogin("novakova", "Mrozek2025");
        StartApp.waitFor(() -> NasemsUtils.debugMode);
        assertTrue(NasemsUtils.debugMode);
    }

    @Test
    public void loggingOutLeadsToTheLoginAndARestartStaysThere() throws Exception {
        Activity shown = StartApp.openModule("NASTAVENÍ");
        StartApp.click(shown, "ODHLÁSIT ZAŘÍZENÍ");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle(300);
        assertTrue(StartApp.follow(shown) instanceof MainActivity);

        StartApp.freshProcess();
        Splash splash = StartApp.launch();
        StartApp.settle(500);
        Activity next = StartApp.follow(splash);
        assertTrue(next.getClass().getSimpleName(), next instanceof MainActivity);
    }
}
