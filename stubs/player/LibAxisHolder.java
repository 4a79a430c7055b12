// Stand-in for the holder of the player engine, which is not available here:
// reads the renderer and chroma settings and logs what would be handed over.
package player;

import android.content.Context;

import app.event.DeviceUtils;
import util.Logger;

public class LibAxisHolder {

    public static void applySettings(Context context) {
        int renderer = DeviceUtils.getRendererMode(context);
        boolean rgb32 = DeviceUtils.isRgb32(context);
        boolean rgb16 = DeviceUtils.isRgb16(context);
        boolean yuv = DeviceUtils.isYuv(context);
        Logger.log(true, "LibAxisHolder", "applySettings renderer: " + renderer
                + " rgb32: " + rgb32 + " rgb16: " + rgb16 + " yuv: " + yuv);
    }
}
