/*
 * Exercises the Amplitude plugin's calls after init and reads their results back from the SQLite
 * database that the SDK writes. Before each test a new app runs amplitude.init with only an
 * apiKey. Events go to the table events and user property changes to identifys; each row's event
 * column holds JSON text, which the tests match by substring. stored polls for a matching row,
 * while storedNow looks once, for rows that must never appear. All queries go to the first test's
 * context, held in initialised.
 */
package plugin.amplitude;

import static com.sx.puzzingo.CoronaApp.await;
import static com.sx.puzzingo.CoronaApp.error;
import static com.sx.puzzingo.CoronaApp.launch;
import static com.sx.puzzingo.CoronaApp.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.amplitude.api.Amplitude;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The calls after amplitude.init, here without the optional userId. The first test to run
 * initialises the client, which keeps that test's context, and so its database, for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /**
     * Set by the first test and never replaced, because the initialised client goes on writing to
     * that context's database for the rest of the JVM.
     */
    private static Context initialised;

    @Before
    public void launchApp() throws Exception {
        // Only the first test's application is kept; later tests open the same database file
        // through it.
        if (initialised == null) {
            initialised = RuntimeEnvironment.getApplication();
        }
        launch("amplitude = require 'plugin.amplitude'\n"
                + "amplitude.init{apiKey='0123456789abcdef'}");
    }

    /**
     * Waits for a row of a table (events or identifys) of the SDK's database in the context that
     * holds all the parts.
     */
    static boolean stored(Context context, String table, String... parts) throws InterruptedException {
        // Polls through CoronaApp.await, so it gives false only after ten seconds with no such
        // row.
        return await(() -> storedNow(context, table, parts));
    }

    /** Whether such a row is there now: for a row that must not come, once a later one has. */
    private static boolean storedNow(Context context, String table, String... parts) {
        // A row matches when it contains every part as a substring. With no parts any row matches,
        // and an empty table matches nothing.
        return rows(context, table).stream().anyMatch(row -> Arrays.stream(parts).allMatch(row::contains));
    }

    private static List<String> rows(Context context, String table) {
        List<String> rows = new ArrayList<>();
        // The SDK's database is looked up under the name com.amplitude.api in the context's
        // database directory.
        File path = context.getDatabasePath("com.amplitude.api");
        // Before the SDK has made the file there is nothing to read, so the list stays empty.
        if (path.exists()) {
            // The database is opened read-only for each query and closed along with its cursor by
            // the try block. The table name goes into the SQL as it is, and here it is only ever
            // events or identifys.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = db.rawQuery("SELECT event FROM " + table, null)) {
                while (cursor.moveToNext()) {
                    rows.add(cursor.getString(0));
                }
            } catch (SQLiteException stillBeingCreated) {
                // The SDK has made the file but not yet its tables: no rows yet.
            }
        }
        return rows;
    }

    @Test
    public void optOutStopsAndRestartsTracking() throws Exception {
        // Opting out is awaited through the client itself, since it may take effect after lua
        // returns.
        lua("amplitude.optOut(true)");
        assertTrue(await(Amplitude.getInstance()::isOptedOut));
        // This event is logged while opted out and must never be stored.
        lua("amplitude.logEvent{name='while_opted_out'}");
        lua("amplitude.optOut(false)");
        lua("amplitude.logEvent{name='after_opting_in'}");
        // The later event is awaited first, so the earlier one, had it been kept, would be stored
        // by now. That makes a single look with storedNow afterwards enough.
        assertTrue(stored(initialised, "events", "\"event_type\":\"after_opting_in\""));
        assertFalse(Amplitude.getInstance().isOptedOut());
        assertFalse(storedNow(initialised, "events", "while_opted_out"));
    }

    @Test
    public void logEventStoresTheEventWithItsProperties() throws Exception {
        // properties is a list of key/value pairs that becomes one JSON object, in the given
        // order; the value '3' stays a string.
        lua("amplitude.logEvent{name='level_start', properties={{key='level', value='3'}, {key='mode', value='hard'}}}");
        assertTrue(stored(initialised, "events", "\"event_type\":\"level_start\"",
                "\"event_properties\":{\"level\":\"3\",\"mode\":\"hard\"}"));
    }

    @Test
    public void optionalFieldsMayBeLeftOut() throws Exception {
        lua("amplitude.logEvent{name='game_over'}");
        // When properties is left out, it is stored as an empty object.
        assertTrue(stored(initialised, "events", "\"event_type\":\"game_over\"", "\"event_properties\":{}"));
        lua("amplitude.logPurchase{productName='gems', amount=4.99, quantity=1}");
        // Without a receipt the purchase still stores productId, quantity and price, in that
        // order.
        assertTrue(stored(initialised, "events", "\"productId\":\"gems\",\"quantity\":1,\"price\":4.99"));
    }

    @Test
    public void logPurchaseLogsRevenue() throws Exception {
        lua("amplitude.logPurchase{productName='coins', amount=0.99, quantity=2, receipt='r-1'}");
        // The price stored is the amount as given, 0.99, not multiplied by the quantity of 2, and
        // the event type is revenue_amount.
        assertTrue(stored(initialised, "events", "\"event_type\":\"revenue_amount\"",
                "\"productId\":\"coins\",\"quantity\":2,\"price\":0.99"));
    }

    @Test
    public void setUserPropertiesSetsThemInOneIdentify() throws Exception {
        lua("amplitude.setUserProperties{{key='team', value='red'}, {key='stars', value=12}}");
        // Both pairs land under one $set in a single identify row. The number 12 is stored
        // unquoted and red as a string.
        assertTrue(stored(initialised, "identifys", "\"user_properties\":{\"$set\":{\"team\":\"red\",\"stars\":12}}"));
    }

    @Test
    public void setUserPropertySetsIt() throws Exception {
        lua("amplitude.setUserProperty{key='level', value=3}");
        assertTrue(stored(initialised, "identifys", "\"user_properties\":{\"$set\":{\"level\":3}}"));
    }

    @Test
    public void setUserPropertyRejectsAMissingKeyOrValue() throws Exception {
        // The expected texts are compared whole, spelling included, so any change to a message's
        // wording breaks these assertions.
        assertEquals("aplitude.setUserProperty(params): params.value must be either a string or number value.",
                error("amplitude.setUserProperty{key='level'}"));
        assertEquals("aplitude.setUserProperty(params): params.key must be a string value.",
                error("amplitude.setUserProperty{value=3}"));
        lua("amplitude.setUserProperty{key='team', value='red'}");
        assertTrue(stored(initialised, "identifys", "\"user_properties\":{\"$set\":{\"team\":\"red\"}}"));
        // The rejected call with key level must have stored nothing. The accepted call after it is
        // awaited first, so this single look comes late enough.
        assertFalse(storedNow(initialised, "identifys", "\"level\":0"));
    }

    @Test
    public void setUserPropertyOnceSetsItOnce() throws Exception {
        lua("amplitude.setUserPropertyOnce{key='first_level', value=1}");
        assertTrue(stored(initialised, "identifys", "\"user_properties\":{\"$setOnce\":{\"first_level\":1}}"));
    }

    @Test
    public void unsetUserPropertyUnsetsEachKey() throws Exception {
        lua("amplitude.unsetUserProperty{'team', 'stars'}");
        // Each key gets its own identify row with "-" as its value, so two rows are awaited rather
        // than one row holding both keys.
        assertTrue(stored(initialised, "identifys", "\"user_properties\":{\"$unset\":{\"team\":\"-\"}}"));
        assertTrue(stored(initialised, "identifys", "\"user_properties\":{\"$unset\":{\"stars\":\"-\"}}"));
    }

    @Test
    public void addUserPropertyAddsTheNumber() throws Exception {
        lua("amplitude.addUserProperty{key='games', value=1}");
        // The value 1 goes under $add as a number.
        assertTrue(stored(initialised, "identifys", "\"user_properties\":{\"$add\":{\"games\":1}}"));
    }

    @Test
    public void eventCallsRejectBadParams() throws Exception {
        assertEquals("amplitudePlugin::optOut(shouldOptOut): shouldOptOut must be a boolean value.", error("amplitude.optOut('yes')"));
        assertEquals("amplitude.logEvent(params): params must be a table.", error("amplitude.logEvent('level_start')"));
        assertEquals("aplitude.logEvent(params): params.name must be a string value.", error("amplitude.logEvent{}"));
        assertEquals("amplitude.logEvent(params): params.properties must be a table.",
                error("amplitude.logEvent{name='level_start', properties='level'}"));
        // Indices in these messages count from 1, as Lua lists do; here the first entry of
        // properties is a string, not a pair table.
        assertEquals("amplitude.logEvent(params): params.properties[1] must be a table.",
                error("amplitude.logEvent{name='level_start', properties={'level'}}"));
        assertEquals("aplitude.logEvent(params): params.properties[1].key must be a string value.",
                error("amplitude.logEvent{name='level_start', properties={{value='3'}}}"));
        // In logEvent a property value must be a string, while setUserProperty also takes numbers.
        assertEquals("aplitude.logEvent(params): params.properties[1].value must be a string value.",
                error("amplitude.logEvent{name='level_start', properties={{key='level', value={}}}}"));
        assertEquals("amplitude.logPurchase(params): params must be a table.", error("amplitude.logPurchase('coins')"));
        assertEquals("amplitude.logPurchase(params): params.productName must be a string value.",
                error("amplitude.logPurchase{amount=0.99, quantity=1}"));
        assertEquals("amplitude.logPurchase(params): params.amount must be a number value.",
                error("amplitude.logPurchase{productName='coins', amount='lots', quantity=1}"));
        assertEquals("amplitude.logPurchase(params): params.quantity must be a number value.",
                error("amplitude.logPurchase{productName='coins', amount=0.99}"));
        assertEquals("amplitude.logPurchase(params): params.receipt must be a string value.",
                error("amplitude.logPurchase{productName='coins', amount=0.99, quantity=1, receipt={}}"));
    }

    @Test
    public void userPropertyCallsRejectBadParams() throws Exception {
        assertEquals("amplitude.setUserProperties(params): params.properties[1] must be a table.",
                error("amplitude.setUserProperties{'team'}"));
        assertEquals("aplitude.setUserProperties(params): params.properties[1].key must be a string value.",
                error("amplitude.setUserProperties{{value='red'}}"));
        // The first pair is valid, so the check reaches the second; its value true is rejected,
        // although a number such as 12 passes elsewhere.
        assertEquals("aplitude.setUserProperties(params): params.properties[2].value must be a string value.",
                error("amplitude.setUserProperties{{key='team', value='red'}, {key='stars', value=true}}"));
        assertEquals("amplitude.setUserPropertyOnce(params): params.key must be a string value.",
                error("amplitude.setUserPropertyOnce{value=1}"));
        assertEquals("amplitude.setUserPropertyOnce(params): params.value must be either a string or number value.",
                error("amplitude.setUserPropertyOnce{key='first_level'}"));
        // Each entry to unset is checked by position as a string, and the table in second place
        // fails.
        assertEquals("amplitude.unsetUserProperty(params): params[2] must be a string value.",
                error("amplitude.unsetUserProperty{'team', {}}"));
        assertEquals("amplitude.addUserProperty(params): params.key must be a string value.",
                error("amplitude.addUserProperty{value=1}"));
        // addUserProperty takes only numbers: the string '1' is rejected even though it reads as
        // one.
        assertEquals("amplitude.addUserProperty(params): params.value must be a number value.",
                error("amplitude.addUserProperty{key='games', value='1'}"));
    }
}
