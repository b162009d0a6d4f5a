package sms.nasems;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KontaktyTest extends StartApp.OnServer {
    /** The link targets in the text of the screen's view that shows exactly the given text. */
    static List<String> links(Activity a, String text) {
        List<TextView> views = new ArrayList<>();
        StartApp.collect(a.getWindow().getDecorView(), views);
        List<String> out = new ArrayList<>();
        for (TextView v : views) {
            if (!v.getText().toString().trim().equals(text) || !(v.getText() instanceof Spanned)) continue;
            Spanned s = (Spanned) v.getText();
            for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) out.add(span.getURL());
        }
        return out;
    }

    @Test
    public void theInfoButtonShowsTheSchoolsContactsWithLinks() throws Exception {
        Activity menu = StartApp.logIn();
        StartApp.settle(500);
        Activity shown = StartApp.open(menu, R.id.infobutton);
        assertTrue(shown instanceof Kontakty);
        List<String> texts = StartApp.visibleTexts(shown);
        assertTrue(texts.toString(), texts.containsAll(List.of("MŠ Sluníčko, Berušky", "Kancelář školy", "241 000 111",
                "Třída Berušky", "777 123 450", "Ředitelka", "reditelka@slunicko.example")));
        assertTrue(links(shown, "241 000 111").toString(), links(shown, "241 000 111").get(0).startsWith("tel:"));
        assertTrue(links(shown, "reditelka@slunicko.example").get(0).startsWith("mailto:reditelka@slunicko.example"));
    }
}
