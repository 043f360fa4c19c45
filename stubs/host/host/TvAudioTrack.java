// Stand-in for the TV's device part: its audio output. Robolectric's AudioTrack takes any amount
// of audio at once and counts it as played, so the player's audio clock races ahead; here sound
// plays at its sample rate on the (Robolectric) clock and the track takes no more than its buffer.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.AudioTrack;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(AudioTrack.class)
public class TvAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playedMs, last;

    /** Frames played: time spent playing, but never more than was written. */
    private long head() {
        long now = SystemClock.elapsedRealtime(), written = super.getPlaybackHeadPosition(), rate = track.getSampleRate();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) playedMs += now - last;
        last = now;
        if (playedMs * rate / 1000 > written) playedMs = written * 1000 / rate;
        return playedMs * rate / 1000;
    }

    /** Bytes the buffer has room for, at most size. */
    private int room(int size) {
        long written = super.getPlaybackHeadPosition(), free = track.getBufferSizeInFrames() - (written - head());
        return (int) Math.max(0, Math.min(size, free * track.getFormat().getFrameSizeInBytes()));
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() { return (int) head(); }

    @Implementation
    @Override
    protected void play() { head(); super.play(); }

    @Implementation
    protected void pause() { head(); reflector(Real.class, track).pause(); }

    @Implementation
    @Override
    protected void flush() { super.flush(); playedMs = 0; }

    @Implementation
    @Override
    protected int native_write_byte(byte[] b, int offset, int size, int format, boolean blocking) {
        // A blocking write returns once the buffer is full, with fewer bytes than asked; a real
        // AudioTrack in blocking mode waits until all are written.
        return super.native_write_byte(b, offset, room(size), format, blocking);
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer b, int position, int size, int format, boolean blocking) {
        return super.native_write_native_bytes(b, position, room(size), format, blocking);
    }

    @ForType(AudioTrack.class)
    private interface Real {
        @Direct void pause();
    }
}
