package io.lookback.scratch;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.view.Surface;
import android.view.WindowManager;
import io.lookback.AppTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import stubs.device.Device;

@RunWith(AppTestRunner.class)
public class ScratchTest {
    @Test
    public void t() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        System.out.println("before: " + (wm.getDefaultDisplay() != null));
        MediaProjection p = app.getSystemService(MediaProjectionManager.class).getMediaProjection(Activity.RESULT_OK, Device.screenCaptureData());
        p.registerCallback(new MediaProjection.Callback() {}, null);
        p.createVirtualDisplay("x", 100, 100, 160, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, new Surface(new SurfaceTexture(0)), null, null);
        System.out.println("after: " + (wm.getDefaultDisplay() != null));
        for (android.view.Display d : app.getSystemService(DisplayManager.class).getDisplays()) System.out.println("disp " + d.getDisplayId());
    }
}
