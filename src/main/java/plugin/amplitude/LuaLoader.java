package plugin.amplitude;

import android.app.Application;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.Identify;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Lua interface for the Amplitude Plugin.
 * <p>
 * Only one instance of this class will be created by Corona for the lifetime
 * of the application. This instance will be re-used for every new Corona
 * activity that gets created.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * Holds the Lua registry reference to the listener passed to init(). It stays REFNIL when no
     * listener was given, and then LuaCallBackListenerTask dispatches nothing.
     */
    private static int listenerRef = CoronaLua.REFNIL;
    /**
     * This is the event name for the listener check in init() and for the event table sent back to
     * Lua. A table listener must handle this name.
     */
    private static final String kEvent = "amplitude";

    /**
     * This is shared by every activity and stays null until init() finds a CoronaActivity. While
     * it is null every other function throws, and once it is set, init() ignores later calls.
     */
    private static AmplitudeClient amplitude = null;

    /**
     * While this is false, every Util.debugPrintf call prints nothing. Set it to true to see the
     * parsed parameters on standard output.
     */
    private Boolean kIsDebug = false;

    /**
     * Creates a new Lua interface to this plugin.
     * <p>Note that a new LuaLoader instance will not be created for every CoronaActivity instance.
     * That is, only one instance of this class will be created for the lifetime of the application process.
     * This gives a plugin the option to do operations in the background while the CoronaActivity is destroyed.
     */
    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     * <p>
     * Note that this method will be called every time a new CoronaActivity has been launched.
     * This means that you'll need to re-initialize this plugin here.
     * <p>
     * Warning! This method is not called on the main UI thread.
     *
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     *         <p>
     *         Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new init(),
                new optOut(),
                new logEvent(),
                new logPurchase(),
                new setUserProperties(),
                new setUserProperty(),
                new setUserPropertyOnce(),
                new unsetUserProperty(),
                new addUserProperty()
        };

        // Get the name of this library from Lua.
        final String libName = L.toString(1);

        // Register this library to the Lua state.
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    // onLoaded() is called when the plugin is first loaded.
    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    // onStarted() is called when the CoronaRuntime has started up.
    @Override
    public void onStarted(CoronaRuntime runtime) { }

    // onSuspended() is called when the Corona runtime has been suspended.
    @Override
    public void onSuspended(CoronaRuntime runtime) { }

    // onResumed() is called when the Corona runtime has been resumed.
    @Override
    public void onResumed(CoronaRuntime runtime) { }

    // onExiting() is called when the Corona runtime is in the process of exiting.
    @Override
    public void onExiting(CoronaRuntime runtime) { }

    /**
     * amplitude.addUserProperty(userProperties)
     *
     * Adds the specified numeric value to the property associated with the specified key.
     */
    private class addUserProperty implements NamedJavaFunction {

        /**
        * The name of the Lua function.
        *
        * @return Returns the name that callers of this Lua function will use.
        *
        * @public
        */
        @Override
        public String getName() {
            // This string is the key the function is registered under in the Lua library table, so
            // renaming it changes the Lua API.
            return "addUserProperty";
        }

        /**
        * This method is called when this Lua function is called.
        * <p>
        * Warning! This method is not called on the main thread.
        *
        * @param L Reference to the Lua state.
        *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
        * @return Returns the number of values to be returned by the Lua function.
        *
        * @public
        */
        @Override
        public int invoke(LuaState L) {
            // This is the same guard every function uses. The calls below would fail on a null
            // client, so it reports the missing init() call instead.
            if (amplitude == null) {
                throw new IllegalArgumentException("amplitude.addUserProperty(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
            }

            // A call without a table on top of the stack does nothing and returns 0 without
            // raising an error.
            if (L.isTable(-1)) {
                // getField pushes the field, so index -1 is the field until it is popped. Each
                // field must be popped before the next getField, so that -1 refers to the table
                // again.
                L.getField(-1, "key");
                if (!L.isString(-1)) {
                    throw new IllegalArgumentException("amplitude.addUserProperty(params): params.key must be a string value.");
                }

                String key = L.toString(-1);
                L.pop(1);

                L.getField(-1, "value");
                // This checks the Lua type rather than isNumber, so a numeric string such as "5"
                // is rejected.
                if (L.type(-1) != LuaType.NUMBER) {
                    throw new IllegalArgumentException("amplitude.addUserProperty(params): params.value must be a number value.");
                }

                // The double is narrowed to float, so large or precise values are rounded. For
                // example, 16777217 becomes 16777216, because float has a 24-bit mantissa.
                float value = (float)L.toNumber(-1);
                L.pop(1);

                Util.debugPrintf(kIsDebug, "params.key is: %s\n", key);
                Util.debugPrintf(kIsDebug, "params.value is: %f\n", value);

                // Each call builds and sends its own single-operation Identify.
                Identify identify  = new Identify().add(key, value);
                amplitude.identify(identify);

                // The pop is needed because the table is still on top after its fields were
                // popped.
                L.pop(1); //pop the params table
            }

            return 0;
        }
    }

    /**
     * amplitude.unsetUserProperty(userProperties)
     *
     * Deletes the specified property.
     */
    private class unsetUserProperty implements NamedJavaFunction {

        /**
        * The name of the Lua function.
        *
        * @return Returns the name that callers of this Lua function will use.
        *
        * @public
        */
        @Override
        public String getName() {
            return "unsetUserProperty";
        }

        /**
        * This method is called when this Lua function is called.
        * <p>
        * Warning! This method is not called on the main thread.
        *
        * @param L Reference to the Lua state.
        *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
        * @return Returns the number of values to be returned by the Lua function.
        *
        * @public
        */
        @Override
        public int invoke(LuaState L) {
            if (amplitude == null) {
                throw new IllegalArgumentException("amplitude.unsetUserProperty(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
            }

            if (L.isTable(-1)) {
                // The bound is read again on every pass, after the element has been popped, so -1
                // is the table at that point. Each key is sent as its own identify call, and an
                // empty table sends nothing.
                for (int i = 1; i <= L.tableSize(-1); i++) {
                    L.rawGet(-1, i); //push the value at table's i-th index

                    // A non-string element throws at once. Keys at lower indices have already been
                    // sent by then and are not undone.
                    if (!L.isString(-1)) {
                        throw new IllegalArgumentException(String.format("amplitude.unsetUserProperty(params): params[%d] must be a string value.", i));
                    }

                    String key = L.toString(-1);

                    Util.debugPrintf(kIsDebug, "key is: %s\n", key);

                    Identify identify  = new Identify().unset(key);
                    amplitude.identify(identify);

                    // The element must be popped before the next rawGet and the next bound check,
                    // which both address the table at -1.
                    L.pop(1); //pop the string from the stack
                }

                L.pop(1); //pop the param table
            }

            return 0;
        }
    }

    /**
     * amplitude.setUserPropertyOnce(userProperties)
     *
     * Will only be applied if the specified custom user property is not yet set.
     * Otherwise it is ignored.
     */
    private class setUserPropertyOnce implements NamedJavaFunction {

        /**
        * The name of the Lua function.
        *
        * @return Returns the name that callers of this Lua function will use.
        *
        * @public
        */
        @Override
        public String getName() {
            return "setUserPropertyOnce";
        }

        /**
        * This method is called when this Lua function is called.
        * <p>
        * Warning! This method is not called on the main thread.
        *
        * @param L Reference to the Lua state.
        *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
        * @return Returns the number of values to be returned by the Lua function.
        *
        * @public
        */
        @Override
        public int invoke(LuaState L) {
            if (amplitude == null) {
                throw new IllegalArgumentException("amplitude.setUserPropertyOnce(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
            }

            if (L.isTable(-1)) {
                L.getField(-1, "key");
                if (!L.isString(-1)) {
                    throw new IllegalArgumentException("amplitude.setUserPropertyOnce(params): params.key must be a string value.");
                }

                String key = L.toString(-1);
                L.pop(1);

                // init up the possible union
                String valueString = null;
                // Only one of the two values is meaningful. A null valueString means the number
                // branch was taken.
                float valueNumber = 0;

                //we can have either a string or a number
                L.getField(-1, "value");
                // These are checked by Lua type, so a number is never read as a string and a
                // numeric string never becomes a number.
                if (L.type(-1) == LuaType.STRING) {
                    valueString = L.toString(-1);
                } else if (L.type(-1) == LuaType.NUMBER) {
                    // This is narrowed to float, with the same rounding as in addUserProperty.
                    valueNumber = (float)L.toNumber(-1);
                } else {
                    throw new IllegalArgumentException("amplitude.setUserPropertyOnce(params): params.value must be either a string or number value.");
                }
                L.pop(1);

                Util.debugPrintf(kIsDebug, "params.key is: %s\n", key);
                Util.debugPrintf(kIsDebug, "params.value (string) is: %s\n", valueString);
                Util.debugPrintf(kIsDebug, "params.value (number) is: %f\n", valueNumber);

                Identify identify;
                // The overload follows the branch taken above. A string value, even one that looks
                // numeric, uses the string overload.
                if (valueString != null) {
                    identify  = new Identify().setOnce(key, valueString);
                } else {
                    identify  = new Identify().setOnce(key, valueNumber);
                }

                amplitude.identify(identify);

                // This pops the params table, leaving the stack as it was before the table was
                // read.
                L.pop(1); //pop the params table
            }
            
            return 0;
        }
    }

    /**
     * amplitude.setUserProperty(userProperties)
     *
     * Sets a custom user property.
     */
    private class setUserProperty implements NamedJavaFunction {

        /**
        * The name of the Lua function.
        *
        * @return Returns the name that callers of this Lua function will use.
        *
        * @public
        */
        @Override
        public String getName() {
            return "setUserProperty";
        }

        /**
        * This method is called when this Lua function is called.
        * <p>
        * Warning! This method is not called on the main thread.
        *
        * @param L Reference to the Lua state.
        *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
        * @return Returns the number of values to be returned by the Lua function.
        *
        * @public
        */
        @Override
        public int invoke(LuaState L) {
            if (amplitude == null) {
                throw new IllegalArgumentException("amplitude.setUserProperty(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
            }

            // A non-table argument sends nothing and raises no error.
            if (L.isTable(-1)) {
                // init up the possible union
                String valueString = null;
                float valueNumber = 0;

                String key = null;
                L.getField(-1, "key");
                if (L.isString(-1)) {
                    key = L.toString(-1);
                } else {
                    throw new IllegalArgumentException("aplitude.setUserProperty(params): params.key must be a string value.");
                }
                L.pop(1);

                //we can have either a string or a number
                L.getField(-1, "value");
                // A string value selects the string overload of set(). A number value is narrowed
                // to float and uses the numeric overload.
                if (L.type(-1) == LuaType.STRING) {
                    valueString = L.toString(-1);
                } else if (L.type(-1) == LuaType.NUMBER) {
                    valueNumber = (float)L.toNumber(-1);
                } else {
                    throw new IllegalArgumentException("aplitude.setUserProperty(params): params.value must be either a string or number value.");
                }
                L.pop(1);

                Util.debugPrintf(kIsDebug, "params.key is: %s\n", key);
                Util.debugPrintf(kIsDebug, "params.value (string) is: %s\n", valueString);
                Util.debugPrintf(kIsDebug, "params.value (number) is: %f\n", valueNumber);

                Identify identify;
                if (valueString != null) {
                    identify  = new Identify().set(key, valueString);
                } else {
                    identify  = new Identify().set(key, valueNumber);
                }

                amplitude.identify(identify);

                // This pops the params table after both fields have been popped.
                L.pop(1); //pop the params table
            }

            return 0;
        }
    }

    /**
     * amplitude.setUserProperties(userProperties)
     *
     * Sets custom user properties. userProperties is set using a table of tables.
     * userProperties = { {key=key1, value=value1}, {key=key2, value=value2} }
     */
    private class setUserProperties implements NamedJavaFunction {

        /**
        * The name of the Lua function.
        *
        * @return Returns the name that callers of this Lua function will use.
        *
        * @public
        */
        @Override
        public String getName() {
            return "setUserProperties";
        }

        /**
        * This method is called when this Lua function is called.
        * <p>
        * Warning! This method is not called on the main thread.
        *
        * @param L Reference to the Lua state.
        *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
        * @return Returns the number of values to be returned by the Lua function.
        *
        * @public
        */
        @Override
        public int invoke(LuaState L) {
            if (amplitude == null) {
                throw new IllegalArgumentException("amplitude.setUserProperties(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
            }

            // All pairs go into this single object and are sent in one setUserProperties call, not
            // one call per pair.
            JSONObject properties  = new JSONObject();

            if (L.isTable(-1)) {
                // L.length is evaluated after each element is popped, so -1 is the outer table
                // there. Elements past the first nil index are not visited.
                for (int i = 1; i <= L.length(-1); i++) {
                    // This pushes the i-th element, so the getField calls below read from the
                    // element table, not from params.
                    L.rawGet(-1, i);

                    if (!L.isTable(-1)) {
                        throw new IllegalArgumentException(String.format("amplitude.setUserProperties(params): params.properties[%d] must be a table.", i));
                    }

                    // init up the possible union
                    String valueString = null;
                    float valueNumber = 0;

                    String key = null;
                    L.getField(-1, "key");
                    if (L.isString(-1)) {
                        key = L.toString(-1);
                    } else {
                        throw new IllegalArgumentException(String.format("aplitude.setUserProperties(params): params.properties[%d].key must be a string value.", i));
                    }
                    L.pop(1);

                    //we can have either a string or a number
                    L.getField(-1, "value");
                    if (L.type(-1) == LuaType.STRING) {
                        valueString = L.toString(-1);
                    } else if (L.type(-1) == LuaType.NUMBER) {
                        // This is narrowed to float before JSON storage. For example, 0.1 is
                        // stored as the float nearest 0.1, not as the double.
                        valueNumber = (float)L.toNumber(-1);
                    } else {
                        throw new IllegalArgumentException(String.format("aplitude.setUserProperties(params): params.properties[%d].value must be a string value.", i));
                    }
                    L.pop(1);

                    Util.debugPrintf(kIsDebug, String.format("params.properties[%d] key is: %s\n", i, key));
                    Util.debugPrintf(kIsDebug, String.format("params.properties[%d] value (string) is: %s\n", i, valueString));
                    Util.debugPrintf(kIsDebug, String.format("params.properties[%d] value (number) is: %f\n", i, valueNumber));

                    // A repeated key replaces the earlier value, because JSONObject.put
                    // overwrites, so the last occurrence in the array wins.
                    try {
                        if (valueString != null) {
                            properties.put(key, valueString);
                        } else {
                            // The float widens to the double overload of put, which throws
                            // JSONException for NaN or infinity. Such a pair, for example value =
                            // 1/0, is dropped, and the error is printed only in debug mode.
                            properties.put(key, valueNumber);
                        }
                    } catch (JSONException e) {
                        Util.debugPrintf(kIsDebug, e.toString());
                    }

                    // This pops the element table so the next rawGet indexes params again.
                    L.pop(1);
                }

                L.pop(1); //pop the params table
            }

            // If nothing was collected, as with a non-table argument or an empty array, no request
            // is made.
            if (properties.length() != 0) {
                amplitude.setUserProperties(properties);
            }

            return 0;
        }
    }
    
    /**
     * amplitude.logPurchase(purchase)
     *
     * Logs a purchase event.
     * Accepts a single parameter - purchase.
     * purchase is a table in the format of:
     * { productName=string, amount=number, quantity=number, receipt=string }
     *
     * productName is the name of the item the user purchased
     * amount is the numeric value of the transaction
     * quantity is the number of items purchased
     * receipt is the optional transaction receipt string; it is only checked and logged
     */
    private class logPurchase implements NamedJavaFunction {

        /**
        * The name of the Lua function.
        *
        * @return Returns the name that callers of this Lua function will use.
        *
        * @public
        */
        @Override
        public String getName() {
            return "logPurchase";
        }

        /**
        * This method is called when this Lua function is called.
        * <p>
        * Warning! This method is not called on the main thread.
        *
        * @param L Reference to the Lua state.
        *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
        * @return Returns the number of values to be returned by the Lua function.
        *
        * @public
        */
        @Override
        public int invoke(LuaState L) {
            if (amplitude == null) {
                throw new IllegalArgumentException("amplitude.logPurchase(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
            }

            String productName;
            Double amount = 0.0;
            int quantity;

            // The table is checked at index 1, but its fields are read at -1. This requires params
            // to be both the first argument and the top of the stack, which holds when it is the
            // only argument.
            if (L.isTable(1)) {
                //productName
                L.getField(-1, "productName");
                if (L.isString(-1)) {
                    productName = L.toString(-1);
                } else {
                    throw new IllegalArgumentException("amplitude.logPurchase(params): params.productName must be a string value.");
                }
                Util.debugPrintf(kIsDebug, "product name is: %s\n", productName);
                L.pop(1); //remove the productName from the stack

                //amount
                L.getField(-1, "amount");
                if (L.isNumber(-1)) {
                    // The amount stays a double and is not narrowed to float as the user-property
                    // values are.
                    amount = L.toNumber(-1);
                } else {
                    throw new IllegalArgumentException("amplitude.logPurchase(params): params.amount must be a number value.");
                }
                Util.debugPrintf(kIsDebug, "amount is: %f\n", amount);
                L.pop(1); //remove the amount from the stack

                //quantity
                L.getField(-1, "quantity");
                if (L.isNumber(-1)) {
                    // Quantity is converted with toInteger, so a fractional quantity is not passed
                    // through as given.
                    quantity = L.toInteger(-1);
                } else {
                    throw new IllegalArgumentException("amplitude.logPurchase(params): params.quantity must be a number value.");
                }
                Util.debugPrintf(kIsDebug, "quantity is: %d\n", quantity);
                L.pop(1); //remove the quantity from the stack

                //receipt - currently unsupported
                L.getField(-1, "receipt");
                // The receipt is optional, so nil skips it. Any other non-string value throws. A
                // valid receipt is only printed and is not passed to logRevenue.
                if (!L.isNil(-1)) {
                    String receipt;
                    if (L.isString(-1)) {
                        receipt = L.toString(-1);
                    } else {
                        throw new IllegalArgumentException("amplitude.logPurchase(params): params.receipt must be a string value.");
                    }

                    Util.debugPrintf(kIsDebug, "receipt is: %s\n", receipt);
                }

                // This pops the receipt value, which is pushed even when nil, and then the params
                // table.
                L.pop(2); //pop params and receipt

                // The arguments go in the order product name, quantity, then amount.
                amplitude.logRevenue(productName, quantity, amount);
            } else {
                throw new IllegalArgumentException("amplitude.logPurchase(params): params must be a table.");
            }

            return 0;
        }
    }

    /**
     * amplitude.logEvent(event)
     *
     * Logs a custom event with optional properties.
     * event is a table in the format of:
     * { name=string, properties={ {key=string, value=string}, {key=string, value=string} } }
     */
    private class logEvent implements NamedJavaFunction {

        /**
        * The name of the Lua function.
        *
        * @return Returns the name that callers of this Lua function will use.
        *
        * @public
        */
        @Override
        public String getName() {
            return "logEvent";
        }

        /**
        * This method is called when this Lua function is called.
        * <p>
        * Warning! This method is not called on the main thread.
        *
        * @param L Reference to the Lua state.
        *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
        * @return Returns the number of values to be returned by the Lua function.
        *
        * @public
        */
        @Override
        public int invoke(LuaState L) {
            if (amplitude == null) {
                throw new IllegalArgumentException("amplitude.logEvent(params): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
            }

            String eventName;
            JSONObject properties  = new JSONObject();

            // Here the fields are read at absolute index 1, so values above params on the stack do
            // not change which table is read.
            if (L.isTable(1)) {
                L.getField(1, "name");
                if (L.isString(-1)) {
                    eventName = L.toString(-1);
                } else {
                    throw new IllegalArgumentException("aplitude.logEvent(params): params.name must be a string value.");
                }
                Util.debugPrintf(kIsDebug, "Event name is: %s\n", eventName);
                L.pop(1); //pop params.name
            
                L.getField(1, "properties");
                // An omitted properties field is allowed. A present non-table value throws.
                if (!L.isNil(-1)) {
                    if (L.isTable(-1)) {
                        // This loops over the array part of properties, with -1 as the properties
                        // table whenever the bound is evaluated.
                        for (int i = 1; i <= L.length(-1); i++) {
                            L.rawGet(-1, i);
                        
                            if (L.isTable(-1)) {
                                String key;
                                String value;

                                L.getField(-1, "key");
                                if (L.isString(-1)) {
                                    key = L.toString(-1);
                                } else {
                                    throw new IllegalArgumentException(String.format("aplitude.logEvent(params): params.properties[%d].key must be a string value.", i));
                                }
                                L.pop(1); //pop property.key

                                L.getField(-1, "value");
                                // The value must satisfy isString, and no numeric branch exists
                                // here as there is for user properties.
                                if (L.isString(-1)) {
                                    value = L.toString(-1);
                                } else {
                                    throw new IllegalArgumentException(String.format("aplitude.logEvent(params): params.properties[%d].value must be a string value.", i));
                                }
                                L.pop(1); //pop property.value

                                Util.debugPrintf(kIsDebug, "params.properties[%d] key is: %s\n", i, key);
                                Util.debugPrintf(kIsDebug, "params.properties[%d] value is: %s\n", i, value);

                                // A duplicate key overwrites the earlier pair, so the last one in
                                // the array is sent.
                                try {
                                    properties.put(key, value);
                                } catch (JSONException e) {
                                    Util.debugPrintf(kIsDebug, e.toString());
                                }
                            } else {
                                throw new IllegalArgumentException(String.format("amplitude.logEvent(params): params.properties[%d] must be a table.", i));
                            }
                            // This pops the element so the next rawGet and the bound check address
                            // the properties table.
                            L.pop(1); //pop properties[index]
                        }
                        
                        // This pops the properties table and then params.
                        L.pop(2); //pop params and params.properties
                    } else {
                        throw new IllegalArgumentException("amplitude.logEvent(params): params.properties must be a table.");
                    }
                }
            } else {
                throw new IllegalArgumentException("amplitude.logEvent(params): params must be a table.");
            }

            // An empty or omitted properties table uses the overload without properties, so
            // properties = {} behaves like leaving it out.
            if (properties.length() != 0) {
                amplitude.logEvent(eventName, properties);
            } else {
                amplitude.logEvent(eventName);
            }

            return 0;
        }
    }

    /**
     * amplitude.optOut(shouldOptOut)
     *
     * Sets whether the user is opted out of Amplitude tracking.
     */
    private class optOut implements NamedJavaFunction {

        /**
        * The name of the Lua function.
        *
        * @return Returns the name that callers of this Lua function will use.
        *
        * @public
        */
        @Override
        public String getName() {
            return "optOut";
        }

        /**
        * This method is called when this Lua function is called.
        * <p>
        * Warning! This method is not called on the main thread.
        *
        * @param L Reference to the Lua state.
        *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
        * @return Returns the number of values to be returned by the Lua function.
        *
        * @public
        */
        @Override
        public int invoke(LuaState L) {
            if (amplitude == null) {
                throw new IllegalArgumentException("amplitude.optOut(shouldOptOut): You must call amplitude.init(params) once, before making calls to any other amplitude function.");
            }

            // Only a Lua boolean is accepted. nil, 0 and strings are rejected rather than read as
            // false.
            if (L.isBoolean(1)) {
                amplitude.setOptOut(L.toBoolean(1));
            } else {
                throw new IllegalArgumentException("amplitudePlugin::optOut(shouldOptOut): shouldOptOut must be a boolean value.");
            }
            
            return 0;
        }
    }

    /**
     * amplitude.init(options)
     *
     * Initializes the plugin using the Amplitude API key passed in as options.apiKey
     * and starts a new session.
     *
     * Must be called before any other functions of the plugin are called.
     */
    private class init implements NamedJavaFunction {

        /**
        * The name of the Lua function.
        *
        * @return Returns the name that callers of this Lua function will use.
        *
        * @public
        */
        @Override
        public String getName() {
            return "init";
        }

        /**
        * This method is called when this Lua function is called.
        * <p>
        * Warning! This method is not called on the main thread.
        *
        * @param L Reference to the Lua state.
        *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
        * @return Returns the number of values to be returned by the Lua function.
        *
        * @public
        */
        @Override
        public int invoke(LuaState L) {
            // Only the first successful call configures the client. Later calls return 0 without
            // reading their arguments, so a different apiKey, listener or userId passed later has
            // no effect.
            if (amplitude == null) {
                String userID = null;
            
                //Lua: amplitude.init({ listener = listener, apiKey = key, userId = id })
                if (L.isTable(1)) {
                    //listener
                    L.getField(1, "listener");
                
                    // Only a value that CoronaLua.isListener accepts for kEvent is stored. Any
                    // other value is ignored without an error.
                    if (CoronaLua.isListener(L, -1, kEvent)) {
                        // The registry reference keeps the listener reachable after the pop below,
                        // for the asynchronous success callback.
                        listenerRef = CoronaLua.newRef(L, -1);
                    }
                                            
                    L.pop(1); //pop listener
                

                    //apiKey
                    L.getField(1, "apiKey");
                    String apiKey;
                    if (L.isString(-1)) {
                        apiKey = L.toString(-1);
                    } else {
                        throw new IllegalArgumentException("amplitude.init(params): params.apiKey must be a string value.");
                    }
                    Util.debugPrintf(kIsDebug, "apiKey is %s\n", apiKey);
                
                    L.pop(1); //pop apiKey
                
                    //userId (optional)
                    L.getField(1, "userId");
                    // userId is optional, so nil leaves the client's user id unchanged. Any other
                    // non-string value throws.
                    if (!L.isNil(-1)) {
                        if (L.isString(-1)) {
                            //userID is our local variable
                            userID = L.toString(-1);
                        } else {
                            throw new IllegalArgumentException("amplitude.init(params): params.userId must be a string value.");
                        }
                    }
                
                    // This pops userId and then params.
                    L.pop(2); //pop params and userId
                
                
                
                
                    CoronaActivity coronaActivity = null;
                
                
                    if (CoronaEnvironment.getCoronaActivity() != null) {
                        coronaActivity = CoronaEnvironment.getCoronaActivity();
                    }
                    
                    // With no activity, amplitude stays null. init() can then be called again,
                    // other functions keep throwing, and no success event is sent.
                    if (coronaActivity != null) {
                        amplitude = Amplitude.getInstance();
                        // Session tracking and the device-id source are set on the shared
                        // instance before initialize() runs; the user id after it, since
                        // setUserId() needs the context that initialize() gives.
                        amplitude.trackSessionEvents(true);
                        amplitude.useAdvertisingIdForDeviceId();

                        // Foreground tracking needs the Application, so the application context is
                        // cast to it.
                        amplitude.initialize(coronaActivity, apiKey)
                            .enableForegroundTracking((Application)CoronaEnvironment.getApplicationContext());

                        if (userID != null) {
                            amplitude.setUserId(userID);
                        }

                        // The dispatcher is built from this Lua state so the task can later run on
                        // the Corona runtime thread, where Lua may be called.
                        final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
                        Runnable runnableActivity = new Runnable() {
                            public void run() {
                                // listenerRef is read when run() executes, and the task is sent
                                // even when no listener was registered. The event carries name
                                // "amplitude", phase "success" and type "init".
                                LuaCallBackListenerTask task = new LuaCallBackListenerTask(listenerRef, kEvent, "success", "init");
                                dispatcher.send(task);
                            }
                        };

                        // Hopping to the UI thread delays the callback until after this invoke
                        // returns, then the dispatcher forwards it to the runtime thread.
                        coronaActivity.runOnUiThread(runnableActivity);
                    }
                } else {
                    throw new IllegalArgumentException("amplitude.init(params): params must be a table.");
                }
            }
            
            return 0;
        }
    }

    /**
     * The task to dispatch to the Corona thread to make the callback to the Lua listener.
     */
    public static class LuaCallBackListenerTask implements CoronaRuntimeTask {
        /**
         * This is a registry reference created by CoronaLua.newRef. REFNIL means there is no
         * listener to call.
         */
        private int fLuaListenerRegistryId;
        private String fEvent = null;
        private String fPhase = null;
        private String fType = null;

        /**
        * Creates a new Lua listener task.
        *
        * @param luaListenerRegistryId The ID of the registered Lua listener function.
        * @param name The name of the event
        * @param phase The name of the event phase.
        * @param type The name of the event type.
        * @public
        */
        public LuaCallBackListenerTask(int luaListenerRegistryId, String name, String phase, String type) {
            fLuaListenerRegistryId = luaListenerRegistryId;
            fEvent = name;
            fPhase = phase;
            fType = type;
        }

        /**
        * Called by the Corona runtime thread to execute the Lua listener from Java.
        *
        * @param runtime The Corona runtime that we own.
        * @public
        */
        @Override
        public void executeUsing(CoronaRuntime runtime) {
            // Exceptions are caught and printed so that a failing listener does not propagate out
            // of the runtime task.
            try {
                LuaState L = runtime.getLuaState();

                // Without a registered listener, nothing is pushed onto the Lua stack.
                if (CoronaLua.REFNIL != fLuaListenerRegistryId) {
                    CoronaLua.newEvent(L, fEvent);

                    // The event table is at -2 once the string is pushed, so setField stores the
                    // value into the event.
                    L.pushString(fPhase);
                    L.setField(-2, "phase");

                    L.pushString(fType);
                    L.setField(-2, "type");
                
                    // This expects 0 results, so values returned by the listener are discarded.
                    CoronaLua.dispatchEvent(L, fLuaListenerRegistryId, 0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
