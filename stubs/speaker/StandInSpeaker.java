// A plain stand-in for the Wi-Fi speaker device: its announcements, its LUCI control protocol on TCP 7777 and its setup web pages; not the device's firmware.
package speaker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class StandInSpeaker {
    public static final int LUCI_PORT = 7777;
    private static final String[] TRACKS = {"Track 1", "Track 2", "Track 3", "Track 4", "Track 5"};

    public volatile String ip = "127.0.0.1", name = "Speaker", mac = "00:11:22:A1:B2:C3", state = "Master";
    public volatile String password = "", token = "", locale, lastSsid, lastPassphrase, lastSecurity, lastDeviceName;
    public volatile int dectSlot, source = 4, track, announcements;
    public volatile boolean dectEnabled = true, refuseRegister, refuseUnregister;
    public final Set<Integer> handsets = new ConcurrentSkipListSet<Integer>();
    /** LUCI commands received, e.g. "237 2", "40 NEXT". */
    public final List<String> received = new CopyOnWriteArrayList<String>();
    /** HTTP request lines received, e.g. "POST /DevicePassword.asp". */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public final List<String[]> networks = new ArrayList<String[]>();

    private String appHost = "127.0.0.1", passwordAnswer;
    private int appPort = 1800, httpOption = -1;
    private long every = 3000, trackStart = System.currentTimeMillis();
    private volatile boolean running;
    private ServerSocket luci;
    private HttpServer http;
    private volatile Socket announceSocket;
    private Thread announcer;
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    private final List<Socket> registered = new CopyOnWriteArrayList<Socket>();

    public StandInSpeaker(String... args) {
        String nets = "Home:WPA2-PSK,Cafe:NONE,Old:WEP";
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--refuse-register")) { refuseRegister = true; continue; }
            if (a.equals("--refuse-unregister")) { refuseUnregister = true; continue; }
            if (i + 1 >= args.length) throw new IllegalArgumentException("missing value for " + a);
            String v = args[++i];
            if (a.equals("--ip")) ip = v;
            else if (a.equals("--name")) name = v;
            else if (a.equals("--mac")) mac = v;
            else if (a.equals("--state")) state = v;
            else if (a.equals("--password")) password = v;
            else if (a.equals("--token")) token = v;
            else if (a.equals("--dect")) dectSlot = Integer.parseInt(v);
            else if (a.equals("--dect-enabled")) dectEnabled = v.equals("1") || v.equalsIgnoreCase("true");
            else if (a.equals("--source")) source = Integer.parseInt(v);
            else if (a.equals("--http")) httpOption = Integer.parseInt(v);
            else if (a.equals("--every")) every = (long) (Double.parseDouble(v) * 1000);
            else if (a.equals("--networks")) nets = v;
            else if (a.equals("--password-answer")) passwordAnswer = v;
            else if (a.equals("--app")) {
                appHost = v.substring(0, v.lastIndexOf(':'));
                appPort = Integer.parseInt(v.substring(v.lastIndexOf(':') + 1));
            } else throw new IllegalArgumentException("unknown option " + a);
        }
        for (String n : nets.split(",")) {
            int c = n.lastIndexOf(':');
            if (!n.isEmpty()) networks.add(c < 0 ? new String[]{n, "NONE"} : new String[]{n.substring(0, c), n.substring(c + 1)});
        }
    }

    public static void main(String[] args) throws Exception {
        new StandInSpeaker(args).start();
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Binds LUCI (and HTTP) and starts announcing; returns at once. */
    public synchronized void start() {
        running = true;
        announcements = 0;
        try {
            luci = new ServerSocket();
            luci.setReuseAddress(true);
            luci.bind(new InetSocketAddress(InetAddress.getByName(ip), LUCI_PORT));
            if (httpOption >= 0) {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpOption), 0);
                http.createContext("/", exchange -> web(exchange));
                http.start();
            }
        } catch (IOException e) {
            stop();
            throw new UncheckedIOException(e);
        }
        daemon(() -> accept(), "luci-accept");
        announcer = daemon(() -> announce(), "announcer");
        System.out.println("Speaker " + name + " LUCI " + ip + ":" + LUCI_PORT + ", HTTP "
                + (http == null ? "none" : "127.0.0.1:" + httpPort()) + ", announcing to " + appHost + ":" + appPort);
    }

    public synchronized void stop() {
        running = false;
        close(luci);
        close(announceSocket);
        for (Socket s : clients) close(s);
        if (http != null) http.stop(0);
        if (announcer != null) announcer.interrupt();
        http = null;
    }

    public int httpPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    private static Thread daemon(Runnable r, String n) {
        Thread t = new Thread(r, "speaker-" + n);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void close(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }

    // ---- announcements ----
    private void announce() {
        boolean wasUp = false;
        while (running) {
            try {
                if (announceSocket == null || peerClosed(announceSocket)) {
                    close(announceSocket);
                    Socket s = new Socket();
                    s.setReuseAddress(true);
                    s.bind(new InetSocketAddress(InetAddress.getByName(ip), 0));
                    s.connect(new InetSocketAddress(appHost, appPort), 2000);
                    announceSocket = s;
                }
                String text = "NOTIFY * HTTP/1.1\r\nFriendlyName: " + name + "\r\nDeviceState: " + state
                        + "\r\nUSN: uuid:" + mac + "\r\nFN: " + (announcements == 0 ? "1" : "0") + "\r\nMacID: " + mac
                        + "\r\nCastVersion: 1.0\r\n\r\n";
                announceSocket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
                announcements++;
                if (!wasUp) System.out.println("Announcing to " + appHost + ":" + appPort);
                wasUp = true;
            } catch (IOException e) {
                close(announceSocket);
                announceSocket = null;
                if (wasUp && running) System.out.println("App not reachable at " + appHost + ":" + appPort + ": " + e.getMessage());
                wasUp = false;
            }
            try { Thread.sleep(every); } catch (InterruptedException e) { return; }
        }
    }

    private static boolean peerClosed(Socket s) throws IOException {
        s.setSoTimeout(1);
        try { return s.getInputStream().read() < 0; } catch (SocketTimeoutException e) { return false; }
    }

    // ---- LUCI ----
    private void accept() {
        try {
            while (running) {
                final Socket s = luci.accept();
                clients.add(s);
                daemon(() -> serve(s), "luci-" + s.getPort());
            }
        } catch (IOException ignored) { // closed by stop()
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[8];
            while (running) {
                in.readFully(head);
                int cmd = ByteBuffer.wrap(head).getShort(3) & 0xFFFF;
                byte[] payload = new byte[ByteBuffer.wrap(head).getShort(6) & 0xFFFF];
                in.readFully(payload);
                handle(s, cmd, new String(payload, StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) { // closed by the app or by stop()
        } finally {
            registered.remove(s);
            clients.remove(s);
            close(s);
        }
    }

    private synchronized void handle(Socket s, int cmd, String p) {
        String entry = cmd + (p.isEmpty() ? "" : " " + p);
        received.add(entry);
        System.out.println("LUCI " + entry);
        switch (cmd) {
            case 3: // the app registers for reports
                if (!registered.contains(s)) registered.add(s);
                report(s);
                break;
            case 40:
                track = (track + (p.trim().equalsIgnoreCase("PREV") ? TRACKS.length - 1 : 1)) % TRACKS.length;
                trackStart = System.currentTimeMillis();
                for (Socket r : registered) report(r);
                if (!registered.contains(s)) report(s);
                break;
            case 90: // rename: the next announcements carry it
                name = p;
                break;
            case 125:
                int c = p.indexOf(',');
                lastSsid = c < 0 ? p : p.substring(0, c);
                lastPassphrase = c < 0 ? "" : p.substring(c + 1);
                break;
            case 208:
                send(s, 208, "AlexaRefreshToken:" + token);
                break;
            case 237:
                dect(s, p.trim());
                break;
            case 239:
                try {
                    int n = Integer.parseInt(p.substring(p.indexOf(':') + 1).trim());
                    if (p.startsWith("AHS")) handsets.add(n);
                    else if (p.startsWith("DHS")) handsets.remove(n);
                } catch (NumberFormatException ignored) { }
                send(s, 239, p);
                break;
            case 242:
                if (p.startsWith("SETPASS-")) password = p.substring(8).replaceFirst(",(\\d{1,3}(\\.\\d{1,3}){3}|null)?$", "");
                send(s, 242, passStatus());
                break;
        }
    }

    private void dect(Socket s, String p) {
        if (p.equals("3")) {
            send(s, 237, dectSlot == 0 ? "2:0" : "3:" + dectSlot);
            send(s, 237, dectEnabled ? "DE" : "DD");
        } else if (p.equals("2")) {
            if (!refuseUnregister) dectSlot = 0;
            send(s, 237, refuseUnregister ? "2:1" : "2:0");
        } else if (p.equals("1")) {
            if (!refuseRegister && dectSlot == 0) dectSlot = 1;
            send(s, 237, "3:" + dectSlot);
        } else if (p.equals("ENABLE_DECT") || p.equals("DISABLE_DECT")) {
            dectEnabled = p.startsWith("ENABLE");
            send(s, 237, dectEnabled ? "DE" : "DD");
        }
    }

    private String passStatus() {
        return password.isEmpty() ? "0:" : "2:" + password;
    }

    private void report(Socket s) {
        send(s, 50, String.valueOf(source));
        send(s, 42, TRACKS[track]);
        send(s, 43, http == null ? "" : httpPort() == 80 ? "coverart.jpg" : "http://127.0.0.1:" + httpPort() + "/coverart.jpg");
        send(s, 49, String.valueOf(System.currentTimeMillis() - trackStart));
    }

    private static void send(Socket s, int cmd, String data) {
        byte[] p = data.getBytes(StandardCharsets.UTF_8);
        byte[] packet = ByteBuffer.allocate(8 + p.length).putShort((short) 0).put((byte) 2).putShort((short) cmd)
                .put((byte) 0).putShort((short) p.length).put(p).array();
        try {
            synchronized (s) { s.getOutputStream().write(packet); }
        } catch (IOException e) {
            System.out.println("LUCI reply " + cmd + " not sent: " + e.getMessage());
        }
    }

    // ---- setup web pages ----
    private void web(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        requests.add(x.getRequestMethod() + " " + path);
        System.out.println("HTTP " + x.getRequestMethod() + " " + x.getRequestURI());
        Map<String, String> f = form(x.getRequestBody());
        String type = "text/plain; charset=UTF-8", text = null;
        byte[] body;
        int code = 200;
        synchronized (this) {
            if (path.equals("/DevicePassword.asp")) {
                if (f.containsKey("SETPASS")) password = f.get("SETPASS");
                text = passwordAnswer != null ? passwordAnswer : passStatus() + "\n";
            } else if (path.equals("/CurrentLocale.asp")) {
                locale = f.get("SETLOCALE");
                text = "SETLOCALE:" + locale;
            } else if (path.equals("/DeviceName.asp")) {
                text = name;
            } else if (path.equals("/ScanResult.asp")) {
                StringBuilder j = new StringBuilder("{\"Items\":[");
                for (String[] n : networks) {
                    j.append(j.length() > 10 ? "," : "").append("{\"SSID\":\"").append(json(n[0]))
                            .append("\",\"Security\":\"").append(json(n[1])).append("\"}");
                }
                text = j.append("]}").toString();
                type = "application/json; charset=UTF-8";
            } else if (path.equals("/goform/HandleSACConfiguration") || path.equals("/goform/ProfileSettingHandler")) {
                lastSsid = f.containsKey("SSID") ? f.get("SSID").trim() : null;
                lastPassphrase = f.get("Passphrase");
                lastSecurity = f.get("Security");
                lastDeviceName = f.get("Devicename");
                if (lastDeviceName != null && !lastDeviceName.isEmpty()) name = lastDeviceName;
                text = "SAC credentials received ";
            }
        }
        if (text != null) {
            body = text.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/coverart.jpg")) {
            body = cover();
            type = "image/png";
        } else {
            body = "not found".getBytes(StandardCharsets.UTF_8);
            code = 404;
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        Map<String, String> f = new HashMap<String, String>();
        for (String pair : new String(buf.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            f.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return f;
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** A small cover in a colour that follows the current track. */
    private byte[] cover() throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(track / (float) TRACKS.length, 0.6f, 0.9f);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
