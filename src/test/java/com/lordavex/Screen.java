package com.lordavex;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;

/** Finds and works the views of the screen a test is on, as a finger does. */
class Screen {

    /** The shown view under root whose text is the given one (null when none). */
    static View text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text, or the nearest parent that takes taps (a tab, a menu item). */
    static void tap(AppDriver app, String text) {
        View view = text(app.current.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No '" + text + "' on " + app.current + ": " + app.texts());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        app.settle();
    }

    /** Types into a field key by key, at its cursor. */
    static void type(android.widget.EditText field, String text) {
        field.requestFocus();
        for (char c : text.toCharArray()) {
            int at = field.getSelectionStart() < 0 ? field.getText().length() : field.getSelectionStart();
            field.getText().insert(at, String.valueOf(c));
        }
    }

    /** The shown view with this id under root, the first one met. */
    static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tap(AppDriver app, int id) {
        View view = shown(app.current.getWindow().getDecorView(), id);
        if (view == null) throw new AssertionError("No view " + id + " shown on " + app.current);
        view.performClick();
        app.settle();
    }

    /**
     * Launches the app and stays on its main screen, leaving aside the post the feed opens full screen on its
     * first load.
     */
    static com.lordavex.activities.MainActivity main(AppDriver app) {
        android.content.Intent launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(org.robolectric.RuntimeEnvironment.getApplication().getPackageName());
        com.lordavex.activities.MainActivity main = org.robolectric.Robolectric
                .buildActivity(com.lordavex.activities.MainActivity.class, launcher).setup().get();
        app.current = main;
        app.settle();
        org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        return main;
    }

    /** The view of the page a pager of fragments shows. */
    static View page(android.support.v4.view.ViewPager pager) {
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** Goes back from the current screen, finished, to the one that started it, handing it the result. */
    static void returnTo(AppDriver app, android.app.Activity caller) {
        android.app.Activity done = app.current;
        if (!done.isFinishing()) throw new AssertionError(done + " is still open");
        org.robolectric.Shadows.shadowOf(caller).receiveResult(done.getIntent(),
                org.robolectric.Shadows.shadowOf(done).getResultCode(), org.robolectric.Shadows.shadowOf(done).getResultIntent());
        app.current = caller;
        app.settle();
    }

    /** Taps a view the user can see. */
    static void press(AppDriver app, View view) {
        if (!view.isShown()) throw new AssertionError(view + " is not shown");
        view.performClick();
        app.settle();
    }

    /** Scrolls a list to its last row and lets it load what follows. */
    static void scrollToEnd(AppDriver app, RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        app.settle();
    }

    /**
     * Pulls a list down, as a finger does. Robolectric ends the spinner's view animation without calling
     * View.onAnimationEnd, which SwipeRefreshLayout waits for before it reports the refresh; so it is called here.
     */
    static void pull(AppDriver app, SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f, y = 20;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * 60, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 600, 0));
        if (layout.isRefreshing()) {
            View spinner = layout.getChildAt(0) instanceof RecyclerView ? layout.getChildAt(1) : layout.getChildAt(0);
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(spinner);
        }
        app.settle();
    }

    static void dump(android.view.View v, String ind) {
        String id = "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) { }
        System.out.println("DUMP" + ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
        }
    }
}
