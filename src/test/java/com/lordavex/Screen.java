package com.lordavex;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lordavex.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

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
    static void type(EditText field, String text) {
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
    static MainActivity main(AppDriver app) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        app.current = main;
        app.settle();
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    /** The view of the page a pager of fragments shows. */
    static View page(ViewPager pager) {
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** Goes back from the current screen, finished, to the one that started it, handing it the result. */
    static void returnTo(AppDriver app, Activity caller) {
        Activity done = app.current;
        if (!done.isFinishing()) throw new AssertionError(done + " is still open");
        shadowOf(caller).receiveResult(done.getIntent(),
                shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        app.current = caller;
        app.settle();
    }

    /** Taps a view the user can see. */
    static void press(AppDriver app, View view) {
        if (!view.isShown()) throw new AssertionError(view + " is not shown");
        view.performClick();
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
}
