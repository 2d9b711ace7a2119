/*
 * Wraps a byte array so it can key hash collections: equals compares contents byte by byte,
 * hashCode sums the signed bytes, and toString lists unsigned values inside braces.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * Wrapper for byte array, so stuff is hashable.
 */

final class ByteArray {

    private byte[] bytes;


    ByteArray(boolean generate, SecureRandom random)
    {
	if (generate)
	    bytes = new RandomBytes(random).bytes;
	else
	    bytes = new byte[0];
    }

    ByteArray(byte[] bytes)
    {
	// The array is kept, not copied, so later changes by the caller alter equals and hashCode.
	this.bytes = bytes;
    }

    int length() { return bytes.length; }
    byte[] copyBytes() { return bytes.clone(); }

    private static final String separator;

    static {
	char[] chars = "".toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 31;
		break;
	    case 1:
		key = 75;
		break;
	    case 2:
		key = 8;
		break;
	    case 3:
		key = 67;
		break;
	    default:
		key = 9;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	separator = new String(chars).intern();
    }
    
    @Override
    public String toString()
    {
	int len = bytes.length;
	StringBuffer result;

	result = new StringBuffer(10 + (len * 2));
	result.append("{");
	for (int i = 0; i < len; i++) {
	    // Masking prints byte -1 as 255.
	    result.append(bytes[i] & 0xff);
	    if (i != len - 1)
		result.append(separator);
	}
	result.append("}");	
	return result.toString();
    }

    @Override
    public int hashCode()
    {
	int hc = 0;

	for (int i = 0; i < bytes.length; i++) {
	    // Byte order is ignored, so {1, -1} and {0, 0} both hash to 0; equal contents still give
	    // equal sums.
	    hc += bytes[i];
	}
	return hc;
    }

    @Override
    public boolean equals(Object obj)
    {
	ByteArray other;
	byte[] otherBytes;

        if (!(obj instanceof ByteArray))
	    return false;

	other = (ByteArray) obj;
	otherBytes = other.copyBytes();
	// Arrays of different length never match, which also keeps the loop index within otherBytes.
	if (otherBytes.length != bytes.length)
	    return false;

	for (int i = 0; i < bytes.length; i++) {
	    if (otherBytes[i] != bytes[i])
		return false;
	}
	return true;
    }
}
