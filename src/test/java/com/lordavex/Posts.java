package com.lordavex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts made through the server the way the app uploads them: multipart /v1/post/upload/, then /v1/post/create/. */
class Posts {

    static JsonObject make(AppDriver app, String token, String topic) throws Exception {
        return make(app, token, topic, null);
    }

    /** A post on the topic, with the sound of that id when it is not null. */
    static JsonObject make(AppDriver app, String token, String topic, Integer sound) throws Exception {
        String boundary = "----feedtest";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        part(body, boundary, "video", "v.mp4", "video/mp4", ("video of " + topic).getBytes(StandardCharsets.UTF_8));
        part(body, boundary, "thumbnail", "t.jpg", "image/jpeg", new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2});
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.baseUrl() + "/v1/post/upload/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Token " + token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        try (InputStream in = c.getInputStream()) {
            String filename = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("filename").getAsString();
            JsonObject create = new JsonObject();
            create.addProperty("filename", filename);
            create.addProperty("topic_title", topic);
            if (sound != null) create.addProperty("external_audio_id", sound);
            return app.call("POST", "/v1/post/create/", token, create.toString()).getAsJsonObject("post");
        }
    }

    private static void part(ByteArrayOutputStream body, String boundary, String name, String file, String type, byte[] data)
            throws Exception {
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file
                + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
