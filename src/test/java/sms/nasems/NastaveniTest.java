package sms.nasems;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
        assertTrue(StartApp.visibleTexts(shown).contains("Verze aplikace: 1.0"));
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
    public void aWrongCurrentPasswordIsRefusedThenTheRightOneChangesItForTheNextLogin() throws Exception {
        Activity shown = StartApp.openModule("NASTAVENÍ");
        StartApp.click(shown, "ZMĚNA HESLA");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<EditText> f = StartApp.editors(dialog);
        f.get(1).setText("Mrozek2025");
        f.get(2).setText("Mrozek2025");
        StartApp.click(dialog, "POTVRDIT ZMĚNU HESLA");
        assertTrue(StartApp.texts(dialog).toString().contains("Není vyplněno aktuální heslo"));
        f.get(0).setText("Ledni2024");
        StartApp.click(dialog, "POTVRDIT ZMĚNU HESLA");
        StartApp.waitFor(() -> StartApp.texts(dialog).contains("Aktuální heslo není správné"));
        assertTrue(StartApp.texts(dialog).toString(), StartApp.texts(dialog).contains("Aktuální heslo není správné"));
        f.get(0).setText("Tucnak2024");
        StartApp.click(dialog, "POTVRDIT ZMĚNU HESLA");
        StartApp.waitFor(() -> StartApp.texts(dialog).contains("ZAVŘÍT"));
        assertTrue(StartApp.texts(dialog).toString(), StartApp.texts(dialog).containsAll(List.of("Heslo bylo změněno", "ZAVŘÍT")));

        refusedAtLogin("novakova", "Tucnak2024");
        StartApp.enterLogin("novakova", "Mrozek2025");
        StartApp.waitFor(() -> NasemsUtils.paired);
        assertTrue(NasemsUtils.paired);
    }

    @Test
    public void theSeedParentsChildrenMoveIntoAnotherAccount() throws Exception {
        // an account with no child has no access (badtoken at login): dvorak gets one of his own first
        server.stop();
        server = StartApp.startServer(line -> line.startsWith("ucet{-}dvorak{-}")
                ? line + "\nstates{-}kontakty{-}MŠ Sluníčko, Praha 4{-}{-}{-}tok3{-}CH-4" : line);
        Activity shown = StartApp.open(StartApp.logIn("dvorak", "Jezek2024", 1), "NASTAVENÍ");
        StartApp.click(shown, "NAHRÁT DĚTI");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StartApp.click(dialog, "Nahrát děti");
        assertTrue(StartApp.texts(dialog).contains("Není vyplněn login nebo heslo"));
        StartApp.editors(dialog).get(0).setText("novakova");
        StartApp.editors(dialog).get(1).setText("Tucnak2024");
        StartApp.click(dialog, "Nahrát děti");
        StartApp.waitFor(() -> StartApp.texts(dialog).contains("ZAVŘÍT"));
        assertTrue(StartApp.texts(dialog).toString(), StartApp.texts(dialog).containsAll(List.of("Děti byly nahrány do Vašeho účtu", "ZAVŘÍT")));
        assertTrue(StartApp.visibleTexts(shown).toString().contains("Eliška"));

        assertTrue(StartApp.logIn("dvorak", "Jezek2024", 3) instanceof menu);
    }

    @Test
    public void aCancelledAccountEndsAtTheLoginAndCanNoLongerLogIn() throws Exception {
        Activity shown = StartApp.openModule("NASTAVENÍ");
        StartApp.click(shown, "ZRUŠENÍ ÚČTU");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(((TextView) StartApp.byText(dialog, "Zrušení účtu:")).getTextSize() > 0);
        StartApp.editors(dialog).get(0).setText("ANO");
        StartApp.click(dialog, "ZRUŠIT ÚČET");
        StartApp.waitFor(shown::isFinishing);
        assertTrue(StartApp.follow(shown) instanceof MainActivity);
        refusedAtLogin("novakova", "Tucnak2024");
    }

    /** The login with these credentials shows its error and lets no one in. */
    static void refusedAtLogin(String user, String password) throws InterruptedException {
        View error = StartApp.enterLogin(user, password).findViewById(R.id.loginerrortext);
        StartApp.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertFalse(NasemsUtils.paired);
    }

    @Test
    public void loggingOutLeadsToTheLoginAndARestartStaysThere() throws Exception {
        Activity shown = StartApp.openModule("NASTAVENÍ");
        StartApp.click(shown, "ODHLÁSIT ZAŘÍZENÍ");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle(300);
        assertTrue(shown.isFinishing());
        assertTrue(StartApp.follow(shown) instanceof MainActivity);

        StartApp.freshProcess();
        Splash splash = StartApp.launch();
        StartApp.settle(500);
        Activity next = StartApp.follow(splash);
        assertTrue(next.getClass().getSimpleName(), next instanceof MainActivity);
    }
}
