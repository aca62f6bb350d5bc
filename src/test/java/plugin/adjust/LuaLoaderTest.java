/*
 * Exercises the Adjust plugin's calls once it is started: enabling, events, purchases, the
 * lifecycle and parameter checks. Before each test a new app runs adjust.init with the log level
 * given by name. Effects are then read from Adjust itself or from the lines Adjust logs under its
 * tag. Both are polled with CoronaApp.await, because the SDK does its work on a thread of its own.
 */
package plugin.adjust;

import static com.sx.puzzingo.CoronaApp.await;
import static com.sx.puzzingo.CoronaApp.error;
import static com.sx.puzzingo.CoronaApp.launch;
import static com.sx.puzzingo.CoronaApp.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.ansca.corona.CoronaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The calls after adjust.init; the first test to run starts Adjust, at the log level given by name.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /**
     * Kept so that a test can pause and resume the app that the setup launched.
     */
    private ActivityController<CoronaActivity> activity;

    @Before
    public void launchApp() throws Exception {
        activity = launch("adjust = require 'plugin.adjust'\n"
                + "adjust.init{token='abcdefghijkl', environment='ADJEnvironmentSandbox', logLevel='ADJLogLevelVerbose'}");
    }

    /**
     * Polls for up to ten seconds for any Adjust log line that contains the text anywhere in it,
     * not only at its start.
     */
    private static boolean logged(String text) throws InterruptedException {
        return await(() -> ShadowLog.getLogsForTag("Adjust").stream().anyMatch(item -> item.msg.contains(text)));
    }

    @Test
    public void setEnabledTurnsAdjustOffAndOn() throws Exception {
        // Here lua gives back "nil", which is ignored. The effect is read from Adjust and polled,
        // since it may land after lua returns.
        lua("adjust.setEnabled(false)");
        assertTrue(await(() -> !Adjust.isEnabled()));
        lua("adjust.setEnabled(true)");
        assertTrue(await(Adjust::isEnabled));
    }

    @Test
    public void logEventBuildsAnEventPackage() throws Exception {
        lua("adjust.logEvent{token='ev1234'}");
        // The event token shows in the log quoted right after the word event, and the whole
        // fragment must match.
        assertTrue(logged("(event'ev1234')"));
    }

    @Test
    public void logPurchaseBuildsAnEventWithRevenue() throws Exception {
        lua("adjust.logPurchase{token='pu5678', currency='EUR', amount=0.99, transactionId='t-1', receipt='r-1'}");
        // An amount of 0.99 shows in the log as 0.99000 beside its currency. The transactionId and
        // receipt are passed, but they are not part of the matched text.
        assertTrue(logged("(event(0.99000 EUR, 'pu5678'))"));
    }

    @Test
    public void logPurchaseTakesTransactionIdAndReceiptAsOptional() throws Exception {
        lua("adjust.logPurchase{token='pu0000', currency='USD', amount=2}");
        // An integer amount is taken too: amount 2 is logged as 2.00000 USD.
        assertTrue(logged("(event(2.00000 USD, 'pu0000'))"));
    }

    @Test
    public void suspendAndResumeReachAdjust() throws Exception {
        // A pause makes CoronaActivity tell its listeners that the runtime is suspended, and a
        // resume after it that the runtime is resumed. The plugin is expected to pass these on as
        // the end and start of a subsession.
        activity.pause();
        assertTrue(logged("Subsession end"));
        activity.resume();
        assertTrue(logged("Subsession start"));
    }

    @Test
    public void callsRejectBadParams() throws Exception {
        // Each call breaks exactly one rule and keeps the fields before it valid, so each message
        // shows which check comes first; the texts must match whole.
        assertEquals("adjust.setEnabled(isEnabled): isEnabled must be a boolean value.", error("adjust.setEnabled('yes')"));
        assertEquals("adjust.logEvent(eventName, params): params must be a table.", error("adjust.logEvent('ev1234')"));
        assertEquals("adjust.logEvent(eventName, params): params.token must be a string value.", error("adjust.logEvent{}"));
        assertEquals("adjust.logPurchase(params): params must be a table.", error("adjust.logPurchase('pu5678')"));
        assertEquals("adjust.logPurchase(params): params.token must be a string value.",
                error("adjust.logPurchase{currency='EUR', amount=0.99}"));
        assertEquals("adjust.logPurchase(params): params.currency must be a string value.",
                error("adjust.logPurchase{token='pu5678', amount=0.99}"));
        assertEquals("adjust.logPurchase(params): params.amount must be a number value.",
                error("adjust.logPurchase{token='pu5678', currency='EUR', amount='lots'}"));
        assertEquals("adjust.logPurchase(params): params.transactionId must be a string value.",
                error("adjust.logPurchase{token='pu5678', currency='EUR', amount=0.99, transactionId={}}"));
        assertEquals("adjust.logPurchase(params): params.receipt must be a string value.",
                error("adjust.logPurchase{token='pu5678', currency='EUR', amount=0.99, receipt=true}"));
    }
}
