package com.lordavex.utils;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Watches a root layout and reports when the soft keyboard opens or closes. The keyboard counts
 * as open while it covers more than a quarter of the layout's height. Each change is reported
 * once, on the UI thread.
 */
public class SoftKeyboard {

    private final ViewGroup layout;
    private SoftKeyboardChanged callback;
    private boolean isKeyboardShow = false;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect visible = new Rect();
            layout.getWindowVisibleDisplayFrame(visible);
            int layoutHeight = layout.getRootView().getHeight();
            boolean shown = layoutHeight - visible.bottom > layoutHeight / 4;

            if (shown != isKeyboardShow) {
                isKeyboardShow = shown;
                if (callback != null) {
                    if (shown) {
                        callback.onSoftKeyboardShow();
                    } else {
                        callback.onSoftKeyboardHide();
                    }
                }
            }
        }
    };

    public SoftKeyboard(ViewGroup layout, InputMethodManager im) {
        this.layout = layout;
        layout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
        this.callback = callback;
    }

    public void unregisterSoftKeyboardCallback() {
        callback = null;
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public interface SoftKeyboardChanged {
        void onSoftKeyboardHide();

        void onSoftKeyboardShow();
    }
}
