/*
 * The device stand-in: a small plain replacement for the Wi-Fi storage box that the app talks
 * to, so that the app's own code runs here. It is not the device's software.
 *
 * It serves a real folder (the share) over HTTP under /app/ (folder listings and files) and
 * answers the device's commands on TCP port 61908, keeping the settings in memory: what a Set
 * stores, the next Get returns. Its starting settings and the sites a survey finds come from a
 * plain-text file (stubs/device.properties).
 *
 *   java stubs/device/DeviceStub.java <share folder> [settings file] [address] [http port] [command port]
 */
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;

public class DeviceStub {
    static final String[] COMMANDS = { "Ping", "System_Restart", "System_Shutdown", "System_Reset",
            "System_Upgrade", "GetWirelessAP_Setting", "SetWirelessAP_Setting", "GetSambaShareName",
            "SetSambaShareName", "GetFirmwareVersion", "GetWirelessBridge_Setting",
            "SetWirelessBridge_Setting", "EnableWirelessBridge", "DisableWirelessBridge",
            "WirelessSiteSurvey", "GetWirelessSite", "UploadFile", "DeleteFile" };

    final File share;
    public final Properties settings = new Properties();
    private final HttpServer http;
    private final ServerSocket commands;
    private final List<Socket> open = new ArrayList<>();

    public DeviceStub(File share, Reader settingsText, String address, int httpPort, int commandPort)
            throws IOException {
        this.share = share.getCanonicalFile();
        settings.load(settingsText);
        InetAddress host = InetAddress.getByName(address);
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 16);
        http.createContext("/app/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        commands = new ServerSocket();
        commands.setReuseAddress(true);
        commands.bind(new InetSocketAddress(host, commandPort));
    }

    public DeviceStub start() {
        http.start();
        Thread accept = new Thread(() -> {
            while (!commands.isClosed()) {
                try {
                    Socket s = commands.accept();
                    synchronized (open) { open.add(s); }
                    Thread t = new Thread(() -> converse(s), "device-connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "device-accept");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() throws IOException {
        http.stop(0);
        commands.close();
        synchronized (open) {
            for (Socket s : open) s.close();
        }
    }

    public String get(String key) {
        return settings.getProperty(key, "");
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = URI.create(ex.getRequestURI().getRawPath()).getPath().substring("/app/".length());
            File f = inside(path);
            if (f == null || !f.exists()) {
                ex.sendResponseHeaders(404, -1);
            } else if (f.isDirectory()) {
                byte[] page = listing(path, f).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
            } else {
                ex.sendResponseHeaders(200, f.length());
                try (InputStream in = new FileInputStream(f)) {
                    in.transferTo(ex.getResponseBody());
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** One header row, then a row per folder (DIR) and file (FILE), each on its own line. */
    public String listing(String path, File dir) {
        String base = "/app/" + (path.endsWith("/") || path.isEmpty() ? path : path + "/");
        StringBuilder page = new StringBuilder("<html><head><title>Index of " + base + "</title></head><body>\n<table>\n"
                + "<tr><th>Icon</th><th>Name</th><th>Type</th><th>Date</th><th>Size</th></tr>\n");
        File[] files = dir.listFiles();
        Arrays.sort(files);
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (File f : files) {
            String href = base + encode(f.getName()) + (f.isDirectory() ? "/" : "");
            page.append("<tr><td><img src=\"/icons/").append(f.isDirectory() ? "folder" : "file")
                .append(".gif\"></td><td><a href=\"").append(href).append("\">").append(f.getName())
                .append("</a></td><td>").append(f.isDirectory() ? "DIR" : "FILE").append("</td><td>")
                .append(date.format(new Date(f.lastModified()))).append("</td><td>")
                .append(f.isDirectory() ? "-" : String.valueOf(f.length())).append("</td></tr>\n");
        }
        return page.append("</table>\n</body></html>\n").toString();
    }

    private static String encode(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The file at a share path, or null for a path outside the share. */
    File inside(String path) throws IOException {
        File f = new File(share, path).getCanonicalFile();
        return f.equals(share) || f.getPath().startsWith(share.getPath() + File.separator) ? f : null;
    }

    // ---------------------------------------------------------------- commands

    private void converse(Socket s) {
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            StringBuilder word = new StringBuilder();
            int b;
            while ((b = in.read()) != -1) {
                word.append((char) b);
                String w = word.toString();
                if (w.equals("OK")) {           // the client's acknowledgement of a Get
                    word.setLength(0);
                } else if (Arrays.asList(COMMANDS).contains(w)) {
                    word.setLength(0);
                    command(w, socket, in, out);
                } else if (word.length() > 64) {
                    word.setLength(0);
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\0").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private void command(String c, Socket socket, InputStream in, OutputStream out) throws IOException {
        switch (c) {
        case "Ping": case "System_Restart": case "System_Shutdown": case "System_Reset":
        case "WirelessSiteSurvey":
            reply(out, "OK");
            break;
        case "System_Upgrade":
            reply(out, upgrade());
            break;
        case "GetWirelessAP_Setting":
            write(out, apRecord());
            break;
        case "SetWirelessAP_Setting": {
            reply(out, "OK");
            byte[] r = in.readNBytes(120);
            String ssid = text(r, 8, 32), key = text(r, 48, 64);
            int security = integer(r, 40);
            if (ssid.isEmpty()) {
                reply(out, "Error(001)");
            } else if (security != 0 && (key.length() < 8 || key.length() > 63)) {
                reply(out, "Error(002)");
            } else {
                put("ap.enable", integer(r, 0)); put("ap.mode", integer(r, 4));
                settings.setProperty("ap.ssid", ssid); put("ap.security", security);
                put("ap.encryption", integer(r, 44)); settings.setProperty("ap.key", key);
                put("ap.channel", integer(r, 112)); put("ap.channelwidth", integer(r, 116));
                reply(out, "OK");
            }
            break;
        }
        case "GetSambaShareName":
            reply(out, get("share.name"));
            break;
        case "SetSambaShareName": {
            reply(out, "OK");
            // The name, then "OK", with no terminator; the client then closes.
            String rest = new String(readUntilQuiet(socket, in, true), StandardCharsets.UTF_8);
            if (rest.endsWith("OK"))
                rest = rest.substring(0, rest.length() - 2);
            if (!rest.isEmpty())
                settings.setProperty("share.name", rest);
            break;
        }
        case "GetFirmwareVersion":
            reply(out, get("firmware.version"));
            break;
        case "GetWirelessBridge_Setting":
            write(out, bridgeRecord());
            break;
        case "SetWirelessBridge_Setting": {
            reply(out, "OK");
            byte[] r = in.readNBytes(150);
            String ssid = text(r, 0, 32), key = text(r, 40, 64);
            int security = integer(r, 32);
            if (ssid.isEmpty()) {
                reply(out, "Error(020)");
            } else if (security != 0 && key.isEmpty()) {
                reply(out, "Error(021)");
            } else if (site(ssid) == null) {
                reply(out, "Error(022)");
            } else {
                settings.setProperty("bridge.ssid", ssid); put("bridge.security", security);
                put("bridge.encryption", integer(r, 36)); settings.setProperty("bridge.key", key);
                put("bridge.channel", integer(r, 104));
                reply(out, "OK");
            }
            break;
        }
        case "EnableWirelessBridge":
            if (get("bridge.ssid").isEmpty()) {
                reply(out, "Error(030)");
            } else {
                settings.setProperty("bridge.enable", "1");
                reply(out, "OK");
            }
            break;
        case "DisableWirelessBridge":
            settings.setProperty("bridge.enable", "0");
            reply(out, "OK");
            break;
        case "GetWirelessSite": {
            List<String[]> sites = sites();
            reply(out, "Site number is " + sites.size());
            byte[] ack = in.readNBytes(3);
            if (!new String(ack, StandardCharsets.US_ASCII).equals("ACK"))
                break;
            byte[] r = new byte[44 * sites.size()];
            for (int i = 0; i < sites.size(); i++) {
                String[] site = sites.get(i);
                text(r, 44 * i, 32, site[0]);
                integer(r, 44 * i + 32, Integer.parseInt(site[1].trim()));
                integer(r, 44 * i + 36, Integer.parseInt(site[2].trim()));
                integer(r, 44 * i + 40, Integer.parseInt(site[3].trim()));
            }
            write(out, r);
            break;
        }
        case "UploadFile": {
            reply(out, "OK");
            byte[] header = in.readNBytes(296);
            File target = header.length == 296 ? inside(text(header, 0, 256)) : null;
            if (target == null || target.isDirectory()) {
                reply(out, "Error(050)");
                break;
            }
            long length = 0;
            for (int i = 7; i >= 0; i--)
                length = (length << 8) | (header[256 + i] & 0xff);
            reply(out, "OK");
            target.getParentFile().mkdirs();
            long got = 0;
            try (OutputStream file = new FileOutputStream(target)) {
                byte[] buf = new byte[65536];
                int n;
                while (got < length && (n = in.read(buf, 0, (int) Math.min(buf.length, length - got))) > 0) {
                    file.write(buf, 0, n);
                    got += n;
                }
            }
            if (got < length) {
                // The upload was cancelled: no partial file stays.
                target.delete();
                socket.close();
            } else {
                reply(out, "OK");
            }
            break;
        }
        case "DeleteFile": {
            reply(out, "OK");
            String path = new String(readUntilQuiet(socket, in, false), StandardCharsets.UTF_8);
            File f = inside(URI.create(path).getPath());   // the listing's links are percent-encoded
            if (f == null || f.equals(share)) {
                reply(out, "Error(063)");
            } else if (!f.exists()) {
                reply(out, "Error(061)");
            } else if (f.isDirectory() || !f.delete()) {
                reply(out, "Error(062)");
            } else {
                reply(out, "OK");
            }
            break;
        }
        default:
            break;
        }
    }

    /** Reads what the client sends with no terminator: until it pauses (or closes). */
    private static byte[] readUntilQuiet(Socket socket, InputStream in, boolean toClose) throws IOException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        socket.setSoTimeout(toClose ? 1000 : 300);
        try {
            int b;
            while ((b = in.read()) != -1)
                got.write(b);
        } catch (SocketTimeoutException e) {
            // the client waits for the answer
        } finally {
            if (!socket.isClosed())
                socket.setSoTimeout(0);
        }
        return got.toByteArray();
    }

    private String upgrade() throws IOException {
        File f = inside(get("firmware.file"));
        if (f == null || !f.isFile())
            return "No Firmware";
        byte[] magic = get("firmware.magic").getBytes(StandardCharsets.US_ASCII);
        byte[] head = Arrays.copyOf(Files.readAllBytes(f.toPath()), magic.length);
        return Arrays.equals(head, magic) ? "OK" : "Invalid Firmware";
    }

    private List<String[]> sites() {
        List<String[]> sites = new ArrayList<>();
        for (int i = 1; settings.containsKey("site." + i); i++)
            sites.add(get("site." + i).split(",", 4));
        return sites;
    }

    private String[] site(String ssid) {
        for (String[] s : sites())
            if (s[0].equals(ssid))
                return s;
        return null;
    }

    byte[] apRecord() {
        byte[] r = new byte[120];
        integer(r, 0, num("ap.enable")); integer(r, 4, num("ap.mode")); text(r, 8, 32, get("ap.ssid"));
        integer(r, 40, num("ap.security")); integer(r, 44, num("ap.encryption")); text(r, 48, 64, get("ap.key"));
        integer(r, 112, num("ap.channel")); integer(r, 116, num("ap.channelwidth"));
        return r;
    }

    byte[] bridgeRecord() {
        byte[] r = new byte[162];
        int enable = num("bridge.enable");
        integer(r, 0, enable); integer(r, 4, enable); text(r, 8, 32, get("bridge.ssid"));
        integer(r, 40, num("bridge.security")); integer(r, 44, num("bridge.encryption"));
        text(r, 48, 64, get("bridge.key")); integer(r, 112, num("bridge.channel"));
        integer(r, 116, num("bridge.signal"));
        return r;
    }

    private int num(String key) {
        String v = get(key).trim();
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    private void put(String key, int value) {
        settings.setProperty(key, String.valueOf(value));
    }

    private static void write(OutputStream out, byte[] record) throws IOException {
        out.write(record);
        out.flush();
    }

    static int integer(byte[] r, int at) {
        return (r[at] & 0xff) | (r[at + 1] & 0xff) << 8 | (r[at + 2] & 0xff) << 16 | (r[at + 3] & 0xff) << 24;
    }

    /** Little-endian; the device keeps every byte below 0x80, so values stay small. */
    static void integer(byte[] r, int at, int value) {
        for (int i = 0; i < 4; i++)
            r[at + i] = (byte) (value >>> (8 * i));
    }

    static String text(byte[] r, int at, int len) {
        int end = at;
        while (end < at + len && end < r.length && r[end] != 0)
            end++;
        return new String(r, at, end - at, StandardCharsets.UTF_8);
    }

    static void text(byte[] r, int at, int len, String value) {
        byte[] b = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, r, at, Math.min(b.length, len));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: DeviceStub <share folder> [settings file] [address] [http port] [command port]");
            System.exit(2);
        }
        File settingsFile = new File(args.length > 1 ? args[1] : "stubs/device.properties");
        try (Reader r = Files.newBufferedReader(settingsFile.toPath())) {
            new DeviceStub(new File(args[0]), r, args.length > 2 ? args[2] : "127.0.0.1",
                    args.length > 3 ? Integer.parseInt(args[3]) : 80,
                    args.length > 4 ? Integer.parseInt(args[4]) : 61908).start();
        }
        System.out.println("Device stand-in serving " + args[0] + " (HTTP and port 61908); Ctrl-C stops it.");
        Thread.currentThread().join();
    }
}
