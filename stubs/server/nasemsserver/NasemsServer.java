/*
 * Stand-in for the school's server (the app's only server), for tests and local runs. JDK only.
 * It keeps its data in a text file of records (one a line, fields split by "{-}", "{n}" for a new
 * line in a text; the file's header says more), applies every command it receives to those
 * records, writes the file back and answers from it (a command the data refuses - a closed or full
 * club, a locked or full attendance day - is answered "error-tosend" and its batch changes nothing); date tokens of the file (@mon+N, @sy, @week:)
 * are resolved against the current week when it answers.
 * Start: java stubs/server/nasemsserver/NasemsServer.java [port] [data file]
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
import java.text.SimpleDateFormat;
import java.util.*;

public class NasemsServer {
    final Path dataFile;
    final KeyPair keys;
    final HttpServer http;
    /** kind -> its field names in declared order, from the "#schema" lines of the data file. */
    final Map<String, List<String>> schema = new HashMap<>();
    /** kind -> the kinds of its nested lists (the "/kind" entries of its "#schema" line). */
    final Map<String, Set<String>> nested = new HashMap<>();

    public Path dataFile() { return dataFile; }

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
            if (f[0].equals("#schema")) {
                List<String> fields = new ArrayList<>();
                Set<String> sub = new HashSet<>();
                for (int i = 2; i < f.length; i++) if (f[i].startsWith("/")) sub.add(f[i].substring(1)); else fields.add(f[i]);
                schema.put(f[1], fields);
                nested.put(f[1], sub);
            }
            recs.add(f);
        }
        return recs;
    }

    synchronized void save(List<String[]> recs) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] r : recs) sb.append(String.join("{-}", r)).append('\n');
        Files.writeString(dataFile, sb.toString(), StandardCharsets.UTF_8);
    }

    static final String DAY = "yyyy-MM-dd", TIME = "yyyy-MM-dd HH:mm:ss";

    static String fmt(Date d, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
        return f.format(d);
    }

    static Date parse(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(s.length() > 10 ? TIME : DAY);
            f.setTimeZone(TimeZone.getTimeZone("Europe/Prague"));
            return f.parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    static Calendar cal(Date d) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
        if (d != null) c.setTime(d);
        return c;
    }

    /** The first day of the school year the date falls in (1 September). */
    static Calendar schoolYearStart(Date d) {
        Calendar c = cal(d);
        int y = c.get(Calendar.MONTH) >= Calendar.SEPTEMBER ? c.get(Calendar.YEAR) : c.get(Calendar.YEAR) - 1;
        c.clear();
        c.set(y, Calendar.SEPTEMBER, 1);
        return c;
    }

    /** Days from the start of the date's school year, as the app counts them. */
    static int schoolDay(Date d) {
        Calendar s = schoolYearStart(d), c = cal(d);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return (int) Math.round((c.getTimeInMillis() - s.getTimeInMillis()) / 86400000.0 - 0.5);
    }

    /** "@mon+N [HH:mm:ss]": this week's Monday + N days; "@sy": the school year; "@week:...": see the data file. */
    static String resolve(String v) {
        if (v == null || !v.startsWith("@")) return v;
        if (v.equals("@sy")) return Integer.toString(schoolYearStart(new Date()).get(Calendar.YEAR));
        if (v.startsWith("@mon")) {
            String[] p = v.substring(4).trim().split(" ", 2);
            Calendar c = cal(new Date());
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            if (c.getTime().after(new Date())) c.add(Calendar.DATE, -7);
            c.add(Calendar.DATE, p[0].isEmpty() ? 0 : Integer.parseInt(p[0].replace("+", "")));
            return fmt(c.getTime(), DAY) + " " + (p.length > 1 ? p[1] : "00:00:00");
        }
        if (v.startsWith("@week:")) {
            String[] p = v.substring(6).split(";");
            Calendar c = schoolYearStart(new Date());
            char[] days = new char[366];
            for (int i = 0; i < days.length; i++, c.add(Calendar.DATE, 1))
                days[i] = p[0].charAt((c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
            for (int i = 1; i < p.length; i++) {
                int eq = p[i].lastIndexOf('=');
                int day = schoolDay(parse(resolve(p[i].substring(0, eq))));
                if (day >= 0 && day < days.length) days[day] = p[i].charAt(eq + 1);
            }
            return new String(days);
        }
        return v;
    }

    /** Index of the account record whose field has the value, or -1. */
    int account(List<String[]> recs, String field, String value) {
        for (int i = 0; i < recs.size(); i++)
            if (recs.get(i)[0].equals("ucet") && value.equals(get(recs.get(i), field))) return i;
        return -1;
    }

    static int end(List<String[]> recs, int acc) {
        int i = acc + 1;
        while (i < recs.size() && !recs.get(i)[0].equals("ucet")) i++;
        return i;
    }

    String get(String[] r, String field) {
        int i = schema.getOrDefault(r[0], List.of()).indexOf(field) + 1;
        return i > 0 && i < r.length ? resolve(r[i]) : "";
    }

    int num(String[] r, String field) {
        try { return Integer.parseInt(get(r, field).trim()); } catch (Exception e) { return 0; }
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
            int acc = account(recs, "login", p[1]);
            if (acc >= 0 && !get(recs.get(acc), "firstPassword").isEmpty() && p[2].equals(get(recs.get(acc), "firstPassword"))) {
                if (!get(recs.get(acc), "password").isEmpty()) return "first_pw_inactive"; // collected before
                // the first-time credentials: a new password, which the data file holds in place of the SMS
                recs.set(acc, set(recs.get(acc), "password", "Heslo" + (1000 + new Random().nextInt(9000))));
                save(recs);
                return "first_pw_sent";
            }
            if (acc < 0 || !p[2].equals(get(recs.get(acc), "password"))) return "bad-pw";
            if ("1".equals(get(recs.get(acc), "locked"))) return "account-lock";
            if (all(recs, acc, "states").isEmpty()) return "badtoken"; // no child, so no access to any school
            return "ok{-}" + get(recs.get(acc), "accountName");
        } catch (Exception e) {
            e.printStackTrace();
            return "nasems-error";
        }
    }

    synchronized String receive(Map<String, String> f) {
        try {
            List<String[]> recs = load();
            String name = rsa(f.get("data"));
            int acc = account(recs, "accountName", name);
            if (acc < 0) return "badtoken";
            for (String cmd : payload(f).split("\\{\\\\/\\}")) {
                if (cmd.isBlank()) continue;
                String answer = apply(recs, acc, cmd.split("\\{\\|\\}", -1));
                acc = account(recs, "accountName", name); // nahrat_deti moves rows out of an account before this one
                if (answer != null) { if (!answer.equals("error-tosend")) save(recs); return answer; } // a refused batch changes nothing
            }
            save(recs);
            StringBuilder sb = new StringBuilder("ucet");
            for (String field : new String[]{"titlesBefore", "firstName", "surname", "titlesAfter"})
                sb.append("{-}").append(get(recs.get(acc), field).replace("\n", "{n}"));
            for (int i = acc + 1; i < end(recs, acc); i++) {
                if (recs.get(i)[0].startsWith("#")) continue;
                if (sb.length() > 0) sb.append("{*}");
                String[] r = recs.get(i).clone();
                for (int k = 1; k < r.length; k++) r[k] = resolve(r[k]);
                sb.append(String.join("{-}", r));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "nasems-error";
        }
    }

    /** "nacist{|}foto|thumb[_nastenka]{|}key{|}label" each; images are photos/<key>.png|jpg. */
    String receiveFoto(Map<String, String> f) {
        try {
            if (account(load(), "accountName", rsa(f.get("data"))) < 0) return "badtoken";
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
            e.printStackTrace();
            return "nasems-error";
        }
    }

    // ---- records of a child ----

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

    /** The end of record i with the records of its nested lists. */
    int span(List<String[]> recs, int i) {
        Set<String> sub = nested.getOrDefault(recs.get(i)[0], Set.of());
        int j = i + 1;
        while (j < recs.size() && sub.contains(recs.get(j)[0])) j = span(recs, j);
        return j;
    }

    /** Records of kind directly inside parent (the child or an item with nested lists). */
    List<Integer> items(List<String[]> recs, int parent, String kind) {
        List<Integer> out = new ArrayList<>();
        int stop = recs.get(parent)[0].equals("states") ? childEnd(recs, parent) : span(recs, parent);
        for (int i = parent + 1; i < stop; i = span(recs, i))
            if (recs.get(i)[0].equals(kind)) out.add(i);
        return out;
    }

    /** First record of kind inside parent whose fields equal the values, or -1. */
    int find(List<String[]> recs, int parent, String kind, String... fieldValues) {
        outer:
        for (int i : items(recs, parent, kind)) {
            for (int k = 0; k + 1 < fieldValues.length; k += 2)
                if (!fieldValues[k + 1].equals(get(recs.get(i), fieldValues[k]))) continue outer;
            return i;
        }
        return -1;
    }

    /** Adds a record of its kind after the last one of that kind inside parent (else first), answers its index. */
    int add(List<String[]> recs, int parent, String[] r) {
        List<Integer> same = items(recs, parent, r[0]);
        int at = same.isEmpty() ? parent + 1 : span(recs, same.get(same.size() - 1));
        recs.add(at, r);
        return at;
    }

    /** Removes the record and its nested ones. */
    void remove(List<String[]> recs, int i) {
        recs.subList(i, span(recs, i)).clear();
    }

    String[] record(String kind, String... fieldValues) {
        String[] r = new String[]{kind};
        for (String f : schema.getOrDefault(kind, List.of())) r = set(r, f, "");
        for (int i = 0; i + 1 < fieldValues.length; i += 2) r = set(r, fieldValues[i], fieldValues[i + 1]);
        return r;
    }

    static String now() { return fmt(new Date(), TIME); }

    static String day(String yyyyMMdd) { return yyyyMMdd.isEmpty() ? "" : yyyyMMdd + " 00:00:00"; }

    /** A new id, larger than any number the field holds in the records at those positions. */
    int nextId(List<String[]> recs, List<Integer> at, String field) {
        int max = 0;
        for (int i : at) max = Math.max(max, Integer.parseInt("0" + get(recs.get(i), field).replaceAll("\\D", "")));
        return max + 1;
    }

    /** Positions of the account's records of kind (of every child). */
    List<Integer> all(List<String[]> recs, int acc, String kind) {
        List<Integer> out = new ArrayList<>();
        for (int i = acc + 1; i < end(recs, acc); i++) if (recs.get(i)[0].equals(kind)) out.add(i);
        return out;
    }

    /** Applies one command to the account's records; a non-null answer is a status word. */
    String apply(List<String[]> recs, int acc, String[] p) {
        String[] arg = Arrays.copyOf(p, 8);
        for (int i = 0; i < arg.length; i++) if (arg[i] == null) arg[i] = "";
        switch (p[0]) {
            case "token": // the push token
                recs.set(acc, set(recs.get(acc), "pushToken", arg[1]));
                return null;
            case "zmena_hesla": // {|}old password{|}new password{|}sign out other devices (no other sessions here)
                if (!arg[1].equals(get(recs.get(acc), "password"))) return "bad-pw";
                recs.set(acc, set(recs.get(acc), "password", arg[2]));
                return null;
            case "zrusit_ucet": // the account and its data are removed; the app signs out
                recs.subList(acc, end(recs, acc)).clear();
                return "badtoken";
            case "nahrat_deti": { // {|}login{|}password of another account, whose children move to this one
                int other = account(recs, "login", arg[1]);
                if (other < 0 || !arg[2].equals(get(recs.get(other), "password"))) return "bad-pw";
                if (other == acc) return null;
                String self = get(recs.get(acc), "accountName"); // read before the removal shifts this account's rows
                List<String[]> moved = new ArrayList<>();
                for (int i = other + 1; i < end(recs, other); )
                    if (recs.get(i)[0].equals("states")) {
                        List<String[]> block = recs.subList(i, childEnd(recs, i));
                        moved.addAll(block);
                        block.clear();
                    } else i++;
                recs.addAll(end(recs, account(recs, "accountName", self)), moved);
                return null;
            }
            case "aktualizovat_udaje": // {|}titles{|}name{|}surname{|}titles after
                recs.set(acc, set(set(set(set(recs.get(acc), "titlesBefore", arg[1]), "firstName", arg[2]), "surname", arg[3]), "titlesAfter", arg[4]));
                return null;
        }
        int ch = child(recs, acc, arg[1]);
        if (ch < 0) return null;
        switch (p[0]) {
            case "nova_zprava": // reply: {|}child{|}0{|}{|}text{|}conversation; new: {|}child{|}group{|}subject{|}text{|}0
                if (arg[3].isEmpty()) {
                    int conv = find(recs, ch, "links", "groupName", arg[5]);
                    if (conv < 0) conv = add(recs, ch, record("links", "groupName", arg[5], "lastDate", now(), "visible", "1"));
                    recs.set(conv, set(recs.get(conv), "firstDate", now())); // the list's time and order: the latest message
                    add(recs, conv, record("items", "conversationId", arg[5], "localId", "0", // a local id is the app's own, for its marks
                            "text", arg[4], "date", now(), "visible", "1", "deleted", "0", "failed", "0", "locked", "0"));
                } else {
                    add(recs, ch, record("links", "groupName", "Z" + nextId(recs, all(recs, acc, "links"), "groupName"), "reference", arg[2],
                            "recipient", arg[3], "sender", arg[4], "firstDate", now(), "lastDate", now(),
                            "count", "0", "visible", "1", "deleted", "0", "hidden", "0", "version", "0"));
                }
                return null;
            case "nova_omluvenka": // {|}child{|}child id{|}type index{|}from{|}to{|}note{|}type key (a resent note is stored once)
                if (find(recs, ch, "entries", "primaryTypeId", arg[2], "startDate", day(arg[4]), "endDate", day(arg[5]), "note", arg[6], "key", arg[7]) < 0)
                    add(recs, ch, record("entries", "startDate", day(arg[4]), "endDate", day(arg[5]), "primaryTypeId", arg[2],
                            "note", arg[6], "secondaryTypeId", arg[3], "status", "0",
                            "label", (get(recs.get(acc), "firstName") + " " + get(recs.get(acc), "surname")).trim(), "updatedAt", now(),
                            "groupId", "0", "enabled", "0", "visible", "1", "code", "OM-" + nextId(recs, all(recs, acc, "entries"), "code"),
                            "key", arg[7], "priority", "0"));
                return null;
            case "omluvenka_zmenit_termin": { // {|}child{|}absence code{|}from{|}to{|}1 = cancelled
                int i = find(recs, ch, "favorites", "title", arg[2]);
                if (i < 0) i = add(recs, ch, record("favorites", "title", arg[2], "kind", "0", "repeating", "0"));
                recs.set(i, set(set(set(recs.get(i), "startDate", day(arg[3])), "endDate", day(arg[4])), "active", arg[5].equals("1") ? "1" : "0"));
                return null;
            }
            case "akce_odpoved": { // {|}child{|}event colorIndex{|}child id{|}answer{|}chosen options joined by /;/
                int i = find(recs, ch, "tasks", "colorIndex", arg[2], "reminderOffset", arg[3]);
                if (i < 0) return null;
                recs.set(i, set(recs.get(i), "sortOrder", arg[4]));
                List<Integer> old = items(recs, i, "attachments");
                for (int k = old.size() - 1; k >= 0; k--) remove(recs, old.get(k));
                if (!arg[5].isEmpty()) for (String o : arg[5].split("/;/")) add(recs, i, record("attachments", "value", o));
                return null;
            }
            case "dochazka_zapsat": { // {|}child{|}child id{|}yyyy-MM-dd{|}state (0 = none)
                Date d = parse(arg[3]);
                if (d == null) return null;
                String year = Integer.toString(schoolYearStart(d).get(Calendar.YEAR));
                int dayNo = schoolDay(d);
                int t = find(recs, ch, "threads", "userName", year);
                String open = t < 0 ? "" : get(recs.get(t), "token");
                if (dayNo >= open.length() || open.charAt(dayNo) != '1') return "error-tosend"; // locked or no school day
                int g = find(recs, ch, "groups", "position", arg[2], "subtitle", year);
                if (g < 0) return null;
                int cap = 0;
                int s = find(recs, ch, "settings", "title", arg[4]);
                if (s >= 0) cap = num(recs.get(s), "priority");
                int c = find(recs, ch, "channels", "title", arg[4]);
                if (cap > 0 && c >= 0 && count(recs.get(c), d, 0) >= cap) return "error-tosend"; // the state is full that day
                StringBuilder days = new StringBuilder(get(recs.get(g), "title"));
                while (days.length() <= dayNo) days.append('0');
                String old = String.valueOf(days.charAt(dayNo));
                if (old.equals(arg[4])) return null;
                days.setCharAt(dayNo, arg[4].isEmpty() ? '0' : arg[4].charAt(0));
                recs.set(g, set(recs.get(g), "title", days.toString()));
                int oc = find(recs, ch, "channels", "title", old);
                if (oc >= 0) count(recs.get(oc), d, -1);
                if (c >= 0) count(recs.get(c), d, 1);
                return null;
            }
            case "dotaznik_odpovedet": { // {|}child{|}questionnaire{|}anonymous{|}answers "question{;}value" joined by {E}
                int q = find(recs, ch, "contacts", "threadId", arg[2]);
                if (q < 0) return null;
                recs.set(q, set(recs.get(q), "sending", "1"));
                for (String answer : arg[4].split("\\{E\\}")) {
                    String[] qa = answer.split("\\{;\\}", 2);
                    int part = find(recs, q, "parts", "body", qa[0]);
                    if (part < 0 || qa.length < 2) continue;
                    recs.set(part, set(recs.get(part), "label", qa[1]));
                    List<Integer> flags = items(recs, part, "flags");
                    List<String> chosen = Arrays.asList(qa[1].split("\\{\\*\\}"));
                    for (int k = 0; k < flags.size(); k++)
                        recs.set(flags.get(k), set(recs.get(flags.get(k)), "value", chosen.contains("" + (k + 1)) ? "1" : "0"));
                }
                return null;
            }
            case "krouzek_prihlasit": // {|}child{|}club{|}child id; a closed club refuses, so does a full one (taken >= capacity, as Krouzky shows PLNO)
            case "krouzek_odhlasit": { // {|}child{|}club{|}child id{|}reason
                int k = find(recs, ch, "logs", "title", arg[2], "maxItems", arg[3]);
                if (k < 0) return null;
                if (!"1".equals(get(recs.get(k), "enabled"))) return "error-tosend";
                boolean in = num(recs.get(k), "rating") > 0;
                if (in == p[0].equals("krouzek_prihlasit")) return null;
                int taken = num(recs.get(k), "width"), rank = num(recs.get(k), "rating");
                if (!in && num(recs.get(k), "height") > 0 && taken >= num(recs.get(k), "height")) return "error-tosend";
                for (int i = acc + 1; i < end(recs, acc); i++) // every child's copy of the club
                    if (recs.get(i)[0].equals("logs") && arg[2].equals(get(recs.get(i), "title"))) {
                        String[] r = set(recs.get(i), "width", "" + (in ? taken - 1 : taken + 1));
                        if (in && num(r, "rating") > rank) r = set(r, "rating", "" + (num(r, "rating") - 1));
                        recs.set(i, r);
                    }
                recs.set(k, set(set(recs.get(k), "rating", in ? "0" : "" + (taken + 1)), "checksum", in ? arg[4] : "")); // the reason of a sign-off
                return null;
            }
            case "fotogalerie_oblibene_pridat":
            case "fotogalerie_oblibene_odebrat": // {|}child{|}photo ids joined by ;
                for (String id : arg[2].split(";")) {
                    for (int a : items(recs, ch, "records")) {
                        if (find(recs, a, "photos", "value", id) < 0) continue;
                        int liked = find(recs, a, "tags", "value", id);
                        if (p[0].endsWith("pridat") && liked < 0) add(recs, a, record("tags", "value", id));
                        if (p[0].endsWith("odebrat") && liked >= 0) remove(recs, liked);
                        break;
                    }
                }
                return null;
        }
        return null;
    }

    /** The channel's count of the date's day (its author field, ';' per day from its date), changed by delta. */
    int count(String[] c, Date d, int delta) {
        String[] days = get(c, "author").split(";", -1);
        long i = Math.round((d.getTime() - parse(get(c, "date")).getTime()) / 86400000.0);
        if (i < 0 || i >= days.length) return -1;
        int n = days[(int) i].isEmpty() ? 0 : Integer.parseInt(days[(int) i].trim()) + delta;
        if (delta != 0) {
            days[(int) i] = "" + Math.max(0, n);
            set(c, "author", String.join(";", days));
            set(c, "date", get(c, "date"));
        }
        return n;
    }
}
