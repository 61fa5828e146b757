/*
 * Stand-in for the app's PHP server, which cannot be had here: a small working replacement, JDK
 * only, with its state in memory and its members seeded from stubs/users.tsv (email, password,
 * fullname, number, bankname, accountname, accountnumber, referrer). Every request is a
 * form-encoded POST to /app/<name>.php and every reply is one line.
 * Run: java stubs/StandInServer.java [port]   (default 8080)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    static class Member {
        String password, fullname, number, bankname, accountname, accountnumber, referrer;
        boolean hasPackage;
    }

    static class Entry {
        int id;
        String email, amount;
    }

    static class Match {
        int id;
        Entry ph, gh;
        long time, confirmed;
        String image = "", state = "open";
    }

    final Map<String, Member> members = new LinkedHashMap<>();
    final List<Entry> phs = new ArrayList<>(), ghs = new ArrayList<>(); // open entries, oldest first
    final List<Match> matches = new ArrayList<>();
    final Map<String, byte[]> images = new HashMap<>();
    int nextId = 1;

    /** Starts a server with fresh state on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        StandInServer state = new StandInServer();
        for (String line : Files.readAllLines(Paths.get("stubs", "users.tsv"))) {
            String[] f = line.split("\t", -1);
            if (f.length < 8) continue;
            Member m = new Member();
            m.password = f[1]; m.fullname = f[2]; m.number = f[3]; m.bankname = f[4];
            m.accountname = f[5]; m.accountnumber = f[6]; m.referrer = f[7];
            state.members.put(f[0], m);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/", state::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.startsWith("/app/images/")) {
            body = images.get(path.substring("/app/images/".length()));
            if (body == null) {
                status = 404;
                body = "Not found\n".getBytes(StandardCharsets.UTF_8);
            } else {
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            }
        } else {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String reply = reply(path.substring("/app/".length()), form, ex.getRequestHeaders().getFirst("Host"));
            body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    synchronized String reply(String name, Map<String, String> f, String host) {
        String email = f.getOrDefault("email", "");
        Member me = members.get(email);
        long now = System.currentTimeMillis() / 1000;
        List<String> rows = new ArrayList<>();
        switch (name) {
            case "login.php":
                return me != null && me.password.equals(f.get("password")) ? "success" : "Invalid email or password";
            case "editprofile.php":
                if (me == null) return "Unknown member";
                me.fullname = f.get("fullname");
                me.number = f.get("number");
                me.bankname = f.get("bankname");
                me.accountname = f.get("accountname");
                me.accountnumber = f.get("accountnumber");
                return "success";
            case "package.php":
            case "push.php": {
                if (me == null) return "Unknown member";
                Entry e = new Entry();
                e.id = nextId++;
                e.email = email;
                e.amount = f.getOrDefault("amount", "").trim();
                if (name.equals("package.php")) {
                    me.hasPackage = true;
                    phs.add(e);
                } else {
                    ghs.add(e);
                }
                merge(now);
                return "success";
            }
            case "ph.php":
            case "gh.php":
                for (Entry e : name.equals("ph.php") ? phs : ghs) {
                    rows.add(json("id", "" + e.id, "email", e.email, "amount", e.amount));
                }
                return array(rows);
            case "providehelp.php":
                for (Match m : matches) {
                    if (m.state.equals("open") && m.ph.email.equals(email)) {
                        Member r = members.get(m.gh.email);
                        rows.add(json("receiver", m.gh.email, "number", r.number, "time", "" + m.time,
                                "fullname", r.fullname, "accountname", r.accountname, "accountnumber", r.accountnumber,
                                "bankname", r.bankname, "helper", email, "amount", m.ph.amount, "image", m.image));
                    }
                }
                return rows.isEmpty() ? "You have not been merged to provide help yet" : array(rows);
            case "gethelp.php":
                for (Match m : matches) {
                    if (m.state.equals("open") && m.gh.email.equals(email)) {
                        Member h = members.get(m.ph.email);
                        rows.add(json("helper", m.ph.email, "number", h.number, "time", "" + m.time,
                                "fullname", h.fullname, "image", m.image, "amount", m.ph.amount));
                    }
                }
                return rows.isEmpty() ? "No one has been merged to pay you yet" : array(rows);
            case "matched.php":
                for (Match m : matches) {
                    if (m.state.equals("open")) {
                        rows.add(json("id", "" + m.id, "receiver", m.gh.email, "helper", m.ph.email,
                                "time", "" + m.time, "image", m.image, "amount", m.ph.amount));
                    }
                }
                return array(rows);
            case "confirm.php":
            case "remerge.php":
                for (Match m : matches) {
                    if (m.state.equals("open") && m.gh.email.equals(email) && m.ph.email.equals(f.get("helper"))
                            && m.ph.amount.equals(f.get("amount")) && ("" + m.time).equals(f.get("time"))) {
                        if (name.equals("confirm.php")) {
                            m.state = "confirmed";
                            m.confirmed = now;
                        } else {
                            m.state = "cancelled";
                            ghs.add(m.gh);
                            ghs.sort(Comparator.comparingInt(e -> e.id));
                            merge(now);
                        }
                        return "success";
                    }
                }
                return "Error: no such match";
            case "upload.php":
                for (Match m : matches) {
                    if (m.state.equals("open") && m.ph.email.equals(email) && m.gh.email.equals(f.get("receiver"))
                            && m.ph.amount.equals(f.get("amount"))) {
                        images.put(m.id + ".jpg", Base64.getMimeDecoder().decode(f.getOrDefault("image", "")));
                        m.image = "http://" + host + "/app/images/" + m.id + ".jpg";
                        return "success";
                    }
                }
                return "Error: no such match";
            case "history.php":
                for (Match m : matches) {
                    if (m.state.equals("confirmed") && (m.ph.email.equals(email) || m.gh.email.equals(email))) {
                        rows.add(json("receiver", m.gh.email, "helper", m.ph.email, "time", "" + m.confirmed,
                                "amount", m.ph.amount, "image", m.image));
                    }
                }
                return array(rows);
            case "referral.php":
                for (Map.Entry<String, Member> e : members.entrySet()) {
                    if (e.getValue().referrer.equals(email)) {
                        rows.add(json("email", e.getKey(), "fullname", e.getValue().fullname,
                                "status", e.getValue().hasPackage ? "0" : "1"));
                    }
                }
                return array(rows);
            default:
                return "Unknown request";
        }
    }

    /** Pairs the oldest open PH with the oldest open GH of another member of the same amount. */
    void merge(long now) {
        for (int p = 0; p < phs.size(); p++) {
            Entry ph = phs.get(p);
            for (Entry gh : ghs) {
                if (!gh.email.equals(ph.email) && gh.amount.equals(ph.amount)) {
                    Match m = new Match();
                    m.id = nextId++;
                    m.ph = ph;
                    m.gh = gh;
                    m.time = now + 24 * 3600;
                    matches.add(m);
                    phs.remove(p--);
                    ghs.remove(gh);
                    break;
                }
            }
        }
    }

    static String json(String... keysAndValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String v = keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1];
            out.append(i == 0 ? "" : ",").append('"').append(keysAndValues[i]).append("\":\"")
                    .append(v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
        }
        return out.append('}').toString();
    }

    static String array(List<String> rows) {
        return "[" + String.join(",", rows) + "]";
    }
}
