// Stand-in for the TV's device part: the display surface behind a SurfaceView. Robolectric's
// holder has no Surface; here the view gets one (from a SurfaceTexture) while it is attached to
// a window, and the holder's callbacks hear of it as on the TV.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SurfaceView.class)
public class TvSurfaceView extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() { return holder; }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() { return holder; }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        if (holder.surface == null) holder.surface = new Surface(new SurfaceTexture(0));
        // The callbacks fire on every attach, at once, with the view's current size (0 before its
        // first layout); a real SurfaceView makes its surface later, while visible and laid out.
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, holder.getRequestedFormat(), realView.getWidth(), realView.getHeight());
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (holder.surface != null) {
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceDestroyed(holder);
            holder.surface.release();
            holder.surface = null;
        }
        reflector(Real.class, realView).onDetachedFromWindow();
    }

    @ForType(SurfaceView.class)
    private interface Real {
        @Direct void onDetachedFromWindow();
    }

    private final class Holder extends FakeSurfaceHolder {
        Surface surface;

        @Override public Surface getSurface() { return surface; }

        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, realView.getWidth(), realView.getHeight()); }
    }
}
