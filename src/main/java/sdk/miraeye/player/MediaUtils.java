/*
 * Builds Android MediaCodec decoders and an AudioTrack from codec configuration records carried in
 * audio and video tags. readAudioFormat and readVideoFormat unpack a tag and turn its body into an
 * AAC or AVC MediaFormat with codec-specific data. The decoder factories call them, then create,
 * configure and start a codec. Failures are logged and come back as null instead of being thrown,
 * so callers must check the returned decoder or format.
 */
package sdk.miraeye.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Pair;
import android.view.Surface;

import java.nio.ByteBuffer;

class MediaUtils {

    /**
     * Returns null if the tag cannot be unpacked. Sample rate and channel count are fixed at 44100
     * Hz and one channel, and the tag body goes to the decoder as csd-0.
     */
    public static MediaFormat readAudioFormat(byte[] specific) {
        MediaFormat format = null;

        ByteBuffer in = ByteBuffer.wrap(specific);
        AudioTag tag = new AudioTag();

        try {
            tag.unpack(in);

            format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);

            format.setByteBuffer("csd-0", ByteBuffer.wrap(tag.getBody()));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return format;
    }

    /**
     * Pairs the AVC format with the configuration's length size. If unpacking fails before the
     * format is built, the pair holds null and 0. The 100 by 100 frame size is a fixed value here.
     */
    public static Pair<MediaFormat, Integer> readVideoFormat(byte[] specific) {
        MediaFormat format = null;
        int lengthSize = 0;

        ByteBuffer in = ByteBuffer.wrap(specific);
        VideoTag tag = new VideoTag();

        try {
            tag.unpack(in);

            in = ByteBuffer.wrap(tag.getBody());
            AVCDecoderConfiguration config = new AVCDecoderConfiguration();
            config.unpack(in);

            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 100, 100);
            lengthSize = config.getLengthSize();

            // Each SPS is written after a 0,0,0,1 start code into a 100-byte buffer. Entries that
            // do not fit throw BufferOverflowException, which the catch below logs.
            ByteBuffer out = ByteBuffer.allocate(100);
            for (int i = 0; i < config.getSPS().length; i++) {
                out.put((byte) 0);
                out.put((byte) 0);
                out.put((byte) 0);
                out.put((byte) 1);
                out.put(config.getSPS()[i]);
            }
            // flip sets the limit to the number of bytes written, so csd-0 covers only those
            // bytes; one 20-byte SPS yields 24 bytes.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(out.array(), 0, out.flip().limit()));

            // PPS entries get the same start-code framing and go to csd-1.
            out = ByteBuffer.allocate(100);
            for (int i = 0; i < config.getPPS().length; i++) {
                out.put((byte) 0);
                out.put((byte) 0);
                out.put((byte) 0);
                out.put((byte) 1);
                out.put(config.getPPS()[i]);
            }
            format.setByteBuffer("csd-1", ByteBuffer.wrap(out.array(), 0, out.flip().limit()));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Pair<>(format, lengthSize);
    }

    /**
     * Returns null when the format cannot be read or the codec fails to configure or start; a
     * codec created before the failure is released first.
     */
    public static MediaCodec createAudioDecoder(byte[] specific) {
        MediaCodec audioDecoder = null;
        MediaFormat audioFormat = MediaUtils.readAudioFormat(specific);
        if (audioFormat != null) {
            try {
                audioDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                audioDecoder.configure(audioFormat, null, null, 0);
                audioDecoder.start();
            } catch (Exception e) {
                e.printStackTrace();
                if (audioDecoder != null)
                    audioDecoder.release();
                audioDecoder = null;
            }
        }

        return audioDecoder;
    }

    /**
     * The length size is returned even when the decoder is null, so callers check both halves of
     * the pair.
     */
    public static Pair<MediaCodec, Integer> createVideoDecoder(Surface surface, byte[] specific) {
        MediaCodec videoDecoder = null;
        Pair<MediaFormat, Integer> format = MediaUtils.readVideoFormat(specific);
        if (format.first != null) {
            try {
                videoDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                videoDecoder.configure(format.first, surface, null, 0);
                videoDecoder.start();
            } catch (Exception e) {
                e.printStackTrace();
                if (videoDecoder != null)
                    videoDecoder.release();
                videoDecoder = null;
            }

        }
        return new Pair<>(videoDecoder, format.second);
    }

    /**
     * Needs both a format and a surface; if either is null it returns null without creating a
     * codec.
     */
    public static MediaCodec createVideoDecoder(MediaFormat format, Surface surface) {
        MediaCodec videoDecoder = null;
        if (format != null && surface != null) {
            try {
                videoDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                videoDecoder.configure(format, surface, null, 0);
                videoDecoder.start();
            } catch (Exception e) {
                e.printStackTrace();
                if (videoDecoder != null)
                    videoDecoder.release();
                videoDecoder = null;
            }
        }
        return videoDecoder;
    }

    /**
     * Sample rate and channel count come from the given format. The track streams 16-bit PCM to
     * the music stream, using the minimum buffer size the platform reports for those settings.
     */
    public static AudioTrack createAudioTrack(MediaFormat format) {
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelConfig = getChannelConfig(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);

        return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding,
                bufferSize, AudioTrack.MODE_STREAM);
    }

    /**
     * Converts the minimum buffer size in bytes to microseconds by dividing by sample rate times
     * channel count times the track's audio format value. For 7056 bytes at 44100 Hz, 2 channels
     * and a format value of 2, this is 1000000 * 7056 / 176400 = 40000.
     */
    public static long calculateBufferTime(AudioTrack track) {
        int minSize = AudioTrack.getMinBufferSize(track.getSampleRate(),
                track.getChannelConfiguration(),
                track.getAudioFormat());
        return 1000000L * minSize / (track.getSampleRate() * track.getChannelCount() * track.getAudioFormat());
    }

    /**
     * Channel counts without a case here, such as 3 or 5, fall back to CHANNEL_OUT_DEFAULT.
     */
    private static int getChannelConfig(int channels) {
        switch (channels) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            case 4:
                return AudioFormat.CHANNEL_OUT_QUAD;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 8:
                return AudioFormat.CHANNEL_OUT_7POINT1;
            default:
                return AudioFormat.CHANNEL_OUT_DEFAULT;
        }
    }
}
