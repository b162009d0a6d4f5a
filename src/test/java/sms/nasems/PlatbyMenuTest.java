package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatbyMenuTest extends StartApp.OnServer {
    /** The screen's texts, with the Czech number grouping (a no-break space) as a plain space. */
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (String t : StartApp.visibleTexts(a)) out.add(t.replaceAll("\\h", " "));
        return out;
    }

    @Test
    public void showsTheSeedPaymentsWithTheirTotals() throws Exception {
        Activity shown = StartApp.openModule("PLATBY");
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
        server = StartApp.startServer(line -> line.startsWith("alerts{-}1{-}101{-}")
                ? line.replace("{-}101{-}-750{-}", "{-}201{-}-500{-}").replace("P0101", "P0103") + "\n" + line
                : line.equals("slots{-}101{-}0{-}Eliška") ? line + "\nslots{-}201{-}0{-}Tomáš" : line);

        Activity shown = StartApp.openModule("PLATBY");
        List<String> both = texts(shown);
        assertTrue(both.toString(), both.containsAll(List.of("ELIŠKA", "TOMÁŠ", "Máte 3 neuhrazené platby", "Máte 2 neuhrazené platby", "1 020 Kč")));
        StartApp.byText(shown, "TOMÁŠ").performClick();
        StartApp.settle(200);
        List<String> eliska = texts(shown);
        assertTrue(eliska.toString(), eliska.containsAll(List.of("Máte 2 neuhrazené platby", "750 Kč", "1 020 Kč")));
        assertTrue(eliska.toString(), !eliska.contains("Máte 3 neuhrazené platby"));
    }

    @Test
    public void aRowOpensThatPayment() throws Exception {
        Activity shown = StartApp.openModule("PLATBY");
        Activity detail = StartApp.open(shown, "STRAVNÉ");
        assertTrue(detail instanceof Platby);
        List<String> texts = texts(detail);
        assertTrue(texts.toString(), texts.containsAll(List.of("Stravné – prosinec", "Dítě: Eliška", "K úhradě: 1 020 Kč",
                "Číslo účtu: 123456789/0800", "Variabilní symbol: 20260102")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Splatnost: ")));
    }
}
