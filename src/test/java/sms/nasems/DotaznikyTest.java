package sms.nasems;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.model.Conversation;

@RunWith(RobolectricTestRunner.class)
public class DotaznikyTest extends StartApp.OnServer {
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
        Activity list = StartApp.open(menu, "DOTAZNÍKY");
        assertTrue(StartApp.visibleTexts(list).contains("ODPOVĚĎ SE NEPODAŘILO ODESLAT"));
        return list;
    }

    /** Taps the list's button, then ANO in the dialog it opens. */
    static void confirm(Activity list, String button) throws Exception {
        StartApp.click(list, button);
        StartApp.dialogClick("ANO");
    }

    @Test
    public void aFailedAnswerDeletedLeavesTheQuestionnaireToFillIn() throws Exception {
        Activity list = openWithAFailedAnswer();
        confirm(list, "SMAZAT");
        List<String> texts = StartApp.visibleTexts(list);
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
        assertTrue(texts.contains("ODESÍLÁ SE"));
        NasemsUtils.startDataLoad(list); // the sync service's tick
        StartApp.waitFor(() -> StartApp.visibleTexts(list).contains("DOTAZNÍK JE VYPLNĚN:"));
        texts = StartApp.visibleTexts(list);
        assertTrue(texts.contains("Zodpovězené dotazníky"));
        assertTrue(NasemsUtils.selectedChild.contacts.get(0).parts.get(1).label.equals("Více zeleniny"));
        assertTrue(NasemsUtils.selectedChild.contacts.get(0).parts.get(0).flags.get(1));
    }

    @Test
    public void listShowsTheSeedQuestionnaires() throws Exception {
        Activity shown = StartApp.openModule("DOTAZNÍKY");
        List<String> texts = StartApp.visibleTexts(shown);
        assertTrue(shown instanceof Dotazniky);
        assertTrue(texts.contains("Spokojenost se školní jídelnou"));
        assertTrue(texts.contains("Zájem o odpolední kroužky"));
    }

    @Test
    public void filledInAndSentShowsAsAnsweredAfterTheSync() throws Exception {
        Activity list = StartApp.openModule("DOTAZNÍKY");
        Activity form = StartApp.open(list, "VYPLNIT DOTAZNÍK");
        assertTrue(form instanceof DotaznikyOdpovedNew);
        StartApp.byText(form, "Docela").performClick();
        ((EditText) StartApp.byText(form, "")).setText("Více zeleniny");
        StartApp.tap(form.findViewById(R.id.textView15));
        StartApp.dialogClick("ODESLAT");
        Activity back = StartApp.follow(form);
        assertTrue(back instanceof Dotazniky);
        NasemsUtils.startDataLoad(back); // the sync service's tick
        StartApp.waitFor(() -> StartApp.visibleTexts(back).contains("DOTAZNÍK JE VYPLNĚN:"));
        List<String> texts = StartApp.visibleTexts(back);
        assertTrue(texts.contains("Zodpovězené dotazníky"));
        assertTrue(texts.contains("DOTAZNÍK JE VYPLNĚN:"));
        Activity answered = StartApp.open(back, "ZOBRAZIT DOTAZNÍK");
        texts = StartApp.visibleTexts(answered);
        assertTrue(texts.contains("Spokojenost se školní jídelnou"));
        assertTrue(texts.contains("Více zeleniny"));
        assertTrue(!StartApp.byText(answered, "Docela").isEnabled() && ((android.widget.RadioButton) StartApp.byText(answered, "Docela")).isChecked());
    }

    @Test
    public void thePagerFormStartsOnTheQuestionnaireItIsGiven() throws Exception {
        StartApp.logIn();
        StartApp.settle(500);
        Activity form = Robolectric.buildActivity(DotaznikyOdpoved.class,
                new Intent(RuntimeEnvironment.getApplication(), DotaznikyOdpoved.class).putExtra("Dotaznik", "0")).setup().get();
        StartApp.settle(500);
        List<String> texts = StartApp.visibleTexts(form);
        assertTrue(texts.contains("Spokojenost se školní jídelnou"));
    }
}
