/*
 * Turns encoder output into FLV tags delivered to an Output callback. The first write emits the
 * header, timestamps become relative to the first non-config pts, and flag bits route each call to
 * the audio or video path. Codec configs are stored: audio's is repeated periodically, and video's
 * is rebuilt as an AVC decoder configuration record and sent before each key frame. With both
 * streams on, tags wait in per-stream caches so they reach the Output in timestamp order.
 */
package sdk.miraeye.codec;

import android.media.MediaFormat;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import junit.framework.Assert;

import sdk.miraeye.avc.ByteStream;
import sdk.miraeye.avc.DecoderConfigurationRecord;
import sdk.miraeye.avc.Nalu;
import sdk.miraeye.avc.NaluType;
import sdk.miraeye.avc.Sample;
import sdk.miraeye.flv.AudioData;
import sdk.miraeye.flv.AudioDataHeader;
import sdk.miraeye.flv.Header;
import sdk.miraeye.flv.TagHeader;
import sdk.miraeye.flv.VideoData;
import sdk.miraeye.flv.VideoDataHeader;

public class FlvDataSink implements DataSink {

	/**
	 * writeAudioSpecific tests the old value before decrementing, so starting from 0 the config
	 * goes out with the 1st, 22nd and 43rd audio tag, and so on.
	 */
	private static final int AUDIO_CONFIG_COUNTDOWN = 20;

	private long _audioConfigCountdown = 0;
	private Output _output = null;
	private byte[] _audioSpecific;
	private byte[] _videoSpecific;
	private long _startTime = -1;
	private boolean _hasAudio = true;
	private boolean _hasVideo = true;
	private boolean _prepared = false;

	private Queue<AudioCacheData> _audioCache;
	private Queue<VideoCacheData> _videoCache;

	private class AudioCacheData {
	    public TagHeader tagHeader;
	    public AudioDataHeader dataHeader;
	    public byte[] tagData;
	    public AudioCacheData(TagHeader tag_header, 
	    	AudioDataHeader data_header, byte[] tag_data) {
	        tagHeader = tag_header;
			dataHeader = data_header;
			tagData = tag_data;
	    }
	}

	private class VideoCacheData {
	    public TagHeader tagHeader;
	    public VideoDataHeader dataHeader;
	    public byte[] tagData;
	    public VideoCacheData(TagHeader tag_header, 
	    	VideoDataHeader data_header, byte[] tag_data) {
	        tagHeader = tag_header;
			dataHeader = data_header;
			tagData = tag_data;
	    }
	}

	public interface Output {
		void onHeader(Header header);
		void onAudioTag(TagHeader tag_header, AudioDataHeader data_header, byte[] tag_data);
		void onVideoTag(TagHeader tag_header, VideoDataHeader data_header, byte[] tag_data);
		void onComplete();
	}

	public FlvDataSink(Output output) {
		this(output, true, true);
	}

	public FlvDataSink(Output output, boolean has_video, boolean has_audio) {
		_output = output;
		_hasVideo = has_video;
		_hasAudio = has_audio;
		// The caches exist only when both streams are on; with a single stream every tag goes
		// straight to the Output.
		if(_hasAudio && _hasVideo) {
			_audioCache = new LinkedBlockingQueue<AudioCacheData>();
			_videoCache = new LinkedBlockingQueue<VideoCacheData>();
		}
	}

	// flags: 1 = key frame, 2 = codec config, 8 = audio, 16 = video
	@Override
	public void write(MediaFormat format, int flags, long pts, byte[] rawdata) {
		synchronized (this) {
			if (!_prepared) {
				_prepared = true;
				_output.onHeader(new Header(_hasAudio, _hasVideo));
			}
		}
		// A start of 0 counts as unset, so if the first pts is 0 the next non-config pts becomes
		// the start. Config writes never set it; both encoders send them with pts 0.
		if ((_startTime == -1 || _startTime == 0) 
			&& (flags & 2) == 0) {
			
			synchronized (this) {
				_startTime = pts;
				// A pts of -1 would still look unset, so it is stored as 0.
				if (_startTime == -1) {
					_startTime = 0;
				}
			}
		}

		try {
			// Earlier timestamps such as a config's 0 are clamped, so relative time is never
			// negative: with start 5000, pts 0 becomes 0 and pts 5400 becomes 400.
			if (pts < _startTime) {
				pts = _startTime;
			}

			if((flags & 8) != 0) {
	    		writeAudioTag(format, flags, pts - _startTime, rawdata);
    		}
    		else if((flags & 0x10) != 0) {
	    		writeVideoTag(format, flags, pts - _startTime, rawdata);
    		}
    	}
    	catch(IOException ex) {
    		// A frame or config that fails to parse is dropped silently.
    		;
    	}
	}

	@Override
	public void flush() {
		synchronized (this) {
			// Tags still cached for the other stream go out first; at most one cache holds any.
			while(_audioCache != null && !_audioCache.isEmpty()) {
				AudioCacheData cache = _audioCache.remove();
				_output.onAudioTag(cache.tagHeader, cache.dataHeader, cache.tagData);
			}
			while(_videoCache != null && !_videoCache.isEmpty()) {
				VideoCacheData cache = _videoCache.remove();
				_output.onVideoTag(cache.tagHeader, cache.dataHeader, cache.tagData);
			}
			_output.onComplete();
		}
	}

	private synchronized void writeAudioTag(MediaFormat format, int flags, long pts, byte[] rawdata) throws IOException {

		// Cached video tags with timestamps up to this audio pts are emitted first, which keeps
		// the output in order.
		while(_videoCache != null && !_videoCache.isEmpty()) {
			VideoCacheData cache = _videoCache.peek();
			Assert.assertNotNull(cache);
			if(cache.tagHeader.getTimestamp() > pts) {
				break;
			}
			_videoCache.remove();
			_output.onVideoTag(cache.tagHeader, cache.dataHeader, cache.tagData);
		}

		// Only the first config is kept; a later config falls into the data branch, and audio that
		// arrives before any config is dropped.
		if((flags & 2) != 0 && _audioSpecific == null) {
			AudioDataHeader dataHeader = new AudioDataHeader(0);
			_audioSpecific = new AudioData(dataHeader, rawdata).encode();
		}
		else if(_audioSpecific != null) {
			AudioDataHeader dataHeader = new AudioDataHeader(1);
			byte[] out = new AudioData(dataHeader, rawdata).encode();
			synchronized (this) {
				writeAudioSpecific(pts);
				TagHeader tagHeader = new TagHeader(8, pts, out.length);
				// Audio waits in its cache only while no video is cached; otherwise, after the
				// drain above, the cached video is newer than this pts, so the tag goes out
				// directly. Both caches are created together, so one null check covers both.
				if(_audioCache != null && _videoCache.isEmpty()) {
					_audioCache.offer(new AudioCacheData(tagHeader, dataHeader, out));
				}
				else {
					_output.onAudioTag(tagHeader, dataHeader, out);
				}
			}
        }
	}

	private synchronized void writeVideoTag(MediaFormat format, int flags, long pts, byte[] rawdata) throws IOException {

		while(_audioCache != null && !_audioCache.isEmpty()) {
			AudioCacheData cache = _audioCache.peek();
			Assert.assertNotNull(cache);
			if(cache.tagHeader.getTimestamp() > pts) {
				break;
			}
			_audioCache.remove();
			_output.onAudioTag(cache.tagHeader, cache.dataHeader, cache.tagData);
		}

        // Video data that arrives before a usable config is ignored, and so is every config after
        // the first.
        if((flags & 2) != 0 && _videoSpecific == null) {
			_videoSpecific = parseVideoSpecific(rawdata, new VideoDataHeader());
        }
        else if(_videoSpecific != null) {
        	VideoDataHeader dataHeader = new VideoDataHeader();
			byte[] out = parseVideoData(flags, pts, rawdata, dataHeader);
			synchronized (this) {
				// Each key frame is preceded by a tag carrying the stored configuration, with the
				// same timestamp and the same cache rule.
				if((flags & 1) != 0) {
	            	TagHeader tagHeader = new TagHeader(9, pts, _videoSpecific.length);
	            	VideoDataHeader videoHeader = new VideoDataHeader(1, 0, 0L);
	            	if(_videoCache != null && _audioCache.isEmpty()) {
						_videoCache.offer(new VideoCacheData(
							tagHeader, videoHeader, _videoSpecific));
	            	}
	            	else {
						_output.onVideoTag(tagHeader, videoHeader, _videoSpecific);
	            	}
				}
				TagHeader tagHeader = new TagHeader(9, pts, out.length);
				if(_videoCache != null && _audioCache.isEmpty()) {
					_videoCache.offer(new VideoCacheData(
						tagHeader, dataHeader, out));
            	}
            	else {
					_output.onVideoTag(tagHeader, dataHeader, out);
            	}
			}
        }
	}

	/**
	 * Keeps the last SPS and PPS found in the config bytes; if either is missing it throws and
	 * _videoSpecific stays null. Profile, compatibility and level come from SPS bytes 1 to 3,
	 * after the one-byte NAL header, so an SPS shorter than four bytes throws.
	 */
	private byte[] parseVideoSpecific(byte[] rawdata, VideoDataHeader dataHeader) throws IOException {

		ByteStream byteStream = new ByteStream();

		byteStream.decode(rawdata, true);

		byte[] sps = null, pps = null;

		while (byteStream.count() != 0) {
			Nalu nalu = byteStream.pop();
			switch (nalu.type()) {
			case NaluType.SPS:
				sps = nalu.data();
				break;
			case NaluType.PPS:
				pps = nalu.data();
				break;
			}
		}

		if (sps == null || pps == null) {
			throw new IOException();
		}

		DecoderConfigurationRecord record = new DecoderConfigurationRecord();

		record.setConfigurationVersion(1);
		record.setProfileIndicator(sps[1] & 0xff);
		record.setProfileCompatibility(sps[2] & 0xff);
		record.setLevelIndicator(sps[3] & 0xff);
		// Must match the length size that Sample uses in parseVideoData; both are
		// DEFAULT_LENGTH_SIZE.
		record.setLengthSize(Sample.DEFAULT_LENGTH_SIZE);
		record.putSPS(sps);
		record.putPPS(pps);

		// Frame type 1, codec id 7 (AVC) and packet type 0 mark this as the AVC sequence header.
		dataHeader.setFrameType(1);
		dataHeader.setCodecId(7);
		dataHeader.setAvcPacketType(0);
		dataHeader.setCompositionTime(0L);

		return new VideoData(dataHeader, record.encode()).encode();
		
	}

	/**
	 * Moves every NALU from the decoded byte stream into a Sample and wraps its encoding as an AVC
	 * packet of type 1, with frame type 1 for key frames and 2 otherwise; input with no NALUs
	 * throws, and the frame is dropped.
	 */
	private byte[] parseVideoData(
		int flags, long pts, byte[] rawdata, VideoDataHeader dataHeader) throws IOException {

        ByteStream byteStream = new ByteStream();

        byteStream.decode(rawdata, true);

        Sample sample = new Sample();

        while(byteStream.count() != 0) {
        	Nalu nalu = byteStream.pop();
            sample.put(nalu);
        }
        
        if (sample.count() == 0) {
			throw new IOException();
        }

        if ((flags & 1) == 0) {
			dataHeader.setFrameType(2);
		} 
		else {
			dataHeader.setFrameType(1);
		}
		dataHeader.setCodecId(7);
		dataHeader.setAvcPacketType(1);
		dataHeader.setCompositionTime(0L);

		return new VideoData(dataHeader, sample.encode()).encode();

   	}

	private void writeAudioSpecific(long pts) {
        if(_audioConfigCountdown-- == 0) {
	        _audioConfigCountdown = AUDIO_CONFIG_COUNTDOWN;
	        // The repeated config takes the current data tag's timestamp and follows the same
	        // cache rule.
	        TagHeader tagHeader = new TagHeader(8, pts, _audioSpecific.length);
			AudioDataHeader dataHeader = new AudioDataHeader(0);
			if(_audioCache != null && _videoCache.isEmpty()) {
				_audioCache.offer(new AudioCacheData(tagHeader, dataHeader, _audioSpecific));
			}
			else {
	            _output.onAudioTag(tagHeader, dataHeader, _audioSpecific);
			}
        }
    }
}
