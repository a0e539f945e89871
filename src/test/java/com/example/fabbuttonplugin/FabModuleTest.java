/*
 * Robolectric tests of the floating-button module. The activity's window manager is shadowed to
 * see which views are added, and ShadowSettings decides whether overlay drawing is allowed. With
 * permission, init opens nothing, show adds one Button of overlay type, and every tap is answered.
 * Without permission, init opens the system overlay settings under request code 10, and a later
 * result for that code lets the button show.
 */
package com.example.fabbuttonplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.taobao.weex.WXSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import uni.td365ManagementStore.Answers;

@RunWith(RobolectricTestRunner.class)
public class FabModuleTest {
    private Activity activity;
    private FabModule module;
    private ShadowWindowManagerImpl windowManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new FabModule();
        module.mUniSDKInstance = new WXSDKInstance(activity);
        // The shadow records every view added to this window manager.
        windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
    }

    @Test
    public void withTheOverlayPermissionTheButtonShowsOnceAnswersEveryTapAndHides() {
        // Overlay permission is granted before init, so no settings screen should open.
        ShadowSettings.setCanDrawOverlays(true);
        module.initFabButton();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Counted first because the activity's own window may already be listed.
        int before = windowManager.getViews().size();
        Answers taps = new Answers();
        module.showFabButton(taps);
        // The second show must not add another view, hence exactly one more than before.
        module.showFabButton(taps);
        List<View> views = windowManager.getViews();
        assertEquals(before + 1, views.size());
        View button = views.get(views.size() - 1);
        // Expects the type used from API 26 on, so this runs on such a level.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) button.getLayoutParams()).type);

        button.performClick();
        button.performClick();
        // Both taps go to the same callback, which stays alive between them.
        assertEquals("[{\"msg\":\"click\",\"type\":\"showFabButton\"}, {\"msg\":\"click\",\"type\":\"showFabButton\"}]", taps.list.toString());

        module.hideFabButton();
        // Hiding twice must not fail, and the button is gone afterwards.
        module.hideFabButton();
        assertFalse(windowManager.getViews().contains(button));
    }

    @Test
    public void withoutTheOverlayPermissionTheSettingsScreenIsOpenedForRequest10() {
        module.initFabButton();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Without the permission, init opens the manage-overlay settings for this package under
        // request code 10.
        assertEquals(10, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // A result for request code 10, once the permission is granted, lets the next show add a
        // Button.
        module.onActivityResult(10, Activity.RESULT_OK, null);
        module.showFabButton(new Answers());
        assertTrue(windowManager.getViews().get(windowManager.getViews().size() - 1) instanceof android.widget.Button);
    }
}
