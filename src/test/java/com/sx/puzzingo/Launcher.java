package com.sx.puzzingo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start: does the host's part and no more. It grants the permissions that the manifest
 * requests, as Android's installer would, launches CoronaActivity on example/main.lua (or on the
 * main.lua that -Dmain names), lets the main looper run the dispatched events, then suspends,
 * resumes and finishes the activity. Android's log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<CoronaActivity> activity = launch(new File(System.getProperty("main", "example/main.lua")));
        // The SDKs build and log their packages on threads of their own
        Thread.sleep(2000);
        activity.pause();
        activity.resume();
        shadowOf(getMainLooper()).idle();
        activity.pause().stop().destroy();
    }

    /** Installs the app, runs the main.lua on CoronaActivity and the events that it dispatches. */
    public static ActivityController<CoronaActivity> launch(File main) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        String[] permissions = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(application).grantPermissions(permissions);
        Intent intent = new Intent(application, CoronaActivity.class).setData(Uri.fromFile(main.getAbsoluteFile()));
        ActivityController<CoronaActivity> activity = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return activity;
    }
}
