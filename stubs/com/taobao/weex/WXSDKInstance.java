package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the hybrid-app runtime's page instance, which no registry serves: the host hands
 * it to every module (Weex and uni alike) and it gives the page's Context.
 */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
