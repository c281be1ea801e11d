package com.calterex.mesh;

/**
 * Class that encapsulates some utilities resources for processing packets.
 *
 * Emulates part of the functionality of Java's ByteBuffer on pre-existing
 * buffers, without its buffer allocation behaviour.
 */
final class Utils {
	
	private static final int BITS_IN_BYTE = 8;
	
	public static final int BYTES_IN_LONG = Long.SIZE / Utils.BITS_IN_BYTE;
	public static final int BYTES_IN_INT = Integer.SIZE / Utils.BITS_IN_BYTE;
	
	/**
	 * Extract a value of the given maxLength and byteOrder (if relevant) from
	 * the byte[] array.
	 * Right now it reads in byte-by-byte, but this can be optimised if the need arises.
	 * @param buffer The buffer to process.
	 * @param offset The starting index to process from.
	 * @param maxLength The maximum number of bytes to process (4 for 32-bit, 2 for 16-bit)
	 * @param littleEndian true if the bytes are stored in reverse order (least significant
	 * byte first).
	 * @return The extracted integer file.
	 * @throws IndexOutOfBoundsException if the maxlength was out of bounds (negative or > 4);
	 */
	static int extractIntField(byte[] buffer, int offset, int maxLength, boolean littleEndian) {
		// maxLength 0 passes this check and returns 0, because neither loop runs.
		if((maxLength < 0) | (maxLength > 4)) {
			throw new IndexOutOfBoundsException("Length must be between 0 and 4");
		}
		
		int value = 0;
		// The first byte read is placed at the most significant position. For example, length 2
		// gives shifts 8 then 0.
		int shift = (maxLength - 1) * Utils.BITS_IN_BYTE;
		
		// Here littleEndian = true means the last byte in the buffer is the most significant. For
		// example, {0x34, 0x12} with length 2 gives 0x1234 when true and 0x3412 when false.
		if(littleEndian) {
			//buffer[(offset + maxLength) - 1] represents the last index of the field.
			for(int i = (offset + maxLength) - 1; i >= offset; i--) {
				//Mask and shift.
				value |= (buffer[i] & 0xFF) << shift;
				shift -= Utils.BITS_IN_BYTE;
			}
		}
		else {
			// With length 4 and a top byte of 0x80 or more, the result is a negative int.
			for(int i = offset; i < (offset + maxLength); i++) {
				//Mask and shift.
				value |= (buffer[i] & 0xFF) << shift;
				shift -= Utils.BITS_IN_BYTE;
			}
		}
		
		return value;
	}
	
	/**
	 * Extract a value of the given maxLength and byteOrder (if relevant) from
	 * the byte[] array.
	 * Right now it reads in byte-by-byte, but this can be optimised if the need arises.
	 * @param buffer The buffer to process.
	 * @param offset The starting index to process from.
	 * @param maxLength The maximum number of bytes to process (8 for 64 bit)
	 * @param littleEndian true if the bytes are stored in reverse order (least significant
	 * byte first).
	 * @return The extracted integer file.
	 * @throws IndexOutOfBoundsException if the maxlength was out of bounds (negative or > 8);
	 */
	static long extractLongField(byte[] buffer, int offset, int maxLength, boolean littleEndian) {
		if((maxLength < 0) | (maxLength > 8)) {
			throw new IndexOutOfBoundsException("Length must be between 0 and 8");
		}
		
		long value = 0;
		int shift = (maxLength - 1) * Utils.BITS_IN_BYTE;
		
		if(littleEndian) {
			//buffer[(offset + maxLength) - 1] represents the last index of the field.
			for(int i = (offset + maxLength) - 1; i >= offset; i--) {
				//Mask and shift.
				value |= (buffer[i] & 0xFFL) << shift;
				shift -= Utils.BITS_IN_BYTE;
			}
		}
		else {
			for(int i = offset; i < (offset + maxLength); i++) {
				//Mask and shift.
				value |= (buffer[i] & 0xFFL) << shift;
				shift -= Utils.BITS_IN_BYTE;
			}
		}
		
		return value;
	}
	
	/**
	 * Puts a field into the source array given the maxLength and byte order.
	 * 
	 * It is important to know that this works a little differently to
	 * extractField; in extractField we grab an array of data and convert it to a number.
	 * In putField we are converting a number into an array of data; unless reversed, the
	 * MSB goes to the lowest array index.
	 * @param sourceValue The value to write into the array.
	 * @param dest The destination array to write to.
	 * @param offset The byte offset at which the source word will be inserted.
	 * @param maxLength The width of the number, in bytes (2 for a 16-bit word, 4 for a 32-bit word)
	 * @param littleEndian true if the bytes are to be written in reverse order (least significant
	 * byte first).
	 * @throws IndexOutOfBoundsException if the maxlength was out of bounds (negative or > 8);
	 */
	static void putField(long sourceValue, byte[] dest, int offset, int maxLength, boolean littleEndian) {
		if((maxLength < 0) | (maxLength > 8)) {
			throw new IndexOutOfBoundsException("Length must be between 0 and 8");
		}

		// With littleEndian = true the least significant byte is written first. For example, 0x1234
		// with length 2 gives {0x34, 0x12} when true and {0x12, 0x34} when false.
		if(littleEndian) {
			int shift = 0;
			int j = 0;
			for(int i = maxLength - 1; i >= 0; i--) {
				long mask = (0xFFL << shift);
				// The shift is arithmetic, but the byte cast keeps only the low 8 bits, so sign
				// extension does not affect the stored byte.
				dest[j + offset] = (byte) ((sourceValue & mask) >> shift);
				shift += Utils.BITS_IN_BYTE;
				j++;
			}
		}
		else {
			//Round 1: shift = ((maxLength - 1) * 8), mask is 0xFF shifted by this value.
			int shift = (maxLength - 1) * Utils.BITS_IN_BYTE;
			
			for(int i = 0; i < maxLength; i++) {
				long mask = (0xFFL << shift);
				
				dest[i + offset] = (byte) ((sourceValue & mask) >> shift);
				
				shift -= Utils.BITS_IN_BYTE;
			}
		}
	}
	
	/**
	 * Puts a field into the source array given the maxLength and byte order.
	 * 
	 * It is important to know that this works a little differently to
	 * extractField; in extractField we grab an array of data and convert it to an int.
	 * In putField we are converting an int into an array of data; unless reversed, the
	 * MSB goes to the lowest array index.
	 * @param sourceValue The integer value to write into the array.
	 * @param dest The destination array to write to.
	 * @param offset The byte offset at which the source word will be inserted.
	 * @param maxLength The width of the number, in bytes (2 for a 16-bit word, 4 for a 32-bit word)
	 * @param littleEndian true if the bytes are to be written in reverse order (least significant
	 * byte first).
	 * @throws IndexOutOfBoundsException if the maxlength was out of bounds (negative or > 4);
	 */
	static void putField(int sourceValue, byte[] dest, int offset, int maxLength, boolean littleEndian) {
		if((maxLength < 0) | (maxLength > 4)) {
			throw new IndexOutOfBoundsException("Length must be between 0 and 4");
		}

		if(littleEndian) {
			int shift = 0;
			int j = 0;
			for(int i = maxLength - 1; i >= 0; i--) {
				// At shift 24 the mask is 0xFF000000, a negative int. The byte cast still leaves
				// the correct top byte.
				int mask = (0xFF << shift);
				dest[j + offset] = (byte) ((sourceValue & mask) >> shift);
				shift += Utils.BITS_IN_BYTE;
				j++;
			}
		}
		else {
			//Round 1: shift = ((maxLength - 1) * 8), mask is 0xFF shifted by this value.
			int shift = (maxLength - 1) * Utils.BITS_IN_BYTE;
			
			for(int i = 0; i < maxLength; i++) {
				int mask = (0xFF << shift);
				
				dest[i + offset] = (byte) ((sourceValue & mask) >> shift);
				
				shift -= Utils.BITS_IN_BYTE;
			}
		}
	}
	
	/**
	 * Puts an array field into the source array given the maxLength and byte order.
	 * @param source The source array.
	 * @param sourceOffset The offset into the source array.
	 * @param dest The destination array to write to.
	 * @param offset The byte offset at which the source word will be inserted.
	 * @param maxLength The width of the number, in bytes
	 * @param littleEndian true if the bytes are to be copied in reverse order.
	 */
	static void putArrayField(byte[] source, int sourceOffset, byte[] dest, int offset, int maxLength, boolean littleEndian) {
		// Only the order of the copied bytes changes. No bounds are checked beyond the array
		// accesses themselves.
		if(littleEndian) {
			//Reverse the bytes as we copy 'em.
			int j = sourceOffset + maxLength - 1;
			
			for(int i = offset; i < (offset + maxLength); i++) {
				dest[i] = source[j];
				j--;				
			}
		}
		else {
			//Otherwise, just copy across.
			System.arraycopy(source, sourceOffset, dest, offset, maxLength);
		}
	}
	
	/**
	 * Given an array of bytes, reverse the array so it can be written
	 * to / read from the air.
	 * @param array The array to reverse.
	 */
	static void reverseBytes(byte[] array) {
		// The array is reversed in place. Null is ignored, and arrays of length 0 or 1 are left
		// unchanged.
		int i, j;
		byte temp;
		
		if(array == null) {
			return;
		}
		else {
			i = 0;
			j = array.length - 1;
			
			while(j > i) {
				temp = array[j];
				array[j] = array[i];
				array[i] = temp;
				
				j--;
				i++;
			}
		}
	}
	
	/**
	 * Converts a byte array into a string of hex bytes. Used for trace messages.
	 * @param value The bytes to convert.
	 * @return The hex string, or "null" if value is null.
	 */
	static String hexString(byte[] value) {
        if (value == null) return "null";
        String out = "";
        // Each byte becomes two lowercase hex digits and a space, including a trailing space. A
        // negative byte prints as its unsigned value, so {0x0A, (byte) 0xFF} gives "0a ff ".
        for (byte b: value) {
            out += String.format("%02x ", b);
        }
        return out;
    }
}
