/*
 * Pairs the bytes of one NAL unit with a start-of-access-unit flag and reads type fields from the
 * first byte.
 */
package sdk.miraeye.avc;

public class Nalu {
	
	private byte[] _data;
	private boolean _startOfAccessUnit;
	
	public Nalu(byte[] data) {
		this(data, false);
	}
	
	public Nalu(byte[] data, boolean startOfAccessUnit) {
		super();
		_data = data;
		_startOfAccessUnit = startOfAccessUnit;
	}

	public int referenceIndicator() {
		// Bits 5 and 6 of the header byte: (0x67 >> 5) & 3 = 3. An empty array throws
		// ArrayIndexOutOfBoundsException.
		return (_data[0] >> 5) & 0x03;
	}
	
	public int type() {
		// Low five bits, so 0x67 & 0x1f = 7, which is NaluType.SPS.
		return _data[0] & 0x1f;
	}
	
	public byte[] data() {
		return _data;
	}
	
	public boolean startOfAccessUnit() {
		return _startOfAccessUnit;
	}
	
}
