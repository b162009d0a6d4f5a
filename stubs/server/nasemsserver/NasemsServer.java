/*
 * Stand-in for the school's server (the app's only server), for tests and local runs. JDK only.
 * It keeps its data in a text file of records (one a line, fields split by "{-}", "{n}" for a new
 * line in a text), applies every command it receives to those records, writes the file back and
 * answers from it. Start: java stubs/server/nasemsserver/NasemsServer.java [port] [data file]
 */
package nasemsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.*;

public class NasemsServer {
    final Path dataFile;
    final KeyPair keys;
    final HttpServer http;
    /** kind -> its field names in declared order, from the "#schema" lines of the data file. */
    final Map<String, List<String>> schema = new HashMap<>();

    public NasemsServer(Path dataFile, int port) throws Exception {
        this.dataFile = dataFile;
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        keys = g.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/klic", ex -> reply(ex, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));
        http.createContext("/login", ex -> reply(ex, login(form(ex))));
        http.createContext("/receive", ex -> reply(ex, receive(form(ex))));
        http.createContext("/receivefoto", ex -> reply(ex, receiveFoto(form(ex))));
    }

    public NasemsServer start() { http.start(); return this; }
    public void stop() { http.stop(0); }
    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.txt");
        NasemsServer s = new NasemsServer(data, port).start();
        System.out.println("Stand-in server on http://127.0.0.1:" + s.port() + "/ with " + data.toAbsolutePath());
    }

    static void reply(HttpExchange ex, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    String rsa(String b64) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return new String(c.doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
    }

    /** data_1: RSA-encrypted AES key : IV : AES/CBC text, each Base64. */
    String payload(Map<String, String> f) throws Exception {
        String[] p = f.getOrDefault("data_1", "").split(":");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] aes = rsa.doFinal(Base64.getDecoder().decode(p[0]));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes, "AES"), new IvParameterSpec(Base64.getDecoder().decode(p[1])));
        return new String(c.doFinal(Base64.getDecoder().decode(p[2])), StandardCharsets.UTF_8);
    }

    // ---- the data file ----

    synchronized List<String[]> load() throws IOException {
        List<String[]> recs = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            String[] f = line.split("\\{-\\}", -1);
            if (f[0].equals("#schema")) schema.put(f[1], Arrays.asList(f).subList(2, f.length));
            recs.add(f);
        }
        return recs;
    }

    synchronized void save(List<String[]> recs) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] r : recs) sb.append(String.join("{-}", r)).append('\n');
        Files.writeString(dataFile, sb.toString(), StandardCharsets.UTF_8);
    }

    /** Index of the account record ("ucet{-}login{-}password{-}accountName{-}locked") or -1. */
    static int account(List<String[]> recs, int field, String value) {
        for (int i = 0; i < recs.size(); i++)
            if (recs.get(i)[0].equals("ucet") && recs.get(i).length > field && recs.get(i)[field].equals(value)) return i;
        return -1;
    }

    static int end(List<String[]> recs, int acc) {
        int i = acc + 1;
        while (i < recs.size() && !recs.get(i)[0].equals("ucet")) i++;
        return i;
    }

    String get(String[] r, String field) {
        int i = schema.getOrDefault(r[0], List.of()).indexOf(field) + 1;
        return i > 0 && i < r.length ? r[i] : null;
    }

    String[] set(String[] r, String field, String value) {
        int i = schema.getOrDefault(r[0], List.of()).indexOf(field) + 1;
        if (i <= 0) return r;
        if (i >= r.length) r = Arrays.copyOf(r, i + 1);
        for (int k = 0; k < r.length; k++) if (r[k] == null) r[k] = "";
        r[i] = value.replace("\n", "{n}").replace("{-}", "-").replace("{*}", "*");
        return r;
    }

    // ---- endpoints ----

    synchronized String login(Map<String, String> f) {
        try {
            String[] p = payload(f).split("\\{\\|\\}", -1);
            if (!p[0].equals("prihlaseni") || p.length < 3) return "nasems-error";
            List<String[]> recs = load();
            int acc = account(recs, 1, p[1]);
            if (acc < 0 || !recs.get(acc)[2].equals(p[2])) return "bad-pw";
            if (recs.get(acc).length > 4 && recs.get(acc)[4].equals("1")) return "account-lock";
            return "ok{-}" + recs.get(acc)[3];
        } catch (Exception e) {
            return "nasems-error";
        }
    }

    synchronized String receive(Map<String, String> f) {
        try {
            List<String[]> recs = load();
            int acc = account(recs, 3, rsa(f.get("data")));
            if (acc < 0) return "badtoken";
            String all = payload(f);
            for (String cmd : all.split("\\{\\\\/\\}")) {
                if (cmd.isBlank()) continue;
                String answer = apply(recs, acc, cmd.split("\\{\\|\\}", -1));
                if (answer != null) { save(recs); return answer; }
            }
            save(recs);
            acc = account(recs, 3, rsa(f.get("data")));
            if (acc < 0) return "badtoken";
            StringBuilder sb = new StringBuilder();
            for (int i = acc + 1; i < end(recs, acc); i++) {
                if (sb.length() > 0) sb.append("{*}");
                sb.append(String.join("{-}", recs.get(i)));
            }
            return sb.toString();
        } catch (Exception e) {
            return "nasems-error";
        }
    }

    /** "nacist{|}foto|thumb[_nastenka]{|}key{|}label" each; images are photos/<key>.png|jpg. */
    String receiveFoto(Map<String, String> f) {
        try {
            if (account(load(), 3, rsa(f.get("data"))) < 0) return "badtoken";
            StringBuilder sb = new StringBuilder();
            for (String cmd : payload(f).split("\\{\\\\/\\}")) {
                String[] p = cmd.split("\\{\\|\\}", -1);
                if (p.length < 4 || !p[0].equals("nacist")) continue;
                if (sb.length() > 0) sb.append("{*}");
                sb.append(p[2]).append("{-}").append(p[3]);
                for (String ext : new String[]{".png", ".jpg"}) {
                    Path img = dataFile.toAbsolutePath().getParent().resolve("photos").resolve(p[2] + ext);
                    if (Files.exists(img)) { sb.append("{-}").append(Base64.getEncoder().encodeToString(Files.readAllBytes(img))); break; }
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "nasems-error";
        }
    }

    /** Position of the child record named name inside the account, or -1. */
    int child(List<String[]> recs, int acc, String name) {
        for (int i = acc + 1; i < end(recs, acc); i++)
            if (recs.get(i)[0].equals("states") && name.equals(get(recs.get(i), "name"))) return i;
        return -1;
    }

    /** The end of the child's records (next child, account-level record or next account). */
    int childEnd(List<String[]> recs, int child) {
        int i = child + 1;
        while (i < recs.size() && !recs.get(i)[0].equals("states") && !recs.get(i)[0].equals("ucet") && !recs.get(i)[0].equals("pending")) i++;
        return i;
    }

    /** First record of kind under the child whose field equals value, or -1. */
    int find(List<String[]> recs, int child, String kind, String field, String value) {
        for (int i = child + 1; i < childEnd(recs, child); i++)
            if (recs.get(i)[0].equals(kind) && value.equals(get(recs.get(i), field))) return i;
        return -1;
    }

    String[] record(String kind, String... fieldValues) {
        String[] r = new String[]{kind};
        for (int i = 0; i + 1 < fieldValues.length; i += 2) r = set(r, fieldValues[i], fieldValues[i + 1]);
        for (int k = 0; k < r.length; k++) if (r[k] == null) r[k] = "";
        return r;
    }

    static String now() { return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    /** Applies one command to the account's records; a non-null answer is a status word. */
    String apply(List<String[]> recs, int acc, String[] p) {
        String a1 = p.length > 1 ? p[1] : "";
        int ch = child(recs, acc, a1);
        String[] arg = Arrays.copyOf(p, 8);
        for (int i = 0; i < arg.length; i++) if (arg[i] == null) arg[i] = "";
        switch (p[0]) {
            case "token":
            { // the push token, kept as the account's sixth field
                String[] u = Arrays.copyOf(recs.get(acc), 6);
                for (int k = 0; k < u.length; k++) if (u[k] == null) u[k] = "0";
                u[5] = a1;
                recs.set(acc, u);
                return null;
            }
            case "zmena_hesla": // zmena_hesla{|}old password{|}new password
                if (!recs.get(acc)[2].equals(a1)) return "bad-pw";
                recs.get(acc)[2] = arg[2];
                return null;
            case "zruseni_uctu":
                recs.get(acc)[4] = "1";
                return "badtoken";
            case "aktualizovat_udaje": // {|}titles{|}name{|}surname{|}titles after: stored on every child
                for (int i = acc + 1; i < end(recs, acc); i++)
                    if (recs.get(i)[0].equals("states")) recs.set(i, set(recs.get(i), "subtitle", (arg[1] + " " + arg[2] + " " + arg[3] + " " + arg[4]).trim()));
                return null;
        }
        if (ch < 0) return null;
        int at = childEnd(recs, ch);
        switch (p[0]) {
            case "nova_zprava": { // reply: {|}child{|}0{|}{|}text{|}group name; new: ...{|}recipient{|}text{|}0
                int conv = find(recs, ch, "contacts", "groupName", arg[5]);
                if (conv >= 0) {
                    int k = conv + 1;
                    while (k < recs.size() && recs.get(k)[0].equals("parts")) k++;
                    recs.add(k, record("parts", "text", arg[4], "date", now(), "mine", "1"));
                } else {
                    recs.add(at, record("marks", "text", arg[4], "recipient", arg[3], "date", now()));
                }
                return null;
            }
            case "nova_omluvenka":
                recs.add(at, record("drafts", "primaryTypeId", arg[2], "secondaryTypeId", arg[3],
                        "startDate", arg[4] + " 00:00:00", "endDate", arg[5] + " 00:00:00", "note", arg[6], "key", arg[7], "enabled", "1"));
                return null;
            case "omluvenka_zmenit_termin": {
                int i = find(recs, ch, "favorites", "title", arg[2]);
                if (i >= 0) recs.set(i, set(set(recs.get(i), "startDate", arg[3] + " 00:00:00"), "endDate", arg[4] + " 00:00:00"));
                return null;
            }
            case "akce_odpoved": { // {|}child{|}event{|}option{|}value{|}chosen list
                int i = find(recs, ch, "tasks", "colorIndex", arg[2]);
                if (i >= 0) recs.set(i, set(recs.get(i), "answer", arg[4]));
                return null;
            }
            case "dochazka_zapsat": { // {|}child{|}code{|}date{|}state label
                int i = find(recs, ch, "stamps", "timestamp", arg[3] + " 00:00:00");
                if (i >= 0) recs.set(i, set(recs.get(i), "label", arg[4]));
                else recs.add(at, record("stamps", "code", arg[2], "timestamp", arg[3] + " 00:00:00", "label", arg[4]));
                return null;
            }
            case "dotaznik_odpovedet": { // {|}child{|}questionnaire{|}anonymous{|}answers
                int i = find(recs, ch, "logs", "threadId", arg[2]);
                if (i >= 0) recs.set(i, set(set(recs.get(i), "answered", "1"), "answer", arg[4]));
                return null;
            }
            case "krouzek_prihlasit":
            case "krouzek_odhlasit": {
                int i = find(recs, ch, "logs", "title", arg[2]);
                if (i >= 0) recs.set(i, set(set(recs.get(i), "enabled", p[0].equals("krouzek_prihlasit") ? "1" : "0"), "hidden", p[0].equals("krouzek_prihlasit") ? "0" : "1"));
                return null;
            }
            case "fotogalerie_oblibene_pridat":
            case "fotogalerie_oblibene_odebrat": // {|}child{|}photo ids, comma-separated
                for (String id : arg[2].split(",")) {
                    int i = find(recs, ch, "reports", "id", id.trim());
                    if (i >= 0) recs.set(i, set(recs.get(i), "liked", p[0].endsWith("pridat") ? "1" : "0"));
                }
                return null;
        }
        return null;
    }
}
