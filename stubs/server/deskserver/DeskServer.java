// Stand-in for the desk maker's HTTP server (see README, "Stand-ins"). That server commands the
// desks and is not rebuilt: this one keeps accounts, security codes, desks, repair reports and
// today's time tallies in memory, seeded from seed.json, prints each SMS code and desk command it
// gets, and answers the calls that network/LocalOkHttp makes. It also plays the desks on the
// Wi-Fi: a UDP socket where each desk waiting for pairing answers EsptouchTask with its device_aim.
package deskserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeskServer {

    /** A code sent by SMS stays valid this long. */
    static final long CODE_LIFETIME_MS = 5 * 60 * 1000;
    /** Heights the desk moves to for the presets st_p1_ov … st_p4_ov. */
    static final int[] PRESETS = {70, 80, 100, 110};
    static final int STEP = 2;

    public static class Account {
        String phone;
        String password;
        String uid;
        String token;
        /** Seconds per posture ("sit", "stand") on the day in tallyDay. */
        public final Map<String, Long> tally = new HashMap<>();
        transient LocalDate tallyDay = LocalDate.now();
    }

    public static class Device {
        String device_aim;
        String device_name;
        String device_type;
        String deadlinetime;
        public String owner;
        public boolean online;
        public boolean waiting;
        public int height;
        /** Alarm text, "0" when there is none. */
        public String alarm = "0";
        /** Fault text, null when the desk works. */
        public String fault;
        public String repairNote;
        int repairStatus;
    }

    private static class Seed {
        List<Account> accounts;
        List<Device> devices;
    }

    private static class Code {
        final String code;
        final long expires;

        Code(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    private static final Pattern CALL = Pattern.compile("/admin/(app|api)/(\\w+)(.*)");
    private static final Pattern PAIR = Pattern.compile("(\\w+)/([^/]+)");

    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Random random = new Random();
    /** Every command sent to a desk, as "device_aim command". */
    public final List<String> commands = new ArrayList<>();
    private HttpServer http;
    private DatagramSocket udp;

    /** Starts both sockets on 127.0.0.1, on free ports, with the state in the seed file. */
    public static DeskServer start(String seedFile) throws IOException {
        DeskServer server = new DeskServer();
        Seed seed = server.gson.fromJson(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8), Seed.class);
        for (Account account : seed.accounts) {
            account.uid = String.valueOf(server.accounts.size() + 1);
            server.accounts.put(account.phone, account);
        }
        for (Device device : seed.devices) {
            server.devices.put(device.device_aim, device);
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server.http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        server.udp = new DatagramSocket(0, loopback);
        Thread desks = new Thread(server::answerPairing, "desk-wifi");
        desks.setDaemon(true);
        desks.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Where EsptouchTask finds the desks, as host:port. */
    public String deskAddress() {
        return "127.0.0.1:" + udp.getLocalPort();
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    public synchronized Device device(String aim) {
        return devices.get(aim);
    }

    public synchronized Account account(String phone) {
        return accounts.get(phone);
    }

    /** The last code sent to the phone by SMS, as its owner reads it. */
    public synchronized String code(String phone) {
        Code code = codes.get(phone);
        return code == null ? null : code.code;
    }

    private void answerPairing() {
        byte[] buffer = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String ssid = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n")[0];
                for (String aim : joinWifi(ssid)) {
                    byte[] answer = aim.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private synchronized List<String> joinWifi(String ssid) {
        List<String> joined = new ArrayList<>();
        for (Device device : devices.values()) {
            if (device.waiting) {
                device.waiting = false;
                device.online = true;
                joined.add(device.device_aim);
                System.out.println("[desk server] desk " + device.device_aim + " joined Wi-Fi " + ssid);
            }
        }
        return joined;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                // s stays raw until it is split on "/", so an encoded "/" stays inside its value
                String key = part.substring(0, eq);
                query.put(key, key.equals("s") ? part.substring(eq + 1) : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        String body;
        Matcher call = CALL.matcher(query.getOrDefault("s", ""));
        if (call.matches()) {
            Map<String, String> params = new HashMap<>();
            Matcher pair = PAIR.matcher(call.group(3));
            while (pair.find()) {
                params.put(pair.group(1), URLDecoder.decode(pair.group(2), "UTF-8"));
            }
            body = answer(call.group(1), call.group(2), params, query);
        } else {
            body = null;
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String group, String action, Map<String, String> p, Map<String, String> query) {
        if (group.equals("app")) {
            return app(action, p);
        }
        Account account = null;
        for (Account candidate : accounts.values()) {
            if (candidate.uid.equals(query.get("uid"))) {
                account = candidate;
            }
        }
        if (account == null) {
            return "{\"status\":1010}";
        }
        if (account.token == null || !account.token.equals(query.get("token"))) {
            return "{\"status\":1011}";
        }
        return api(action, p, account);
    }

    private String app(String action, Map<String, String> p) {
        String phone = p.containsKey("phone") ? p.get("phone") : p.get("phone_number");
        Account account = accounts.get(phone);
        switch (action) {
            case "getcode": {
                String code = String.valueOf(1000 + random.nextInt(9000));
                codes.put(phone, new Code(code, System.currentTimeMillis() + CODE_LIFETIME_MS));
                System.out.println("[desk server] SMS to " + phone + ": code " + code);
                return "1";
            }
            case "registe": {
                if (account != null) {
                    return "100001";
                }
                String check = checkCode(phone, p.get("code"));
                if (check != null) {
                    return check.equals("140014") ? check : "300003";
                }
                account = new Account();
                account.phone = phone;
                account.password = p.get("password");
                account.uid = String.valueOf(accounts.size() + 1);
                accounts.put(phone, account);
                return "200002";
            }
            case "login":
                if (account == null) {
                    return "{\"status\":3}";
                }
                if (!account.password.equals(p.get("password"))) {
                    return "{\"status\":2}";
                }
                account.token = UUID.randomUUID().toString();
                return "{\"status\":1,\"uid\":\"" + account.uid + "\",\"token\":\"" + account.token + "\"}";
            case "updatepwd":
                if (account == null || !account.password.equals(p.get("password"))) {
                    return "160016";
                }
                if (account.password.equals(p.get("password1"))) {
                    return "170017";
                }
                account.password = p.get("password1");
                return "180018";
            case "resetpwd": {
                String check = checkCode(phone, p.get("code"));
                if (check != null) {
                    return check;
                }
                if (account == null || p.get("password") == null) {
                    return "160016";
                }
                account.password = p.get("password");
                return "180018";
            }
            default:
                return null;
        }
    }

    /** Null when the code is right, and then it is used up; 140014 none or expired, 160016 wrong. */
    private String checkCode(String phone, String given) {
        Code code = codes.get(phone);
        if (code == null || code.expires < System.currentTimeMillis()) {
            return "140014";
        }
        if (!code.code.equals(given)) {
            return "160016";
        }
        codes.remove(phone);
        return null;
    }

    private String api(String action, Map<String, String> p, Account account) {
        Device own = null;
        for (Device device : devices.values()) {
            if (account.phone.equals(device.owner)) {
                own = device;
            }
        }
        Device named = devices.get(p.getOrDefault("device_aim", ""));
        if (!account.tallyDay.equals(LocalDate.now())) {
            account.tally.clear();
            account.tallyDay = LocalDate.now();
        }
        switch (action) {
            case "getdeviceline":
                return own == null ? "" : gson.toJson(describe(own));
            case "getstatus":
                return "{\"status\":\"" + (own != null && own.online ? "ONLINE" : "OFFLINE")
                        + "\",\"device_aim\":\"" + (own == null ? "" : own.device_aim) + "\"}";
            case "realHeight":
                return "{\"height\":\"" + (own == null ? "" : own.height) + "\"}";
            case "alarmInformation":
                return "{\"message\":" + gson.toJson(own == null ? "0" : own.alarm) + "}";
            case "getguzhangginfo":
                return "{\"status\":" + (own != null && own.fault != null ? 1 : 0) + ",\"message\":"
                        + gson.toJson(own == null || own.fault == null ? "" : own.fault) + "}";
            case "sendcommand":
                if (own == null) {
                    return "0";
                }
                move(own, p.get("message"));
                return "1";
            case "sendtime": {
                String type = p.get("timetype");
                account.tally.merge(type, Long.parseLong(p.get("time")), Long::sum);
                System.out.println("[desk server] " + account.phone + " " + type + " +" + p.get("time") + " s");
                return "1";
            }
            case "Statisticaltime":
                return String.valueOf(account.tally.getOrDefault(p.get("timetype"), 0L));
            case "confirmUser":
                return own == null ? "0" : "1";
            case "getauthority":
                if (named == null) {
                    return "2";
                }
                if (own != null) {
                    return "3";
                }
                if (named.owner != null) {
                    return "0";
                }
                named.owner = account.phone;
                return "1";
            case "getaim":
                if (named == null) {
                    return "2";
                }
                if (named.owner != null && !named.owner.equals(account.phone)) {
                    return "3";
                }
                named.owner = account.phone;
                return "1";
            case "repairInformation":
                if (named == null) {
                    return "700007";
                }
                String note = p.get("repairmessage");
                if (!account.phone.equals(named.owner) || note == null) {
                    return "800008";
                }
                named.repairNote = note;
                named.repairStatus = 1;
                System.out.println("[desk server] repair report for " + named.device_aim + ": " + note);
                return "900009";
            case "getdeivcerepair": {
                Map<String, String> repair = new LinkedHashMap<>();
                repair.put("re_status", String.valueOf(named == null ? 0 : named.repairStatus));
                repair.put("note", named == null ? null : named.repairNote);
                return gson.toJson(repair);
            }
            default:
                return null;
        }
    }

    private void move(Device device, String command) {
        commands.add(device.device_aim + " " + command);
        System.out.println("[desk server] desk " + device.device_aim + " <- " + command);
        if ("st_fo_ov".equals(command)) {
            device.height += STEP;
        } else if ("st_ba_ov".equals(command)) {
            device.height -= STEP;
        } else if (command != null && command.matches("st_p[1-4]_ov")) {
            device.height = PRESETS[command.charAt(4) - '1'];
        }
    }

    /** The desk as SmartDevice JSON. A centralized desk (type 2) past its deadline is locked. */
    private Map<String, String> describe(Device device) {
        boolean locked = "2".equals(device.device_type) && device.deadlinetime != null
                && LocalDate.parse(device.deadlinetime).isBefore(LocalDate.now());
        Map<String, String> json = new LinkedHashMap<>();
        json.put("id", String.valueOf(new ArrayList<>(devices.keySet()).indexOf(device.device_aim) + 1));
        json.put("device_name", device.device_name);
        json.put("device_type", device.device_type);
        json.put("device_status", locked ? "1" : "0");
        json.put("device_aim", device.device_aim);
        json.put("deadlinetime", device.deadlinetime);
        json.put("device_height", String.valueOf(device.height));
        json.put("uid", accounts.get(device.owner).uid);
        return json;
    }
}
