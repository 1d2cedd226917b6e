// Stand-in for the support library's RenderScript (com.android.support:renderscript-v8, not served): the
// stand-in scripts run in plain Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
