/*
 * Robolectric tests for LetvParser. get builds the shared parser only once the jar exists in the
 * app's luafiles folder, and txckey forwards its argument to QQVideo_Ckey of the loaded class.
 * Private fields are set by reflection.
 */
package cn.seldanix;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LetvParserTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final File mJar = new File("/data/data/" + mContext.getPackageName() + "/luafiles/android.jar");

    public static class FakeMain {
        public String QQVideo_Ckey(String vid) {
            return "ckey-" + vid;
        }
    }

    /**
     * Reads the field from LetvParser. A null object sets a static field, which is how tearDown
     * resets the shared instance.
     */
    private static void set(Object o, String name, Object value) throws Exception {
        Field f = LetvParser.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    @After
    public void tearDown() throws Exception {
        set(null, "instance", null);
        // Deletes the jar, then deletes each parent folder in turn, stopping at the first delete
        // that fails, such as a folder that is not empty.
        for (File f = mJar; f != null && f.delete(); f = f.getParentFile()) {
        }
    }

    @Test
    public void getMakesTheParserOnlyWithTheJar() throws Exception {
        // No jar yet, so get gives no parser.
        assertNull(LetvParser.get(mContext));
        mJar.getParentFile().mkdirs();
        assertTrue(mJar.createNewFile());
        LetvParser parser = LetvParser.get(mContext);
        assertNotNull(parser);
        // Once the parser is built, get ignores its context and returns the same instance.
        assertSame(parser, LetvParser.get(null));
        // this jar has no cn.seldanix.live.main: url falls back to its input
        assertEquals("http://le/1", parser.url("http://le/1"));
    }

    @Test
    public void txckeyCallsTheOneArgumentMethod() throws Exception {
        // With loadedClass and target replaced by FakeMain, txckey("v1") reaches QQVideo_Ckey and
        // returns "ckey-v1".
        LetvParser parser = new LetvParser(mContext, mJar.getPath());
        set(parser, "loadedClass", FakeMain.class);
        set(parser, "target", new FakeMain());
        assertEquals("ckey-v1", parser.txckey("v1"));
    }
}
