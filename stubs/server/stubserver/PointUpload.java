package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the upload service of the app's server (see StubServer): the upload of a trip's
 * new points (the app's SendTravelService), into TripService's store:
 * POST /lgtsend.php (login, passmd, trip, points, photo&lt;n&gt;). points holds a line a point,
 * each the point's fields form-encoded as for setpoint (with photoname); photo&lt;n&gt; is the
 * base64 JPEG of the n-th line's point.
 *   -> [{"result":"1000","ids":"<the new point ids, in line order>"}]
 *   1001 wrong account, 1002 no such trip, 1003 the trip of another account
 */
public class PointUpload {
    static void register() {
        StubServer.register("/lgtsend.php", PointUpload::upload);
    }

    static String upload(Map<String, String> p) {
        String error = TripService.tripError(p);
        if (error != null) return error;
        TripService.Trip trip = TripService.TRIPS.get(TripService.number(p.get("trip")));
        List<String> ids = new ArrayList<>();
        String[] lines = p.getOrDefault("points", "").split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isEmpty()) continue;
            Map<String, String> point = StubServer.parse(lines[i]);
            if (p.containsKey("photo" + i)) point.put("photo", p.get("photo" + i));
            ids.add(TripService.savePoint(trip, null, point));
        }
        return "[{\"result\":\"1000\",\"ids\":\"" + String.join(",", ids) + "\"}]";
    }
}
