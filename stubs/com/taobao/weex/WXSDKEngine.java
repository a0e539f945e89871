package com.taobao.weex;

/**
 * Stand-in for the hybrid-app runtime's Weex engine, which no registry serves: only the module
 * base that the printer module extends. The host sets mWXSDKInstance, relays permission results
 * and calls destroy() when the page closes.
 */
public class WXSDKEngine {

    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        public abstract void destroy();
    }
}
