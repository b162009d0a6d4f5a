package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model.SessionRegistry;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends StartApp.OnServer {
    /** The menu grid's button labels, in order. */
    static List<String> buttons(Activity menu) {
        List<TextView> views = new ArrayList<>();
        StartApp.collect(menu.findViewById(R.id.LayoutMenu), views);
        List<String> out = new ArrayList<>();
        for (TextView v : views) if (!(v instanceof Button) && v.getText().length() > 0) out.add(v.getText().toString());
        return out;
    }

    /** The grid cell (the clickable column) whose label is text. */
    static ViewGroup cell(Activity menu, String text) {
        List<TextView> views = new ArrayList<>();
        StartApp.collect(menu.findViewById(R.id.LayoutMenu), views);
        for (TextView v : views)
            if (!(v instanceof Button) && v.getText().toString().equals(text))
                return (ViewGroup) v.getParent().getParent().getParent();
        throw new AssertionError("no button " + text + " in " + buttons(menu));
    }

    /** The drawable of the mark over the cell's icon (bell = unread, red = info, black = warning), or 0. */
    static int mark(Activity menu, String text) {
        ViewGroup rel = (ViewGroup) cell(menu, text).getChildAt(0);
        for (int i = 0; i < rel.getChildCount(); i++)
            if (rel.getChildAt(i) instanceof Button) return shadowOf(rel.getChildAt(i).getBackground()).getCreatedFromResId();
        return 0;
    }

    static final List<String> MODULES = Arrays.asList("OMLUVENKY", "NÁSTĚNKA", "ZPRÁVY", "JÍDELNÍČEK", "AKCE",
            "FOTOGALERIE", "KROUŽKY", "DOTAZNÍKY", "PLATBY", "DOCHÁZKA", "HODNOCENÍ", "NASTAVENÍ");

    @Test
    public void loginOpensTheMenuWithTheFirstChildsModules() throws Exception {
        Activity shown = StartApp.logIn();
        StartApp.settle(1000);
        assertTrue(shown instanceof menu);
        assertEquals("CH-1", NasemsUtils.selectedChild.name);
        assertEquals(MODULES, buttons(shown));
        // the first child has unread Akce and Zprávy notifications, none for Nástěnka
        assertEquals(R.drawable.bellwhitenew, mark(shown, "AKCE"));
        assertEquals(R.drawable.bellwhitenew, mark(shown, "ZPRÁVY"));
        assertEquals(0, mark(shown, "NÁSTĚNKA"));
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            assertNull("the menu is started once", next.getComponent()); // the menu's own permission request has none
    }

    /** Picks the second child in the menu's child picker. */
    static void pickSecondChild(Activity shown) throws InterruptedException {
        shown.findViewById(R.id.spinner).performClick();
        StartApp.settle(300);
        Dialog picker = ShadowDialog.getLatestDialog();
        List<TextView> options = new ArrayList<>();
        StartApp.collect(picker.getWindow().getDecorView(), options);
        List<TextView> rows = new ArrayList<>();
        for (TextView v : options) if (v.getText().toString().startsWith("MŠ Sluníčko")) rows.add(v);
        ((View) rows.get(1).getParent()).performClick();
        StartApp.settle(500);
    }

    @Test
    public void thePickerSwitchesToTheSecondChildsButtons() throws Exception {
        Activity shown = StartApp.logIn();
        StartApp.settle(1000);
        pickSecondChild(shown);
        assertEquals("CH-2", NasemsUtils.selectedChild.name);
        List<String> second = new ArrayList<>(MODULES);
        second.remove("KROUŽKY"); // his school offers no clubs
        assertEquals(second, buttons(shown));
        // the second child's own notifications: Nástěnka and Zprávy, not Akce
        assertEquals(R.drawable.bellwhitenew, mark(shown, "NÁSTĚNKA"));
        assertEquals(R.drawable.bellwhitenew, mark(shown, "ZPRÁVY"));
        assertEquals(R.drawable.cernyvykricnik2, mark(shown, "AKCE")); // no unread, an unanswered event
    }

    @Test
    public void aServerOutOfReachAfterTheLoginLeavesNoDataAndTheMenuReconnects() throws Exception {
        MainActivity login;
        synchronized (server) { // the stand-in holds its answer to the login back until the server is out of reach
            login = StartApp.enterLogin("novakova", "Tucnak2024");
            StartApp.waitFor(() -> Thread.getAllStackTraces().values().stream().anyMatch(s -> s.length > 0
                    && s[0].getClassName().equals(server.getClass().getName()) && s[0].getMethodName().equals("login")));
            System.setProperty("nasems.server", "http://127.0.0.1:1/");
        }
        StartApp.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity shown = StartApp.follow(login);
        StartApp.settle(1000);
        assertTrue(shown instanceof menu);
        assertEquals(0, SessionRegistry.states.size());
        List<String> texts = StartApp.visibleTexts(shown);
        assertTrue(texts.toString(), texts.contains("ZNOVU PŘIPOJIT"));

        System.setProperty("nasems.server", "http://127.0.0.1:" + server.port() + "/");
        shown.findViewById(R.id.buttonwarning).performClick();
        assertEquals("Požadavek na načtení dat se odesílá", ShadowToast.getTextOfLatestToast());
        StartApp.waitFor(() -> SessionRegistry.states.size() == 2);
        StartApp.settle(500);
        assertEquals(MODULES, buttons(shown));
    }

    @Test
    public void eachButtonOpensItsModule() throws Exception {
        StartApp.logIn();
        Map<String, Class<?>> target = new LinkedHashMap<>();
        target.put("OMLUVENKY", Omluvenky.class);
        target.put("NÁSTĚNKA", Nastenka.class);
        target.put("ZPRÁVY", Zpravy.class);
        target.put("JÍDELNÍČEK", Jidelnicek.class);
        target.put("AKCE", Akce.class);
        target.put("FOTOGALERIE", Foto.class); // the first child has several albums: the album list
        target.put("KROUŽKY", Krouzky.class);
        target.put("DOTAZNÍKY", Dotazniky.class);
        target.put("PLATBY", PlatbyMenu.class);
        target.put("DOCHÁZKA", Dochazka.class);
        target.put("HODNOCENÍ", Hodnoceni.class);
        target.put("NASTAVENÍ", Nastaveni.class);
        for (Map.Entry<String, Class<?>> e : target.entrySet()) {
            ActivityController<menu> c = Robolectric.buildActivity(menu.class).setup();
            StartApp.settle(200);
            cell(c.get(), e.getKey()).performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(e.getKey(), e.getValue().getName(), next.getComponent().getClassName());
            assertTrue(c.get().isFinishing());
        }
    }

    @Test
    public void theDrawerRowsShowTheirTitlesAndOpenTheirItem() throws Exception {
        Activity shown = StartApp.logIn();
        StartApp.settle(1000);
        ((SlidingDrawer) shown.findViewById(R.id.slidingDrawer)).open();
        StartApp.settle(300);
        String message = "Máte novou ZPRÁVU od učitelky s předmětem Pláštěnky na zítřek";
        List<String> rows = StartApp.texts(shown.findViewById(R.id.rel1));
        assertTrue(rows.toString(), rows.contains("Byla přidána nová AKCE Výlet do ZOO, přihlaste dítě do pátku.") && rows.contains(message));
        Activity conversation = StartApp.open(shown, message);
        assertTrue(conversation instanceof ZpravyDialog);
        assertTrue(StartApp.visibleTexts(conversation).contains("Děkujeme, přineseme."));
    }

    @Test
    public void theDrawerListsTheOngoingEventAndTheUpcomingOnesAfterIt() throws Exception {
        server.stop();
        server = StartApp.startServer(line -> !line.startsWith("tasks{-}Výlet do ZOO{-}") ? line
                : "tasks{-}Plavecký kurz{-}1{-}@mon-7 08:00:00{-}@mon+13 12:00:00{-}Bazén Podolí{-}0{-}{-}8:00{-}12:00{-}3{-}45{-}0{-}0{-}101{-}3{-}1{-}0\n" + line);
        Activity shown = StartApp.logIn();
        StartApp.settle(1000);
        List<String> rows = StartApp.texts(shown.findViewById(R.id.rel1));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.endsWith("Plavecký kurz")) && rows.stream().anyMatch(r -> r.endsWith("Výlet do ZOO")));
    }

    @Test
    public void hodnoceniShowsItsMarkAndTheEntries() throws Exception {
        Activity shown = StartApp.logIn();
        StartApp.settle(500);
        assertEquals(R.drawable.cervenyvykricnik2, mark(shown, "HODNOCENÍ"));
        cell(shown, "HODNOCENÍ").performClick();
        Activity hodnoceni = StartApp.follow(shown);
        StartApp.settle(500);
        assertTrue(hodnoceni instanceof Hodnoceni);
        String texts = StartApp.visibleTexts(hodnoceni).toString();
        assertTrue(texts, texts.contains("Adaptace ve třídě") && texts.contains("úroveň 2"));
        assertTrue(texts, texts.contains("Jemná motorika") && texts.contains("úroveň 1"));
        hodnoceni.findViewById(R.id.imageView2).performClick();
        assertTrue(StartApp.follow(hodnoceni) instanceof menu);
    }

    @Test
    public void aRelaunchOpensTheMenuFromTheSavedStateAndANewMessageReachesTheServer() throws Exception {
        StartApp.logIn();
        StartApp.settle(500);
        StartApp.freshProcess();
        Splash splash = StartApp.launch();
        StartApp.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity shown = StartApp.follow(splash);
        assertTrue(shown instanceof menu);
        // the saved state holds the parent's name and the evaluations: no name banner, Hodnoceni lists them
        assertFalse(StartApp.visibleTexts(shown).contains("Prosíme vyplňte Vaše jméno v Nastavení aplikace"));
        Activity hodnoceni = StartApp.open(shown, "HODNOCENÍ");
        assertTrue(StartApp.visibleTexts(hodnoceni).toString().contains("Adaptace ve třídě"));
        Activity dialog = StartApp.open(StartApp.open(StartApp.open(hodnoceni, R.id.imageView2), "ZPRÁVY"), "Pláštěnky na zítřek");
        ((EditText) dialog.findViewById(R.id.editText2)).setText("Po restartu přineseme holinky.");
        dialog.findViewById(R.id.imageButton3).performClick();
        StartApp.startServices();
        StartApp.waitFor(() -> NasemsUtils.selectedChild.marks.isEmpty() && !NasemsUtils.busy2); // the sync has ended
        assertTrue(StartApp.serverData(server).contains("Po restartu přineseme holinky."));
        assertEquals(Color.WHITE, ZpravyTest.textColor(dialog, "Po restartu přineseme holinky.")); // sent, the server's copy
    }
}
