package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.model.MessageItem;
import app.model.ThreadGroup;
import nasemsserver.NasemsServer;

/** The messages module as a user runs it from the menu, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZpravyTest {
    NasemsServer server;

    @Before
    public void start() throws Exception { server = StartApp.startServer(); }

    @After
    public void stop() { server.stop(); }

    /** The shown view with exactly this text. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static int textColor(Activity activity, String text) {
        return ((TextView) find(activity.getWindow().getDecorView(), text)).getCurrentTextColor();
    }

    /** Clicks the text, or the nearest parent that takes the click, and opens what it asks for. */
    static Activity click(Activity activity, String text) throws InterruptedException {
        View v = find(activity.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        StartApp.settle(300);
        Activity next = StartApp.follow(activity);
        StartApp.settle(300);
        return next;
    }

    /** Starts the sync service the app asked for (NaseMS, whose timer syncs), as the host would. */
    static Activity openZpravy() throws InterruptedException {
        Activity menu = StartApp.logIn();
        StartApp.settle(500);
        return click(menu, "ZPRÁVY");
    }

    @Test
    public void listShowsTheSeedConversations() throws Exception {
        Activity list = openZpravy();
        List<String> texts = StartApp.visibleTexts(list);
        System.out.println(texts);
        assertTrue(list instanceof Zpravy);
        assertTrue(texts.contains("Pláštěnky na zítřek"));
        assertTrue(texts.contains("Děkujeme, přineseme."));
        assertTrue(texts.contains("Fotografování třídy"));
    }

    @Test
    public void replyReachesTheStandInAndIsShownAfterTheSync() throws Exception {
        Activity dialog = click(openZpravy(), "Pláštěnky na zítřek");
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
        System.out.println(StartApp.visibleTexts(dialog));
        ThreadGroup conversation = NasemsUtils.selectedChild.links.stream().filter(g -> g.groupName.equals("Z11")).findFirst().get();
        MessageItem last = conversation.items.get(conversation.items.size() - 1);
        assertEquals("Vezmeme i rukavice.", last.text); // the stand-in's copy
        assertEquals(Color.WHITE, textColor(dialog, "Vezmeme i rukavice.")); // sent
    }

    @Test
    public void newMessageStartsAConversation() throws Exception {
        Activity create = click(openZpravy(), "NOVÁ ZPRÁVA");
        assertTrue(create instanceof ZpravyCreate);
        System.out.println(StartApp.visibleTexts(create));
        ((EditText) create.findViewById(R.id.editText3)).setText("Vyzvednutí v pátek");
        ((EditText) create.findViewById(R.id.editText4)).setText("V pátek Elišku vyzvedne babička.");
        create.findViewById(R.id.lyoutzpravynovabuttonodeslat).performClick();
        StartApp.settle(300);
        Activity list = StartApp.follow(create);
        StartApp.settle(300);
        assertTrue(list instanceof Zpravy);
        System.out.println(StartApp.visibleTexts(list));
        assertTrue(StartApp.visibleTexts(list).contains("Vyzvednutí v pátek"));

        StartApp.startServices();
        StartApp.waitFor(() -> NasemsUtils.selectedChild.bookmarks.isEmpty());
        System.out.println(StartApp.visibleTexts(list));
        assertTrue(NasemsUtils.selectedChild.links.stream().anyMatch(g -> g.recipient.equals("Vyzvednutí v pátek") && g.reference.equals("1")));
        assertTrue(StartApp.visibleTexts(list).contains("Vyzvednutí v pátek"));
    }
}
