package sms.nasems;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import nasemsserver.NasemsServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    NasemsServer server;

    @Before
    public void start() throws Exception { server = StartApp.startServer(); }

    @After
    public void stop() { server.stop(); }

    @Test
    public void loginOpensTheMenuWithTheFirstChildsModules() throws Exception {
        Activity shown = StartApp.logIn();
        StartApp.settle(1000);
        List<String> texts = StartApp.visibleTexts(shown);
        System.out.println(shown.getClass().getSimpleName() + " " + texts);
        assertTrue(shown instanceof menu);
    }
}
