package stubserver;

/**
 * The trips and points of the stand-in server (see StubServer). The trip endpoints are registered
 * in {@link #register}.
 */
public class TripService {
    static void register() {
    }
}
