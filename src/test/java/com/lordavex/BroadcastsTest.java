package com.lordavex;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F3: broadcasts that one screen sends and another, still open behind it, receives. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

    private AppDriver app;
    private JsonObject ann;
    private String bob;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        ann = app.logIn("ann");
        String token = ann.get("token").getAsString();
        app.call("POST", "/v110/topic_categories/skip/", token, "{}");
        app.call("POST", "/v110/user/privacy/chat/anonymous_message/?f=1", token, "{}");
        bob = app.signUp("bob").get("token").getAsString();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aTopicOpenedFromDiscoverIsMarkedSeenThere() throws Exception {
        app.postVideo(bob, "dance");
        app.launch();
        tab(2);
        View row = row("dance");
        assertEquals(R.drawable.bg_discover_icon_active, background(row));

        row.findViewById(R.id.txTopicName).performClick();
        app.settle();
        app.current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.settle();
        assertEquals(R.drawable.bg_discover_icon_passive, background(row("dance")));
    }

    @Test
    public void reselectingTheNotificationsTabScrollsItsListToTheTop() throws Exception {
        for (int i = 0; i < 12; i++) {
            app.call("POST", "/v1/user/" + ann.get("user_id").getAsInt() + "/follow/", app.signUp("fan" + i).get("token").getAsString(), "{}");
        }
        app.launch();
        tab(3);
        RecyclerView list = find(app.current.getWindow().getDecorView(), RecyclerView.class);
        list.scrollToPosition(9);
        app.settle();
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(rows.findFirstVisibleItemPosition() > 1); // row 0 is an empty header

        tab(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the smooth scroll's frames
        assertEquals(0, rows.findViewByPosition(1).getTop());
    }

    private void tab(int position) {
        ((AHBottomNavigation) app.current.findViewById(R.id.bottom_navigation)).setCurrentItem(position);
        app.settle();
    }

    /** The shown list row whose topic name is this. */
    private View row(String topic) {
        View found = find(app.current.getWindow().getDecorView(), topic);
        assertNotNull(app.texts().toString(), found);
        while (!(found.getParent() instanceof RecyclerView)) {
            found = (View) found.getParent();
        }
        return found;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int background(View row) {
        return shadowOf(row.findViewById(R.id.imgDiscover).getBackground()).getCreatedFromResId();
    }
}

