/*
 * Holds one video tag header and its body, and converts it to and from bytes. unpack splits the
 * first byte into frame type (high 4 bits) and codec id (low 4 bits). Only for CODEC_ID_AVC does
 * it read a packet-type byte and a 3-byte composition time, and the rest of the buffer becomes the
 * body. pack writes the same layout back.
 */
package sdk.miraeye.player;

import java.nio.ByteBuffer;

class VideoTag {
    public static final byte CODEC_ID_SORENSON_H263 = 2;
    public static final byte CODEC_ID_SCREEN_VIDEO = 3;
    public static final byte CODEC_ID_ON2_VP6 = 4;
    public static final byte CODEC_ID_ON2_VP6_ALPHA = 5;
    public static final byte CODEC_ID_SCREEN_VIDEO_V2 = 6;
    public static final byte CODEC_ID_AVC = 7;

    public static final byte AVC_SEQUENCE_HEADER = 0;
    public static final byte AVC_NALU = 1;
    public static final byte AVC_END_OF_SEQUENCE = 2;

    // frameType
    public static final byte AVC_KEY_FRAME = 1;
    public static final byte AVC_INTER_FRAME = 2;
    public static final byte H263_DISPOSABLE_INTER_FRAME = 3;
    public static final byte GENERATED_KEY_FRAME = 4;
    public static final byte VIDEO_INFO = 5;

    /**
     * The defaults describe an AVC sequence header on a key frame with composition time 0.
     */
    private byte _frameType = AVC_KEY_FRAME;
    private byte _codecId = CODEC_ID_AVC;
    private byte _packetType = AVC_SEQUENCE_HEADER;
    private int _compositionTime = 0;
    private byte[] _body;

    public byte getFrameType() {
        return _frameType;
    }

    public void setFrameType(byte frameType) {
        _frameType = frameType;
    }

    public byte getCodecId() {
        return _codecId;
    }

    public void setCodecId(byte codecId) {
        _codecId = codecId;
    }

    public byte getPacketType() {
        return _packetType;
    }

    public void setPacketType(byte packetType) {
        _packetType = packetType;
    }

    public int getCompositionTime() {
        return _compositionTime;
    }

    public void setCompositionTime(int compositionTime) {
        _compositionTime = compositionTime;
    }

    public byte[] getBody() {
        return _body;
    }

    public void setBody(byte[] body) {
        _body = body;
    }

    public VideoTag() {
    }

    public void unpack(ByteBuffer buffer) throws Exception {
        _frameType = buffer.get();
        // First byte 0x17 gives codec id 7 (CODEC_ID_AVC) and frame type 1 (AVC_KEY_FRAME); 0x27
        // gives an inter frame.
        _codecId = (byte) (_frameType & 0x0F);
        // Masking with 0xFF before the shift keeps a sign-extended byte from giving a negative
        // type: 0x97 yields 9.
        _frameType = (byte) ((_frameType & 0xFF) >> 4);

        if (_codecId == CODEC_ID_AVC) {
            _packetType = buffer.get();
            if (_packetType == AVC_NALU) {
                byte[] input = new byte[3];
                buffer.get(input);
                // Three bytes, big-endian and unsigned: 00 01 F4 gives 500.
                _compositionTime = ((input[0] & 0xff) << 16) | ((input[1] & 0xff) << 8) | (input[2] & 0xff);
            } else {
                // Other packet types carry the same three bytes, which are skipped, and the time
                // is set to 0.
                byte[] skip = new byte[3];
                buffer.get(skip);
                _compositionTime = 0;
            }
        }

        // The body takes every byte left, so the caller's buffer must end where the tag ends.
        _body = new byte[buffer.remaining()];
        buffer.get(_body);
    }

    public void pack(ByteBuffer buffer) throws Exception {
        // Only the low 4 bits of each field are kept, so values above 15 are cut.
        buffer.put((byte) (((_frameType & 0x0F) << 4) | (_codecId & 0x0F)));

        if (_codecId == CODEC_ID_AVC) {
            buffer.put(_packetType);
            // Only the low 24 bits of the composition time are written, most significant byte
            // first.
            if (_packetType == AVC_NALU) {
                // composition time
                buffer.put((byte) ((_compositionTime >> 16) & 0xFF));
                buffer.put((byte) ((_compositionTime >> 8) & 0xFF));
                buffer.put((byte) (_compositionTime & 0xFF));
            } else {
                // Non-NALU AVC packets get three zero bytes in the composition time slot.
                buffer.put((byte) 0);
                buffer.put((byte) 0);
                buffer.put((byte) 0);
            }
        }

        // buffer must have room for the header plus the whole body.
        buffer.put(_body);
    }


}
