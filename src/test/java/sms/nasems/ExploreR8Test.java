package sms.nasems;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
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
public class ExploreR8Test {
    NasemsServer server;

    @Before
    public void start() throws Exception { server = StartApp.startServer(); }

    @After
    public void stop() { server.stop(); }

    static View byText(Activity a, String text) {
        List<TextView> views = new ArrayList<>();
        StartApp.collect(a.getWindow().getDecorView(), views);
        for (TextView v : views) {
            if (!v.getText().toString().trim().equals(text)) continue;
            View c = v;
            while (c != null && !c.isClickable()) c = (View) c.getParent();
            if (c != null) return c;
        }
        return null;
    }

    @Test
    public void explore() throws Exception {
        for (String name : new String[]{"JÍDELNÍČEK", "PLATBY", "INFO"}) {
            Activity menu = StartApp.logIn();
            StartApp.settle(1000);
            View b = name.equals("INFO") ? menu.findViewById(R.id.infobutton) : byText(menu, name);
            System.out.println("BUTTON " + name + " " + b);
            b.performClick();
            StartApp.settle(500);
            Activity shown = StartApp.follow(menu);
            StartApp.settle(1000);
            StartApp.print(shown);
            if (name.equals("PLATBY")) {
                View row = byText(shown, "Otevřít detail");
                row.performClick();
                StartApp.settle(500);
                Activity det = StartApp.follow(shown);
                StartApp.settle(500);
                StartApp.print(det);
            }
            if (name.equals("JÍDELNÍČEK")) {
                android.widget.TabHost th = shown.findViewById(R.id.tabhostjidelnicek);
                System.out.println("CURRENT " + th.getCurrentTab() + " " + ((TextView) shown.findViewById(R.id.spinner5)).getText());
                List<TextView> vs = new ArrayList<>();
                StartApp.collect(th.getCurrentView(), vs);
                for (TextView v : vs) System.out.println("   " + v.getText());
            }
        }
    }
}
