package sms.nasems;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.model.Conversation;
import nasemsserver.NasemsServer;

@RunWith(RobolectricTestRunner.class)
public class DotaznikyTest {
    NasemsServer server;

    @Before
    public void start() throws Exception { server = StartApp.startServer(); }

    @After
    public void stop() { server.stop(); }

    /** The first view of the activity's window whose text is the given one. */
    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view, or the nearest parent that takes the tap. */
    static void click(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    static Activity openDotazniky() throws Exception {
        Activity menu = StartApp.logIn();
        StartApp.settle(1000);
        click(find(menu, "DOTAZNÍKY"));
        StartApp.settle(300);
        Activity shown = StartApp.follow(menu);
        StartApp.settle(500);
        return shown;
    }

    /**
     * The menu, with an answer to the first questionnaire that the app failed to send (filled in
     * on the form, kept among the child's pending answers as failed, saved), then the list.
     */
    static Activity openWithAFailedAnswer() throws Exception {
        Activity menu = StartApp.logIn();
        StartApp.settle(1000);
        Conversation survey = NasemsUtils.selectedChild.contacts.get(0);
        survey.parts.get(0).flags.set(1, true);
        survey.parts.get(1).label = "Více zeleniny";
        Conversation failed = new Conversation();
        failed.threadId = survey.threadId;
        failed.unread = NasemsUtils.generateUniqueId();
        failed.locked = true;
        NasemsUtils.selectedChild.oldContacts.add(failed);
        NasemsUtils.saveAllData(menu);
        click(find(menu, "DOTAZNÍKY"));
        StartApp.settle(300);
        Activity list = StartApp.follow(menu);
        StartApp.settle(500);
        System.out.println(list.getClass().getSimpleName() + " " + StartApp.visibleTexts(list));
        assertTrue(StartApp.visibleTexts(list).contains("ODPOVĚĎ SE NEPODAŘILO ODESLAT"));
        return list;
    }

    /** Taps the list's button, then ANO in the dialog it opens. */
    static void confirm(Activity list, String button) throws Exception {
        click(find(list, button));
        StartApp.settle(300);
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ANO"));
        StartApp.settle(300);
    }

    @Test
    public void aFailedAnswerDeletedLeavesTheQuestionnaireToFillIn() throws Exception {
        Activity list = openWithAFailedAnswer();
        confirm(list, "SMAZAT");
        List<String> texts = StartApp.visibleTexts(list);
        System.out.println(list.getClass().getSimpleName() + " " + texts);
        assertTrue(!texts.contains("ODPOVĚĎ SE NEPODAŘILO ODESLAT"));
        assertTrue(texts.indexOf("VYPLNIT DOTAZNÍK") < texts.indexOf("Zájem o odpolední kroužky"));
        assertTrue(NasemsUtils.selectedChild.oldContacts.isEmpty());
        assertTrue(NasemsUtils.selectedChild.contacts.get(0).parts.get(1).label.isEmpty());
    }

    @Test
    public void aFailedAnswerSentAgainShowsAsAnsweredAfterTheSync() throws Exception {
        Activity list = openWithAFailedAnswer();
        confirm(list, "ODESLAT");
        List<String> texts = StartApp.visibleTexts(list);
        System.out.println(list.getClass().getSimpleName() + " " + texts);
        assertTrue(texts.contains("ODESÍLÁ SE"));
        NasemsUtils.startDataLoad(list); // the sync service's tick
        StartApp.waitFor(() -> StartApp.visibleTexts(list).contains("DOTAZNÍK JE VYPLNĚN:"));
        texts = StartApp.visibleTexts(list);
        System.out.println(list.getClass().getSimpleName() + " " + texts);
        assertTrue(texts.contains("Zodpovězené dotazníky"));
        assertTrue(NasemsUtils.selectedChild.contacts.get(0).parts.get(1).label.equals("Více zeleniny"));
        assertTrue(NasemsUtils.selectedChild.contacts.get(0).parts.get(0).flags.get(1));
    }

    @Test
    public void listShowsTheSeedQuestionnaires() throws Exception {
        Activity shown = openDotazniky();
        List<String> texts = StartApp.visibleTexts(shown);
        System.out.println(shown.getClass().getSimpleName() + " " + texts);
        assertTrue(shown instanceof Dotazniky);
        assertTrue(texts.contains("Spokojenost se školní jídelnou"));
        assertTrue(texts.contains("Zájem o odpolední kroužky"));
    }

    @Test
    public void filledInAndSentShowsAsAnsweredAfterTheSync() throws Exception {
        Activity list = openDotazniky();
        click(find(list, "VYPLNIT DOTAZNÍK"));
        StartApp.settle(300);
        Activity form = StartApp.follow(list);
        StartApp.settle(500);
        System.out.println(form.getClass().getSimpleName() + " " + StartApp.visibleTexts(form));
        assertTrue(form instanceof DotaznikyOdpovedNew);
        find(form, "Docela").performClick();
        ((EditText) find(form, "")).setText("Více zeleniny");
        click(form.findViewById(R.id.textView15));
        StartApp.settle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(find(dialog.getWindow().getDecorView(), "ODESLAT"));
        StartApp.settle(300);
        Activity back = StartApp.follow(form);
        assertTrue(back instanceof Dotazniky);
        NasemsUtils.startDataLoad(back); // the sync service's tick
        StartApp.waitFor(() -> StartApp.visibleTexts(back).contains("DOTAZNÍK JE VYPLNĚN:"));
        List<String> texts = StartApp.visibleTexts(back);
        System.out.println(back.getClass().getSimpleName() + " " + texts);
        assertTrue(texts.contains("Zodpovězené dotazníky"));
        assertTrue(texts.contains("DOTAZNÍK JE VYPLNĚN:"));
        click(find(back, "ZOBRAZIT DOTAZNÍK"));
        StartApp.settle(300);
        Activity answered = StartApp.follow(back);
        StartApp.settle(500);
        texts = StartApp.visibleTexts(answered);
        System.out.println(answered.getClass().getSimpleName() + " " + texts);
        assertTrue(texts.contains("Spokojenost se školní jídelnou"));
        assertTrue(texts.contains("Více zeleniny"));
        assertTrue(!find(answered, "Docela").isEnabled() && ((android.widget.RadioButton) find(answered, "Docela")).isChecked());
    }

    @Test
    public void thePagerFormStartsOnTheQuestionnaireItIsGiven() throws Exception {
        StartApp.logIn();
        StartApp.settle(500);
        Activity form = Robolectric.buildActivity(DotaznikyOdpoved.class,
                new Intent(RuntimeEnvironment.getApplication(), DotaznikyOdpoved.class).putExtra("Dotaznik", "0")).setup().get();
        StartApp.settle(500);
        List<String> texts = StartApp.visibleTexts(form);
        System.out.println(form.getClass().getSimpleName() + " " + texts);
        assertTrue(texts.contains("Spokojenost se školní jídelnou"));
    }
}
