package eightbitlab.com.blurview;

import android.content.Context;

/** Stand-in for the library's RenderScript blur; the BlurView stand-in does not blur. */
public class RenderScriptBlur {

    public RenderScriptBlur(Context context) {
    }
}
