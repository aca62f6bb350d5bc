/*
 * Checks the utility plugin's init listener, its display size and its immersive mode, each on a
 * new app.
 */
package plugin.utility;

import static com.sx.puzzingo.CoronaApp.launch;
import static com.sx.puzzingo.CoronaApp.lua;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The qualifiers give a screen of 360 by 640 dp at xxhdpi, which has three pixels per dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LuaLoaderTest {

    @Test
    public void initReportsSuccessToTheListener() throws Exception {
        // init takes the listener function itself, not a table of parameters.
        launch("utility = require 'plugin.utility'\n"
                + "utility.init(function(event) got = event end)");
        assertEquals("utility success init", lua("return got.name .. ' ' .. got.phase .. ' ' .. got.type"));
    }

    @Test
    public void getDisplaySizeGivesRealPixels() throws Exception {
        launch("utility = require 'plugin.utility'");
        // The size is in real pixels, not dp: 360 dp times 3 is 1080, and 640 dp times 3 is 1920.
        assertEquals("1080 1920", lua("local width, height = utility.getDisplaySize() return width .. ' ' .. height"));
    }

    @Test
    public void applyImmersiveStickyHidesTheSystemBars() throws Exception {
        ActivityController<CoronaActivity> activity = launch("require('plugin.utility').applyImmersiveSticky()");
        // main.lua sets these during launch. assertEquals needs the decor view to carry exactly
        // these six flags and no others.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(flags, activity.get().getWindow().getDecorView().getSystemUiVisibility());
    }
}
