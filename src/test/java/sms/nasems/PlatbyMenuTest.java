package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import nasemsserver.NasemsServer;

@RunWith(RobolectricTestRunner.class)
public class PlatbyMenuTest {
    NasemsServer server;

    @Before
    public void start() throws Exception { server = StartApp.startServer(); }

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
    public void pickingAChildChangesThePayments() throws Exception {
        // An account that holds both children: Eliška's record also lists Tomáš and his school fee.
        server.stop();
        Path data = Files.createTempDirectory("nasems").resolve("data.txt");
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/data.txt"))) {
            if (line.startsWith("alerts{-}1{-}101{-}")) lines.add(line.replace("{-}101{-}-750{-}", "{-}201{-}-500{-}").replace("P0101", "P0103"));
            lines.add(line);
            if (line.equals("slots{-}101{-}0{-}Eliška")) lines.add("slots{-}201{-}0{-}Tomáš");
        }
        Files.write(data, lines);
        server = new NasemsServer(data, 0).start();
        System.setProperty("nasems.server", "http://127.0.0.1:" + server.port() + "/");

        Activity shown = JidelnicekTest.open("PLATBY");
        List<String> both = texts(shown);
        assertTrue(both.toString(), both.containsAll(List.of("ELIŠKA", "TOMÁŠ", "Máte 3 neuhrazené platby", "Máte 2 neuhrazené platby", "1 020 Kč")));
        List<TextView> views = new ArrayList<>();
        StartApp.collect(shown.getWindow().getDecorView(), views);
        for (TextView v : views) if (v.getText().toString().equals("TOMÁŠ")) v.performClick();
        StartApp.settle(200);
        List<String> eliska = texts(shown);
        assertTrue(eliska.toString(), eliska.containsAll(List.of("Máte 2 neuhrazené platby", "750 Kč", "1 020 Kč")));
        assertTrue(eliska.toString(), !eliska.contains("Máte 3 neuhrazené platby"));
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
