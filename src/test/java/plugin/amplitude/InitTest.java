/*
 * Checks the Amplitude plugin before and at amplitude.init. Every other call must raise until init
 * has run, init must check its table, and a good init must reach the SDK with the user id. By name
 * order, the last test is the only one that initialises, so the first two see the plugin untouched
 * even though its loader lives for the whole process.
 */
package plugin.amplitude;

import static com.sx.puzzingo.CoronaApp.error;
import static com.sx.puzzingo.CoronaApp.launch;
import static com.sx.puzzingo.CoronaApp.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ansca.corona.CoronaActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What holds before the client is initialised, then its init; in name order, in a JVM of their own.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InitTest {

    @Test
    public void callsBeforeInitRaise() throws Exception {
        launch("amplitude = require 'plugin.amplitude'");
        // Each call gets arguments that would pass its own checks, so only the missing init is
        // left to reject it.
        String[] calls = {"optOut(true)", "logEvent{name='level_start'}",
                "logPurchase{productName='coins', amount=0.99, quantity=1}", "setUserProperties{{key='team', value='red'}}",
                "setUserProperty{key='level', value=3}", "setUserPropertyOnce{key='first_level', value=1}",
                "unsetUserProperty{'team'}", "addUserProperty{key='games', value=1}"};
        for (String call : calls) {
            // The call text is the assertion's message, naming the call that failed; only the end
            // of the error is compared.
            assertTrue(call, error("amplitude." + call).endsWith(
                    "You must call amplitude.init(params) once, before making calls to any other amplitude function."));
        }
    }

    @Test
    public void initRejectsBadParams() throws Exception {
        launch("amplitude = require 'plugin.amplitude'");
        assertEquals("amplitude.init(params): params must be a table.", error("amplitude.init('0123456789abcdef')"));
        assertEquals("amplitude.init(params): params.apiKey must be a string value.", error("amplitude.init{userId='player-1'}"));
        // userId may be left out, as the other test class does, but if it is given it must be a
        // string.
        assertEquals("amplitude.init(params): params.userId must be a string value.",
                error("amplitude.init{apiKey='0123456789abcdef', userId={}}"));
    }

    @Test
    public void initStartsTheClientWithSessionsForegroundTrackingAndTheUserId() throws Exception {
        ActivityController<CoronaActivity> activity = launch("amplitude = require 'plugin.amplitude'\n"
                + "amplitude.init{apiKey='0123456789abcdef', userId='player-1', listener=function(event) got = event end}");
        assertEquals("amplitude success init", lua("return got.name .. ' ' .. got.phase .. ' ' .. got.type"));
        // CoronaActivity reports a resume only after a pause, so both are needed for the runtime
        // to pass suspend and resume on. A session_start row carrying user_id player-1 is then
        // awaited in the SDK's database.
        activity.pause();
        activity.resume();
        assertTrue(LuaLoaderTest.stored(RuntimeEnvironment.getApplication(), "events",
                "\"event_type\":\"session_start\"", "\"user_id\":\"player-1\""));
    }
}
