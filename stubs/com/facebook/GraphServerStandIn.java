// Stand-in for Facebook's Graph server (a server, not here), inside the JVM: install() routes the
// SDK's https requests for graph.facebook.com to it, and it answers them from the players that its
// caller gives it. Every other https host keeps the JDK's own handler.
package com.facebook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServerStandIn {

    private static final String HOST = "graph.facebook.com";
    // the stand-in that the installed handler answers from
    private static GraphServerStandIn installed;
    // made before the handler factory is set, so URLs made from it keep the JDK's https handler
    private static URL jdkHttps;

    private static class Player {
        final String id;
        final String name;
        final String token;
        final List<String> permissions;
        final Set<String> friends = new LinkedHashSet<>();
        final List<JSONObject> feed = new ArrayList<>();

        Player(String id, String name, String token, List<String> permissions) {
            this.id = id;
            this.name = name;
            this.token = token;
            this.permissions = permissions;
        }
    }

    private final Map<String, Player> players = new LinkedHashMap<>();

    /** A Facebook user; one with a token plays the game and has granted it these permissions. */
    public synchronized GraphServerStandIn addUser(String token, String id, String name, String... permissions) {
        players.put(id, new Player(id, name, token, Arrays.asList(permissions)));
        return this;
    }

    public synchronized GraphServerStandIn befriend(String id, String otherId) {
        players.get(id).friends.add(otherId);
        players.get(otherId).friends.add(id);
        return this;
    }

    /** Makes this stand-in answer the https requests for graph.facebook.com in this JVM. */
    public void install() throws IOException {
        synchronized (GraphServerStandIn.class) {
            if (installed == null) {
                jdkHttps = new URL("https://" + HOST + "/");
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
            }
            installed = this;
        }
    }

    private static class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (HOST.equals(url.getHost())) {
                return new Connection(url);
            }
            return new URL(jdkHttps, url.toExternalForm()).openConnection();
        }
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException").put("code", code));
    }

    private static JSONObject list(List<JSONObject> items) throws JSONException {
        return new JSONObject().put("data", new JSONArray(items));
    }

    private static JSONObject user(Player player) throws JSONException {
        return new JSONObject().put("id", player.id).put("name", player.name);
    }

    /** Graph's answer to a request for the path (without the version) with these parameters. */
    synchronized JSONObject answer(String method, String path, Map<String, String> params) throws JSONException {
        Player me = null;
        for (Player player : players.values()) {
            // Only the access_token parameter is matched against the players' tokens, so a request
            // carrying its token only in an Authorization header, which the real Graph API also
            // accepts, gets error 190 here.
            if (player.token != null && player.token.equals(params.get("access_token"))) {
                me = player;
            }
        }
        if (me == null) {
            return error(190, "Invalid OAuth access token.");
        }
        List<JSONObject> data = new ArrayList<>();
        switch (method + " " + path) {
            case "GET me":
                return user(me);
            case "GET me/permissions":
                // Only granted permissions are listed; the real endpoint also lists permissions
                // the person declined, with status "declined".
                for (String permission : me.permissions) {
                    data.add(new JSONObject().put("permission", permission).put("status", "granted"));
                }
                return list(data);
            case "GET me/friends":
            case "GET me/invitable_friends":
                // friends who play the game, or the others, who can be invited
                for (String id : me.friends) {
                    // Friends are listed without the user_friends permission check that the real
                    // endpoints make, and the reply holds only "data", with no paging or summary.
                    if ((players.get(id).token != null) == path.equals("me/friends")) {
                        data.add(user(players.get(id)));
                    }
                }
                return list(data);
            case "POST me/feed":
                if (!me.permissions.contains("publish_actions")) {
                    return error(200, "(#200) The user hasn't authorized the application to perform this action");
                }
                JSONObject post = new JSONObject(params).put("id", me.id + "_" + (me.feed.size() + 1));
                post.remove("access_token");
                me.feed.add(post);
                return new JSONObject().put("id", post.getString("id"));
            default:
                return error(2500, "Unknown path components: /" + path);
        }
    }

    /** One request to the stand-in: it answers when the SDK asks for the response code. */
    private static class Connection extends HttpURLConnection {

        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private byte[] answer;

        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public int getResponseCode() throws IOException {
            if (answer == null) {
                Map<String, String> params = new HashMap<>();
                read(url.getQuery(), params);
                // the SDK posts its parameters as a form, gzipped
                InputStream in = new ByteArrayInputStream(body.toByteArray());
                if (body.size() > 0 && "gzip".equals(getRequestProperty("Content-Encoding"))) {
                    in = new GZIPInputStream(in);
                }
                read(new String(in.readAllBytes(), "UTF-8"), params);
                connect();
                try {
                    JSONObject reply = installed.answer(method, url.getPath().replaceFirst("^/v[0-9.]+/", ""), params);
                    responseCode = reply.has("error") ? 400 : 200;
                    answer = reply.toString().getBytes("UTF-8");
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
            return responseCode;
        }

        private static void read(String form, Map<String, String> params) throws IOException {
            for (String pair : form == null ? new String[0] : form.split("&")) {
                if (!pair.isEmpty()) {
                    String[] nameValue = pair.split("=", 2);
                    params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (getResponseCode() >= 400) {
                throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
            }
            return new ByteArrayInputStream(answer);
        }

        @Override
        public InputStream getErrorStream() {
            return responseCode >= 400 ? new ByteArrayInputStream(answer) : null;
        }
    }
}
