/*
 * Stand-in for the app's own server, which can't be had here. An HTTPS server on localhost (the
 * JDK's HttpsServer, serving with the keystore that javax.net.ssl.keyStore names) at the address
 * that the id5.server property gives the app. It reads collection runs, observed listings and each
 * skin's daily prices from a JSON data file (stubs/data.json, or the file that the stub.data
 * property names; times in it are a day offset and a Beijing clock time, so the sample stays
 * current) and answers the app's API from them and from its own policy, pairings and records.
 * It pairs with the 12-digit code that it prints when it starts (the stub.code property may set it)
 * and answers 401 on every authenticated endpoint to a token that it did not issue.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    static final ZoneId SHANGHAI = ZoneId.of("Asia/Shanghai");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static StubServer running;

    /** The pairing code that POST /v1/pair accepts. */
    public final String code;
    private final JSONObject data;
    private final String prefix;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final JSONObject policy = new JSONObject(
            "{\"discount_percent\": 7.0, \"collection_interval_minutes\": 30, \"min_profit_yuan\": 30}");
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    /** The event number of each hit, reminder and purchase reminder, numbered as they arise. */
    private final Map<String, Long> hitEvents = new LinkedHashMap<>();
    private final Map<String, Long> reminderEvents = new LinkedHashMap<>();
    private final Map<String, Long> purchaseEvents = new LinkedHashMap<>();
    private long sequence;
    /** Receiver-test probes, in the order they were queued, and the receipts the phone sent. */
    private final List<JSONObject> probes = new ArrayList<>();
    private final Map<String, JSONObject> receipts = new LinkedHashMap<>();
    /** Each listing's favourite state, its version rising on every change. */
    private final Map<String, JSONObject> favorites = new LinkedHashMap<>();

    private StubServer(String code, JSONObject data, String prefix) throws Exception {
        this.code = code;
        this.data = data;
        this.prefix = prefix;
    }

    /**
     * Starts the stub once, on the port and path of the id5.server address, and returns it. A
     * Robolectric sandbox of another configuration loads this class again: its copy finds the port
     * taken by the stub already serving and shares that one's code, kept in stub.code.
     */
    public static synchronized StubServer start() throws Exception {
        if (running != null) return running;
        URI address = URI.create(System.getProperty("id5.server"));
        if (System.getProperty("stub.code") == null) {
            System.setProperty("stub.code",
                    String.format("%012d", Math.floorMod(RANDOM.nextLong(), 1_000_000_000_000L)));
        }
        String code = System.getProperty("stub.code");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(
                System.getProperty("stub.data", "stubs/data.json"))), StandardCharsets.UTF_8));
        running = new StubServer(code, data, address.getPath());
        try {
            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress("localhost", address.getPort()), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext(address.getPath(), running::handle);
            server.start();
            System.out.println("stub server at " + address + ", pairing code " + code);
        } catch (BindException served) {
            // The stub of another sandbox answers there.
        }
        return running;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            String path = exchange.getRequestURI().getPath().substring(prefix.length());
            String route = exchange.getRequestMethod() + " " + path;
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JSONObject body = null;
            if ("POST".equals(exchange.getRequestMethod())) body = new JSONObject(read(exchange));
            if (route.startsWith("GET /images/")) {
                // Each wardrobe card's image: one small plain picture serves for all of them.
                send(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/card.png")));
                return;
            }
            if (route.equals("GET /v1/app-download")) {
                if (!query.get("version").equals(System.getProperty("stub.apk.version_name"))) {
                    throw new Refusal(404);
                }
                send(exchange, 200, "application/vnd.android.package-archive",
                        Files.readAllBytes(Paths.get(System.getProperty("stub.apk"))));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!route.equals("POST /v1/pair") && !route.equals("GET /v1/app-update")
                    && !route.equals("GET /v1/public-feed")
                    && (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", "")))) {
                throw new Refusal(401);
            }
            JSONObject result = answer(route, query, body);
            if (body != null) changed();
            answer = result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception failure) {
            status = failure instanceof Refusal ? ((Refusal) failure).status : 400;
            answer = ("{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, status, "application/json; charset=utf-8", answer);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The release in the APK file that the stub.apk property names, its version name and code
     * given by stub.apk.version_name and stub.apk.version_code, its size and SHA-256 read from
     * the file; no release while stub.apk is unset.
     */
    private static JSONObject appUpdate() throws Exception {
        String path = System.getProperty("stub.apk");
        if (path == null) return new JSONObject().put("available", false);
        byte[] apk = Files.readAllBytes(Paths.get(path));
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha256.append(String.format("%02x", b));
        String name = System.getProperty("stub.apk.version_name");
        return new JSONObject()
                .put("available", true)
                .put("package_name", "com.id5.bargain")
                .put("version_name", name)
                .put("version_code", Long.parseLong(System.getProperty("stub.apk.version_code")))
                .put("min_sdk", 26)
                .put("size_bytes", (long) apk.length)
                .put("sha256", sha256.toString())
                .put("release_notes", System.getProperty("stub.apk.notes", "更新到 " + name));
    }

    private synchronized JSONObject answer(String route, Map<String, String> query, JSONObject body)
            throws Exception {
        switch (route) {
            case "POST /v1/pair":
                return pair(body);
            case "GET /v1/state":
                return state();
            case "POST /v1/favorites":
                return favorite(body);
            case "POST /v1/settings":
                return settings(body);
            case "POST /v1/receiver-test":
                JSONObject probe = new JSONObject().put("probe_id", "probe-" + (probes.size() + 1))
                        .put("created_at", OffsetDateTime.now(SHANGHAI).toString());
                probes.add(probe);
                return probe;
            case "GET /v1/price-history":
                String skin = query.get("skin");
                JSONObject prices = data.getJSONObject("prices");
                if (skin == null || !prices.has(skin)) throw new Refusal(404);
                return new JSONObject().put("skin", skin)
                        .put("trend_30", daily(prices.getJSONArray(skin), 30, LocalDate.now(SHANGHAI)));
            case "GET /v1/minima":
                return minima();
            case "GET /v1/public-feed":
                return publicFeed();
            case "GET /v1/app-update":
                return appUpdate();
            case "GET /v1/events":
                return events(query);
            case "POST /v1/notification-receipts":
                JSONArray sent = body.getJSONArray("receipts"), acknowledged = new JSONArray();
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject receipt = sent.getJSONObject(i);
                    String key = receipt.getString("kind") + ":" + receipt.getString("id") + ":"
                            + receipt.getString("phase");
                    // Only the phases that the app records are kept and acknowledged.
                    if (!receipt.getString("phase").matches("posted|clicked|blocked")) continue;
                    receipts.putIfAbsent(key, receipt);
                    acknowledged.put(key);
                }
                return new JSONObject().put("acknowledged", acknowledged);
            case "GET /v1/wardrobe":
                return wardrobe(query.get("listing_id"));
            case "POST /v1/purchases":
                return purchase(body);
            case "GET /v1/sale-tracking":
                return saleTracking();
            default:
                throw new Refusal(404);
        }
    }

    private JSONObject pair(JSONObject body) throws Exception {
        if (!code.equals(body.optString("code"))) throw new Refusal(403);
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 48; i++) token.append(Character.forDigit(RANDOM.nextInt(16), 16));
        tokens.add(token.toString());
        return new JSONObject().put("token", token.toString());
    }

    /** The runs and their hits under the current policy, with the summary counts. */
    private JSONObject state() throws Exception {
        LocalDate today = LocalDate.now(SHANGHAI);
        JSONArray runs = new JSONArray(), items = new JSONArray();
        Map<String, Integer> published = new HashMap<>();
        Map<String, Long> started = new HashMap<>();
        JSONArray rawRuns = data.getJSONArray("runs");
        for (int i = 0; i < rawRuns.length(); i++) {
            JSONObject run = rawRuns.getJSONObject(i);
            started.put(run.getString("run_id"), at(today, run).toInstant().toEpochMilli());
        }
        int todayCount = 0, previousCount = 0;
        String latestRun = null;
        JSONArray listings = data.getJSONArray("listings");
        for (int i = 0; i < listings.length(); i++) {
            JSONObject item = item(listings.getJSONObject(i), today);
            if (item.getJSONArray("hits").length() == 0) continue;
            items.put(item);
            String runId = item.getString("run_id");
            published.merge(runId, 1, Integer::sum);
            LocalDate day = OffsetDateTime.parse(item.getString("observed_at"))
                    .atZoneSameInstant(SHANGHAI).toLocalDate();
            if (day.equals(today)) todayCount++;
            if (day.equals(today.minusDays(1))) previousCount++;
            if (latestRun == null || started.get(runId) > started.get(latestRun)) latestRun = runId;
        }
        for (int i = 0; i < rawRuns.length(); i++) {
            JSONObject run = rawRuns.getJSONObject(i);
            ZonedDateTime start = at(today, run);
            runs.put(new JSONObject()
                    .put("run_id", run.getString("run_id"))
                    .put("started_at", start.toOffsetDateTime().toString())
                    .put("finished_at", start.plusMinutes(3).toOffsetDateTime().toString())
                    .put("state", run.getString("state"))
                    .put("published_items", published.getOrDefault(run.getString("run_id"), 0)));
        }
        JSONObject favoriteStates = new JSONObject();
        JSONArray followed = new JSONArray();
        for (int i = 0; i < listings.length(); i++) {
            JSONObject listing = listings.getJSONObject(i);
            JSONObject favorite = favorites.get(listing.getString("listing_id"));
            if (favorite == null) continue;
            favoriteStates.put(listing.getString("listing_id"), favorite);
            if (favorite.getBoolean("favorite")) followed.put(item(listing, today));
        }
        JSONObject scan = null;
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            if (scan == null || started.get(run.getString("run_id")) > started.get(scan.getString("run_id"))) {
                scan = run;
            }
        }
        JSONObject delivery = new JSONObject().put("posted", 0).put("clicked", 0).put("blocked", 0);
        JSONObject kinds = new JSONObject();
        delivery.put("by_kind", kinds);
        for (JSONObject receipt : receipts.values()) {
            String phase = receipt.getString("phase");
            delivery.put(phase, delivery.optInt(phase) + 1);
            if (!kinds.has(receipt.getString("kind"))) kinds.put(receipt.getString("kind"), new JSONObject());
            JSONObject kind = kinds.getJSONObject(receipt.getString("kind"));
            kind.put(phase, kind.optInt(phase) + 1);
            if (delivery.optString("last_receipt_at").compareTo(receipt.getString("at")) < 0) {
                delivery.put("last_receipt_at", receipt.getString("at"));
            }
        }
        return new JSONObject()
                .put("scan", scan)
                .put("maintenance", new JSONObject().put("active", false))
                .put("notification_delivery", delivery)
                .put("favorite_states", favoriteStates)
                .put("favorites", followed)
                .put("daily_minima", dailyMinima(today))
                .put("sale_references", saleReferences(today))
                .put("server_time", ZonedDateTime.now(SHANGHAI).toOffsetDateTime().toString())
                .put("policy", new JSONObject(policy.toString()))
                .put("summary", new JSONObject()
                        .put("latest_count", latestRun == null ? 0 : published.get(latestRun))
                        .put("today_count", todayCount)
                        .put("previous_count", previousCount))
                .put("runs", runs)
                .put("items", items);
    }

    /** A listing as an item with its hits: the skins of it that are hits under the policy. */
    private JSONObject item(JSONObject listing, LocalDate today) throws Exception {
        return item(listing, today, false);
    }

    /** The same, with every skin of it as a hit when all is set. */
    private JSONObject item(JSONObject listing, LocalDate today, boolean all) throws Exception {
        long price = listing.getLong("price_cents");
        JSONArray hits = new JSONArray(), skins = listing.getJSONArray("skins");
        JSONObject monthly = new JSONObject();
        for (int i = 0; i < skins.length(); i++) {
            String skin = skins.getString(i);
            JSONArray series = data.getJSONObject("prices").getJSONArray(skin);
            long reference = Math.round(mean(series, 30));
            double discount = (reference - price) * 100.0 / reference;
            long profit = Math.round(reference * 0.92) - price;
            monthly.put(skin, new JSONObject().put("mean_30_cents", reference));
            if (!all && discount < policy.getDouble("discount_percent")
                    && profit < policy.getLong("min_profit_yuan") * 100) continue;
            hits.put(new JSONObject()
                    .put("skin", skin)
                    .put("baseline_cents", reference)
                    .put("discount_percent", Math.round(discount * 100) / 100.0)
                    .put("trend", daily(series, 30, today))
                    .put("single_trend", data.has("single_prices")
                            && data.getJSONObject("single_prices").has(skin)
                            ? daily(data.getJSONObject("single_prices").getJSONArray(skin), 30, today)
                            : null));
        }
        String observed = observed(listing, today).toOffsetDateTime().toString();
        JSONObject end = listing.optJSONObject("publicity_end");
        return new JSONObject()
                .put("publicity_end_at", end == null ? null : at(today, end).toOffsetDateTime().toString())
                .put("publicity_passed", end == null ? null : !at(today, end).isAfter(ZonedDateTime.now()))
                .put("listing_id", listing.getString("listing_id"))
                .put("run_id", listing.getString("run_id"))
                .put("observed_at", observed)
                .put("created_at", observed)
                .put("price_cents", price)
                .put("platform", listing.getString("platform"))
                .put("url", listing.getString("url"))
                .put("hits", hits)
                .put("monthly_reference", monthly);
    }

    private synchronized void changed() {
        notifyAll();
    }

    /**
     * What is newer than the cursors the phone sent, at once when there is some, else as soon as
     * something arrives, for up to wait seconds.
     */
    private JSONObject events(Map<String, String> query) throws Exception {
        long after = Long.parseLong(query.getOrDefault("after", "0"));
        long reminderAfter = Long.parseLong(query.getOrDefault("reminder_after", "0"));
        long purchaseAfter = Long.parseLong(query.getOrDefault("purchase_after", "0"));
        String probeAfter = query.getOrDefault("probe_after", "");
        int probesSeen = probeAfter.startsWith("probe-") ? Integer.parseInt(probeAfter.substring(6)) : 0;
        long deadline = System.currentTimeMillis()
                + 1000L * Math.min(60, Integer.parseInt(query.getOrDefault("wait", "0")));
        while (true) {
            LocalDate today = LocalDate.now(SHANGHAI);
            JSONArray hits = new JSONArray(), reminders = new JSONArray(), due = new JSONArray();
            JSONArray probed = new JSONArray();
            JSONArray listings = data.getJSONArray("listings");
            for (int i = 0; i < listings.length(); i++) {
                JSONObject item = item(listings.getJSONObject(i), today);
                String id = item.getString("listing_id");
                if (item.getJSONArray("hits").length() > 0 && !hitEvents.containsKey(id)) {
                    hitEvents.put(id, ++sequence);
                }
                JSONObject favorite = favorites.get(id);
                if (favorite != null && favorite.getBoolean("favorite") && item.optBoolean("publicity_passed")
                        && !reminderEvents.containsKey(id)) {
                    reminderEvents.put(id, ++sequence);
                }
                if (hitEvents.getOrDefault(id, 0L) > after) {
                    hits.put(new JSONObject(item.toString()).put("event_id", hitEvents.get(id)));
                }
                if (reminderEvents.getOrDefault(id, 0L) > reminderAfter) {
                    reminders.put(new JSONObject(item.toString()).put("reminder_id", reminderEvents.get(id)));
                }
            }
            for (JSONObject stored : purchases.values()) {
                JSONObject record = tracked(stored);
                String id = record.getString("id");
                if (record.isNull("sold_at") && record.getBoolean("resale_ready") && !purchaseEvents.containsKey(id)) {
                    purchaseEvents.put(id, ++sequence);
                }
                if (purchaseEvents.getOrDefault(id, 0L) > purchaseAfter) {
                    due.put(record.put("reminder_id", purchaseEvents.get(id)));
                }
            }
            for (int i = probesSeen; i < probes.size(); i++) probed.put(probes.get(i));
            long wait = deadline - System.currentTimeMillis();
            if (hits.length() + reminders.length() + due.length() + probed.length() > 0 || wait <= 0) {
                return new JSONObject()
                        .put("items", hits).put("cursor", Math.max(after, last(hitEvents)))
                        .put("reminders", reminders)
                        .put("reminder_cursor", Math.max(reminderAfter, last(reminderEvents)))
                        .put("purchase_reminders", due)
                        .put("purchase_reminder_cursor", Math.max(purchaseAfter, last(purchaseEvents)))
                        .put("probes", probed)
                        .put("last_receiver_probe", probes.isEmpty() ? probeAfter : "probe-" + probes.size());
            }
            wait(wait);
        }
    }

    private static long last(Map<String, Long> events) {
        long last = 0;
        for (long event : events.values()) last = Math.max(last, event);
        return last;
    }

    /** Each day of each skin's price series, with the lowest listing price observed that day. */
    private JSONObject dailyMinima(LocalDate today) throws Exception {
        JSONArray listings = data.getJSONArray("listings");
        JSONObject minima = new JSONObject();
        JSONObject prices = data.getJSONObject("prices");
        for (Iterator<String> skins = prices.keys(); skins.hasNext(); ) {
            String skin = skins.next();
            Map<String, Long> lowest = new HashMap<>();
            for (int i = 0; i < listings.length(); i++) {
                JSONObject listing = listings.getJSONObject(i);
                if (!has(listing.getJSONArray("skins"), skin)) continue;
                lowest.merge(observed(listing, today).toLocalDate().toString(),
                        listing.getLong("price_cents"), Math::min);
            }
            JSONArray days = daily(prices.getJSONArray(skin), 30, today);
            for (int d = 0; d < days.length(); d++) {
                JSONObject day = days.getJSONObject(d);
                Long cents = lowest.get(day.getString("date"));
                day.put("cents", cents == null ? JSONObject.NULL : cents);
            }
            minima.put(skin, days);
        }
        return minima;
    }

    /** Each skin's first and last time observed in a listing. */
    private JSONObject saleReferences(LocalDate today) throws Exception {
        JSONObject references = new JSONObject();
        JSONArray listings = data.getJSONArray("listings");
        for (int i = 0; i < listings.length(); i++) {
            JSONObject listing = listings.getJSONObject(i);
            long seen = observed(listing, today).toInstant().toEpochMilli();
            JSONArray skins = listing.getJSONArray("skins");
            for (int s = 0; s < skins.length(); s++) {
                JSONObject reference = references.optJSONObject(skins.getString(s));
                if (reference == null) {
                    references.put(skins.getString(s), new JSONObject()
                            .put("first_reference_at", seen).put("last_reference_at", seen));
                } else {
                    reference.put("first_reference_at", Math.min(seen, reference.getLong("first_reference_at")))
                            .put("last_reference_at", Math.max(seen, reference.getLong("last_reference_at")));
                }
            }
        }
        return references;
    }

    /**
     * Keeps a purchase record under its id, newest saved first, with profit, minutes held, the
     * resale due date (30 days on, on the Shanghai calendar) and readiness worked out.
     */
    private JSONObject purchase(JSONObject record) throws Exception {
        OffsetDateTime bought = time(record, "bought_at"), sold = time(record, "sold_at");
        if (bought != null && sold != null && sold.isBefore(bought)) throw new Refusal(400);
        Object override = record.opt("profit_cents_override");
        record.put("profit_cents", !record.isNull("profit_cents_override") ? override
                : record.isNull("bought_cents") || record.isNull("sold_cents") ? JSONObject.NULL
                : record.getLong("sold_cents") - record.getLong("bought_cents"));
        record.put("elapsed_minutes", !record.isNull("elapsed_minutes_override")
                ? record.get("elapsed_minutes_override") : bought == null ? JSONObject.NULL
                : Math.max(0, Duration.between(bought, sold == null ? OffsetDateTime.now() : sold).toMinutes()));
        if (bought != null && sold == null) {
            record.put("resale_due_at", bought.atZoneSameInstant(SHANGHAI).plusDays(30).toOffsetDateTime().toString());
        }
        purchases.remove(record.getString("id"));
        purchases.put(record.getString("id"), record);
        return new JSONObject().put("ok", true).put("record", tracked(record));
    }

    /** A record as it stands now: an unsold one keeps counting its time held. */
    private static JSONObject tracked(JSONObject stored) throws Exception {
        JSONObject record = new JSONObject(stored.toString());
        OffsetDateTime bought = time(record, "bought_at"), due = time(record, "resale_due_at");
        if (bought != null && record.isNull("sold_at") && record.isNull("elapsed_minutes_override")) {
            record.put("elapsed_minutes", Math.max(0, Duration.between(bought, OffsetDateTime.now()).toMinutes()));
        }
        return record.put("resale_ready", due != null && !due.isAfter(OffsetDateTime.now()));
    }

    /** The records, newest saved first, with the sale references of their skins. */
    private JSONObject saleTracking() throws Exception {
        JSONObject all = saleReferences(LocalDate.now(SHANGHAI)), references = new JSONObject();
        JSONArray records = new JSONArray();
        List<JSONObject> saved = new ArrayList<>(purchases.values());
        for (int i = saved.size() - 1; i >= 0; i--) {
            records.put(tracked(saved.get(i)));
            for (String skin : saved.get(i).optString("skin").split("、")) {
                if (all.has(skin)) references.put(skin, all.get(skin));
            }
        }
        return new JSONObject().put("records", records).put("sale_references", references);
    }

    private static OffsetDateTime time(JSONObject record, String field) {
        return record.isNull(field) ? null : OffsetDateTime.parse(record.optString(field));
    }

    /** Each skin's lowest observed listing price on each of the last seven days that saw one. */
    private JSONObject minima() throws Exception {
        LocalDate today = LocalDate.now(SHANGHAI);
        Map<String, Map<LocalDate, Long>> lowest = new LinkedHashMap<>();
        JSONArray listings = data.getJSONArray("listings");
        for (int i = 0; i < listings.length(); i++) {
            JSONObject listing = listings.getJSONObject(i);
            LocalDate day = observed(listing, today).toLocalDate();
            if (day.isBefore(today.minusDays(6)) || day.isAfter(today)) continue;
            JSONArray skins = listing.getJSONArray("skins");
            for (int s = 0; s < skins.length(); s++) {
                lowest.computeIfAbsent(skins.getString(s), k -> new TreeMap<>())
                        .merge(day, listing.getLong("price_cents"), Math::min);
            }
        }
        JSONArray skins = new JSONArray();
        for (Map.Entry<String, Map<LocalDate, Long>> skin : lowest.entrySet()) {
            JSONArray days = new JSONArray();
            for (Map.Entry<LocalDate, Long> day : skin.getValue().entrySet()) {
                days.put(new JSONObject().put("date", day.getKey().toString()).put("cents", day.getValue()));
            }
            skins.put(new JSONObject().put("skin", skin.getKey()).put("retained_7d_minimums", days));
        }
        return new JSONObject().put("skins", skins);
    }

    /** Checks each value it is sent against the ranges that the app checks, then keeps them. */
    private JSONObject settings(JSONObject body) throws Exception {
        JSONObject next = new JSONObject(policy.toString());
        if (body.has("discount_percent")) {
            double discount = body.getDouble("discount_percent");
            if (!Double.isFinite(discount) || discount <= 0 || discount >= 100) throw new Refusal(400);
            next.put("discount_percent", discount);
        }
        if (body.has("collection_interval_minutes")) {
            int interval = body.getInt("collection_interval_minutes");
            if (interval < 20 || interval > 1440) throw new Refusal(400);
            next.put("collection_interval_minutes", interval);
        }
        if (body.has("min_profit_yuan")) {
            int profit = body.getInt("min_profit_yuan");
            if (profit < 0 || profit > 100000) throw new Refusal(400);
            next.put("min_profit_yuan", profit);
        }
        for (String key : new String[]{"discount_percent", "collection_interval_minutes", "min_profit_yuan"}) {
            policy.put(key, next.get(key));
        }
        return new JSONObject().put("policy", next);
    }

    private JSONObject favorite(JSONObject body) throws Exception {
        String listingId = body.getString("listing_id");
        listing(listingId);
        JSONObject previous = favorites.get(listingId);
        JSONObject favorite = new JSONObject()
                .put("listing_id", listingId)
                .put("favorite", body.getBoolean("favorite"))
                .put("official_state", body.optBoolean("sync_official") ? "已同步" : "未同步")
                .put("version", previous == null ? 1 : previous.getInt("version") + 1);
        favorites.put(listingId, favorite);
        return favorite;
    }

    private JSONObject listing(String listingId) throws Exception {
        JSONArray listings = data.getJSONArray("listings");
        for (int i = 0; i < listings.length(); i++) {
            if (listings.getJSONObject(i).getString("listing_id").equals(listingId)) {
                return listings.getJSONObject(i);
            }
        }
        throw new Refusal(404);
    }

    /**
     * Every listing of the data, with each of its skins as a hit, in the public feed's shape:
     * its official address, listed_at and its wardrobe; the sale references and daily minima
     * come as in /v1/state.
     */
    private JSONObject publicFeed() throws Exception {
        LocalDate today = LocalDate.now(SHANGHAI);
        JSONArray listings = data.getJSONArray("listings"), items = new JSONArray();
        for (int i = 0; i < listings.length(); i++) {
            JSONObject item = item(listings.getJSONObject(i), today, true);
            items.put(item.put("listed_at", item.get("observed_at"))
                    .put("wardrobe", wardrobe(item.getString("listing_id")).get("wardrobe")));
        }
        return new JSONObject().put("items", items)
                .put("sale_references", saleReferences(today))
                .put("daily_minima", dailyMinima(today));
    }

    /** When a listing was observed: its run's start time and the listing's minute in that run. */
    private ZonedDateTime observed(JSONObject listing, LocalDate today) throws Exception {
        JSONObject run = null;
        JSONArray runs = data.getJSONArray("runs");
        for (int i = 0; i < runs.length(); i++) {
            if (runs.getJSONObject(i).getString("run_id").equals(listing.getString("run_id"))) {
                run = runs.getJSONObject(i);
            }
        }
        return at(today, run).plusMinutes(listing.optInt("minute"));
    }

    /** The listing's wardrobe cards, each with its image on this server. */
    private JSONObject wardrobe(String listingId) throws Exception {
        JSONArray own = listing(listingId).optJSONArray("wardrobe"), cards = new JSONArray();
        for (int c = 0; own != null && c < own.length(); c++) {
            JSONObject card = new JSONObject(own.getJSONObject(c).toString());
            cards.put(card.put("image_url", System.getProperty("id5.server")
                    + "/images/card-" + card.getInt("id") + ".png"));
        }
        return new JSONObject().put("listing_id", listingId).put("wardrobe", cards);
    }

    static boolean has(JSONArray values, String value) throws Exception {
        for (int i = 0; i < values.length(); i++) if (values.getString(i).equals(value)) return true;
        return false;
    }

    /** The last count prices of a series, one a day, the last of them today. */
    static JSONArray daily(JSONArray series, int count, LocalDate today) throws Exception {
        JSONArray points = new JSONArray();
        int start = Math.max(0, series.length() - count);
        for (int i = start; i < series.length(); i++) {
            points.put(new JSONObject()
                    .put("date", today.minusDays(series.length() - 1 - i).toString())
                    .put("cents", series.getLong(i)));
        }
        return points;
    }

    static double mean(JSONArray series, int count) throws Exception {
        int start = Math.max(0, series.length() - count);
        double sum = 0;
        for (int i = start; i < series.length(); i++) sum += series.getLong(i);
        return sum / (series.length() - start);
    }

    /** A data time: the day offset from today and the Beijing clock time. */
    static ZonedDateTime at(LocalDate today, JSONObject entry) throws Exception {
        return today.plusDays(entry.getInt("day"))
                .atTime(LocalTime.parse(entry.getString("time"))).atZone(SHANGHAI);
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status) {
            this.status = status;
        }
    }
}
