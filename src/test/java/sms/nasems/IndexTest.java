package sms.nasems;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexTest extends StartApp.OnServer {
    @Test
    public void indexOpensTheMenuFromItsImageAndButton() throws Exception {
        StartApp.logIn();
        for (int id : new int[]{R.id.imageView3, R.id.imageButton4}) {
            Activity index = Robolectric.buildActivity(Index.class).setup().get();
            index.findViewById(id).performClick();
            assertTrue(StartApp.follow(index) instanceof menu);
        }
    }
}
