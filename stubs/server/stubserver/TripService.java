package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The trips and points of the stand-in server (see StubServer), kept per account in memory.
 *
 * POST /lgttravel.php (login, passmd, act):
 *   add (trip fields) / update (id, fields) / finish (id, active) / delete (id)
 *       -> [{"result":"1000","value":"<v>"}]: v = the new trip id (> 100) for add, else 1;
 *          2 = no such trip, 7 = the trip of another account
 *   list -> [{"id":101,"name":...}, ...]     get (id) -> [{"id":101,...}]
 *   days (id) -> [{"childcodes":[1,2]}]      track (id, childcode) -> [{point}, ...]
 * POST /lgtpoint.php (login, passmd, act, trip):
 *   setpoint (id: 0 new; point fields; photo: base64 JPEG, photoname) -> [{"result":"1000","id":"<id>"}]
 *   getpoint (id, or utime) -> [{"result":"1000", point}]     delpoint (id) -> [{"result":"1000"}]
 *   1002 no such trip, 1003 the trip of another account, 1007 no such point
 * POST /lgttoken.php (login, passmd, apptoken) -> 1000
 * GET  /lgtphoto.php?id=<point id> -> the photo of a point
 * Every request with a wrong account gets 1001 ([{"result":"1001"}] or 1001).
 */
public class TripService {
    static final String[] TRIP_FIELDS = {"name", "created", "createddate", "finisheddate", "active", "premode", "switchpremode",
            "sendtype", "intervalminutes", "intervalmeters", "intervalbytes", "joinparts", "accessmode"};
    static final String[] POINT_FIELDS = {"type", "childcode", "begin", "lat", "lng", "utime", "dt", "icon", "name", "desc",
            "azimuth", "speed", "alt", "battery", "accuracy", "hdop", "sat"};

    static class Trip {
        int id;
        String owner;
        final Map<String, String> fields = new ConcurrentHashMap<>();
        final List<Map<String, String>> points = new CopyOnWriteArrayList<>();
    }

    static final Map<Integer, Trip> TRIPS = new ConcurrentHashMap<>();
    static final Map<Integer, byte[]> PHOTOS = new ConcurrentHashMap<>();
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_TRIP = new AtomicInteger(101);
    private static final AtomicInteger NEXT_POINT = new AtomicInteger(1);

    static void register() {
        StubServer.register("/lgttravel.php", TripService::travel);
        StubServer.register("/lgtpoint.php", TripService::point);
        StubServer.register("/lgttoken.php", p -> {
            if (!Accounts.check(p.get("login"), p.get("passmd"))) return "1001";
            TOKENS.put(p.get("apptoken"), p.get("login").toLowerCase());
            return "1000";
        });
        StubServer.register("/lgtphoto.php", p -> PHOTOS.getOrDefault(Integer.parseInt(p.getOrDefault("id", "0")), new byte[0]));
    }

    static String travel(Map<String, String> p) {
        String login = p.get("login");
        if (!Accounts.check(login, p.get("passmd"))) return result("1001");
        login = login.toLowerCase();
        String act = p.getOrDefault("act", "");
        if (act.equals("add")) {
            Trip trip = new Trip();
            trip.id = NEXT_TRIP.getAndIncrement();
            trip.owner = login;
            copy(p, trip.fields, TRIP_FIELDS);
            TRIPS.put(trip.id, trip);
            return value(String.valueOf(trip.id));
        }
        if (act.equals("list")) {
            List<String> list = new ArrayList<>();
            for (Trip trip : TRIPS.values()) {
                if (trip.owner.equals(login)) list.add(tripJson(trip));
            }
            return "[" + String.join(",", list) + "]";
        }
        Trip trip = TRIPS.get(number(p.get("id")));
        boolean own = trip != null && trip.owner.equals(login);
        switch (act) {
            case "update":
            case "finish":
            case "delete":
                if (!own) return value(trip == null ? "2" : "7");
                if (act.equals("update")) copy(p, trip.fields, TRIP_FIELDS);
                if (act.equals("finish")) trip.fields.put("active", p.getOrDefault("active", "1"));
                if (act.equals("delete")) TRIPS.remove(trip.id);
                return value("1");
            case "get":
            case "days":
            case "track":
                if (!own) return result(trip == null ? "1002" : "1006");
                if (act.equals("get")) return "[" + tripJson(trip) + "]";
                TreeSet<Integer> days = new TreeSet<>();
                List<String> points = new ArrayList<>();
                for (Map<String, String> point : trip.points) {
                    days.add(number(point.get("childcode")));
                    if (point.get("childcode").equals(p.get("childcode"))) points.add(pointJson(point, null));
                }
                if (act.equals("days")) return "[{\"childcodes\":" + days + "}]";
                return "[" + String.join(",", points) + "]";
            default:
                return result("1004");
        }
    }

    /** The error reply of a request on the trip "trip", or null when the account owns it. */
    static String tripError(Map<String, String> p) {
        String login = p.get("login");
        if (!Accounts.check(login, p.get("passmd"))) return result("1001");
        Trip trip = TRIPS.get(number(p.get("trip")));
        if (trip == null) return result("1002");
        if (!trip.owner.equals(login.toLowerCase())) return result("1003");
        return null;
    }

    static String point(Map<String, String> p) {
        String error = tripError(p);
        if (error != null) return error;
        Trip trip = TRIPS.get(number(p.get("trip")));
        Map<String, String> point = null;
        for (Map<String, String> each : trip.points) {
            if (each.get("id").equals(p.get("id")) || (p.containsKey("utime") && !p.containsKey("type") && each.get("utime").equals(p.get("utime"))))
                point = each;
        }
        switch (p.getOrDefault("act", "")) {
            case "setpoint":
                return "[{\"result\":\"1000\",\"id\":\"" + savePoint(trip, point, p) + "\"}]";
            case "getpoint":
                return point == null ? result("1007") : "[" + pointJson(point, "1000") + "]";
            case "delpoint":
                if (point == null) return result("1007");
                trip.points.remove(point);
                return result("1000");
            default:
                return result("1004");
        }
    }

    /** Stores a point of a trip (a new one when point is null) with its photo; returns its id. */
    static String savePoint(Trip trip, Map<String, String> point, Map<String, String> p) {
        if (point == null) {
            point = new ConcurrentHashMap<>();
            point.put("id", String.valueOf(NEXT_POINT.getAndIncrement()));
            trip.points.add(point);
        }
        copy(p, point, POINT_FIELDS);
        if (p.containsKey("photo")) {
            PHOTOS.put(number(point.get("id")), Base64.getDecoder().decode(p.get("photo")));
            point.put("photo", "https://points.example/lgtphoto.php?id=" + point.get("id"));
            point.put("photoname", p.getOrDefault("photoname", ""));
        }
        return point.get("id");
    }

    private static void copy(Map<String, String> from, Map<String, String> to, String[] keys) {
        for (String key : keys) {
            if (from.containsKey(key)) to.put(key, from.get(key));
        }
    }

    static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private static String tripJson(Trip trip) {
        StringBuilder json = new StringBuilder("{\"id\":" + trip.id);
        for (String key : TRIP_FIELDS) {
            String value = trip.fields.getOrDefault(key, key.equals("name") ? "" : "0");
            json.append(",\"").append(key).append("\":").append(key.equals("name") ? Accounts.quote(value) : String.valueOf(number(value)));
        }
        return json.append('}').toString();
    }

    private static String pointJson(Map<String, String> point, String result) {
        StringBuilder json = new StringBuilder("{");
        if (result != null) json.append("\"result\":\"").append(result).append("\",");
        json.append("\"id\":").append(Accounts.quote(point.get("id")));
        for (String key : new String[]{"type", "childcode", "begin", "lat", "lng", "utime", "dt", "icon", "name", "desc", "azimuth",
                "speed", "alt", "battery", "accuracy", "hdop", "sat", "photo", "photoname"}) {
            if (point.containsKey(key)) json.append(",\"").append(key).append("\":").append(Accounts.quote(point.get(key)));
        }
        return json.append('}').toString();
    }

    private static String value(String value) {
        return "[{\"result\":\"1000\",\"value\":\"" + value + "\"}]";
    }

    static String result(String code) {
        return "[{\"result\":\"" + code + "\"}]";
    }
}
