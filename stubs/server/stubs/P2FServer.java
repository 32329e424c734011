// Stand-in for the app's two servers, which can't be had here: the montage API (string server_host:
// api.php and vukeenews/getnews.php, read by P2FNetworkServiceFacade) and the order server (string
// server_postcard_host: index/*, called by IndexController). Its data are stubs/data/effects.json,
// news.json and products.json; frames are drawn from the effects data, montages made from uploads.
// Both are spoken to over https, with the Graph stand-in's key (stubs/graph/graph.p12, which the
// tests' JVM trusts). It serves no payment pages, so no order it keeps is ever paid.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one HTTPS server on the loopback address whose single handler answers both the montage API
 * and the order endpoints, choosing by request path. Effects, news and product data are read once
 * from JSON files when it is built; get_effects renders the effects as XML, frame PNGs are drawn
 * on request from each effect's colour and window, and uploads are composited into PNGs kept in
 * memory and served back under /montages/. Order requests must carry a hex HMAC-MD5 of their JSON
 * payload before ":::"; inittransaction hands out a token, placeorder attaches an Order to that
 * token, and setemail works only once that order exists. Montages and transactions live in two
 * synchronized maps that tests read through getMontages and getOrder, and any JSONException or
 * RuntimeException in a handler becomes a 500 reply carrying the exception text.
 */
public class P2FServer {

    private static final String DATA_DIR = "stubs/data/";
    /** The key IndexController signs its requests with (PaymentUtils.md5: HMAC-MD5, hex). */
    private static final String HMAC_KEY = "HMAC_KEY_PLACEHOLDER";
    private static final double THUMB_SCALE = 0.5;
    private static final double IPAD_THUMB_SCALE = 1;

    private static final int OK = 0;
    private static final int WRONG_HASH = 1;
    private static final int UNKNOWN_TOKEN = 2;
    private static final int BAD_EMAIL = 3;
    private static final int BAD_REQUEST = 4;

    /** An order placed with index/placeorder under a transaction token. */
    public static class Order {
        private final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
        private JSONObject address;
        private volatile String email;

        /** The decoded images by name ("front", "back"). */
        public Map<String, byte[]> getImages() {
            return images;
        }

        public JSONObject getAddress() {
            return address;
        }

        public String getEmail() {
            return email;
        }
    }

    private final HttpsServer server;
    private final JSONObject effectsData;
    private final JSONArray news;
    private final JSONObject products;
    private final Map<String, byte[]> montages = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    /** Transaction tokens handed out by inittransaction, with the order once placed (null before). */
    private final Map<String, Order> transactions = Collections.synchronizedMap(new HashMap<String, Order>());

    private P2FServer(int port) throws IOException {
        try {
            effectsData = readData("effects.json");
            news = readData("news.json").getJSONArray("news");
            products = readData("products.json").getJSONObject("products");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            server.setHttpsConfigurator(GraphServer.httpsConfigurator());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static P2FServer start(int port) throws IOException {
        return new P2FServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The montages made so far by key (their URL is /montages/<key>.png), each a PNG. */
    public Map<String, byte[]> getMontages() {
        return montages;
    }

    /** The effects that get_effects serves; a test may add to them. */
    public JSONArray getEffects() throws JSONException {
        return effectsData.getJSONArray("effects");
    }

    /** The order placed under a transaction token, or null. */
    public Order getOrder(String token) {
        return transactions.get(token);
    }

    private static JSONObject readData(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_DIR + name)), StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.equals("/api.php")) {
                Map<String, byte[]> params = params(exchange, body);
                String action = string(params.get("action"));
                if (action.equals("get_effects")) {
                    reply(exchange, 200, "text/xml", effectsXml(base, "1".equals(string(params.get("premium")))));
                } else if (action.equals("upload")) {
                    upload(exchange, base, params);
                } else {
                    reply(exchange, 400, "text/plain", "unknown action");
                }
            } else if (path.equals("/vukeenews/getnews.php")) {
                Map<String, byte[]> params = params(exchange, body);
                reply(exchange, 200, "text/html", news(string(params.get("language")), string(params.get("clientnewsid"))));
            } else if (path.startsWith("/frames/") && path.endsWith(".png")) {
                String name = path.substring("/frames/".length(), path.length() - ".png".length());
                boolean ipad = name.endsWith("-ipad");
                JSONObject effect = effect(ipad ? name.substring(0, name.length() - "-ipad".length()) : name);
                if (effect == null) {
                    reply(exchange, 404, "text/plain", "no such frame");
                } else {
                    reply(exchange, 200, "image/png", png(frame(effect, ipad ? IPAD_THUMB_SCALE : THUMB_SCALE)));
                }
            } else if (path.startsWith("/montages/") && montages.containsKey(path.substring(10).replace(".png", ""))) {
                reply(exchange, 200, "image/png", montages.get(path.substring(10).replace(".png", "")));
            } else if (path.startsWith("/index/")) {
                reply(exchange, 200, "application/json", order(path.substring("/index/".length()), body).toString());
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } catch (JSONException | RuntimeException e) {
            reply(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    // ---- montage API ----

    private String effectsXml(String base, boolean premium) throws JSONException {
        JSONObject picupload = effectsData.getJSONObject("picupload");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");
        xml.append("<picupload a=\"").append(esc(picupload.getString("a"))).append("\" b=\"")
                .append(esc(picupload.getString("b"))).append("\"/>\n");
        xml.append("<portfoliourl>").append(esc(base + effectsData.getString("portfoliourl"))).append("</portfoliourl>\n");
        xml.append("<effects date=\"").append(esc(effectsData.getString("date"))).append("\">\n");
        JSONArray effects = effectsData.getJSONArray("effects");
        for (int i = 0; i < effects.length(); i++) {
            JSONObject effect = effects.getJSONObject(i);
            if (effect.getBoolean("premium") && !premium) {
                continue;
            }
            int id = effect.getInt("id");
            xml.append("<effect id=\"").append(id).append("\" face=\"").append(effect.getInt("face"))
                    .append("\" framewidth=\"").append(effect.getInt("width"))
                    .append("\" frameheight=\"").append(effect.getInt("height"))
                    .append("\" thumb=\"").append(esc(base + "/frames/" + id + ".png"))
                    .append("\" iPad_thumb=\"").append(esc(base + "/frames/" + id + "-ipad.png")).append("\">");
            JSONObject field = effect.optJSONObject("textfield");
            if (field != null) {
                JSONObject text = field.getJSONObject("text");
                xml.append("\n  <textfield").append(attrs(field, "x", "y", "width", "height")).append(">\n    <text")
                        .append(attrs(text, "alignment", "default", "backgroundcolor")).append(">\n      <font")
                        .append(attrs(text.getJSONObject("font"), "name", "nameandroid", "size", "sizeandroid",
                                "color", "shadowcolor", "shadowoffset"))
                        .append("/>\n    </text>\n  </textfield>\n");
            }
            xml.append("</effect>\n");
        }
        xml.append("</effects>\n<postcardandroid enabled=\"").append(effectsData.getBoolean("postcardandroid"))
                .append("\"/>\n</response>\n");
        return xml.toString();
    }

    private static String attrs(JSONObject object, String... names) throws JSONException {
        StringBuilder s = new StringBuilder();
        for (String name : names) {
            s.append(' ').append(name).append("=\"").append(esc(object.getString(name))).append('"');
        }
        return s.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The effect with that id, or null. */
    private JSONObject effect(String id) throws JSONException {
        JSONArray effects = effectsData.getJSONArray("effects");
        for (int i = 0; i < effects.length(); i++) {
            JSONObject effect = effects.getJSONObject(i);
            if (String.valueOf(effect.getInt("id")).equals(id)) {
                return effect;
            }
        }
        return null;
    }

    /** The effect's frame at scale times its size: its colour all over but a transparent window. */
    private static BufferedImage frame(JSONObject effect, double scale) throws JSONException {
        BufferedImage image = new BufferedImage((int) (effect.getInt("width") * scale),
                (int) (effect.getInt("height") * scale), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(effect.getString("color")));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        JSONArray window = effect.getJSONArray("window");
        g.setComposite(AlphaComposite.Clear);
        g.fillRect((int) (window.getInt(0) * scale), (int) (window.getInt(1) * scale),
                (int) (window.getInt(2) * scale), (int) (window.getInt(3) * scale));
        g.dispose();
        return image;
    }

    /** Makes the montage: the photo scaled to cover the effect's window, centred, under its frame. */
    private void upload(HttpExchange exchange, String base, Map<String, byte[]> params) throws IOException, JSONException {
        JSONObject effect = effect(string(params.get("effect")));
        BufferedImage photo = params.get("file") == null ? null : ImageIO.read(new ByteArrayInputStream(params.get("file")));
        if (effect == null || photo == null) {
            reply(exchange, 400, "text/plain", effect == null ? "unknown effect" : "no image");
            return;
        }
        double scale = "1".equals(string(params.get("hd"))) ? 2 : 1;
        BufferedImage frame = frame(effect, scale);
        JSONArray window = effect.getJSONArray("window");
        double x = window.getInt(0) * scale, y = window.getInt(1) * scale;
        double width = window.getInt(2) * scale, height = window.getInt(3) * scale;
        double cover = Math.max(width / photo.getWidth(), height / photo.getHeight());
        int photoWidth = (int) Math.ceil(photo.getWidth() * cover), photoHeight = (int) Math.ceil(photo.getHeight() * cover);

        BufferedImage montage = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = montage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.clipRect((int) x, (int) y, (int) width, (int) height);
        g.drawImage(photo, (int) (x + (width - photoWidth) / 2), (int) (y + (height - photoHeight) / 2),
                photoWidth, photoHeight, null);
        g.setClip(null);
        g.drawImage(frame, 0, 0, null);
        g.dispose();

        String key = UUID.randomUUID().toString().replace("-", "");
        montages.put(key, png(montage));
        reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><key>" + key
                + "</key><url>" + esc(base + "/montages/" + key + ".png") + "</url></response>\n");
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The newest item in that language newer than clientNewsId as HTML, "" if none, "showdefault" if it has none. */
    private String news(String language, String clientNewsId) throws JSONException {
        int last = clientNewsId.isEmpty() ? 0 : Integer.parseInt(clientNewsId);
        JSONObject newest = null;
        boolean any = false;
        for (int i = 0; i < news.length(); i++) {
            JSONObject item = news.getJSONObject(i);
            if (item.getString("language").equals(language)) {
                any = true;
                if (item.getInt("id") > last && (newest == null || item.getInt("id") > newest.getInt("id"))) {
                    newest = item;
                }
            }
        }
        if (!any) {
            return "showdefault";
        }
        if (newest == null) {
            return "";
        }
        // The app takes the first number after "<meta" as the news id and puts its own images in
        // place of the two placeholder tags.
        return "<html>\n<head>\n<meta name=\"newsid\" content=\"" + newest.getInt("id") + "\">\n"
                + "<style>body { background: url(<vukee_background_image/>); }</style>\n</head>\n<body>\n"
                + "<img src=\"<vukee_header_image/>\" width=\"100%\"/>\n"
                + "<p>" + esc(newest.getString("date")) + "</p>\n"
                + "<h1>" + esc(newest.getString("title")) + "</h1>\n"
                + "<p>" + esc(newest.getString("text")) + "</p>\n</body>\n</html>\n";
    }

    // ---- order server ----

    /** Answers one "<hash>:::<json>" request; every answer carries error_code, 0 on success. */
    private JSONObject order(String action, byte[] body) throws JSONException {
        int separator = indexOf(body, ":::".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (separator < 0) {
            return result(BAD_REQUEST);
        }
        byte[] payload = Arrays.copyOfRange(body, separator + 3, body.length);
        if (!hmac(payload).equalsIgnoreCase(new String(body, 0, separator, StandardCharsets.ISO_8859_1))) {
            return result(WRONG_HASH);
        }
        JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (action.equals("productinfo")) {
            JSONObject product = products.optJSONObject(json.getString("product_id"));
            if (product == null) {
                return result(BAD_REQUEST);
            }
            JSONObject prices = product.getJSONObject("prices");
            JSONObject price = prices.optJSONObject(json.optString("country").toLowerCase());
            if (price == null) {
                price = prices.getJSONObject("default");
            }
            return result(OK).put("product", new JSONObject().put("price", price.getString("price"))
                    .put("currency", price.getString("currency")).put("possibles", product.getJSONArray("possibles")));
        } else if (action.equals("inittransaction")) {
            String token = UUID.randomUUID().toString();
            transactions.put(token, null);
            return result(OK).put("token", token);
        } else if (action.equals("placeorder")) {
            if (!transactions.containsKey(json.getString("token"))) {
                return result(UNKNOWN_TOKEN);
            }
            Order order = new Order();
            JSONArray images = json.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                order.images.put(images.getJSONObject(i).getString("name"),
                        Base64.getDecoder().decode(images.getJSONObject(i).getString("raw")));
            }
            order.address = json.getJSONObject("address");
            transactions.put(json.getString("token"), order);
            return result(OK).put("token", json.getString("token"));
        } else if (action.equals("setemail")) {
            Order order = transactions.get(json.getString("token"));
            if (order == null) {
                return result(UNKNOWN_TOKEN);
            }
            if (!json.getString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return result(BAD_EMAIL);
            }
            order.email = json.getString("email");
            return result(OK);
        }
        return result(BAD_REQUEST);
    }

    private static JSONObject result(int errorCode) throws JSONException {
        return new JSONObject().put("error_code", errorCode).put("success", errorCode == OK);
    }

    private static String hmac(byte[] payload) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(HMAC_KEY.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(payload)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    /** Parameters of the query, and of a form or multipart body. */
    private static Map<String, byte[]> params(HttpExchange exchange, byte[] body) {
        Map<String, byte[]> params = new HashMap<String, byte[]>();
        addForm(params, exchange.getRequestURI().getRawQuery());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            addForm(params, new String(body, StandardCharsets.ISO_8859_1));
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            // Prefixing CRLF lets the first delimiter match like the others.
            byte[] data = new byte[body.length + 2];
            data[0] = '\r';
            data[1] = '\n';
            System.arraycopy(body, 0, data, 2, body.length);
            int start = indexOf(data, delimiter, 0);
            while (start >= 0) {
                int partStart = start + delimiter.length + 2;
                int end = indexOf(data, delimiter, partStart);
                int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                if (end < 0 || headersEnd < 0 || headersEnd > end) {
                    break;
                }
                String headers = new String(data, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
                int name = headers.indexOf("name=\"");
                if (name >= 0) {
                    params.put(headers.substring(name + 6, headers.indexOf('"', name + 6)),
                            Arrays.copyOfRange(data, headersEnd + 4, end));
                }
                start = end;
            }
        }
        return params;
    }

    private static void addForm(Map<String, byte[]> params, String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            params.put(name, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String string(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
