/*
 * Shows one draggable-free round button in an overlay window that sits above other apps, and
 * reports every tap to a JS callback. The two fields are shared state. A non-null button means the
 * view is currently added to the window manager. The callback field is read when a tap happens,
 * not when the view is built. showFloatWindow adds the view only when none is present.
 * hideFloatWindow removes it and clears the field, so the next show builds a fresh one. The window
 * type depends on the platform level, and adding it needs the overlay permission.
 */
package com.example.fabbuttonplugin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * 悬浮按钮: a button in an overlay window above other apps.
 */
public class FloatWindow {
    /**
     * Side of the square window in dp. The size step converts it to pixels and truncates, so a
     * density of 2.0 gives 112 px and a density of 1.5 gives 84 px.
     */
    private static final int SIZE_DP = 56;
    private final Context context;
    private final WindowManager windowManager;
    private Button button;
    private UniJSCallback callback;

    public FloatWindow(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Adds the button once; every tap answers the last callback given, which stays alive.
     */
    public void showFloatWindow(UniJSCallback callback) {
        // Stored before the early return, so a repeated show only redirects later taps to the
        // newest callback.
        this.callback = callback;
        if (button != null) {
            return;
        }
        button = new Button(context);
        button.setText("FAB");
        button.setTextColor(Color.WHITE);
        StateListDrawable background = new StateListDrawable();
        // The pressed state has to come first. StateListDrawable uses the first entry that
        // matches, and the empty state array on the next line matches every state.
        background.addState(new int[]{android.R.attr.state_pressed}, circle(Color.rgb(0x0D, 0x47, 0xA1)));
        background.addState(new int[]{}, circle(Color.rgb(0x19, 0x76, 0xD2)));
        button.setBackground(background);
        button.setOnClickListener(v -> {
            JSONObject ret = new JSONObject();
            ret.put("type", "showFabButton");
            ret.put("msg", "click");
            // Reads the field rather than the captured parameter, so taps go to whichever callback
            // was passed last. Keep-alive lets the same JS callback answer many taps.
            this.callback.invokeAndKeepAlive(ret);
        });

        int size = (int) (SIZE_DP * context.getResources().getDisplayMetrics().density);
        // TYPE_APPLICATION_OVERLAY is required from API 26 on. Older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input with the windows underneath. TRANSLUCENT lets the
        // corners outside the oval stay see-through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        windowManager.addView(button, params);
    }

    public void hideFloatWindow() {
        if (button != null) {
            windowManager.removeView(button);
            // Clearing the field lets a later show add a new button. A second hide does nothing.
            button = null;
        }
    }

    /**
     * An oval filled with one color. On the square button it draws a circle.
     */
    private static GradientDrawable circle(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        return shape;
    }
}
