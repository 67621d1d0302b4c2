package stubserver;

/** Test access to the stand-in server's state. */
public class TestAccounts {
    /** A confirmed account, its mail at mail.example. */
    public static void add(String login, String password) {
        Accounts.add(login, password, login + "@mail.example");
    }

    /** Whether the server holds the trip. */
    public static boolean hasTrip(int id) {
        return TripService.TRIPS.containsKey(id);
    }

    /** The account a browser token was given for. */
    public static String tokenLogin(String token) {
        return TripService.TOKENS.get(token);
    }

    public static void setTripField(int id, String key, String value) {
        TripService.TRIPS.get(id).fields.put(key, value);
    }

    /** A field of a trip on the server. */
    public static String tripField(int id, String key) {
        return TripService.TRIPS.get(id).fields.get(key);
    }

    /** The points of a trip on the server, in the order they came. */
    public static java.util.List<java.util.Map<String, String>> tripPoints(int id) {
        return TripService.TRIPS.get(id).points;
    }

    /** The photo of a point on the server. */
    public static byte[] photo(int pointId) {
        return TripService.PHOTOS.get(pointId);
    }
}
