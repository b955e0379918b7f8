/*
 * Parses an AVC decoder configuration record from a byte buffer into plain fields, including each
 * SPS and PPS parameter set. The getters and setters only store and return values. unpack
 * overwrites every field, reading them in order from the buffer's current position and advancing
 * it.
 */
package sdk.miraeye.player;

import java.nio.ByteBuffer;

class AVCDecoderConfiguration {
	private byte _configurationVersion;
	private byte _profileIndicator;
	// constraint_set0_flag(1 bit), constraint_set1_flag(1 bit),
	// constraint_set2_flag(1 bit), constraint_set3_flag(1 bit),
	// reserved_zero_4bits(4 bits)
	private byte _profileCompatibility;
	private byte _levelIndicator;
	private byte _lengthSize;

	private byte[][] _sps;
	private byte[][] _pps;

	public byte getConfigurationVersion() {
		return _configurationVersion;
	}

	public void setConfigurationVersion(byte configurationVersion) {
		this._configurationVersion = configurationVersion;
	}

	public byte getProfileIndicator() {
		return _profileIndicator;
	}

	public void setProfileIndicator(byte profileIndicator) {
		this._profileIndicator = profileIndicator;
	}

	public byte getProfileCompatibility() {
		return _profileCompatibility;
	}

	public void setProfileCompatibility(byte profileCompatibility) {
		this._profileCompatibility = profileCompatibility;
	}

	public byte getLevelIndicator() {
		return _levelIndicator;
	}

	public void setLevelIndicator(byte levelIndicator) {
		this._levelIndicator = levelIndicator;
	}

	public byte getLengthSize() {
		return _lengthSize;
	}

	public void setLengthSize(byte lengthSize) {
		this._lengthSize = lengthSize;
	}

	public byte[][] getSPS() {
		return _sps;
	}

	public void setSPS(byte[][] sps) {
		this._sps = sps;
	}

	public byte[][] getPPS() {
		return _pps;
	}

	public void setPPS(byte[][] pps) {
		this._pps = pps;
	}

	public void unpack(ByteBuffer in) throws Exception{
		this._configurationVersion = in.get();
		this._profileIndicator = in.get();
		this._profileCompatibility = in.get();
		this._levelIndicator = in.get();
		// Only the low 2 bits count, plus one. For example, a byte of 0xFF gives a length size of
		// 4.
		this._lengthSize = (byte) ((in.get() & 0x03) + 1); // 6 bits reserved (111111) + 2 bits

		// sps
		int count = in.get() & 0x1F; // 3 bits reserved (111) + 5 bits
		this._sps = new byte[count][];

		for (int i = 0; i < count; i++) {
			// Each parameter set is a big-endian 16-bit length followed by that many bytes. A
			// buffer that is too short makes get throw BufferUnderflowException.
			short length = in.getShort();
			this._sps[i] = new byte[length];
			in.get(this._sps[i]);
		}

		// pps
		count = in.get() & 0xFF;
		this._pps = new byte[count][];

		for (int i = 0; i < count; i++) {
			short length = in.getShort();
			this._pps[i] = new byte[length];
			in.get(this._pps[i]);
		}
	}
}
