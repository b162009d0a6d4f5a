package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import app.model.SavedState2;
import app.model.SessionRegistry;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

    /** What a restart needs comes back from data.dat: the account, its key, the pairing, the children and the one chosen. */
    @Test
    public void aRestartReadsBackTheAccountAndTheChosenChild() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        StartApp.freshProcess();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        for (String name : new String[] {"CH-1", "CH-2"}) {
            SavedState2 child = new SavedState2();
            child.name = name;
            SessionRegistry.states.add(child);
        }
        NasemsUtils.selectedChild = SessionRegistry.states.get(1);
        NasemsUtils.accountName = "ACC-1001";
        NasemsUtils.keyPair = pair;
        NasemsUtils.paired = true;
        NasemsUtils.saveAllData(app);

        StartApp.freshProcess();
        NasemsUtils.loadAppState(app);
        assertEquals("ACC-1001", NasemsUtils.accountName);
        assertEquals(pair.getPublic(), NasemsUtils.keyPair.getPublic());
        assertEquals(pair.getPrivate(), NasemsUtils.keyPair.getPrivate());
        assertTrue(NasemsUtils.paired);
        assertEquals(2, SessionRegistry.states.size());
        assertEquals("CH-2", NasemsUtils.selectedChild.name);
    }
}
