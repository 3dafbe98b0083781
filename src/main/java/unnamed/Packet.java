/*
 * Every read and write takes an absolute byte offset into data. A packet is allocated at its full
 * size first and its fields are then written in place, so the caller fills in the code and the
 * length header itself. Reading or writing past the buffer throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * One message to or from the server: a byte buffer with the message code as an int at 0 and a
 * length at 4. Ints are big-endian; strings are UTF-8, zero-padded to their field.
 */
public final class Packet {
	public byte[] data;

	public Packet(int size) {
		data = new byte[size];
	}

	public final void writeInt(int offset, int value) {
		for (int i = 0; i < 4; i++) {
			// The most significant byte comes first: 0x01020304 becomes 01 02 03 04.
			data[offset + i] = (byte) (value >> (24 - 8 * i));
		}
	}

	public final void writeByte(int offset, byte value) {
		data[offset] = value;
	}

	/** Writes at most length bytes of the text; the rest of the field stays zero. */
	public final void writeString(int offset, String text, int length) {
		byte[] bytes = encode(text);
		// Copies the smaller of the encoded length and length; for example, a 25-byte name in a
		// 20-byte field keeps its first 20 bytes.
		System.arraycopy(bytes, 0, data, offset, Math.min(bytes.length, length));
	}

	public final int readInt(int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Masking with 0xFF stops the sign extension of bytes above 0x7F; a set top bit in the
			// first byte gives a negative int.
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	public final byte readByte(int offset) {
		return data[offset];
	}

	public final void readBytes(int offset, byte[] to, int length) {
		System.arraycopy(data, offset, to, 0, length);
	}

	/** Reads a string field of length bytes, up to its first zero byte. */
	public final String readString(int offset, int length) {
		int n = 0;
		// A field with no zero byte is read whole, all length bytes of it.
		while ((n < length) && (data[offset + n] != 0)) {
			n++;
		}
		try {
			return new String(data, offset, n, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(data, offset, n);
		}
	}

	public final void load(int offset, byte[] from, int length) {
		System.arraycopy(from, 0, data, offset, length);
	}

	public static byte[] encode(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text.getBytes();
		}
	}
}
