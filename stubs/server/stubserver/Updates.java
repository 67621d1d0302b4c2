package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the app's update server (see StubServer): GET ver.php?app=lgta answers
 * versionName|apkUrl|sizeInBytes|versionCode (com.lorvito.updater.CheckVersionTask), and GET on that
 * URL serves the package it describes: a small zip made here, standing in for the release APK.
 */
public class Updates {
    static final String VERSION_NAME = "3.2";
    static final int VERSION_CODE = 32;
    static final String APK_PATH = "/apk/lgta.apk";
    static final byte[] APK = makeApk();

    static void register() {
        StubServer.register("/ver.php", Updates::version);
        StubServer.register(APK_PATH, p -> APK);
    }

    static String version(Map<String, String> p) {
        if (!"lgta".equals(p.get("app"))) return "";
        return VERSION_NAME + "|https://updates.example" + APK_PATH + "|" + APK.length + "|" + VERSION_CODE;
    }

    private static byte[] makeApk() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("Stand-in for the release " + VERSION_NAME + " (" + VERSION_CODE + ") of the app.\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
