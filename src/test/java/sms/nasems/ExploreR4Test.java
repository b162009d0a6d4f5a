package sms.nasems;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nasemsserver.NasemsServer;

@RunWith(RobolectricTestRunner.class)
public class ExploreR4Test {
    NasemsServer server;
    @Before public void start() throws Exception { server = StartApp.startServer(); }
    @After public void stop() { server.stop(); }

    static View byText(View v, String t) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(t)) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { View r = byText(g.getChildAt(i), t); if (r != null) return r; }
        }
        return null;
    }

    void open(String title) throws Exception {
        Activity menu = StartApp.logIn();
        StartApp.settle(1000);
        View v = byText(menu.getWindow().getDecorView(), title.toUpperCase());
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        StartApp.settle(500);
        Activity a = StartApp.follow(menu);
        StartApp.settle(1500);
        StartApp.print(a);
    }

    @Test public void omluvenky() throws Exception { open("Omluvenky"); }
    @Test public void krouzky() throws Exception { open("Kroužky"); }
}
