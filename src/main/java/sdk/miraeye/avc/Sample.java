/*
 * Wraps a native sample created with a chosen length size, 4 by default. put appends a NALU's
 * bytes, and get returns one by index as a Nalu without the access-unit flag. encode and decode
 * convert the whole sample, and release or finalize frees the native object.
 */
package sdk.miraeye.avc;

import java.io.IOException;

public class Sample {

	public static final int DEFAULT_LENGTH_SIZE = 4;
	
	private JNISample _sample = new JNISample();
	
	public Sample() {
		this(DEFAULT_LENGTH_SIZE);
	}
	
	public Sample(int lengthSize) {
		_sample.create(lengthSize);
	}

	public void release() {
		_sample.release();
		_sample = null;
	}
	
	public int count() {
		return _sample.count();
	}
	
	public void clear() {
		_sample.clear();
	}
	
	public void put(Nalu nalu) {
		_sample.put(nalu.data());
	}
	
	public Nalu get(int index) {
		byte[] nalu = _sample.get(index);
		if (nalu == null) {
			return null;
		}
		return new Nalu(nalu);
	}
	
	public byte[] encode() {
		return _sample.encode();
	}
	
	public int decode(byte[] encoding) throws IOException {
		int length = _sample.decode(encoding);
		if (length < 0) {
			throw new IOException();
		}
		return length;
	}
	
	@Override
	public void finalize() throws Throwable {
		if (_sample != null) {
			_sample.release();
			_sample = null;
		}
		super.finalize();
	}
	
}
