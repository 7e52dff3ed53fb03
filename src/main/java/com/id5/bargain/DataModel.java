/*
 * Turns a JSON snapshot into an in-memory model of collection runs, listed items with their
 * per-skin discount hits, and favorites, and offers day-based queries and display formatting over
 * it. parse reads policy and summary values, creates Run records, then gives each parsed Item to a
 * run by run id, creating runs as needed and one shared run for items without an id. Listings
 * repeated within a run are merged, and the favorite-state mirror is then laid over every copy of
 * each listing. The same Item objects are shared between State.items, the runs and sometimes
 * favorites, so applyFavoriteState must update all of them to keep the flags consistent. Day
 * queries copy run metadata but reuse the Item objects, and every calendar date is computed in the
 * Beijing zone.
 */
package com.id5.bargain;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DataModel {
    /**
     * Every epoch-to-date conversion in this class uses this zone, so a moment just after 16:00
     * UTC already counts as the next calendar day.
     */
    static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");

    /**
     * This pattern has no year; formatDateTime uses it, and formatRunTime uses it for runs that
     * are not on today's date.
     */
    private static final DateTimeFormatter MONTH_DAY_TIME = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.CHINA);
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA);
    private static final DateTimeFormatter DATE_ONLY = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.CHINA);
    /**
     * This pattern and LOCAL_MINUTES are also parse patterns in millisOrNull, which reads
     * space-separated local times as Beijing time.
     */
    private static final DateTimeFormatter LOCAL_SECONDS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    private static final DateTimeFormatter LOCAL_MINUTES =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.CHINA);

    private DataModel() {}

    /**
     * Parsed snapshot. items holds every parsed item in input order, runs hold the same Item
     * objects grouped with duplicates merged, and favorites holds separately parsed objects plus
     * any items added later by applyFavoriteState.
     */
    static final class State {
        LocalDate today;
        Long serverTimeMillis;
        String serverTimeText = "—";
        /**
         * The three counts stay -1 when the summary is absent or a value is not numeric.
         */
        int latestCount = -1;
        int todayCount = -1;
        int previousCount = -1;
        JSONObject dailyMinima;
        final List<Run> runs = new ArrayList<>();
        final List<Item> items = new ArrayList<>();
        final List<Item> favorites = new ArrayList<>();
        JSONObject saleReferences;
        /**
         * Null when there is no policy object or its value is not a finite number.
         */
        Double discountPercent;
        /**
         * parse leaves this null only when no policy object exists; with a policy that lacks the
         * key it becomes 30.
         */
        Integer intervalMinutes;
        JSONObject policy;
        JSONObject maintenance;
        JSONObject notificationDelivery;
        /**
         * parse sets 30 when the value is missing, whether or not a policy object exists.
         */
        Integer minProfitYuan;
        /** 关注状态镜像：键是商品 listingId，值含关注布尔与 version/officialState。 */
        Map<String, FavState> favoriteStates = new HashMap<>();
        JSONObject scan;
    }

    /**
     * One collection run. publishedItems is -1 when unknown, and the shared run for items without
     * a run id keeps an empty runId.
     */
    static final class Run {
        String runId = "";
        Long startedAtMillis;
        Long finishedAtMillis;
        Long itemTimeMillis;
        String state = "";
        int publishedItems = -1;
        int sequenceNumber;
        List<Item> items = new ArrayList<>();

        /**
         * Caches the latest item timestamp, or null when no item has one. sortTime reads this
         * cached value, so it must be refreshed after the items change.
         */
        void refreshItemTime() {
            Long latest = null;
            for (int index = 0; index < items.size(); index++) {
                Item item = items.get(index);
                if (item.timeMillis != null && (latest == null || item.timeMillis > latest)) {
                    latest = item.timeMillis;
                }
            }
            itemTimeMillis = latest;
        }

        /**
         * Falls back from start, to finish, to latest item time. A run with none of these returns
         * Long.MIN_VALUE and so ends up last in both newest-first orderings.
         */
        long sortTime() {
            if (startedAtMillis != null) return startedAtMillis;
            if (finishedAtMillis != null) return finishedAtMillis;
            if (itemTimeMillis != null) return itemTimeMillis;
            return Long.MIN_VALUE;
        }

        /**
         * Copies the fields but starts with an empty items list, so callers can refill it with a
         * filtered subset. sequenceNumber is not copied and stays 0.
         */
        Run copyMetadata() {
            Run copy = new Run();
            copy.runId = runId;
            copy.startedAtMillis = startedAtMillis;
            copy.finishedAtMillis = finishedAtMillis;
            copy.itemTimeMillis = itemTimeMillis;
            copy.state = state;
            copy.publishedItems = publishedItems;
            copy.items = new ArrayList<>();
            return copy;
        }
    }

    /**
     * priceCents is -1 when absent, and the Boolean fields are null unless the JSON holds a real
     * boolean. favorite, officialState and version come from the favorite mirror, not from the
     * item JSON.
     */
    static final class Item {
        String listingId = "";
        String platform = "";
        long priceCents = -1L;
        String url = "";
        String appLink = "";
        String runId = "";
        /**
         * Taken from observed_at, else created_at; when it is null the item never matches a day
         * filter.
         */
        Long timeMillis;
        Long publicityEndMillis;
        Boolean publicityPassed;
        Boolean bargain;
        JSONObject experimental;
        JSONObject accountValue;
        JSONObject referenceStatus;
        List<Hit> hits = new ArrayList<>();
        List<WardrobeCard> wardrobe = new ArrayList<>();
        JSONObject raw;
        /** 关注状态。 */
        boolean favorite;
        String officialState = "";
        /**
         * The version is -1 until a mirror entry or a favorites entry supplies one.
         */
        int version = -1;
    }

    /** favorite_states 镜像里的一项：关注意图 + 已确认版本。 */
    static final class FavState {
        /**
         * parse defaults this to false when the key is missing, so a mirror entry without it
         * counts as unfollowed and keeps the listing out of favorites.
         */
        boolean favorite;
        String officialState = "";
        int version = -1;
    }

    /**
     * An amount of -1 marks a missing value. minCents and medianCents are always derived from the
     * trend, and meanCents falls back to the trend's mean.
     */
    static final class Hit {
        String skin = "";
        long baselineCents = -1L;
        long minCents = -1L;
        long meanCents = -1L;
        long medianCents = -1L;
        /**
         * Stays -1 when the JSON value is missing; maxDiscount and primaryHit treat it as the
         * lowest possible value.
         */
        double discountPercent = -1D;
        JSONArray trend;
        JSONArray singleTrend;
    }

    /**
     * parseItem keeps only cards of quality 4 or 5. A card without an id has id 0, and mergeInto
     * never treats such cards as duplicates.
     */
    static final class WardrobeCard {
        int id;
        String name = "";
        int quality;
        boolean limited;
        String imageUrl = "";
    }

    /**
     * dailyStats returns count 0 with all amounts -1 when there are no positive points.
     */
    static final class DailyStats {
        final int count;
        final long minCents;
        final long meanCents;
        final long medianCents;

        DailyStats(int count, long minCents, long meanCents, long medianCents) {
            this.count = count;
            this.minCents = minCents;
            this.meanCents = meanCents;
            this.medianCents = medianCents;
        }
    }

    /**
     * Steps run in a fixed order: policy and summary scalars, run metadata, items given to runs,
     * cached item times, the favorite mirror, the favorites list, then a final mirror overlay. A
     * null root returns a State whose today and minProfitYuan stay null.
     */
    static State parse(JSONObject root) {
        State state = new State();
        if (root == null) return state;

        state.saleReferences = root.optJSONObject("sale_references");
        state.policy = root.optJSONObject("policy");
        state.discountPercent = numberOrNull(state.policy == null
                ? null
                : state.policy.opt("discount_percent"));
        Integer interval =
                intOrNull(state.policy == null ? null : state.policy.opt("collection_interval_minutes"));
        // The default of 30 applies only when a policy object exists.
        state.intervalMinutes = interval == null && state.policy != null ? Integer.valueOf(30) : interval;
        Integer minProfitYuan = intOrNull(state.policy == null
                ? null
                : state.policy.opt("min_profit_yuan"));
        state.minProfitYuan = minProfitYuan == null ? 30 : minProfitYuan;
        state.scan = root.optJSONObject("scan");
        state.notificationDelivery = root.optJSONObject("notification_delivery");
        state.maintenance = root.optJSONObject("maintenance");

        state.serverTimeMillis = millisOrNull(root.opt("server_time"));
        // Today follows the server time when one is given, so date filters match the server's day;
        // otherwise it uses the device clock in the Beijing zone.
        state.today = state.serverTimeMillis == null
                ? ZonedDateTime.now(BEIJING).toLocalDate()
                : Instant.ofEpochMilli(state.serverTimeMillis).atZone(BEIJING).toLocalDate();
        state.serverTimeText = formatDateTime(state.serverTimeMillis);

        JSONObject summary = root.optJSONObject("summary");
        state.latestCount = summary == null ? -1 : intOf(summary.opt("latest_count"), -1);
        state.todayCount = summary == null ? -1 : intOf(summary.opt("today_count"), -1);
        state.previousCount = summary == null ? -1 : intOf(summary.opt("previous_count"), -1);
        state.dailyMinima = root.optJSONObject("daily_minima");

        // Only the first run with a given id is indexed. Later runs with the same id still appear
        // in runs but never receive items.
        Map<String, Run> runsById = new LinkedHashMap<>();
        JSONArray runs = root.optJSONArray("runs");
        if (runs != null) {
            for (int index = 0; index < runs.length(); index++) {
                JSONObject rawRun = runs.optJSONObject(index);
                if (rawRun == null) continue;
                Run run = new Run();
                // Run ids use the same 120-character cleanText rule as Item.runId, so the lookups
                // below compare identically normalized strings.
                run.runId = cleanText(rawRun.opt("run_id"), 120);
                run.startedAtMillis = millisOrNull(rawRun.opt("started_at"));
                run.finishedAtMillis = millisOrNull(rawRun.opt("finished_at"));
                run.state = cleanText(rawRun.opt("state"), 40);
                run.publishedItems = intOf(rawRun.opt("published_items"), -1);
                state.runs.add(run);
                if (run.runId.length() > 0 && !runsById.containsKey(run.runId)) {
                    runsById.put(run.runId, run);
                }
            }
        }

        // Created lazily, so the id-less run appears only when some item lacks a run id.
        Run unsplitRun = null;
        JSONArray items = root.optJSONArray("items");
        if (items != null) {
            for (int index = 0; index < items.length(); index++) {
                JSONObject rawItem = items.optJSONObject(index);
                if (rawItem == null) continue;
                Item item = parseItem(rawItem);
                // Every parsed item stays in state.items even when addToRun merges it into an
                // earlier item of the same run, so items can hold objects that no run contains.
                state.items.add(item);

                Run target;
                if (item.runId.length() == 0) {
                    if (unsplitRun == null) {
                        unsplitRun = new Run();
                        state.runs.add(unsplitRun);
                    }
                    target = unsplitRun;
                } else {
                    target = runsById.get(item.runId);
                    // An item naming an unknown run gets a stub run carrying only the id, so no
                    // item is dropped. The stub has no start time and sorts by its item time.
                    if (target == null) {
                        target = new Run();
                        target.runId = item.runId;
                        state.runs.add(target);
                        runsById.put(item.runId, target);
                    }
                }
                addToRun(target, item);
            }
        }

        // This must run after all items are assigned, because sortTime depends on itemTimeMillis.
        for (int runIndex = 0; runIndex < state.runs.size(); runIndex++) {
            state.runs.get(runIndex).refreshItemTime();
        }

        state.favoriteStates = new HashMap<>();

        // 读取关注状态镜像。
        JSONObject favoriteStates = root.optJSONObject("favorite_states");
        if (favoriteStates != null) {
            Iterator<String> keys = favoriteStates.keys();
            while (keys.hasNext()) {
                String listingId = keys.next();
                // Entries with an empty key are skipped because nothing can match them.
                if (listingId == null || listingId.length() == 0) continue;
                JSONObject raw = favoriteStates.optJSONObject(listingId);
                if (raw == null) continue;
                FavState fs = new FavState();
                fs.favorite = raw.optBoolean("favorite", false);
                fs.officialState = cleanText(raw.opt("official_state"), 30);
                fs.version = intOf(raw.opt("version"), -1);
                state.favoriteStates.put(listingId, fs);
            }
        }
        JSONArray favorites = root.optJSONArray("favorites");
        if (favorites != null) {
            for (int index = 0; index < favorites.length(); index++) {
                JSONObject rawFav = favorites.optJSONObject(index);
                if (rawFav == null) continue;
                Item fav = parseItem(rawFav);
                // Favorites without a listing id are ignored.
                if (fav.listingId.length() == 0) continue;
                FavState mirror = state.favoriteStates.get(fav.listingId);
                // 状态镜像优先于关注项自带的状态。
                boolean intended;
                // A mirror entry overrides the favorite's own fields. For example, a mirror with
                // favorite false drops the listing even if its JSON says true.
                if (mirror != null) {
                    intended = mirror.favorite;
                    fav.favorite = mirror.favorite;
                    fav.officialState = mirror.officialState;
                    fav.version = mirror.version;
                } else {
                    // Without a mirror entry, a missing favorite key means followed, which is the
                    // opposite of the mirror's default of false.
                    intended = rawFav.optBoolean("favorite", true);
                    fav.favorite = intended;
                    fav.officialState = cleanText(rawFav.opt("official_state"), 30);
                    fav.version = intOf(rawFav.opt("version"), -1);
                }
                // Only followed entries are kept, and for duplicate ids the first occurrence wins.
                if (intended && favoriteIndex(state.favorites, fav.listingId) < 0) {
                    state.favorites.add(fav);
                }
            }
        }

        // Favorites already took the mirror above, so this pass mainly sets the flags on
        // state.items and on the items inside runs.
        applyFavoriteStates(state);
        return state;
    }

    /** 把关注状态镜像应用到所有缓存项、批次内商品和关注项。 */
    private static void applyFavoriteStates(State state) {
        // Items and runs are visited separately, because a merged duplicate exists only in
        // state.items. Items without a mirror entry keep favorite false and version -1.
        if (state == null) return;
        for (int i = 0; i < state.items.size(); i++) applyState(state, state.items.get(i));
        for (int r = 0; r < state.runs.size(); r++) {
            Run run = state.runs.get(r);
            for (int i = 0; i < run.items.size(); i++) applyState(state, run.items.get(i));
        }
        for (int i = 0; i < state.favorites.size(); i++) {
            Item fav = state.favorites.get(i);
            FavState mirror = state.favoriteStates.get(fav.listingId);
            if (mirror != null) {
                fav.favorite = mirror.favorite;
                fav.officialState = mirror.officialState;
                fav.version = mirror.version;
            }
        }
    }

    private static void applyState(State state, Item item) {
        // Items with an empty listing id, or with no mirror entry, are left unchanged.
        if (item == null || item.listingId.length() ==0) return;
        FavState mirror = state.favoriteStates.get(item.listingId);
        if (mirror != null) {
            item.favorite = mirror.favorite;
            item.officialState = mirror.officialState;
            item.version = mirror.version;
        }
    }


    /**
     * Text fields are whitespace-collapsed and length-capped by cleanText. url and appLink go
     * through rawText, so they are only cut at 4096 characters.
     */
    static Item parseItem(JSONObject rawItem) {
        Item item = new Item();
        item.raw = rawItem;
        item.listingId = cleanText(rawItem.opt("listing_id"), 200);
        item.platform = cleanText(rawItem.opt("platform"), 40);
        Long price = centsOrNull(rawItem.opt("price_cents"));
        item.priceCents = price == null ? -1L : price;
        item.url = rawText(rawItem.opt("url"), 4096);
        item.appLink = rawText(rawItem.opt("app_link"), 4096);
        item.runId = cleanText(rawItem.opt("run_id"), 120);
        item.publicityEndMillis = millisOrNull(rawItem.opt("publicity_end_at"));
        // Only a real JSON boolean counts; the string "true" yields null.
        item.publicityPassed =
                rawItem.opt("publicity_passed") instanceof Boolean
                        ? (Boolean) rawItem.opt("publicity_passed") : null;
        item.bargain =
                rawItem.opt("bargain") instanceof Boolean
                        ? (Boolean) rawItem.opt("bargain") : null;
        item.experimental = rawItem.optJSONObject("experimental");
        item.accountValue = rawItem.optJSONObject("account_value");
        item.referenceStatus = rawItem.optJSONObject("reference_status");
        item.timeMillis = millisOrNull(rawItem.opt("observed_at"));
        if (item.timeMillis == null) {
            item.timeMillis = millisOrNull(rawItem.opt("created_at"));
        }

        JSONArray hits = rawItem.optJSONArray("hits");
        if (hits != null) {
            for (int index = 0; index < hits.length(); index++) {
                JSONObject rawHit = hits.optJSONObject(index);
                // Hit entries that are not objects are skipped.
                if (rawHit != null) {
                    item.hits.add(parseHit(rawHit));
                }
            }
        }

        JSONArray wardrobe = rawItem.optJSONArray("wardrobe");
        if (wardrobe != null) {
            for (int index = 0; index < wardrobe.length(); index++) {
                JSONObject rawCard = wardrobe.optJSONObject(index);
                if (rawCard == null) continue;
                WardrobeCard card = new WardrobeCard();
                card.id = intOf(rawCard.opt("id"), 0);
                card.name = cleanText(rawCard.opt("name"), 80);
                card.quality = intOf(rawCard.opt("quality"), 0);
                // Cards with any other quality, including a missing one that reads as 0, are
                // dropped before their remaining fields are read.
                if (card.quality != 5 && card.quality != 4) continue;
                card.limited = rawCard.optBoolean("limited", false);
                card.imageUrl = rawText(rawCard.opt("image_url"), 4096);
                item.wardrobe.add(card);
            }
        }
        return item;
    }

    private static Hit parseHit(JSONObject rawHit) {
        Hit hit = new Hit();
        hit.skin = cleanText(rawHit.opt("skin"), 120);
        // Empty skin names get the placeholder name. mergeInto compares by skin, so two unnamed
        // hits collapse into one.
        if (hit.skin.length() == 0) hit.skin = "未命名皮肤";
        Long baseline = centsOrNull(rawHit.opt("baseline_cents"));
        hit.baselineCents = baseline == null ? -1L : baseline;
        Long mean = centsOrNull(rawHit.opt("mean_cents"));
        hit.meanCents = mean == null ? -1L : mean;
        Double discount = numberOrNull(rawHit.opt("discount_percent"));
        hit.discountPercent = discount == null ? -1D : discount;

        hit.trend = rawHit.optJSONArray("trend");
        hit.singleTrend = rawHit.optJSONArray("single_trend");
        // The minimum and median are always computed from the trend; no min or median field is
        // read from the hit JSON.
        hit.minCents = minFromTrend(hit.trend);
        hit.medianCents = medianFromTrend(hit.trend);
        // The trend mean is used only when mean_cents is missing. For example, trend cents 100,
        // 200 and 400 give a mean of 233.33, which rounds to 233.
        if (hit.meanCents < 0L) {
            double mean7d = meanFromTrend(hit.trend);
            if (mean7d >= 0D) hit.meanCents = Math.round(mean7d);
        }
        return hit;
    }

    /**
     * A linear scan merges an item into an earlier one with the same listing id. Items with an
     * empty id are always appended.
     */
    private static void addToRun(Run target, Item item) {
        if (target == null || item == null) return;
        if (item.listingId.length() > 0) {
            for (int index = 0; index < target.items.size(); index++) {
                Item existing = target.items.get(index);
                if (item.listingId.equals(existing.listingId)) {
                    mergeInto(existing, item);
                    return;
                }
            }
        }
        target.items.add(item);
    }

    /**
     * The target keeps its own values and only fills gaps. Hits are added when their skin is new
     * and cards when their id is new, while price and time come from incoming only when the target
     * lacks them.
     */
    private static void mergeInto(Item target, Item incoming) {
        for (int hitIndex = 0; hitIndex < incoming.hits.size(); hitIndex++) {
            Hit hit = incoming.hits.get(hitIndex);
            boolean exists = false;
            for (int existingIndex = 0; existingIndex < target.hits.size(); existingIndex++) {
                if (target.hits.get(existingIndex).skin.equals(hit.skin)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) target.hits.add(hit);
        }
        for (int cardIndex = 0; cardIndex < incoming.wardrobe.size(); cardIndex++) {
            WardrobeCard card = incoming.wardrobe.get(cardIndex);
            boolean exists = false;
            for (int existingIndex = 0; existingIndex < target.wardrobe.size(); existingIndex++) {
                WardrobeCard existing = target.wardrobe.get(existingIndex);
                // Cards with an id of 0 or below never match, so each of them is appended.
                if (card.id > 0 && existing.id == card.id) {
                    exists = true;
                    break;
                }
            }
            if (!exists) target.wardrobe.add(card);
        }
        // A price of -1 means missing, so the first known price is kept.
        if (target.priceCents < 0L) target.priceCents = incoming.priceCents;
        if (target.timeMillis == null) target.timeMillis = incoming.timeMillis;
    }

    /**
     * Uses an inclusive window of days ending at endDate; for example, days 3 covers endDate and
     * the two days before it. It returns copies with filtered items sorted by discount, newest run
     * first, and leaves sequenceNumber at 0.
     */
    static List<Run> runsForRecentDays(State state, LocalDate endDate, int days) {
        List<Run> result = new ArrayList<>();
        if (state == null || endDate == null || days < 1) return result;
        LocalDate startDate = endDate.minusDays(days - 1L);
        for (int runIndex = 0; runIndex < state.runs.size(); runIndex++) {
            Run source = state.runs.get(runIndex);
            Run copy = source.copyMetadata();
            for (int itemIndex = 0; itemIndex < source.items.size(); itemIndex++) {
                Item item = source.items.get(itemIndex);
                // Items without a time never fall inside the window.
                if (item.timeMillis == null) continue;
                LocalDate date = Instant.ofEpochMilli(item.timeMillis).atZone(BEIJING).toLocalDate();
                if (!date.isBefore(startDate) && !date.isAfter(endDate)) copy.items.add(item);
            }
            // A run whose start date lies in the window is kept even when none of its items do, so
            // runs that found nothing still appear.
            boolean metadataInRange =
                    source.startedAtMillis != null
                            && !Instant.ofEpochMilli(source.startedAtMillis)
                            .atZone(BEIJING).toLocalDate().isBefore(startDate)
                            && !Instant.ofEpochMilli(source.startedAtMillis)
                            .atZone(BEIJING).toLocalDate().isAfter(endDate);
            if (copy.items.isEmpty() && !metadataInRange) continue;
            copy.items = sortedByDiscount(copy.items);
            result.add(copy);
        }
        Collections.sort(result, new Comparator<Run>() {
            @Override
            public int compare(Run left, Run right) {
                // Sorts by sortTime descending; ties are broken by runId, also descending.
                int time = Long.compare(right.sortTime(), left.sortTime());
                return time == 0 ? right.runId.compareTo(left.runId) : time;
            }
        });
        return result;
    }

    /**
     * Applies the same filter for a single day. Runs are numbered 1 to n in ascending time and
     * then reversed, so for runs at 08:00, 12:00 and 18:00 the list is 18:00 (#3), 12:00 (#2),
     * 08:00 (#1).
     */
    static List<Run> runsForDay(State state, LocalDate day) {
        List<Run> result = new ArrayList<>();
        if (state == null || day == null) return result;
        for (int runIndex = 0; runIndex < state.runs.size(); runIndex++) {
            Run source = state.runs.get(runIndex);
            Run copy = source.copyMetadata();
            for (int itemIndex = 0; itemIndex < source.items.size(); itemIndex++) {
                Item item = source.items.get(itemIndex);
                if (itemIsOnDay(item, day)) copy.items.add(item);
            }
            boolean metadataMatch =
                    source.startedAtMillis != null
                            && day.equals(Instant.ofEpochMilli(source.startedAtMillis)
                            .atZone(BEIJING).toLocalDate());
            if (copy.items.isEmpty() && !metadataMatch) continue;
            copy.items = sortedByDiscount(copy.items);
            result.add(copy);
        }
        Collections.sort(result, new Comparator<Run>() {
            @Override
            public int compare(Run left, Run right) {
                long leftTime = left.sortTime();
                long rightTime = right.sortTime();
                // Ties are broken by runId in ascending order, before the reversal at the end.
                if (leftTime == rightTime) return left.runId.compareTo(right.runId);
                return leftTime < rightTime ? -1 : 1;
            }
        });
        for (int index = 0; index < result.size(); index++) {
            result.get(index).sequenceNumber = index + 1;
        }
        // The reversal happens after numbering, so the oldest run keeps number 1 but comes last in
        // the list.
        Collections.reverse(result);
        return result;
    }

    /**
     * Returns a new list and leaves the source unchanged. Items are ordered by highest
     * maxDiscount, with hitless items (-1) last, and the stable Collections.sort keeps input order
     * for equal discounts.
     */
    static List<Item> sortedByDiscount(List<Item> source) {
        ArrayList<Item> result = new ArrayList<>(source);
        Collections.sort(result, new Comparator<Item>() {
            @Override
            public int compare(Item left, Item right) {
                double leftDiscount = maxDiscount(left);
                double rightDiscount = maxDiscount(right);
                if (leftDiscount == rightDiscount) return 0;
                return leftDiscount > rightDiscount ? -1 : 1;
            }
        });
        return result;
    }

    /**
     * Matching is case-insensitive. A state containing fail, error or blocked is always hidden,
     * while a success state is hidden only when this copy has no items and publishedItems is
     * exactly 0. An unknown count of -1, or any other state such as an empty one, keeps the run
     * visible.
     */
    static boolean hideQuietRun(Run run) {
        String state = run.state.toLowerCase(Locale.ROOT);
        boolean failure = state.contains("fail") || state.contains("error") || state.contains("blocked");
        boolean success = state.equals("ok") || state.equals("success")
                || state.equals("done") || state.equals("complete") || state.equals("completed");
        return failure || (success && run.items.isEmpty() && run.publishedItems == 0);
    }

    static boolean itemIsOnDay(Item item, LocalDate day) {
        if (item == null || day == null || item.timeMillis == null) return false;
        // The item's day is its Beijing calendar date, so the result depends on the zone and not
        // the device clock.
        return day.equals(Instant.ofEpochMilli(item.timeMillis).atZone(BEIJING).toLocalDate());
    }

    /**
     * Counts items inside runs, not state.items. A listing merged within a run counts once, but
     * the same listing in two runs counts twice.
     */
    static int countItemsOnDay(State state, LocalDate day) {
        if (state == null || day == null) return 0;
        int count = 0;
        for (int runIndex = 0; runIndex < state.runs.size(); runIndex++) {
            Run run = state.runs.get(runIndex);
            for (int itemIndex = 0; itemIndex < run.items.size(); itemIndex++) {
                if (itemIsOnDay(run.items.get(itemIndex), day)) count++;
            }
        }
        return count;
    }

    /**
     * The strict comparison keeps the first hit on ties, and the result is null when there are no
     * hits.
     */
    static Hit primaryHit(Item item) {
        Hit best = null;
        if (item == null || item.hits.isEmpty()) return null;
        for (int index = 0; index < item.hits.size(); index++) {
            Hit hit = item.hits.get(index);
            if (best == null || hit.discountPercent > best.discountPercent) best = hit;
        }
        return best;
    }

    /**
     * Returns -1 for a null item, for no hits, or when every hit lacks a discount.
     */
    static double maxDiscount(Item item) {
        if (item == null) return -1D;
        double best = -1D;
        for (int index = 0; index < item.hits.size(); index++) {
            Hit hit = item.hits.get(index);
            if (hit.discountPercent > best) best = hit.discountPercent;
        }
        return best;
    }

    /**
     * Joins distinct skin names with the ideographic comma. The duplicate check looks for the whole
     * name between commas in the built text, so a name contained in an earlier name still shows. It
     * stops once the text passes 160 characters, so the result can run past 160 by the length of the
     * last name.
     */
    static String skinNames(Item item) {
        if (item == null || item.hits.isEmpty()) return "未命名皮肤";
        StringBuilder names = new StringBuilder();
        for (int index = 0; index < item.hits.size(); index++) {
            String skin = item.hits.get(index).skin;
            if (skin.length() == 0 || ("、" + names + "、").contains("、" + skin + "、")) continue;
            if (names.length() > 0) names.append('、');
            names.append(skin);
            if (names.length() > 160) break;
        }
        return names.length() == 0 ? "未命名皮肤" : names.toString();
    }

    /** 先在缓存项、再在关注项中查找商品。 */
    static Item findItem(State state, String listingId) {
        // The first match in state.items wins, and favorites are searched only when the listing is
        // absent there. An empty or null id returns null.
        if (state == null || listingId == null || listingId.length() == 0) return null;
        for (int i = 0; i < state.items.size(); i++) {
            if (listingId.equals(state.items.get(i).listingId)) return state.items.get(i);
        }
        for (int i = 0; i < state.favorites.size(); i++) {
            if (listingId.equals(state.favorites.get(i).listingId)) {
                return state.favorites.get(i);
            }
        }
        return null;
    }
    /**
     * 应用确认后的关注状态：只改变受影响商品；若转为关注且尚未在关注列表中，
     * 则加入 {@code item}；若取消关注，则将其从关注列表移除。
     */
    static void applyFavoriteState(State state, Item item, boolean favorite,
                                   String officialState, int version) {
        // Requires a non-empty listing id. The mirror entry is created or updated first, and its
        // normalized officialState is then written to every copy.
        if (state == null || item == null || item.listingId.length() == 0) return;
        String id = item.listingId;
        FavState fs = state.favoriteStates.get(id);
        if (fs == null) {
            fs = new FavState();
            state.favoriteStates.put(id, fs);
        }
        fs.favorite = favorite;
        fs.officialState = officialState == null ? "" : officialState;
        fs.version = version;

        // 同步全部缓存项。
        for (int i = 0; i < state.items.size(); i++) {
            Item cached = state.items.get(i);
            if (id.equals(cached.listingId)) {
                setFlags(cached, favorite, fs.officialState, version);
            }
        }
        for (int r = 0; r < state.runs.size(); r++) {
            Run run = state.runs.get(r);
            for (int i = 0; i < run.items.size(); i++) {
                Item cached = run.items.get(i);
                if (id.equals(cached.listingId)) {
                    setFlags(cached, favorite, fs.officialState, version);
                }
            }
        }

        // 更新关注列表。
        int existing = favoriteIndex(state.favorites, id);
        if (favorite) {
            // The item object itself is appended, not a copy, so it becomes shared between
            // favorites and wherever it already lived.
            if (existing < 0) {
                setFlags(item, true, fs.officialState, version);
                state.favorites.add(item);
            }
        } else if (existing >= 0) {
            // Removes only the first match; the favoriteIndex checks keep at most one entry per
            // id.
            state.favorites.remove(existing);
        }

        // 同步关注列表中的同一商品。
        for (int i = 0; i < state.favorites.size(); i++) {
            Item fav = state.favorites.get(i);
            if (id.equals(fav.listingId)) setFlags(fav, favorite, fs.officialState, version);
        }
        // 操作中的商品自身。
        setFlags(item, favorite, fs.officialState, version);
    }

    private static void setFlags(Item 商品, boolean 已关注, String 官方状态, int 版本) {
        if (商品 == null) return;
        商品.favorite = 已关注;
        // A null status is stored as an empty string, matching what the mirror holds.
        商品.officialState = 官方状态 == null ? "" : 官方状态;
        商品.version = 版本;
    }

    /**
     * Returns -1 when absent. listingId must be non-null because equals is called on it.
     */
    private static int favoriteIndex(List<Item> list, String listingId) {
        for (int i = 0; i < list.size(); i++) {
            if (listingId.equals(list.get(i).listingId)) return i;
        }
        return -1;
    }

    static String formatDateTime(Long millis) {
        // Zero or negative times count as unknown and show the dash.
        if (millis == null || millis <= 0L) return "—";
        return MONTH_DAY_TIME.format(Instant.ofEpochMilli(millis).atZone(BEIJING));
    }

    /** 健康时间显示完整日期，精确到分钟。 */
    static String formatHealthTime(Long millis) {
        // Same rule as formatDateTime, but with the year and a minute-level time.
        if (millis == null || millis <= 0L) return "—";
        return LOCAL_MINUTES.format(Instant.ofEpochMilli(millis).atZone(BEIJING));
    }

    /**
     * 以最后参考时间的日期为准；首次参考时间有效且不晚于最后参考时间时，
     * 不同日则显示观测范围，否则标为首次发现。
     */
    static String saleDate(Long firstReferenceMillis, Long lastReferenceMillis) {
        // Without a valid last time there is nothing to show but the dash.
        if (lastReferenceMillis == null || lastReferenceMillis <= 0L) return "—";
        LocalDate last =
                Instant.ofEpochMilli(lastReferenceMillis).atZone(BEIJING).toLocalDate();
        // A missing first time, or one later than the last, yields the last date tagged as first
        // discovery.
        if (firstReferenceMillis == null || firstReferenceMillis <= 0L
                || firstReferenceMillis > lastReferenceMillis) {
            return DATE_ONLY.format(last) + "（首次发现）";
        }
        LocalDate first =
                Instant.ofEpochMilli(firstReferenceMillis).atZone(BEIJING).toLocalDate();
        // When both times fall on the same Beijing day, only the plain date is shown; otherwise
        // the range from first to last is tagged as an observed range.
        if (first.equals(last)) return DATE_ONLY.format(last);
        return DATE_ONLY.format(first) + " 至 " + DATE_ONLY.format(last) + "（观测范围）";
    }

    /**
     * Shows the today prefix with the clock only when the time falls on the given Beijing date.
     * Otherwise, or when today is null, it uses month, day and time without a year.
     */
    static String formatRunTime(Long millis, LocalDate today) {
        if (millis == null || millis <= 0L) return "时间未知";
        ZonedDateTime value = Instant.ofEpochMilli(millis).atZone(BEIJING);
        if (today != null && today.equals(value.toLocalDate())) {
            return "今天 " + CLOCK.format(value);
        }
        return MONTH_DAY_TIME.format(value);
    }

    static String formatDate(LocalDate day) {
        return day == null ? "—" : DATE_ONLY.format(day);
    }

    /**
     * Tries, in order: JSON numbers, digit strings, an ISO offset time, an ISO instant, an ISO
     * local time, space-separated seconds, space-separated minutes, then a bare date. Local forms
     * are read as Beijing time, and anything else yields null.
     */
    static Long millisOrNull(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof Number) {
            return millisFromNumber(((Number) value).doubleValue());
        }
        String text = String.valueOf(value).trim();
        if (text.length() == 0) return null;
        // Only digit strings of 9 to 14 digits go through the seconds-or-millis rule. Shorter or
        // longer ones fall through to the date parsers, which reject them.
        if (text.matches("[0-9]{9,14}")) {
            try {
                return millisFromNumber(Double.parseDouble(text));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return Instant.parse(text).toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            // Covers local times with a T separator and no offset.
            return LocalDateTime.parse(text, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .atZone(BEIJING).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDateTime.parse(text, LOCAL_SECONDS)
                    .atZone(BEIJING).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDateTime.parse(text, LOCAL_MINUTES)
                    .atZone(BEIJING).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        try {
            // A bare date becomes Beijing midnight of that day.
            return LocalDate.parse(text, DATE_ONLY)
                    .atStartOfDay(BEIJING).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
        }
        return null;
    }

    private static Long millisFromNumber(double value) {
        // Zero, negative, NaN and infinite values count as missing.
        if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0D) return null;
        // Values below 1e11 are scaled as seconds, so 1700000000 becomes 1700000000000, while
        // 1700000000000 is kept as is. A fractional second such as 1700000000.5 becomes
        // 1700000000500.
        double millis = value < 100000000000D ? value * 1000D : value;
        return Math.round(millis);
    }

    /**
     * Looks only at the last seven points; with ten points that is indices 3 to 9. Non-object and
     * non-numeric points are skipped, and unlike the median, zero or negative cents can become the
     * minimum.
     */
    private static long minFromTrend(JSONArray trend) {
        if (trend == null) return -1L;
        long minimum = Long.MAX_VALUE;
        int start = Math.max(0, trend.length() - 7);
        for (int index = start; index < trend.length(); index++) {
            JSONObject point = trend.optJSONObject(index);
            if (point == null) continue;
            Long value = centsOrNull(point.opt("cents"));
            if (value != null && value < minimum) minimum = value;
        }
        return minimum == Long.MAX_VALUE ? -1L : minimum;
    }

    /** 连续 7 天且完整的趋势取中位数，否则返回 -1。 */
    static long medianFromTrend(JSONArray trend) {
        // Requires exactly seven points, each with positive cents and a date on the consecutive
        // day after the previous point; any gap or bad point returns -1.
        if (trend == null || trend.length() != 7) return -1L;
        List<Long> values = new ArrayList<>();
        LocalDate previous = null;
        for (int index = 0; index < 7; index++) {
            JSONObject point = trend.optJSONObject(index);
            if (point == null) return -1L;
            Long value = centsOrNull(point.opt("cents"));
            if (value == null || value <= 0L) return -1L;
            String text = point.optString("date", "");
            LocalDate day;
            try {
                day = LocalDate.parse(text);
            } catch (DateTimeParseException ignored) {
                return -1L;
            }
            // The text must equal the date's canonical yyyy-MM-dd form.
            if (!day.toString().equals(text)) return -1L;
            // Dates must ascend one day at a time, so a sequence like day 1, day 2, day 4 is
            // rejected.
            if (previous != null && !day.equals(previous.plusDays(1L))) return -1L;
            previous = day;
            values.add(value);
        }
        Collections.sort(values);
        // Index 3 is the middle of seven sorted values: 5, 1, 9, 3, 7, 2, 8 sorts to 1, 2, 3, 5,
        // 7, 8, 9 and gives 5.
        return values.get(3);
    }

    /**
     * Averages the last seven numeric points without requiring positive cents or consecutive
     * dates, and returns -1 when none qualify.
     */
    private static double meanFromTrend(JSONArray trend) {
        if (trend == null) return -1D;
        double sum = 0D;
        int count = 0;
        int start = Math.max(0, trend.length() - 7);
        for (int index = start; index < trend.length(); index++) {
            JSONObject point = trend.optJSONObject(index);
            if (point == null) continue;
            Long value = centsOrNull(point.opt("cents"));
            if (value == null) continue;
            sum += value;
            count++;
        }
        return count == 0 ? -1D : sum / count;
    }

    /**
     * Numbers and numeric strings are rounded to whole cents, so 199.5 becomes 200. Blank text,
     * non-numeric text, NaN and infinity give null.
     */
    static Long centsOrNull(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof Number) {
            double amount = ((Number) value).doubleValue();
            return Double.isNaN(amount) || Double.isInfinite(amount)
                    ? null : Math.round(amount);
        }
        try {
            String text = String.valueOf(value).trim();
            if (text.length() == 0) return null;
            double amount = Double.parseDouble(text);
            return Double.isNaN(amount) || Double.isInfinite(amount)
                    ? null : Math.round(amount);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Parses the same way as centsOrNull but keeps the fraction.
     */
    static Double numberOrNull(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return Double.isNaN(number) || Double.isInfinite(number)
                    ? null : Double.valueOf(number);
        }
        try {
            String text = String.valueOf(value).trim();
            if (text.length() == 0) return null;
            double number = Double.parseDouble(text);
            return Double.isNaN(number) || Double.isInfinite(number)
                    ? null : Double.valueOf(number);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * JSON numbers are rounded, so 2.6 becomes 3, but strings must be plain integers, so "2.6"
     * yields null.
     */
    static Integer intOrNull(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof Number) {
            double amount = ((Number) value).doubleValue();
            return Double.isNaN(amount) || Double.isInfinite(amount)
                    ? null : Integer.valueOf((int) Math.round(amount));
        }
        try {
            String text = String.valueOf(value).trim();
            return text.length() == 0 ? null : Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    static int intOf(Object value, int fallback) {
        Integer parsed = intOrNull(value);
        return parsed == null ? fallback : parsed.intValue();
    }

    /**
     * Collapses each run of whitespace or control characters into one space, drops leading ones,
     * caps the length at maxLength and trims the end. For example, "  a\n\t b " becomes "a b"; a
     * trailing space can use up the cap and then be trimmed away.
     */
    static String cleanText(Object value, int maxLength) {
        if (value == null || value == JSONObject.NULL) return "";
        String text = String.valueOf(value);
        StringBuilder result = new StringBuilder(Math.min(text.length(), maxLength));
        boolean previousSpace = false;
        for (int index = 0; index < text.length() && result.length() < maxLength; index++) {
            char current = text.charAt(index);
            if (Character.isWhitespace(current) || Character.isISOControl(current)) {
                if (!previousSpace && result.length() > 0) result.append(' ');
                previousSpace = true;
            } else {
                result.append(current);
                previousSpace = false;
            }
        }
        return result.toString().trim();
    }

    /**
     * Only truncates; whitespace and control characters are kept as they are.
     */
    static String rawText(Object value, int maxLength) {
        if (value == null || value == JSONObject.NULL) return "";
        String text = String.valueOf(value);
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /**
     * Skips non-object, non-numeric and non-positive points. The mean is rounded, and the median
     * is the middle value or the rounded average of the two middle values. For example, 100, 200,
     * 300, 500 gives minimum 100, mean 275 and median 250.
     */
    static DailyStats dailyStats(JSONArray retained7dMinimums) {
        List<Long> values = new ArrayList<>();
        if (retained7dMinimums != null) {
            for (int index = 0; index < retained7dMinimums.length(); index++) {
                JSONObject point = retained7dMinimums.optJSONObject(index);
                Long value = point == null ? null : centsOrNull(point.opt("cents"));
                if (value != null && value > 0L) values.add(value);
            }
        }
        if (values.isEmpty()) return new DailyStats(0, -1L, -1L, -1L);
        Collections.sort(values);
        long minimum = values.get(0);
        double sum = 0D;
        for (Long value : values) sum += value;
        long mean = Math.round(sum / values.size());
        // For an odd count, size/2 is the middle index; for instance, five values give index 2.
        long median = values.get(values.size() / 2);
        // For an even count, the two middle values are averaged instead, as in the 200 and 300 of
        // the example above.
        if (values.size() % 2 == 0) {
            median = Math.round((values.get(values.size() / 2 - 1) + values.get(values.size() / 2)) / 2D);
        }
        return new DailyStats(values.size(), minimum, mean, median);
    }
}
