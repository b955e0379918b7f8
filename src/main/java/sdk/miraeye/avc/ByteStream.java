/*
 * Owns one native byte-stream object and moves Nalu values through it: put passes the bytes with
 * their start-of-access-unit flag, and pop and peek rebuild a Nalu from returned bytes and a
 * one-element flag array. encode and decode convert the whole stream to and from bytes, and
 * release or finalize frees the native side.
 */
package sdk.miraeye.avc;

import java.io.IOException;

public class ByteStream {

	private JNIByteStream _byteStream = new JNIByteStream();
	
	public ByteStream() {
		_byteStream.create();
	}
	
	public void release() {
		_byteStream.release();
		// Nulling the field makes finalize skip a second release; any later call on this object
		// throws NullPointerException.
		_byteStream = null;
	}
	
	public int count() {
		return _byteStream.count();
	}
	
	public void clear() {
		_byteStream.clear();
	}
	
	public void put(Nalu nalu) {
		_byteStream.put(nalu.data(), nalu.startOfAccessUnit());
	}
	
	public Nalu pop() {
		boolean[] flags = new boolean[1];
		byte[] nalu = _byteStream.pop(flags);
		if (nalu == null) {
			return null;
		}
		return new Nalu(nalu, flags[0]);
	}

	public Nalu peek() {
		boolean[] flags = new boolean[1];
		byte[] nalu = _byteStream.peek(flags);
		if (nalu == null) {
			return null;
		}
		return new Nalu(nalu, flags[0]);
	}
	
	public byte[] encode() {
		return _byteStream.encode();
	}
	
	public int decode(byte[] encoding, boolean complete) throws IOException {
		int length = _byteStream.decode(encoding, complete);
		// A negative native result means failure and becomes an IOException; any other length is
		// returned unchanged.
		if (length < 0) {
			throw new IOException();
		}
		return length;
	}
	
	@Override
	public void finalize() throws Throwable {
		if (_byteStream != null) {
			_byteStream.release();
			_byteStream = null;
		}
		super.finalize();
	}

}
