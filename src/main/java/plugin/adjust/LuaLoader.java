package plugin.adjust;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the Lua interface for a Corona plugin
 * It makes the Adjust SDK functions available so they can be called via Lua
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * Used both as the event name a listener must accept and as the name of every event sent back
     * to Lua.
     */
    private static final String kEvent = "adjust";
    /**
     * Order matters: index 0 maps to the "sandbox" environment and any other valid entry maps to
     * "production".
     */
    private static final String[] kValidEnvironments = {"ADJEnvironmentSandbox", "ADJEnvironmentProduction"};
    /**
     * Order must match LogLevel.values(), because the chosen index selects that enum directly. For
     * example, "ADJLogLevelWarn" is index 3, which becomes LogLevel.values()[3].
     */
    private static final String[] kValidLogLevels = {"ADJLogLevelVerbose", "ADJLogLevelDebug",
            "ADJLogLevelInfo", "ADJLogLevelWarn", "ADJLogLevelError", "ADJLogLevelAssert"};
    /**
     * While false, every Util.debugPrintf call here prints nothing, including the app and event
     * tokens.
     */
    private Boolean kIsDebug = false;
    /**
     * Static, so it is shared by all loader instances. LuaCallBackListenerTask treats REFNIL as "no
     * listener" and skips dispatch.
     */
    private static int listenerRef = CoronaLua.REFNIL; // This will be valid if user specifies a listener. Otherwise it will be CoronaLua.REFNIL.
    /**
     * Static and set only by the first init(). Later init() calls leave it alone, so their token,
     * environment and log level have no effect.
     */
    private static AdjustConfig adjustConfig = null; // This object will only gets instantiated once init() gets called

    /**
     * Returns false when init() has already run. Otherwise it throws rather than returning true,
     * which aborts the calling Lua function.
     */
    static Boolean adjustConfigIsNull(LuaState L) {
        Boolean isNull = (adjustConfig == null);
        if (isNull) {
            throw new IllegalArgumentException("Adjust: You must call adjust.init(appToken, environment) before making any other calls to adjust.* plugin methods.");
        }
        return isNull;
    }

    /**
     * Constructor that should be called when it is loaded. It registers with a Corona runtime to receive events such as onLoaded, onStarted, etc.
     */
    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to be received by methods onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     *
     * @param L               Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     * <p/>
     * Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new init(),
                new setEnabled(),
                new logEvent(),
                new logPurchase()
        };

        // This sets the lib table into a global variable with the same name.
        String libName = L.toString(1);
        // The lib table is registered under the name passed to require(), and this returns the
        // table left on the stack.
        L.register(libName, luaFunctions);

        return 1; // Returns our library that was populated with function(s) above.
    }

    /**
     * Called after the Corona runtime has been created and just before executing the "main.lua" file.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.  Provides a LuaState object that allows the application to extend the Lua API.
     */
    @Override
    public void onLoaded(CoronaRuntime runtime) {
        // Nothing to do here for this plugin.
    }

    /**
     * Called just after the Corona runtime has executed the "main.lua" file.
     * Unlike the onLoaded() and onExiting() functions, the CoronaRuntime will not be running when this function is called.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been started.
     */
    @Override
    public void onStarted(CoronaRuntime runtime) {
        // Nothing to do here for this plugin.
    }

    /**
     * Called just after the Corona runtime has been suspended which pauses all rendering, audio, timers,
     * and other Corona related operations. This can happen when another Android activity (ie: window) has
     * been displayed, when the screen has been powered off, or when the screen lock is shown.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been suspended.
     */
    @Override
    public void onSuspended(CoronaRuntime runtime) {
        // Forwards the Corona suspend to the Adjust SDK, so session tracking pauses with the app.
        Adjust.onPause();
    }

    /**
     * Called just after the Corona runtime has been resumed after a suspend.
     *
     * @param runtime Reference to the CoronaRuntime object that has just been resumed.
     */
    @Override
    public void onResumed(CoronaRuntime runtime) {
        // Counterpart to onSuspended: resumes Adjust session tracking.
        Adjust.onResume();
    }

    /**
     * Called just before the Corona runtime terminates.
     * This happens when the Corona activity is being destroyed which happens when the user presses the Back button
     * on the activity, when the native.requestExit() method is called in Lua, or when the activity's finish()
     * method is called.  This does not mean that the application is exiting.
     *
     * @param runtime Reference to the CoronaRuntime object that is being terminated.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Nothing to do here for this plugin.
    }

    private class init implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            // Index into kValidLogLevels and LogLevel.values(). It defaults to 2
            // ("ADJLogLevelInfo") when params.logLevel is nil or neither a number nor a string.
            int logLevel = 2;
            Boolean isValidEnvironment = false;

            // params must be argument 1. Each field below is pushed, read at -1 and popped, so the
            // table stays at index 1.
            if (!L.isTable(1)) {
                throw new IllegalArgumentException("adjust.init(params): params must be a table.");
            }

            // Set the Listener
            L.getField(1, "listener");
            // The reference is stored only if CoronaLua accepts the value as a listener for
            // "adjust". Otherwise listenerRef keeps its earlier value.
            if (CoronaLua.isListener(L, -1, kEvent)) {
                listenerRef = CoronaLua.newRef(L, -1); // listenerRef will be used to fire events to the listener
            }
            L.pop(1);

            // Set the app token
            L.getField(1, "token");
            // The app token is required; a missing or non-string value aborts before any config is
            // built.
            if (!L.isString(-1)) {
                throw new IllegalArgumentException("adjust.init(params): params.appToken must be a string value.");
            }
            final String appToken = L.toString(-1);
            Util.debugPrintf(kIsDebug, "appToken is %s\n", appToken);
            L.pop(1);

            // Set the log level
            L.getField(1, "logLevel");
            // A number is used directly as a 0-based index, so 4 selects "ADJLogLevelError".
            if (L.isNumber(-1)) { // First see if they they passed a value that is an index into the kValidLogLevels array
                final int levelNumber = L.toInteger(-1);
                if (levelNumber < 0 || levelNumber >= kValidLogLevels.length) {
                    throw new IllegalArgumentException(String.format("adjust.init(params): params.logLevel - there are 1>%d log levels. Please keep your log level number within that range.", kValidLogLevels.length));
                }
                logLevel = levelNumber;
            } else if (L.isString(-1)) { // If not a number, next see if they passed a string that matches a valid log level
                Boolean isValidLogLevel = false;
                final String passedLogLevel = L.toString(-1);
                for (int i = 0; i < kValidLogLevels.length; i++) {
                    if (passedLogLevel.equalsIgnoreCase(kValidLogLevels[i])) {
                        logLevel = i;
                        isValidLogLevel = true;
                        break;
                    }
                }

                if (!isValidLogLevel) {
                    throw new IllegalArgumentException(String.format(
                            "adjust.init(params): params.logLevel - Valid log levels are: `%s`, `%s`, `%s`, `%s`, `%s` and `%s`.",
                            kValidLogLevels[0], kValidLogLevels[1], kValidLogLevels[2], kValidLogLevels[3], kValidLogLevels[4], kValidLogLevels[5]));
                }
            }
            // Pops the logLevel value in every branch, nil included.
            L.pop(1);

            // Set the environment
            L.getField(1, "environment");
            if (!L.isString(-1)) {
                throw new IllegalArgumentException(String.format("adjust.init(params): params.environment must be a string value. Supported values are: `%s` and `%s`.", kValidEnvironments[0], kValidEnvironments[1]));
            }
            final String environment = L.toString(-1);
            Util.debugPrintf(kIsDebug, "environment is %s\n", environment);
            // Case-insensitive match, the same as for log levels.
            for (int i = 0; i < kValidEnvironments.length; i++) {
                if (environment.equalsIgnoreCase(kValidEnvironments[i])) {
                    isValidEnvironment = true;
                    break;
                }
            }

            if (!isValidEnvironment) {
                throw new IllegalArgumentException(String.format("adjust.init(params): params.environment is invalid. Supported values are: `%s`, `%s`.", kValidEnvironments[0], kValidEnvironments[1]));
            }
            // Removes the environment value and the params table together.
            L.pop(2); // done with params. remove it and the environment from the Lua stack

            // Convert Corona environment string into Adjust environment string
            String adjustEnvironment = environment.equalsIgnoreCase(kValidEnvironments[0]) ? "sandbox" : "production";

            // Get the current activity
            CoronaActivity coronaActivity = null;
            // The activity may be null. AdjustConfig then receives a null context, and no "init"
            // event is sent back to Lua.
            if (CoronaEnvironment.getCoronaActivity() != null) {
                coronaActivity = CoronaEnvironment.getCoronaActivity();
            }

            // Call Adjust's init method
            if (adjustConfig == null) { // if adjust config already gets declared, there's no need to create it again.
                // Built only once per process because the field is static.
                adjustConfig = new AdjustConfig(coronaActivity, appToken, adjustEnvironment);
                // Depends on kValidLogLevels and LogLevel sharing the same order.
                adjustConfig.setLogLevel(LogLevel.values()[logLevel]);
                adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                    @Override
                    public void onAttributionChanged(AdjustAttribution attribution) {
                        Util.debugPrintf(kIsDebug, "Attribution changed: %s", attribution.toString());
                    }
                });
                // Runs after the log level and attribution listener are set, so the SDK starts
                // with them in place.
                Adjust.onCreate(adjustConfig);

                // Dispatches a Lua function back to the Corona listener.
                final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
                Runnable runnableActivity = new Runnable() {
                    public void run() {

                        // Dispatch event to Lua listener
                        LuaCallBackListenerTask task = new LuaCallBackListenerTask(listenerRef, kEvent, "success", "init");
                        dispatcher.send(task);
                    }
                };

                // Run the activity on the uiThread
                if (coronaActivity != null) {
                    // The success event is only posted when an activity exists.
                    coronaActivity.runOnUiThread(runnableActivity);
                }
            }

            // init() returns nothing to Lua.
            return 0;
        }
    }

    /**
     * This corona runnable handles dispatching events to the Lua EventListener
     */
    public static class LuaCallBackListenerTask implements CoronaRuntimeTask {

        private int fLuaListenerRegistryId;
        private String fEvent = null;
        private String fPhase = null;
        private String fType = null;

        public LuaCallBackListenerTask(int luaListenerRegistryId, String event, String phase, String type) {
            fLuaListenerRegistryId = luaListenerRegistryId;
            fEvent = event;
            fPhase = phase;
            fType = type;
        }

        @Override
        public void executeUsing(CoronaRuntime runtime) {
            try {
                LuaState L = runtime.getLuaState();
                // REFNIL means no listener was registered, so no event is built or dispatched.
                if (CoronaLua.REFNIL != fLuaListenerRegistryId) {
                    CoronaLua.newEvent(L, fEvent);
                    L.pushString(fPhase);
                    L.setField(-2, "phase");
                    L.pushString(fType);
                    L.setField(-2, "type");

                    // The listener is called with 0 expected results.
                    CoronaLua.dispatchEvent(L, fLuaListenerRegistryId, 0);
                }

            } catch (Exception e) {
                // Errors from building or dispatching the event are only printed, so they never
                // reach the runtime.
                e.printStackTrace();
            }
        }
    }


    private class setEnabled implements NamedJavaFunction {
        @Override
        public String getName() {
            return "setEnabled";
        }

        @Override
        public int invoke(LuaState L) {
            if (adjustConfigIsNull(L)) {
                return 0;
            }

            // Only a Lua boolean is accepted; nil, numbers and strings are rejected.
            if (!L.isBoolean(1)) {
                throw new IllegalArgumentException("adjust.setEnabled(isEnabled): isEnabled must be a boolean value.");
            }

            // Enables or disables the SDK globally, not per event.
            Adjust.setEnabled(L.toBoolean(1));

            return 0;
        }
    }

    private class logEvent implements NamedJavaFunction {
        @Override
        public String getName() {
            return "logEvent";
        }

        @Override
        public int invoke(LuaState L) {
            if (adjustConfigIsNull(L)) {
                return 0;
            }

            // params must be argument 1.
            if (!L.isTable(1)) {
                throw new IllegalArgumentException("adjust.logEvent(eventName, params): params must be a table.");
            }

            //Event token
            L.getField(1, "token");
            if (!L.isString(-1)) {
                throw new IllegalArgumentException("adjust.logEvent(eventName, params): params.token must be a string value.");
            }
            final String eventToken = L.toString(-1);
            Util.debugPrintf(kIsDebug, "Event token is: %s", eventToken);
            // Pops the token and the params table together.
            L.pop(2); // We are finished with params and eventToken

            final AdjustEvent event = new AdjustEvent(eventToken);

            // The event carries only its token, with no revenue or extra parameters.
            Adjust.trackEvent(event);

            return 0;
        }
    }

    private class logPurchase implements NamedJavaFunction {
        @Override
        public String getName() {
            return "logPurchase";
        }

        @Override
        public int invoke(LuaState L) {
            Double amount;   //amount is sent in as a number data type in Lua, so we'll immediately cast it as a double

            if (adjustConfigIsNull(L)) {
                return 0;
            }

            if (!L.isTable(1)) {
                throw new IllegalArgumentException("adjust.logPurchase(params): params must be a table.");
            }

            // Event token
            L.getField(-1, "token");
            if (!L.isString(-1)) {
                throw new IllegalArgumentException("adjust.logPurchase(params): params.token must be a string value.");
            }
            String eventToken = L.toString(-1);
            Util.debugPrintf(kIsDebug, "Event token is: %s\n", eventToken);
            L.pop(1);

            // Currency
            L.getField(-1, "currency");
            if (!L.isString(-1)) {
                throw new IllegalArgumentException("adjust.logPurchase(params): params.currency must be a string value.");
            }
            String currency = L.toString(-1);
            Util.debugPrintf(kIsDebug, "currency is: %s\n", currency);
            L.pop(1);

            // Amount
            L.getField(-1, "amount");
            if (!L.isNumber(-1)) {
                throw new IllegalArgumentException("adjust.logPurchase(params): params.amount must be a number value.");
            }
            // A Lua number arrives as a double; for example, 0.99 stays 0.99.
            amount = L.toNumber(-1);
            Util.debugPrintf(kIsDebug, "amount is: %f\n", amount);
            L.pop(1);

            // Order Id (transactionId)
            L.getField(-1, "transactionId");
            // Optional field: nil is allowed, and any non-string value is rejected.
            String transactionId = null;
            if (!L.isNil(-1)) {
                if (!L.isString(-1)) {
                    throw new IllegalArgumentException("adjust.logPurchase(params): params.transactionId must be a string value.");
                }
                transactionId = L.toString(-1);
                Util.debugPrintf(kIsDebug, "transactionId is: %s\n", transactionId);
            }
            L.pop(1);

            // Receipt
            L.getField(-1, "receipt");
            // Optional field with the same rule: nil is allowed, and a non-string value is
            // rejected.
            if (!L.isNil(-1)) {
                if (!L.isString(-1)) {
                    throw new IllegalArgumentException("adjust.logPurchase(params): params.receipt must be a string value.");
                }
                String receipt = L.toString(-1);
                Util.debugPrintf(kIsDebug, "receipt is: %s\n", receipt);
            }
            // Pops the receipt value and the params table together.
            L.pop(2); // done with the params table and the receipt

            AdjustEvent event = new AdjustEvent(eventToken);
            // Revenue is the amount in the given currency, such as 0.99 with "EUR".
            event.setRevenue(amount, currency);
            // The transaction id is the order id, by which Adjust skips a purchase it has tracked before.
            event.setOrderId(transactionId);
            Adjust.trackEvent(event);

            return 0;
        }
    }


}
