/*
 * Stand-in for the Facebook Graph API at https://graph.facebook.com/ (and for the image hosts its
 * picture and source URLs point at), which the app's Facebook client calls at that fixed address.
 * Tests run it on 127.0.0.1:443 with the key in stubs/graph/graph.p12; the JVM settings
 * -Djdk.net.hosts.file=stubs/graph/hosts and the same file as trust store send the app here.
 * Users, friends, albums and photos come from stubs/data/graph/graph.json, their images from
 * stubs/data/graph/images. Calls need a token issued by oauth/access_token for a code from
 * issueCode(); uploads, new albums and feed posts are kept in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer {
    private static final String ENDPOINT = "https://graph.facebook.com/";
    private static final File DATA = new File("stubs/data/graph/graph.json");
    private static final File IMAGES = new File("stubs/data/graph/images");
    private static final File KEY_STORE = new File("stubs/graph/graph.p12");
    private static final char[] PASSWORD = "standin".toCharArray();
    /** Longer side of the "picture" thumbnails, as Graph's album-size pictures. */
    private static final int THUMBNAIL_SIZE = 130;
    private static final int DEFAULT_LIMIT = 25;
    /** Token lifetime in seconds, as the "expires" of the token answer. */
    private static final int EXPIRES = 5183999;

    public static class User {
        private final String id, name, firstName, lastName, picture;
        private final List<String> friends = new ArrayList<String>();

        User(String id, String name, String firstName, String lastName, String picture) {
            this.id = id;
            this.name = name;
            this.firstName = firstName;
            this.lastName = lastName;
            this.picture = picture;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public static class Album {
        private final String id, from, name, description, type;
        private final List<Photo> photos = new ArrayList<Photo>();

        Album(String id, String from, String name, String description, String type) {
            this.id = id;
            this.from = from;
            this.name = name;
            this.description = description;
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /** The message sent with the album, or null. */
        public String getDescription() {
            return description;
        }

        /** "normal", or "app" for the album that uploads to a user's photos go into. */
        public String getType() {
            return type;
        }
    }

    public static class Photo {
        private final String id, from, name, source, picture;
        private final Album album;
        private final int width, height;
        private final byte[] upload;

        Photo(String id, String from, Album album, String name, String source, String picture, int width, int height, byte[] upload) {
            this.id = id;
            this.from = from;
            this.album = album;
            this.name = name;
            this.source = source;
            this.picture = picture;
            this.width = width;
            this.height = height;
            this.upload = upload;
        }

        public String getId() {
            return id;
        }

        public Album getAlbum() {
            return album;
        }

        /** The message sent with the upload, or null. */
        public String getMessage() {
            return name;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** The uploaded bytes as they arrived. */
        public byte[] getBytes() {
            return upload;
        }
    }

    public static class Post {
        private final String id, profileId;
        private final Map<String, String> params;

        Post(String id, String profileId, Map<String, String> params) {
            this.id = id;
            this.profileId = profileId;
            this.params = params;
        }

        public String getId() {
            return id;
        }

        public String getProfileId() {
            return profileId;
        }

        /** A parameter of the post as sent (message, link, name, actions...), or null. */
        public String getParam(String name) {
            return params.get(name);
        }
    }

    /** A Graph error answer: HTTP 400 with {"error":{"message","type","code"}}. */
    private static class GraphException extends Exception {
        final String type;
        final int code;

        GraphException(String type, int code, String message) {
            super(message);
            this.type = type;
            this.code = code;
        }
    }

    private static class Part {
        String contentType, fileName;
        byte[] content;
    }

    private static class Reply {
        int status = 200;
        String contentType, location;
        byte[] body;

        Reply(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final JSONObject app;
    private final String me;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Album> albums = new LinkedHashMap<String, Album>();
    private final Map<String, Photo> photos = new HashMap<String, Photo>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    /** Issued codes and tokens, each to the id of its user. */
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Set<String> refusedEdges = new HashSet<String>();
    private final List<Photo> uploads = new ArrayList<Photo>();
    private final List<Album> createdAlbums = new ArrayList<Album>();
    private final List<Post> posts = new ArrayList<Post>();
    private long nextId = 400000000000001L;

    public static GraphServer start() throws Exception {
        GraphServer graph = new GraphServer();
        graph.server.start();
        return graph;
    }

    private GraphServer() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
        app = data.getJSONObject("app");
        me = data.getString("me");
        JSONArray userArray = data.getJSONArray("users");
        for (int i = 0; i < userArray.length(); i++) {
            JSONObject u = userArray.getJSONObject(i);
            User user = new User(u.getString("id"), u.getString("name"), u.getString("first_name"), u.getString("last_name"), u.getString("picture"));
            images.put(user.picture, Files.readAllBytes(new File(IMAGES, user.picture).toPath()));
            JSONArray friends = u.optJSONArray("friends");
            for (int j = 0; friends != null && j < friends.length(); j++) {
                user.friends.add(friends.getString(j));
            }
            users.put(user.id, user);
        }
        JSONArray albumArray = data.getJSONArray("albums");
        for (int i = 0; i < albumArray.length(); i++) {
            JSONObject a = albumArray.getJSONObject(i);
            Album album = new Album(a.getString("id"), a.getString("from"), a.getString("name"), a.optString("description", null), "normal");
            JSONArray photoArray = a.getJSONArray("photos");
            for (int j = 0; j < photoArray.length(); j++) {
                JSONObject p = photoArray.getJSONObject(j);
                String id = p.getString("id");
                byte[] bytes = Files.readAllBytes(new File(IMAGES, p.getString("image")).toPath());
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
                images.put(p.getString("image"), bytes);
                images.put(id + "_s.jpg", jpeg(image, THUMBNAIL_SIZE));
                Photo photo = new Photo(id, album.from, album, p.optString("name", null), p.getString("image"), id + "_s.jpg", image.getWidth(), image.getHeight(), null);
                album.photos.add(photo);
                photos.put(id, photo);
            }
            albums.put(album.id, album);
        }

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(httpsConfigurator());
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** TLS with the stand-ins' key (stubs/graph/graph.p12, for graph.facebook.com and localhost). */
    static HttpsConfigurator httpsConfigurator() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return new HttpsConfigurator(ssl);
    }

    /** A new one-time code for the data's user, as the login dialog hands to the callback URL. */
    public synchronized String issueCode() {
        String code = randomHex(24);
        codes.put(code, me);
        return code;
    }

    /** From now on reading this edge (albums, photos, ...) is refused, as after a permission was taken back. */
    public synchronized void refuse(String edge) {
        refusedEdges.add(edge);
    }

    /** Id of the user that issued codes log in as. */
    public String userId() {
        return me;
    }

    /** Photos uploaded so far, oldest first. */
    public synchronized List<Photo> uploads() {
        return new ArrayList<Photo>(uploads);
    }

    /** Photos uploaded so far into the album with this id. */
    public synchronized List<Photo> uploads(String albumId) {
        List<Photo> result = new ArrayList<Photo>();
        for (Photo photo : uploads) {
            if (photo.album.id.equals(albumId)) {
                result.add(photo);
            }
        }
        return result;
    }

    /** Albums made by POST {user}/albums. */
    public synchronized List<Album> createdAlbums() {
        return new ArrayList<Album>(createdAlbums);
    }

    /** Feed posts made so far, oldest first. */
    public synchronized List<Post> posts() {
        return new ArrayList<Post>(posts);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Reply reply;
            try {
                synchronized (this) {
                    reply = route(exchange, body);
                }
            } catch (GraphException e) {
                JSONObject error = new JSONObject().put("message", e.getMessage()).put("type", e.type).put("code", e.code);
                reply = json(new JSONObject().put("error", error));
                reply.status = 400;
            } catch (Exception e) {
                e.printStackTrace();
                reply = new Reply(null, null);
                reply.status = 500;
            }
            if (reply.location != null) {
                exchange.getResponseHeaders().set("Location", reply.location);
            }
            if (reply.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            }
            exchange.sendResponseHeaders(reply.status, reply.body == null ? -1 : reply.body.length);
            if (reply.body != null) {
                exchange.getResponseBody().write(reply.body);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange, byte[] body) throws Exception {
        String method = exchange.getRequestMethod();
        List<String> path = new ArrayList<String>();
        for (String segment : exchange.getRequestURI().getPath().split("/")) {
            if (segment.length() > 0) {
                path.add(segment);
            }
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        Map<String, Part> files = new HashMap<String, Part>();
        readForm(exchange.getRequestURI().getRawQuery(), "UTF-8", params);
        readBody(exchange.getRequestHeaders().getFirst("Content-Type"), body, params, files);

        // Images live on their own host at Facebook and need no token.
        if (path.size() == 2 && path.get(0).equals("images")) {
            byte[] image = images.get(path.get(1));
            Reply reply = new Reply(path.get(1).endsWith(".png") ? "image/png" : "image/jpeg", image);
            if (image == null) {
                reply.status = 404;
            }
            return reply;
        }
        if (path.equals(Arrays.asList("oauth", "access_token"))) {
            return accessToken(params);
        }
        // A user's picture is public: Graph redirects to the image.
        if (path.size() == 2 && path.get(1).equals("picture") && method.equals("GET")) {
            User user = users.get(path.get(0));
            if (user == null) {
                throw unsupported(method, path.get(0));
            }
            Reply reply = new Reply(null, null);
            reply.status = 302;
            reply.location = ENDPOINT + "images/" + user.picture;
            return reply;
        }

        // Here only the access_token parameter, in the query or the form body, carries the token,
        // so a request that sends it only in an Authorization header gets error 2500; Graph also
        // accepts the token in that header.
        String token = params.get("access_token");
        if (token == null) {
            throw new GraphException("OAuthException", 2500, "An active access token must be used to query information about the current user.");
        }
        // An issued token stays valid until the server stops, whatever "expires" the token answer
        // gave; Graph refuses a token once that lifetime has passed.
        String userId = tokens.get(token);
        if (userId == null) {
            throw new GraphException("OAuthException", 190, "Invalid OAuth access token.");
        }
        if (path.equals(Collections.singletonList("feed"))) {
            path.add(0, userId);
        }
        // A path with a version segment before the id has three or more segments and is answered
        // as unsupported here, while Graph accepts such paths.
        if (path.isEmpty() || path.size() > 2) {
            throw unsupported(method, String.join("/", path));
        }
        String id = path.get(0).equals("me") ? userId : path.get(0);
        User user = users.get(id);
        Album album = albums.get(id);
        Photo photo = photos.get(id);
        String fields = params.get("fields");

        if (path.size() == 1 && method.equals("GET")) {
            if (user != null) {
                return json(select(userJson(user, true), fields));
            } else if (album != null) {
                return json(select(albumJson(album), fields));
            } else if (photo != null) {
                return json(select(photoJson(photo), fields));
            }
        } else if (path.size() == 2 && method.equals("GET")) {
            List<JSONObject> items = new ArrayList<JSONObject>();
            String edge = path.get(1);
            if (refusedEdges.contains(edge)) {
                throw new GraphException("OAuthException", 200, "(#200) Permissions error");
            }
            if (user != null && edge.equals("albums")) {
                for (Album a : albums.values()) {
                    if (a.from.equals(user.id)) {
                        items.add(select(albumJson(a), fields));
                    }
                }
            } else if (album != null && edge.equals("photos")) {
                for (Photo p : album.photos) {
                    items.add(select(photoJson(p), fields));
                }
            } else if (user != null && edge.equals("friends")) {
                for (String friend : user.friends) {
                    items.add(select(userJson(users.get(friend), false), fields));
                }
            } else {
                throw unsupported(method, id + "/" + edge);
            }
            return json(page(items, path, params));
        } else if (path.size() == 2 && method.equals("POST")) {
            String edge = path.get(1);
            if ((user != null || album != null) && edge.equals("photos")) {
                // The photo must arrive as a multipart file part named source, or the upload fails
                // with error 324; Graph can also take a url parameter and fetch the image itself.
                return json(new JSONObject().put("id", upload(userId, user != null ? appAlbum(user) : album, params, files.get("source"))));
            } else if (user != null && edge.equals("albums")) {
                Album created = new Album(newId(), user.id, params.get("name"), params.get("message"), "normal");
                albums.put(created.id, created);
                createdAlbums.add(created);
                return json(new JSONObject().put("id", created.id));
            } else if (user != null && edge.equals("feed")) {
                Map<String, String> sent = new LinkedHashMap<String, String>(params);
                sent.remove("access_token");
                Post post = new Post(user.id + "_" + newId(), user.id, sent);
                posts.add(post);
                return json(new JSONObject().put("id", post.id));
            }
        }
        // Methods other than GET and POST, such as DELETE, end here, so deleting a photo, album or
        // post is answered as unsupported; Graph deletes the object.
        throw unsupported(method, String.join("/", path));
    }

    /** Swaps a code for a token, answered form-encoded as Graph did: access_token=...&expires=... */
    private Reply accessToken(Map<String, String> params) throws GraphException {
        if (!app.optString("id").equals(params.get("client_id"))) {
            throw new GraphException("OAuthException", 101, "Error validating application. Invalid application ID.");
        }
        if (!app.optString("secret").equals(params.get("client_secret"))) {
            throw new GraphException("OAuthException", 1, "Error validating client secret.");
        }
        if (!app.optString("redirect_uri").equals(params.get("redirect_uri"))) {
            throw new GraphException("OAuthException", 100, "Error validating verification code. Please make sure your redirect_uri is identical to the one you used in the OAuth dialog request");
        }
        String userId = params.get("code") == null ? null : codes.remove(params.get("code"));
        if (userId == null) {
            throw new GraphException("OAuthException", 100, "Invalid verification code format.");
        }
        String token = randomHex(40);
        tokens.put(token, userId);
        return new Reply("text/plain; charset=UTF-8", ("access_token=" + token + "&expires=" + EXPIRES).getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps an uploaded image in the album: the bytes as sent, a JPEG source and a thumbnail. */
    private String upload(String from, Album album, Map<String, String> params, Part source) throws GraphException, IOException {
        if (source == null) {
            throw new GraphException("OAuthException", 324, "(#324) Requires upload file");
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(source.content));
        if (image == null) {
            throw new GraphException("OAuthException", 324, "(#324) Missing or invalid image file");
        }
        String id = newId();
        images.put(id + "_n.jpg", jpeg(image, 0));
        images.put(id + "_s.jpg", jpeg(image, THUMBNAIL_SIZE));
        Photo photo = new Photo(id, from, album, params.get("message"), id + "_n.jpg", id + "_s.jpg", image.getWidth(), image.getHeight(), source.content);
        album.photos.add(photo);
        photos.put(id, photo);
        uploads.add(photo);
        return id;
    }

    /** The album that uploads to a user's own photos go into, made on the first upload. */
    private Album appAlbum(User user) {
        for (Album album : albums.values()) {
            if (album.from.equals(user.id) && album.type.equals("app")) {
                return album;
            }
        }
        Album album = new Album(newId(), user.id, app.optString("name") + " Photos", null, "app");
        albums.put(album.id, album);
        return album;
    }

    private JSONObject userJson(User user, boolean full) throws JSONException {
        JSONObject json = new JSONObject().put("id", user.id).put("name", user.name);
        if (full) {
            json.put("first_name", user.firstName).put("last_name", user.lastName);
        }
        return json;
    }

    private JSONObject albumJson(Album album) throws JSONException {
        JSONObject json = new JSONObject().
                put("id", album.id).
                put("from", userJson(users.get(album.from), false)).
                put("name", album.name);
        if (album.description != null) {
            json.put("description", album.description);
        }
        json.put("link", "https://www.facebook.com/album.php?fbid=" + album.id);
        if (!album.photos.isEmpty()) {
            json.put("cover_photo", album.photos.get(0).id);
        }
        return json.put("count", album.photos.size()).put("type", album.type);
    }

    private JSONObject photoJson(Photo photo) throws JSONException {
        JSONObject json = new JSONObject().
                put("id", photo.id).
                put("from", userJson(users.get(photo.from), false));
        if (photo.name != null) {
            json.put("name", photo.name);
        }
        return json.
                put("picture", ENDPOINT + "images/" + photo.picture).
                put("source", ENDPOINT + "images/" + photo.source).
                put("width", photo.width).
                put("height", photo.height).
                put("link", "https://www.facebook.com/photo.php?fbid=" + photo.id);
    }

    /** Only the asked fields, and always the id, as Graph answers a "fields" parameter. */
    private static JSONObject select(JSONObject json, String fields) throws JSONException {
        if (fields == null) {
            return json;
        }
        JSONObject result = new JSONObject().put("id", json.get("id"));
        for (String field : fields.split(",")) {
            if (json.has(field.trim())) {
                result.put(field.trim(), json.get(field.trim()));
            }
        }
        return result;
    }

    /** The offset/limit page of items, with "previous" and "next" links while there are more. */
    private static JSONObject page(List<JSONObject> items, List<String> path, Map<String, String> params) throws JSONException, UnsupportedEncodingException {
        int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : DEFAULT_LIMIT;
        JSONArray data = new JSONArray();
        for (int i = offset; i < Math.min(offset + limit, items.size()); i++) {
            data.put(items.get(i));
        }
        JSONObject paging = new JSONObject();
        if (offset > 0) {
            paging.put("previous", pageLink(path, params, Math.max(0, offset - limit), limit));
        }
        if (offset + limit < items.size()) {
            paging.put("next", pageLink(path, params, offset + limit, limit));
        }
        return new JSONObject().put("data", data).put("paging", paging);
    }

    private static String pageLink(List<String> path, Map<String, String> params, int offset, int limit) throws UnsupportedEncodingException {
        Map<String, String> linkParams = new LinkedHashMap<String, String>(params);
        linkParams.put("offset", String.valueOf(offset));
        linkParams.put("limit", String.valueOf(limit));
        StringBuilder link = new StringBuilder(ENDPOINT).append(String.join("/", path));
        char separator = '?';
        for (Map.Entry<String, String> param : linkParams.entrySet()) {
            link.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            separator = '&';
        }
        return link.toString();
    }

    private static GraphException unsupported(String method, String path) {
        return new GraphException("GraphMethodException", 100, "Unsupported " + method.toLowerCase() + " request. Object with ID '" + path + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.");
    }

    private static Reply json(JSONObject json) {
        return new Reply("application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void readForm(String form, String charset, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
        }
    }

    /** Form-encoded or multipart/form-data bodies: text parts go to params, file parts to files. */
    private static void readBody(String contentType, byte[] body, Map<String, String> params, Map<String, Part> files) throws UnsupportedEncodingException {
        if (contentType == null) {
            return;
        }
        String charset = headerParam(contentType, "charset");
        if (contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            String encoding = charset != null ? charset : "UTF-8";
            readForm(new String(body, encoding), encoding, params);
        } else if (contentType.toLowerCase().startsWith("multipart/form-data")) {
            for (Map.Entry<String, Part> entry : multipart(body, headerParam(contentType, "boundary")).entrySet()) {
                Part part = entry.getValue();
                if (part.fileName == null) {
                    String partCharset = part.contentType == null ? null : headerParam(part.contentType, "charset");
                    params.put(entry.getKey(), new String(part.content, partCharset != null ? partCharset : "UTF-8"));
                } else {
                    files.put(entry.getKey(), part);
                }
            }
        }
    }

    private static Map<String, Part> multipart(byte[] body, String boundary) {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            position += delimiter.length;
            if (position + 1 < body.length && body[position] == '-' && body[position + 1] == '-') {
                break;
            }
            position += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), position);
            int end = indexOf(body, nextDelimiter, headersEnd);
            if (headersEnd < 0 || end < 0) {
                break;
            }
            Part part = new Part();
            String name = null;
            for (String header : new String(body, position, headersEnd - position, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = header.indexOf(':');
                String headerName = header.substring(0, colon).trim();
                String value = header.substring(colon + 1).trim();
                if (headerName.equalsIgnoreCase("Content-Disposition")) {
                    name = headerParam(value, "name");
                    part.fileName = headerParam(value, "filename");
                } else if (headerName.equalsIgnoreCase("Content-Type")) {
                    part.contentType = value;
                }
            }
            part.content = Arrays.copyOfRange(body, headersEnd + 4, end);
            parts.put(name, part);
            position = end + 2;
        }
        return parts;
    }

    /** A parameter of a header value, e.g. boundary of a Content-Type, unquoted. */
    private static String headerParam(String header, String name) {
        for (String param : header.split(";")) {
            int equals = param.indexOf('=');
            if (equals > 0 && param.substring(0, equals).trim().equalsIgnoreCase(name)) {
                String value = param.substring(equals + 1).trim();
                return value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /** The image as JPEG on white, scaled so its longer side is at most maxSize (0: as is). */
    private static byte[] jpeg(BufferedImage image, int maxSize) throws IOException {
        double scale = maxSize > 0 ? Math.min(1.0, (double) maxSize / Math.max(image.getWidth(), image.getHeight())) : 1.0;
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = result.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, Color.WHITE, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(result, "jpeg", out);
        return out.toByteArray();
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private String randomHex(int length) {
        StringBuilder hex = new StringBuilder();
        while (hex.length() < length) {
            hex.append(Integer.toHexString(random.nextInt(16)));
        }
        return hex.toString();
    }
}
