// Stand-in for the TV's device part: its hardware video (H.264) and audio (AAC) decoders, which
// Robolectric lacks. The video decoder hands its frames to the display Surface (TvSurfaceView,
// TvTextureView); the audio decoder gives 16-bit PCM of the frame's length (silence).
package host;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class TvHost {
    private TvHost() {}

    /** Gives the TV its decoders. Robolectric clears them after every test, so each test (or
     *  start run) calls this inside the sandbox before playing; calling it again is harmless. */
    public static void install() {
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        // a 1080p TV: H.264 up to level 4.2, AAC up to 8 channels
        add("c2.tv.avc.decoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088),
                new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible},
                level(CodecProfileLevel.AVCLevel42, CodecProfileLevel.AVCProfileConstrainedBaseline,
                        CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh),
                new CodecConfig(2 << 20, 0, (in, out) -> {}));
        add("c2.tv.aac.decoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 8), null,
                level(0, CodecProfileLevel.AACObjectLC, CodecProfileLevel.AACObjectHE, CodecProfileLevel.AACObjectHE_PS),
                new CodecConfig(8 << 10, 16 << 10, new Pcm()));
        // ExoPlayer keeps the decoder list of the previous test
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private static void add(String name, MediaFormat f, int[] colours, CodecProfileLevel[] levels, CodecConfig c) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setIsHardwareAccelerated(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f)
                        .setColorFormats(colours).setProfileLevels(levels).build())
                .build());
        ShadowMediaCodec.addDecoder(name, c);
    }

    private static CodecProfileLevel[] level(int level, int... profiles) {
        CodecProfileLevel[] r = new CodecProfileLevel[profiles.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = new CodecProfileLevel();
            r[i].profile = profiles[i];
            r[i].level = level;
        }
        return r;
    }

    /** One AAC frame in, 1024 samples per channel of 16-bit PCM out. */
    private static final class Pcm implements CodecConfig.Codec {
        private int channels = 2;

        @Override public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
            if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        @Override public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
            if (!in.hasRemaining()) return;
            in.position(in.limit());
            // Every frame gives 1024 zeroed samples per channel, whatever it holds; a real AAC
            // decoder outputs the decoded sound, and 2048 samples per channel for HE-AAC with SBR.
            out.put(new byte[1024 * 2 * channels]);
        }
    }
}
