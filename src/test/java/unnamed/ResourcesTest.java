package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Texts and settings come from the resource files, general ones and per community. */
public class ResourcesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("src/main/jad/Main.jad");
    }

    @Test
    public void textsAndSettingsLoadGenerallyAndPerCommunity() {
        int msn = AppController2.msnIndex;
        assertEquals("MSN", ConfigManager.getCommunityName(msn));
        assertEquals("Messenger", Strings.get(-1, 54));
        assertEquals("MSN", Strings.get(msn, 54));
        assertEquals("http://127.0.0.1:18080/login",
                ConfigManager.getInstance().getCommunityString(msn, "loginURL", null));
        assertTrue(ConfigManager.getEnabledCommunityCount() >= 2);
    }
}
