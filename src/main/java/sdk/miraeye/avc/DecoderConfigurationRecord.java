/*
 * Wraps a native decoder configuration record. The setters fill its version, profile,
 * compatibility, level and length-size fields, and putSPS and putPPS append parameter sets. encode
 * turns the record into bytes and decode parses bytes back into it. FlvDataSink fills one from an
 * SPS and a PPS to build its AVC sequence header.
 */
package sdk.miraeye.avc;

import java.io.IOException;

public class DecoderConfigurationRecord {
	
	private JNIDecoderConfigurationRecord _record = new JNIDecoderConfigurationRecord();
	
	public DecoderConfigurationRecord() {
		_record.create();
	}
	
	public void release() {
		_record.release();
		// Nulling the field lets finalize see that the native record is already freed; later calls
		// throw NullPointerException.
		_record = null;
	}
	
	public int getConfigurationVersion() {
		return _record.getConfigurationVersion();
	}
	
	public void setConfigurationVersion(int version) {
		_record.setConfigurationVersion(version);
	}
	
	public int getProfileIndicator() {
		return _record.getProfileIndicator();
	}
	
	public void setProfileIndicator(int profileIndicator) {
		_record.setProfileIndicator(profileIndicator);
	}
	
	public int getProfileCompatibility() {
		return _record.getProfileCompatibility();
	}
	
	public void setProfileCompatibility(int profileCompatibility) {
		_record.setProfileCompatibility(profileCompatibility);
	}
	
	public int getLevelIndicator() {
		return _record.getLevelIndicator();
	}
	
	public void setLevelIndicator(int levelIndicator) {
		_record.setLevelIndicator(levelIndicator);
	}
	
	public int getLengthSize() {
		return _record.getLengthSize();
	}
	
	public void setLengthSize(int lengthSize) {
		_record.setLengthSize(lengthSize);
	}
	
	public int getSPSCount() {
		return _record.getSPSCount();
	}
	
	public int getPPSCount() {
		return _record.getPPSCount();
	}
	
	/**
	 * The index goes straight to native code with no Java bounds check, so keep it below
	 * getSPSCount.
	 */
	public byte[] getSPS(int index) {
		return _record.getSPS(index);
	}
	
	public byte[] getPPS(int index) {
		return _record.getPPS(index);
	}
	
	public void putSPS(byte[] sps) {
		_record.putSPS(sps);
	}
	
	public void putPPS(byte[] pps) {
		_record.putPPS(pps);
	}
	
	public void clearSPS() {
		_record.clearSPS();
	}
	
	public void clearPPS() {
		_record.clearPPS();
	}
	
	public byte[] encode() {
		return _record.encode();
	}
	
	public int decode(byte[] encoding) throws IOException {
		int length = _record.decode(encoding);
		// Negative native results become IOException, so callers only ever receive non-negative
		// lengths.
		if (length < 0) {
			throw new IOException();
		}
		return length;
	}
	
	@Override
	public void finalize() throws Throwable {
		if (_record != null) {
			_record.release();
			_record = null;
		}
		super.finalize();
	}
	
}
