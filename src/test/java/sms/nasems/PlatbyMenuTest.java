package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import nasemsserver.NasemsServer;

@RunWith(RobolectricTestRunner.class)
public class PlatbyMenuTest {
    NasemsServer server;

    @Before
    public void start() throws Exception {
        server = StartApp.startServer();
        NasemsUtils.currentStr = ""; // a new process has no search to restore
    }

    /** The screen's texts, with the Czech number grouping (a no-break space) as a plain space. */
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (String t : StartApp.visibleTexts(a)) out.add(t.replaceAll("\\h", " "));
        return out;
    }

    @After
    public void stop() { server.stop(); }

    @Test
    public void showsTheSeedPaymentsWithTheirTotals() throws Exception {
        Activity shown = JidelnicekTest.open("PLATBY");
        List<String> texts = texts(shown);
        assertTrue(shown instanceof PlatbyMenu);
        assertEquals(List.of("Máte 2 neuhrazené platby",
                "Upozornění: platba je vedena jako neuhrazená, dokud nedojde k zaevidování ze strany MŠ.",
                "K ÚHRADĚ:", "750 Kč", "Otevřít detail", "ŠKOLNÉ",
                "K ÚHRADĚ:", "1 020 Kč", "Otevřít detail", "STRAVNÉ"), texts);
    }

    @Test
    public void searchingNarrowsThePayments() throws Exception {
        Activity shown = JidelnicekTest.open("PLATBY");
        ((EditText) shown.findViewById(R.id.spinner7)).setText("stravné");
        StartApp.settle(200);
        List<String> texts = texts(shown);
        assertTrue(texts.toString(), texts.contains("1 020 Kč") && texts.contains("Máte 1 neuhrazenou platbu"));
        assertTrue(texts.toString(), !texts.contains("750 Kč") && !texts.contains("ŠKOLNÉ"));
    }

    @Test
    public void aRowOpensThatPayment() throws Exception {
        Activity shown = JidelnicekTest.open("PLATBY");
        List<TextView> views = new ArrayList<>();
        StartApp.collect(shown.getWindow().getDecorView(), views);
        View row = null;
        for (TextView v : views) if (v.getText().toString().equals("STRAVNÉ")) row = v;
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        StartApp.settle(300);
        Activity detail = StartApp.follow(shown);
        StartApp.settle(300);
        assertTrue(detail instanceof Platby);
        List<String> texts = texts(detail);
        assertTrue(texts.toString(), texts.containsAll(List.of("Stravné – prosinec", "Dítě: Eliška", "K úhradě: 1 020 Kč",
                "Číslo účtu: 123456789/0800", "Variabilní symbol: 20260102")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Splatnost: ")));
    }
}
