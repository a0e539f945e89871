/*
 * Exposes a floating button to uni-app JavaScript through one FloatWindow created lazily on the
 * module's context. On Android M and above, initFabButton checks overlay permission and, when it
 * is missing, opens the system settings page for this app; onActivityResult then creates the
 * window when that page returns. showFabButton also creates the window if needed, so it works
 * without a prior initFabButton call.
 */
package com.example.fabbuttonplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class FabModule extends UniModule {
    /**
     * Shared by all three JS methods; created at most once per module instance and never cleared.
     */
    private FloatWindow floatWindow;
    @UniJSMethod(uiThread=true)
    public void showFabButton(UniJSCallback callback){
    if(floatWindow==null) floatWindow= new FloatWindow(mUniSDKInstance.getContext());
    floatWindow.showFloatWindow(callback);
    }
    @UniJSMethod(uiThread=true)
    public void hideFabButton(){
        if(floatWindow!=null) floatWindow.hideFloatWindow();
    }
    @UniJSMethod(uiThread=true)
    public void initFabButton(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(mUniSDKInstance.getContext())) {
                // The package URI opens this app's settings entry, and request code 10 links the
                // reply to onActivityResult.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
                // If the context is not an Activity, no settings page opens and no window is
                // created here.
                if (mUniSDKInstance.getContext() instanceof Activity) {
                    ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 10);
                }
            }
            else {
                if(floatWindow==null) floatWindow=new  FloatWindow(mUniSDKInstance.getContext());
            }
        }
        else {
            // Below Android M no runtime permission check is made and the window is created right
            // away.
            if(floatWindow==null) floatWindow=new  FloatWindow(mUniSDKInstance.getContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The window is created whenever request 10 returns; resultCode is not examined and
        // canDrawOverlays is not checked again.
        if (10 == requestCode) {
            if(floatWindow==null) floatWindow=new FloatWindow(mUniSDKInstance.getContext());
        }
    }
}
