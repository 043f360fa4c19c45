// Stand-in for the TV's device part: the display surface behind a TextureView. Without the
// TV's hardware renderer a TextureView never gets a SurfaceTexture; here it gets one when it is
// attached to a window, and its listener hears of it as on the TV.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class TvTextureView extends ShadowTextureView {
    @Implementation
    protected void onAttachedToWindow() {
        TextureView v = (TextureView) realView;
        reflector(Real.class, v).onAttachedToWindow();
        if (v.getSurfaceTexture() != null) return;
        SurfaceTexture t = new SurfaceTexture(0);
        v.setSurfaceTexture(t);
        TextureView.SurfaceTextureListener l = v.getSurfaceTextureListener();
        // The texture arrives at attach, with the current size; a real TextureView makes it at its
        // first hardware draw.
        if (l != null) l.onSurfaceTextureAvailable(t, v.getWidth(), v.getHeight());
    }

    @ForType(TextureView.class)
    private interface Real {
        @Direct void onAttachedToWindow();
    }
}
