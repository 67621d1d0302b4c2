/*
 * Checks that the logger writes only the messages flagged for the file. It is given a context, a
 * log folder, a file name and an app version, and is switched to file logging. The call flagged
 * true returns 1 and the one flagged false returns 0. File logging is switched off in finally so
 * the static setting does not carry into other tests. The single file ends in _test.log and holds
 * the version line and the tab-separated entry.
 */
package com.lib.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.lib.tracktools.TrackTools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesMessagesForTheLogIntoItsFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(tmp.getRoot(), "Log");
        Logger.setContext(app);
        Logger.setFilePath(dir.getPath());
        Logger.setFileName("test");
        Logger.setAppVersion("1.0");
        Logger.setFileLogging(true);
        try {
            assertEquals(1, Logger.i("Tag", "written", true));
            assertEquals(0, Logger.i("Tag", "not for the log", false));
        } finally {
            Logger.setFileLogging(false);
        }
        // Exactly one file is created, named with the given file name after an underscore.
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("_test.log"));
        String log = TrackTools.read_file_as_string(files[0].getPath());
        assertTrue(log.contains("APP version: 1.0"));
        assertTrue(log.contains("(Tag)\twritten\n"));
        assertTrue(!log.contains("not for the log"));
    }
}
