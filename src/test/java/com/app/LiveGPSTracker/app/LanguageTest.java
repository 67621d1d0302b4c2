package com.app.LiveGPSTracker.app;

import static com.app.LiveGPSTracker.app.MainScreens.*;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.app.LiveGPSTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The drawer's language button shows the main screen in Russian, and in English again. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /** Chooses a language in the drawer; the main screen is made again, and its Start button is read. */
    private static String choose(ActivityController<LiveGPSTracker> main, int language) {
        main.get().findViewById(R.id.t3).performClick();
        main.get().findViewById(language).performClick();
        layout(main.get());
        return ((TextView) main.get().findViewById(R.id.start_button_text)).getText().toString();
    }

    @Test
    public void theMainScreenSpeaksTheChosenLanguage() throws Exception {
        returningUser();
        ActivityController<LiveGPSTracker> main = open();
        assertEquals("Start", ((TextView) main.get().findViewById(R.id.start_button_text)).getText().toString());

        assertEquals("Старт", choose(main, R.id.ru));
        assertEquals("Start", choose(main, R.id.en));
    }
}
