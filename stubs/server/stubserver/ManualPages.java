package stubserver;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The manual pages of the stand-in server: forum topics given as phpBB BBCode text in
 * windows-1251, as the app's manual viewer (HtmlLoader) reads them from
 * GET /phpb/viewtopic.php?f=..&t=..&type=text. Unknown topics get an empty reply.
 */
public class ManualPages {
    private static final String UID = "2s6vkwqw";
    private static final Map<String, String> TOPICS = new HashMap<>();

    static {
        TOPICS.put("57/895", "[size=150:" + UID + "][b:" + UID + "]Manual[/b:" + UID + "][/size:" + UID + "]\n\n"
                + "[color=#0080FF:" + UID + "]Getting started[/color:" + UID + "]\n\n"
                + "[list:" + UID + "][*:" + UID + "]Create a trip and start the tracking.[/*:m:" + UID + "]"
                + "[*:" + UID + "]Add points with text or a photo.[/*:m:" + UID + "][/list:u:" + UID + "]\n\n"
                + "[url=https://manual-portal.example/forum/viewtopic.php?f=57&t=896:" + UID + "]Sending the trips[/url:" + UID + "]\n\n"
                + "Руководство пользователя");
        TOPICS.put("57/896", "[b:" + UID + "]Sending the trips[/b:" + UID + "]\n"
                + "Trips are sent by time, by distance, by file size or by hand.");
        // The viewer drops the first 73 characters of the tariff topic (its heading).
        TOPICS.put("30/601", String.format("%-72s\n", "Tariffs")
                + "[b:" + UID + "]Тарифы[/b:" + UID + "]\nOne device: free.\nMore devices: by the month.");
    }

    static void register() {
        StubServer.register("/phpb/viewtopic.php", ManualPages::topic);
    }

    static byte[] topic(Map<String, String> params) {
        String text = TOPICS.getOrDefault(params.get("f") + "/" + params.get("t"), "");
        return text.getBytes(Charset.forName("windows-1251"));
    }
}
