package sms.nasems;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import nasemsserver.NasemsServer;

@RunWith(RobolectricTestRunner.class)
public class AkceTest {
    NasemsServer server;

    @Before
    public void start() throws Exception { server = StartApp.startServer(); }

    @After
    public void stop() { server.stop(); }

    /** The first visible view whose text is the given one. */
    static View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Clicks the view with the text, or the nearest parent of it that takes clicks. */
    static void click(View root, String text) throws InterruptedException {
        View v = byText(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on screen");
        while (!v.hasOnClickListeners() && !(v instanceof android.widget.CompoundButton) && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
        StartApp.settle(300);
    }

    /** Answers the latest dialog's question with the button of the text. */
    static void answer(String text) throws InterruptedException {
        Dialog d = ShadowDialog.getLatestDialog();
        click(d.getWindow().getDecorView(), text);
    }

    /** The stand-in's data as it stands. */
    String serverData() { return serverData(server); }

    static String serverData(NasemsServer server) {
        try {
            Field f = NasemsServer.class.getDeclaredField("dataFile");
            f.setAccessible(true);
            return Files.readString((Path) f.get(server));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in and opens Akce from the menu. */
    static Activity openAkce() throws Exception {
        Activity menu = StartApp.logIn();
        StartApp.settle(1000);
        click(menu.getWindow().getDecorView(), "AKCE");
        Activity akce = StartApp.follow(menu);
        StartApp.settle(1000);
        return akce;
    }

    /** Answers the ZOO trip "ZÚČASTNÍM SE" by bus and confirms; waits for the sync to store it. */
    Activity answerZoo(Activity akce) throws Exception {
        View root = akce.getWindow().getDecorView();
        click(root, "ZÚČASTNÍM SE");
        click(root, "Autobusem se třídou");
        click(root, "ODESLAT ODPOVĚĎ");
        answer("ANO");
        StartApp.startServices();
        StartApp.waitFor(() -> serverData().contains("{-}4{-}101{-}1{-}1{-}"));
        return akce;
    }

    @Test
    public void seedEventsShow() throws Exception {
        List<String> texts = StartApp.visibleTexts(openAkce());
        System.out.println("AKCE " + texts);
        assertTrue(texts.contains("Výlet do ZOO"));
        assertTrue(texts.contains("Vánoční besídka"));
        assertTrue(texts.contains("250 Kč"));
    }

    @Test
    public void answerShowsAsGivenAfterSync() throws Exception {
        Activity akce = answerZoo(openAkce());
        assertTrue(serverData().contains("attachments{-}Autobusem se třídou"));
        StartApp.waitFor(() -> StartApp.visibleTexts(akce).contains("UPRAVIT ODPOVĚĎ"));
        List<String> texts = StartApp.visibleTexts(akce);
        System.out.println("ANSWERED " + texts);
        assertTrue(texts.contains("Zúčastním se"));
        assertTrue(texts.contains("UPRAVIT ODPOVĚĎ"));
    }

    @Test
    public void editingChangesTheAnswer() throws Exception {
        Activity akce = answerZoo(openAkce());
        StartApp.waitFor(() -> StartApp.visibleTexts(akce).contains("UPRAVIT ODPOVĚĎ"));
        View root = akce.getWindow().getDecorView();
        click(root, "UPRAVIT ODPOVĚĎ");
        answer("ANO");
        click(root, "NEZÚČASTNÍM SE");
        click(root, "Dovezeme sami");
        click(root, "ODESLAT");
        answer("ANO");
        StartApp.startServices();
        StartApp.waitFor(() -> serverData().contains("{-}5{-}101{-}1{-}1{-}"));
        StartApp.waitFor(() -> StartApp.visibleTexts(akce).contains("Nezúčastním se"));
        List<String> texts = StartApp.visibleTexts(akce);
        System.out.println("EDITED " + texts);
        assertTrue(serverData().contains("attachments{-}Dovezeme sami"));
        assertTrue(texts.contains("Nezúčastním se"));
        assertTrue(texts.contains("Dovezeme sami"));
    }

    @Test
    public void deletingTheEditClearsIt() throws Exception {
        Activity akce = answerZoo(openAkce());
        StartApp.waitFor(() -> StartApp.visibleTexts(akce).contains("UPRAVIT ODPOVĚĎ"));
        View root = akce.getWindow().getDecorView();
        click(root, "UPRAVIT ODPOVĚĎ");
        answer("ANO");
        click(root, "SMAZAT");
        answer("ANO");
        List<String> texts = StartApp.visibleTexts(akce);
        System.out.println("DELETED " + texts);
        assertFalse(texts.contains("SMAZAT"));
        assertTrue(texts.contains("UPRAVIT ODPOVĚĎ"));
        assertTrue(texts.contains("Zúčastním se"));
    }

    @Test
    public void decliningTheQuestionSendsNothing() throws Exception {
        Activity akce = openAkce();
        View root = akce.getWindow().getDecorView();
        click(root, "ZÚČASTNÍM SE");
        click(root, "ODESLAT ODPOVĚĎ");
        answer("NE");
        StartApp.startServices();
        StartApp.settle(3000);
        assertFalse(serverData().contains("{-}4{-}101{-}1{-}1{-}"));
        assertTrue(StartApp.visibleTexts(akce).contains("ODESLAT ODPOVĚĎ"));
    }
}
