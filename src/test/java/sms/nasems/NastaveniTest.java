package sms.nasems;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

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
        assertTrue(shown instanceof Nastaveni);
        assertTrue(StartApp.visibleTexts(shown).toString().contains("Jana Nováková"));
    }

    /** The edit fields of the dialog in front, top to bottom. */
    static List<EditText> fields(Dialog dialog) {
        List<TextView> all = new ArrayList<>();
        StartApp.collect(dialog.getWindow().getDecorView(), all);
        List<EditText> out = new ArrayList<>();
        for (TextView v : all) if (v instanceof EditText) out.add((EditText) v);
        return out;
    }

    static String dialogTexts(Dialog dialog) {
        List<TextView> all = new ArrayList<>();
        StartApp.collect(dialog.getWindow().getDecorView(), all);
        StringBuilder sb = new StringBuilder();
        for (TextView v : all) sb.append(v.getText()).append('|');
        return sb.toString();
    }

    @Test
    public void aChangedFirstNameReachesTheServerAndShowsAfterTheSync() throws Exception {
        Activity shown = openSettings();
        assertTrue(click(shown.getWindow().getDecorView(), "ZMĚNA JMÉNA"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        fields(dialog).get(1).setText("Janička");
        assertTrue(click(dialog.getWindow().getDecorView(), "ODESLAT"));
        StartApp.settle(2000);
        // a new process knows no name until the sync brings it
        NasemsUtils.address3 = NasemsUtils.city2 = NasemsUtils.country2 = NasemsUtils.deviceModel = "";
        shown = openSettings();
        assertTrue(StartApp.visibleTexts(shown).toString().contains("Janička Nováková"));
    }

    @Test
    public void aPasswordChangeChecksTheCurrentPasswordAndTheNextLoginUsesTheNewOne() throws Exception {
        Activity shown = openSettings();
        assertTrue(click(shown.getWindow().getDecorView(), "ZMĚNA HESLA"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> f = fields(dialog);
        f.get(1).setText("Mrozek2025");
        f.get(2).setText("Mrozek2025");
        assertTrue(click(dialog.getWindow().getDecorView(), "POTVRDIT ZMĚNU HESLA"));
        assertTrue(dialogTexts(dialog).contains("Není vyplněno aktuální heslo"));
        f.get(0).setText("Tucnak2024");
        assertTrue(click(dialog.getWindow().getDecorView(), "POTVRDIT ZMĚNU HESLA"));
        StartApp.settle(2000);

        StartApp.freshProcess();
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.waitFor(() -> login.findViewById(R.id.loginedittextlogin).isEnabled());
        ((EditText) login.findViewById(R.id.loginedittextlogin)).setText("novakova");
        ((EditText) login.findViewById(R.id.loginedittextheslo)).setText("Mrozek2025");
        ((CheckBox) login.findViewById(R.id.loginpodminkycheck)).setChecked(true);
        login.findViewById(R.id.loginbuttonvstoupit).performClick();
        StartApp.waitFor(() -> NasemsUtils.debugMode);
        assertTrue(NasemsUtils.debugMode);
    }

    @Test
    public void loggingOutLeadsToTheLoginAndARestartStaysThere() throws Exception {
        Activity shown = openSettings();
        assertTrue(click(shown.getWindow().getDecorView(), "ODHLÁSIT ZAŘÍZENÍ"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle(300);
        assertTrue(StartApp.follow(shown) instanceof MainActivity);

        StartApp.freshProcess();
        org.robolectric.android.controller.ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        splash.windowFocusChanged(true);
        StartApp.settle(500);
        Activity next = StartApp.follow(splash.get());
        assertTrue(next.getClass().getSimpleName(), next instanceof MainActivity);
    }
}
