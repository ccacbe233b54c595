package com.lordavex;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.view.View;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void explore() throws Exception {
        JsonObject other = app.signUp("bob");
        String bob = other.get("token").getAsString();
        for (int i = 0; i < 12; i++) Posts.make(app, bob, "topic" + i);
        JsonObject me = app.logIn("alice");
        String token = me.get("token").getAsString();
        app.call("POST", "/v110/topic_categories/skip/", token, "{}");
        app.launch();
        System.out.println("SCREEN " + app.current + " " + app.texts());
        View follow = find(app.current.getWindow().getDecorView(), "Follow");
        follow.performClick();
        app.settle();
        System.out.println("SERVER " + app.call("GET", "/v110/user/" + other.get("user_id") + "/", token, null));
        android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) app.current.findViewById(R.id.swipeLayout);
        pull(swipe);
        app.settle();
        System.out.println("REFRESHING " + swipe.isRefreshing() + " " + swipe.isEnabled());
        System.out.println("SCREEN2 " + app.current + " " + app.texts());
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) swipe.findViewById(R.id.recyclerView);
        System.out.println("COUNT " + list.getAdapter().getItemCount());
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        app.settle();
        System.out.println("COUNT2 " + list.getAdapter().getItemCount());
        app.screenshot(new File("target/feed1.png"));
    }

    /** Pulls the list down, as a finger does. Robolectric ends the spinner's view animation without calling
     * View.onAnimationEnd, which SwipeRefreshLayout waits for before it reports the refresh; so it is called here. */
    static void pull(android.support.v4.widget.SwipeRefreshLayout v) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = 20;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x, y + i * 60, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, x, y + 600, 0));
        if (v.isRefreshing()) {
            java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            View c = v.getChildAt(0) instanceof android.support.v7.widget.RecyclerView ? v.getChildAt(1) : v.getChildAt(0);
            end.invoke(c);
        }
    }

    static View find(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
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
