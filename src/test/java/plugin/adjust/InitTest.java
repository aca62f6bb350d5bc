/*
 * Checks that the Adjust plugin refuses calls made before adjust.init, then how init checks its
 * table, and finally starts Adjust and watches its log. Each test launches a new app whose
 * main.lua only requires the plugin, then drives it through CoronaApp.error and lua. CoronaRuntime
 * keeps each plugin's loader in a static map, created once per process, so state the plugin holds
 * can outlive a test. Name order runs the one test that starts Adjust after the two that need it
 * unstarted.
 */
package plugin.adjust;

import static com.sx.puzzingo.CoronaApp.await;
import static com.sx.puzzingo.CoronaApp.error;
import static com.sx.puzzingo.CoronaApp.launch;
import static com.sx.puzzingo.CoronaApp.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * What holds before Adjust is started, then its start; in name order, in a JVM of their own.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InitTest {

    @Test
    public void callsBeforeInitRaise() throws Exception {
        launch("adjust = require 'plugin.adjust'");
        // The same whole text is expected from each call below; all three get valid arguments, so
        // only the missing init can raise it.
        String message = "Adjust: You must call adjust.init(appToken, environment) before making any other calls to adjust.* plugin methods.";
        assertEquals(message, error("adjust.setEnabled(true)"));
        assertEquals(message, error("adjust.logEvent{token='ev1234'}"));
        assertEquals(message, error("adjust.logPurchase{token='pu5678', currency='EUR', amount=0.99}"));
    }

    @Test
    public void initRejectsBadParams() throws Exception {
        launch("adjust = require 'plugin.adjust'");
        assertEquals("adjust.init(params): params must be a table.", error("adjust.init('abcdefghijkl')"));
        // The token is taken from the field token, as the calls below show; here it is left out,
        // so the token check fails first.
        assertEquals("adjust.init(params): params.appToken must be a string value.",
                error("adjust.init{environment='ADJEnvironmentSandbox'}"));
        assertTrue(error("adjust.init{token='abcdefghijkl'}")
                .startsWith("adjust.init(params): params.environment must be a string value."));
        assertTrue(error("adjust.init{token='abcdefghijkl', environment='ADJEnvironmentStaging'}")
                .startsWith("adjust.init(params): params.environment is invalid."));
        // Only the start of these messages is compared, so whatever follows the colon may change
        // without failing the test.
        assertTrue(error("adjust.init{token='abcdefghijkl', environment='ADJEnvironmentSandbox', logLevel='ADJLogLevelLoud'}")
                .startsWith("adjust.init(params): params.logLevel - Valid log levels are:"));
        assertTrue(error("adjust.init{token='abcdefghijkl', environment='ADJEnvironmentSandbox', logLevel=7}")
                .startsWith("adjust.init(params): params.logLevel - there are 1>6 log levels."));
    }

    @Test
    public void initStartsAdjustWithTheLogLevelGivenByIndex() throws Exception {
        // A logLevel of index 0 is expected to give Adjust's verbose logging, which the log checks
        // below look for.
        launch("adjust = require 'plugin.adjust'\n"
                + "adjust.init{token='abcdefghijkl', environment='ADJEnvironmentSandbox', logLevel=0,"
                + " listener=function(event) got = event end}");
        // Launch has run main.lua and idled the main looper, so the listener must have set got by
        // now; a nil got would make this concatenation raise.
        assertEquals("adjust success init", lua("return got.name .. ' ' .. got.phase .. ' ' .. got.type"));
        // Adjust logs from a thread of its own, so this polls for up to ten seconds; the sandbox
        // notice is then checked once, with no further wait.
        assertTrue(await(() -> ShadowLog.getLogsForTag("Adjust").stream().anyMatch(item -> item.type == Log.VERBOSE)));
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(item -> item.msg.startsWith("SANDBOX: Adjust is running in Sandbox mode.")));
    }
}
