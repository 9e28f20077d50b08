/*
 * Stand-in for the kindergarten video service, which can't be had here. It answers the API that
 * ApiClient and the beans read (api.example), the pictures (video.example) and the update package
 * (download.example) from one process. Its state lives in memory, seeded from a plain data file
 * (seed.txt beside this file), and every answer is computed from that state. Video streams belong to
 * a streaming server and are not served: play links only name them, and previews are a placeholder.
 *
 * Alone: java stubs/server/stub/StandInServer.java [seed file] [port]   (port 80 by default)
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class StandInServer {

    public static final Path SEED = Paths.get("stubs/server/seed.txt");

    private static StandInServer running;

    /** Rows of each table of the seed file, by kind; the fields of a row follow seed.txt's header. */
    private final Map<String, List<String[]>> tables = new HashMap<>();
    /** Uploaded picture files, by picture id. */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Path seed;
    private int next = 1000;
    private byte[] placeholder;

    public StandInServer(Path seed) throws IOException {
        this.seed = seed;
        reset();
    }

    /** Starts the server on port 80 once per JVM, and sets its state back to the seed. */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            running = new StandInServer(SEED);
            running.listen(80);
        }
        running.reset();
        return running;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Paths.get(args[0]) : SEED);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        server.listen(port);
        System.out.println("stand-in server on 127.0.0.1:" + port);
    }

    public synchronized void reset() throws IOException {
        tables.clear();
        files.clear();
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            table(f[0]).add(Arrays.copyOfRange(f, 1, f.length));
        }
    }

    /** Changes a setting of the seed: the announced app version "appver", or "down" 1 for an API outage. */
    public synchronized void setting(String key, String value) {
        row("setting", key)[1] = value;
    }

    public void listen(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    private List<String[]> table(String kind) {
        return tables.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private String[] row(String kind, String id) {
        return table(kind).stream().filter(r -> r[0].equals(id)).findFirst().orElse(null);
    }

    private List<String[]> rows(String kind, Predicate<String[]> test) {
        return table(kind).stream().filter(test).collect(Collectors.toList());
    }

    private String newId(String prefix) {
        return prefix + (++next);
    }

    private static String today(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (path.startsWith("/nopage/DownPhotoLink_ImgWall/")) {
                String id = path.substring(path.lastIndexOf('/') + 1).replaceFirst("o$", "");
                byte[] img;
                synchronized (this) {
                    img = row("picture", id) == null ? null : files.getOrDefault(id, placeholder());
                }
                send(ex, img == null ? 404 : 200, "image/png", img == null ? new byte[0] : img);
            } else if (path.startsWith("/nopage/DownPhoto") || path.startsWith("/noPage/DownPhoto")
                    || path.startsWith("/Images/")) {
                // Here every path in this branch gets the same placeholder whatever picture id it
                // names, including the theme icons under /Images/ that the JYGY_THEMELIST entries
                // link to.
                send(ex, 200, "image/png", placeholder());
            } else if (path.equals("/app/latest")) {
                send(ex, 200, "application/octet-stream", updatePackage());
            } else if (path.startsWith("/nopage/")) {
                Map<String, String> p = params(ex, body);
                String json;
                boolean down;
                synchronized (this) {
                    down = "1".equals(row("setting", "down")[1]);
                    json = down ? null : api(path.substring(8), p);
                }
                if (down) {
                    send(ex, 503, "text/plain", new byte[0]);
                } else if (json == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else {
                    // The reply is the JSON text as a JSON string literal, as the service sends it.
                    String literal = "\"" + text(json) + "\"";
                    send(ex, 200, "text/plain; charset=utf-8", literal.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private String api(String name, Map<String, String> p) {
        switch (name) {
        case "AppVer":
            return ok("\"SerData\":\"" + row("setting", "appver")[1] + "\"");
        case "CheckUserAndPwdPhone":
            return login(p);
        case "ListInfo":
            return list(p);
        case "PostAllText":
            return status(postText(p));
        case "PostAllFile":
            return status(postFile(p));
        default:
            return null;
        }
    }

    // user: id|name|password|school|class|role
    private String login(Map<String, String> p) {
        String[] u = table("user").stream().filter(r -> r[1].equals(p.get("UserName"))).findFirst().orElse(null);
        if (u == null || !u[2].equals(p.get("Pwd"))) {
            return fail("用户名或密码错误！");
        }
        // The verify key binds the account to the phone it logged in from; a key sent back must match.
        String key = Integer.toHexString((u[0] + ":" + p.get("PhoneSerial")).hashCode());
        if (p.containsKey("VerifyID") && !key.equals(p.get("VerifyID"))) {
            return fail("设备验证失败！");
        }
        return ok("\"SerData\":{\"_id\":\"" + u[0] + "\",\"Dept_SchoolID\":\"" + u[3] + "\",\"YXBZ\":" + u[5]
                + ",\"Type\":\"" + key + "\"}");
    }

    private String list(Map<String, String> p) {
        String parent = p.getOrDefault("ParentID", "");
        String key = p.getOrDefault("Key", "");
        String[] user = row("user", p.getOrDefault("UserID", ""));
        switch (p.getOrDefault("ListType", "")) {
        case "MANAGE_SCHOOL": // school: id|name|realvideo
            return page(p, rows("school", r -> user != null && (user[5].equals("9") || r[0].equals(user[3]))),
                    r -> "{\"_id\":\"" + r[0] + "\",\"DeptName\":\"" + r[1] + "\"}", false);
        case "MANAGE_CLASS": // class: id|school|name; a student sees its own class only
            return page(p, rows("class", r -> r[1].equals(parent)
                    && (user == null || !user[5].equals("1") || r[0].equals(user[4]))),
                    r -> "{\"_id\":\"" + r[0] + "\",\"DeptName\":\"" + r[2] + "\"}", false);
        case "VIDEOINFO_OFCLASS": // video: id|class|date|title
            return page(p, rows("video", r -> r[1].equals(parent)),
                    r -> "{\"_id\":\"" + r[0] + "\",\"Title\":\"" + r[3] + "\",\"CreateTime\":" + r[2] + "}", true);
        case "GET_QZKJ_VIDEOS": // childvideo: id|type|date|title
            return page(p, rows("childvideo", r -> r[1].equals(parent)),
                    r -> "{\"_id\":\"" + r[0] + "\",\"FileTitle\":\"" + r[3] + "\",\"UploadTime\":" + r[2] + "}", false);
        case "JYGY_THEMELIST": // theme: id|owner|icon|date|name|descript
            return page(p, rows("theme", r -> r[1].equals(parent)),
                    r -> "{\"_id\":\"" + r[0] + "\",\"ThemeName\":\"" + text(r[4]) + "\",\"ThemeDescript\":\"" + text(r[5])
                            + "\",\"CreateDate\":" + r[3] + ",\"ThemeImageURL\":\"http://video.example/Images/theme"
                            + r[2] + ".png\"}", false);
        case "JYGY_THEME_FILE": // file: id|theme|class|date|title; messages and meetings are per class
            boolean perClass = parent.equals("LM") || parent.equals("PM");
            return page(p, rows("file", r -> r[1].equals(parent) && (!perClass || r[2].equals(key))),
                    r -> "{\"_id\":\"" + r[0] + "\",\"FileTitle\":\"" + text(r[4]) + "\",\"UploadTime\":" + r[3] + "}", false);
        case "GET_COMMENT": // comment: id|type|item|user|time|message
            return page(p, rows("comment", r -> r[1].equals(parent) && r[2].equals(key)),
                    r -> "{\"_id\":\"" + r[0] + "\",\"UserName\":\"" + row("user", r[3])[1] + "\",\"Message\":\""
                            + text(r[5]) + "\",\"wTime\":\"" + r[4] + "\"}", false);
        case "CAMERA_OFCLASS": // camera: id|class|location
            return page(p, rows("camera", r -> r[1].equals(parent)),
                    r -> "{\"_id\":\"" + r[0] + "\",\"WeiZhi\":\"" + r[2] + "\"}", false);
        case "CHECK_REAL_VIDEO_ENABLE":
            String[] school = row("school", parent);
            return school == null ? fail("学校不存在") : ok("\"SerData\":\"" + school[2] + "\"");
        case "VIDEO_URL":
            String[] item = null;
            if (key.equals("VideoInfo")) item = row("video", parent);
            else if (key.equals("Real")) item = row("camera", parent);
            else if (key.equals("Inf_UAllVideo")) item = row("file", parent) != null ? row("file", parent) : row("childvideo", parent);
            return item == null ? fail("视频不存在！")
                    : ok("\"SerData\":\"video.example/" + (key.equals("Real") ? "live/" : "vod/") + parent + "\"");
        case "PICTURE_WALL": // picture: id|class|kind|uploader|date|size|clicks|title|descript
            return page(p, rows("picture", r -> r[1].equals(parent) && pictureOf(r, key, user)),
                    r -> "{\"_id\":\"" + r[0] + "\",\"Title\":\"" + text(r[7]) + "\",\"Descript\":\"" + text(r[8]) + "\",\"Click\":"
                            + r[6] + ",\"FileSize\":" + r[5] + ",\"UploadTime\":" + r[4] + "}", true);
        default:
            return fail("未知的列表类型");
        }
    }

    /** The picture wall's filters: all, class uploads, by teachers, by students, one's own. */
    private boolean pictureOf(String[] r, String key, String[] user) {
        String[] uploader = row("user", r[3]);
        int role = uploader == null ? 0 : Integer.parseInt(uploader[5]);
        switch (key) {
        case "class": return r[2].equals("Class");
        case "teacher": return role >= 5;
        case "student": return role == 1;
        case "self": return user != null && r[3].equals(user[0]);
        default: return true;
        }
    }

    private String page(Map<String, String> p, List<String[]> all, Function<String[], String> json,
            boolean maxCount) {
        int size = Integer.parseInt(p.getOrDefault("PageSize", "25"));
        int cur = Integer.parseInt(p.getOrDefault("curPage", "1"));
        String items = all.stream().skip((long) (cur - 1) * size).limit(size).map(json).collect(Collectors.joining(","));
        return ok((maxCount ? "\"MaxCount\":" + all.size() + "," : "") + "\"SerData\":[" + items + "]");
    }

    private boolean postText(Map<String, String> p) {
        String[] user = row("user", p.getOrDefault("UserID", ""));
        if (user == null) return false;
        String id = p.getOrDefault("PostItemID", "");
        switch (p.getOrDefault("PostType", "")) {
        case "THEME_ADD": // a school theme belongs to the user's school, a class theme to the user's class
            String owner = "SPZL".equals(p.get("SubTypeID")) ? user[3] : "SPZY".equals(p.get("SubTypeID")) ? user[4] : "";
            if (owner.isEmpty()) return false;
            table("theme").add(0, new String[] {newId("t"), owner, p.get("PostString"), today("yyyyMMdd"),
                    p.get("Title"), p.get("Info")});
            return true;
        case "THEME_EDIT":
            String[] theme = row("theme", id);
            if (theme == null) return false;
            theme[2] = p.get("PostString");
            theme[4] = p.get("Title");
            theme[5] = p.get("Info");
            return true;
        case "THEME_DELETE":
            return table("theme").remove(row("theme", id));
        case "SUB_COMMENT":
            table("comment").add(0, new String[] {newId("m"), p.get("SubTypeID"), id, user[0],
                    today("yyyy-MM-dd HH:mm:ss"), p.get("PostString")});
            return true;
        case "CHANGE_PWD":
            if (!user[2].equals(p.get("Info"))) return false;
            user[2] = p.get("PostString");
            return true;
        default:
            return false;
        }
    }

    private boolean postFile(Map<String, String> p) {
        String[] user = row("user", p.getOrDefault("UserID", ""));
        String file = p.get("PostFile");
        if (user == null || file == null) return false;
        byte[] data = file.getBytes(StandardCharsets.ISO_8859_1);
        switch (p.getOrDefault("PostType", "")) {
        case "UpFile_INF_IMGS":
            String id = newId("p");
            files.put(id, data);
            table("picture").add(0, new String[] {id, p.get("PostItemID"), p.get("SubTypeID"), user[0],
                    today("yyyyMMdd"), String.valueOf(data.length), "0", p.get("PostFile.name"), ""});
            return true;
        case "UpFile_UAllVideo":
            table("file").add(0, new String[] {newId("f"), p.get("ThemeTypeID"), p.getOrDefault("PostItemID", ""),
                    today("yyyyMMdd"), p.get("Title")});
            return true;
        default:
            return false;
        }
    }

    /** Text as the inside of a JSON string: backslashes and quotes escaped. */
    private static String text(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String ok(String fields) {
        return "{\"Success\":\"true\"," + fields + "}";
    }

    private static String fail(String error) {
        return "{\"Success\":\"false\",\"ErrorInfo\":\"" + error + "\"}";
    }

    private static String status(boolean success) {
        return "{\"Success\":\"" + success + "\"}";
    }

    /** Query, form or multipart fields; a file part is kept as ISO-8859-1 text, its name under NAME.name. */
    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> p = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.replaceFirst(".*boundary=\"?([^;\"]+).*", "$1");
            for (String part : text.split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0) continue;
                String headers = part.substring(0, head);
                String value = part.substring(head + 4, part.length() - 2);
                String name = headers.replaceFirst("(?s).*?; name=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=\"")) {
                    p.put(name + ".name", utf8(headers.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1")));
                    p.put(name, value);
                } else {
                    p.put(name, utf8(value));
                }
            }
            return p;
        }
        String query = ex.getRequestURI().getRawQuery();
        String form = new String(body, StandardCharsets.UTF_8);
        for (String pairs : new String[] {query, form}) {
            if (pairs == null || pairs.isEmpty()) continue;
            for (String pair : pairs.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** One solid placeholder picture for previews whose frames belong to the streaming server. */
    private synchronized byte[] placeholder() {
        if (placeholder == null) {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, 0x5A8FC8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            placeholder = out.toByteArray();
        }
        return placeholder;
    }

    /** The update package: the announced version's name, which is no signed APK. */
    private synchronized byte[] updatePackage() {
        String text = "update " + row("setting", "appver")[1] + "\n";
        return text.repeat(4096).getBytes(StandardCharsets.UTF_8);
    }
}
