package plugin.utility;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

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
 * Implements the Lua side of the utility plugin
 * <p>
 * Lua functions: init, getDisplaySize, applyImmersiveSticky
 * <p>
 * The event dispatched to the listener given to init is:
 * <p>
 * { name = "utility", phase = "success", type = "init" }
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    /**
     * This corresponds to the event name, [Lua] Event.name
     */
    private static final String kEvent = "utility";
    /**
     * This helps remember the callback, to call it again - set in init, used by the callback task
     */
    private static int listenerRef = CoronaLua.REFNIL;

    /**
     * Creates the plugin loader
     */
    @SuppressWarnings("unused")
    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to which it can then respond
        CoronaEnvironment.addRuntimeListener( this );
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     * <p>
     * This method is called automatically by JNLua.
     *
     * @return <code>int</code>.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @Override
    public int invoke( LuaState L ) {

        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {

                // Our function called via plugin.init
                new init(),
                new getDisplaySize(),
                new applyImmersiveSticky(),
        };
        // require() passes the module name as argument 1; register() builds the library table
        // under that name and leaves it on the stack, which is why 1 is returned.
        String libName = L.toString( 1 );
        L.register( libName, luaFunctions );

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    /**
     * KitKat is API 19, the level both getDisplaySize and applyImmersiveSticky check against.
     */
    static Boolean isKitKatOrGreater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }

    // Corona Events
    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {

    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {

    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        // The reference belongs to this runtime's Lua state; a later runtime starts with no listener.
        CoronaLua.deleteRef( runtime.getLuaState(), listenerRef );
        listenerRef = CoronaLua.REFNIL;
    }
    // End Corona Events

    /**
     * Remembers the listener and reports a successful init back to the Lua side
     */
    private class init implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke( final LuaState L ) {

            // If provided, remember the listener callback function
            if ( CoronaLua.isListener( L, -1, kEvent ) ) {
                // The listener must be the last argument. A later init call replaces this shared
                // reference, and REFNIL means no listener, so the event is then skipped.
                listenerRef = CoronaLua.newRef( L, -1 );
            }

            // This is how you get the activity from inside a class
            CoronaActivity coronaActivity = null;
            if (CoronaEnvironment.getCoronaActivity() != null) {
                coronaActivity = CoronaEnvironment.getCoronaActivity();
            }

            // Set up a Corona runtime task dispatcher to send the callback to the Lua side
            final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);

            // This code must be run on the UI thread, so wrap it in a runnable (which can then be used as an argument)
            Runnable runnableActivity = new Runnable() {
                public void run() {

                    // Done, respond back to the Lua side. The init was successful
                    LuaCallBackListenerTask task = new LuaCallBackListenerTask(listenerRef, kEvent, "success", "init");
                    // The dispatcher queues the task so executeUsing runs on the Corona runtime
                    // thread, where the Lua state may be used.
                    dispatcher.send(task);
                }
            };
            // Has to run on UI thread
            if (coronaActivity != null) {
                // Without an activity the runnable never runs, so no "success" event is ever
                // dispatched.
                coronaActivity.runOnUiThread(runnableActivity);
            }

            // No values are returned to Lua; the result arrives later as an event to the listener.
            return 0;
        }
    }

    /**
     * Return the display portion Width and Height, given in actual pixels
     */
    private class getDisplaySize implements NamedJavaFunction {

        @Override
        public String getName() {
            return "getDisplaySize";
        }

        @Override
        public int invoke( LuaState L ) {
            final Context context = CoronaEnvironment.getApplicationContext();
            final Point size = new Point();

            WindowManager windowManager = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE );
            Display display = windowManager.getDefaultDisplay();

            // From KitKat the full physical size is used, including areas covered by system bars.
            // The older path reports the size from getWidth/getHeight, which can exclude them.
            if ( LuaLoader.isKitKatOrGreater() ) {
                display.getRealSize( size );
            } else {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }

            // Lua receives two results, width first and then height, e.g. 1080, 1920.
            L.pushInteger( size.x );
            L.pushInteger( size.y );

            return 2;
        }

    }

    /**
     * Set the immersive mode
     */
    private class applyImmersiveSticky implements NamedJavaFunction {

        @Override
        public String getName() {
            return "applyImmersiveSticky";
        }

        @Override
        public int invoke( LuaState L ) {
            // SYSTEM_UI_FLAG_IMMERSIVE_STICKY needs API 19, so older devices only get a log line
            // and nothing is changed.
            if ( ! LuaLoader.isKitKatOrGreater() ) {
                System.out.println( "Utility Plugin: Immersive sticky is not supported on this version of Android" );
                return 0;
            }

            // This is how you get the activity from inside a class
            CoronaActivity coronaActivity = null;
            if ( CoronaEnvironment.getCoronaActivity() != null ) {
                coronaActivity = CoronaEnvironment.getCoronaActivity();
            }

            // Set up a Corona runtime task dispatcher
            CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher( L );

            // This code must be run on the UI thread, so wrap it in a runnable (which can then be used as an argument)
            Runnable runnableActivity = new Runnable() {
                public void run() {
                    // The activity is fetched again on the UI thread instead of captured from the
                    // calling thread.
                    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                    View decorView = activity.getWindow().getDecorView();
                    // Lay out behind the system bars and keep the layout stable
                    int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide the nav bar and status bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
                    // This replaces all current system UI flags. In sticky mode a swipe shows the
                    // bars briefly, then they hide again.
                    decorView.setSystemUiVisibility(uiOptions);
                }
            };
            // Has to run on UI thread
            if (coronaActivity != null) {
                coronaActivity.runOnUiThread( runnableActivity);
            }

        return 0;
        }
    }

    /**
     * Carries one event's fields from the calling thread to the runtime thread. A registry id of
     * REFNIL suppresses dispatch.
     */
    public static class LuaCallBackListenerTask implements CoronaRuntimeTask {

        private int fLuaListenerRegistryId;

        private String fEvent = null;
        private String fPhase = null;
        private String fType = null;


        public LuaCallBackListenerTask(int luaListenerRegistryId, String name, String phase, String type) {
            fLuaListenerRegistryId = luaListenerRegistryId;
            fEvent = name;
            fPhase = phase;
            fType = type;
        }

        @Override
        public void executeUsing(CoronaRuntime runtime) {

            // Exceptions from building or dispatching the event are printed and swallowed, so a
            // failing listener does not propagate into the runtime.
            try {


                // Get the JnLua Library
                final LuaState L = runtime.getLuaState();

                // Only dispatch if a listener was registered
                if (CoronaLua.REFNIL != fLuaListenerRegistryId) {
                    // The event table is on top of the stack, so after each pushString the table
                    // sits at -2 and setField stores the value into it.
                    CoronaLua.newEvent(L, fEvent); // creates the event table on the stack with the event name

                    // Add event phase
                    L.pushString(fPhase);
                    L.setField(-2, "phase");

                    // Add event type
                    L.pushString(fType);
                    L.setField(-2, "type");

                    // Dispatch event
                    CoronaLua.dispatchEvent(L, fLuaListenerRegistryId, 0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
