package com.lordavex;

import com.google.gson.JsonObject;
import com.lordavex.activities.MainActivity;

/** Steps that the messaging tests share: accounts that talk to each other. */
public final class Chats {

    private Chats() {
    }

    /** A logged-in user who has already answered the welcome's category and anonymous questions. */
    public static JsonObject settledUser(AppDriver app, String name) throws Exception {
        JsonObject user = app.settledUser(name);
        app.call("POST", "/v110/user/privacy/chat/anonymous_message/?f=1", token(user), "{\"privacy\":\"open\"}");
        return user;
    }

    public static String token(JsonObject user) {
        return user.get("token").getAsString();
    }

    public static int id(JsonObject user) {
        return user.get("user_id").getAsInt();
    }

    /** Another user's phone opens a conversation with userId and writes text into it; returns its id. */
    public static String write(AppDriver app, JsonObject from, int userId, boolean anonymous, String text) throws Exception {
        String cid = app.call("POST", "/v110/user/" + userId + "/conversation/" + (anonymous ? "?through=1" : ""),
                token(from), "{}").getAsJsonObject("conversation").get("id").getAsString();
        if (text != null) {
            app.call("POST", "/v110/conversation/" + cid + "/send_message/", token(from), "{\"text\":\"" + text + "\"}");
        }
        return cid;
    }

    /** The conversation's packets as the given user's phone reads them. */
    public static String packets(AppDriver app, JsonObject user, String cid) throws Exception {
        return app.call("GET", "/v110/conversation/" + cid + "/packets/", token(user), null).get("packets").toString();
    }

    /** Starts the app from the launcher and taps the bottom tab. */
    public static MainActivity openTab(AppDriver app, int tab) {
        MainActivity main = (MainActivity) app.launch();
        main.bottomNavigation.getViewAtPosition(tab).performClick();
        app.settle();
        return main;
    }
}
