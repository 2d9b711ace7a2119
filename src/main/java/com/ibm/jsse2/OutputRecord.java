package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;

class OutputRecord
extends ByteArrayOutputStream
implements RecordWriter
{    
    /* Receives the handshake bytes written to this record. */
    private RecordSink sink;
    private int mark;

    /* True until the first record has been written. */
    private boolean firstFlight;

    final byte getContentType() { return contentType; }
    private final byte     contentType;
    
    ProtocolVersion version = ProtocolVersion.DEFAULT;
    private ProtocolVersion negotiatedVersion = ProtocolVersion.DEFAULT_HELLO;

    final static Debug debug; 

  	/*
	 * Creates a record of the given content type with the given
	 * initial buffer size. The first five bytes are reserved for
	 * the record header.
	 */
    OutputRecord(byte contentType, int size) {
    	super(size);
    	
    	this.firstFlight = true;
    	this.contentType = contentType;
    	super.count = 5;
    	this.mark = count;
    }
    
    OutputRecord(byte contentType) {
    	this(contentType, defaultCapacity(contentType));
    }
    
    private static int defaultCapacity(byte contentType) 
    {
    	if (contentType == 20 || 
    			contentType == 21) {
    		return 283;
    	} else {
    		return 16384 + 281;
    	}
    }
    
    synchronized void setVersion(ProtocolVersion version) {
    	this.version = version;
    }
    
    synchronized void setNegotiatedVersion(ProtocolVersion negotiatedVersion) {
    	this.negotiatedVersion = negotiatedVersion;
    }
    
    @Override
    public synchronized void reset() {
        super.reset();
        this.count = 5;
        this.mark = count;
    }

    /* package */ void setSink(RecordSink sink) {
    	assert(contentType == 22);
    	this.sink = sink;
    }
    
    void flushPending() {
    	int delta = count - mark;
    	if ( delta > 0) {
    		writeToSink(buf, mark, delta);
    		mark = count;
    	}
    }
    
    private void writeToSink(byte[] b, int off, int len) {
    	if (debug != null && Debug.isOn(strings[6])) {
    		try {
    			HexDumpEncoder dump = new HexDumpEncoder();
    			System.out.println(
    					strings[8] + len);
    			ByteArrayOutputStream out = new ByteArrayOutputStream();
    			dump.encodeBuffer(new ByteArrayInputStream(b, mark, len), out);
    			System.out.println(out.toString(strings[7]));
    		} catch (IOException ignored) { }
    	}
    	
    	sink.update(b, mark, len);
    	mark = count;
    }
    
    boolean isEmpty() {
    	return count == 5;
    }
    
    boolean matchesFirstByte(byte firstByte) {
    	if (count > 6 && contentType == 21) {
    		return buf[6] == firstByte;
    	} else {
    		return false;
    	}
    }
    
    void writeMac(MacSpec macSpec) throws IOException {
    	if (contentType == 22) {
    		flushPending();
    	}
    	int mlen = macSpec.getSize();
    	if (mlen != 0) {
    		byte[] mac = macSpec.compute(contentType, buf, 5, count - 5);
    		this.write(mac);
    	}
    }

    /**
     * Encrypts the record payload in place.
     */
    void encryptRecord(CipherEngine cipher) {
		int len = count - 5;

		count = 5 + cipher.encrypt(buf, 5, len);
    }

	/**
	 * @return Maximum fragment space remaining.
	 */
	final int remainingCapacity() {
		return 16384 - (count - 5);
	}
	
    void flushRecord(OutputStream stream) throws IOException {

    	if (count == 5) {
    		return;
    	}

    	int len = count - 5;
    	if (len < 0)
    	    throw new SSLException(strings[2] + len);

    	if (debug != null && (Debug.isOn(strings[0]) || Debug.isOn(strings[4]))) {
    		if ((debug != null && Debug.isOn(strings[0]))
                    || getContentType() == 20) {
    			System.out.println(
    					Thread.currentThread().getName() + strings[3] +
    					version + " " + RecordBase.contentName(getContentType()) +
    					strings[1] + len);
    		}
    	}

    	/* set version and length fields */
    	if (firstFlight && isClientHello()) {
    		byte[] hsbytes = new byte[len - 4];
    		System.arraycopy(buf, 9, hsbytes, 0, hsbytes.length);
    		wrapClientHello(hsbytes);
    		sink.reset();
    		this.mark = 2;
    		flushPending();
    		if (debug != null && Debug.isOn(strings[0])) {
    			System.out.println(Thread.currentThread().getName() +
    					strings[5] +
    					strings[1] + (count - 2));
    		}
    	} else {
    		buf[0] = contentType;
    		buf[1] = version.major;
    		buf[2] = version.minor;
    		buf[3] = (byte) (len >> 8);
    		buf[4] = (byte) len;
    	}

    	firstFlight = false;
    	writeBytes(stream, buf, 0, count);
    	reset();
    }

    int copyTo(ByteBuffer[] bb) throws IOException {
    	int length = 0;
    	
    	if (count == 5) {
    		return 0;
    	}

    	int len = count - 5;
    	if (len < 0)
    	    throw new SSLException(strings[2] + len);

    	if (debug != null && (Debug.isOn(strings[0]) || Debug.isOn(strings[4]))) {
    		if ((debug != null && Debug.isOn(strings[0]))
                    || getContentType() == 20) {
    			System.out.println(
    					Thread.currentThread().getName() + strings[3] +
    					version + " " + RecordBase.contentName(getContentType()) +
    					strings[1] + len);
    		}
    	}

    	/* set version and length fields */
    	if (firstFlight && isClientHello()) {
    		byte[] hsbytes = new byte[len - 4];
    		System.arraycopy(buf, 9, hsbytes, 0, hsbytes.length);
    		wrapClientHello(hsbytes);
    		sink.reset();
    		this.mark = 2;
    		flushPending();
    		if (debug != null && Debug.isOn(strings[0])) {
    			System.out.println(Thread.currentThread().getName() +
    					strings[5] +
    					strings[1] + (count - 2));
    		}
    	} else {
    		buf[0] = contentType;
    		buf[1] = version.major;
    		buf[2] = version.minor;
    		buf[3] = (byte) (len >> 8);
    		buf[4] = (byte) len;
    	}

    	firstFlight = false;    	

 		int space = 0;
 		for (int b = 0; b < bb.length; b++)
 			space += bb[b].remaining();
 		length = count;
 		if (space < count) {
 			reset();
 			throw (IOException) new IOException().initCause(new BufferOverflowException());
 		}
 		
    		/**
    		 * Copy tells how many we will copy out of the buf; then we also
    		 * have a place holder (p) pointing towards where we are at in
    		 * the buffer, and where that buffer's position is.
    		 */
    		int p = 0, copy = length, position;

    		for (int s = 0; s < bb.length; s++) {
    			int tocp = bb[s].remaining();
			position = bb[s].position();
    			if (copy > tocp) {
    				bb[s].put(buf, p, tocp);

    				p += tocp;
    				copy -= tocp;
    			} else if (copy > 0) {
    				bb[s].put(buf, p, copy);
    				copy = 0;
    			}

				bb[s].limit(bb[s].position());
    			bb[s].position(position);
    		}

		// Return how much we copied.
    	reset();
    	return length;
    }


    /*
     * Writes the bytes to the stream and flushes it.
     */
    void writeBytes(OutputStream stream, byte b[], int o, int l)
    	    throws IOException {

        stream.write(b, o, l);
        stream.flush();
        
	if (debug != null && Debug.isOn(strings[10])) {
	    try {
	        HexDumpEncoder dump = new HexDumpEncoder();
	        ByteBuffer buffer = ByteBuffer.wrap(b, o, l);
	        System.out.println(
	                strings[9] + buffer.remaining());
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	        dump.encodeBuffer(buffer, out);
	        System.out.println( out.toString(strings[7]) );
	    } catch (IOException ignored) { }
	}
    }



    /*
     * Whether the buffered record is the first ClientHello, to be sent
     * in the SSLv2-compatible form.
     */
    private boolean isClientHello() {
	return (firstFlight && 
		negotiatedVersion == ProtocolVersion.SSL20_HELLO &&
		contentType == 22 &&
		buf[5] == 1 &&
		buf[43] == 0);
    }


    /*
     * Wrap up a ClientHello with a version 2.0 compatible form.
     */
    private void wrapClientHello(byte[] hsbytes) throws SSLException
    {
	int sessIdLen = hsbytes[34];
	int ptr;
	int nCipherSuites = 
		((((hsbytes[ptr = 34 + 1 + sessIdLen] & 0xFF) << 8) +
		   (hsbytes[ptr + 1] & 0xFF)) / 2);
	ptr += 2;

	// cipher specs are written after the 11-byte header
	count = 11;

	int writtenCiphers = 0;

	for (int i = 0; i < nCipherSuites; i++) {
	    writtenCiphers += writeCipherSuite(hsbytes[ptr++],
					        hsbytes[ptr++]);
	}


	/* === write the SSLv2 style header === */

	buf[2] = 1;
	buf[3] = hsbytes[0];
	buf[4] = hsbytes[1];

	// length of the cipher specs
	buf[5] = (byte) (writtenCiphers >>> 8);
	buf[6] = (byte) writtenCiphers;

	// empty session id
	buf[7] = 0;
	buf[8] = 0;

	// challenge length 32
	buf[9] = 0;
	buf[10] = 32;

	// the 32 random bytes of the hello body serve as the challenge
	System.arraycopy(hsbytes, 2, buf, count, 32);
	count += 32;

	/*
	 * total length does not count the length field and includes
	 * both the header and the data bytes
	 */
	count -= 2;
	buf[0] = (byte) (count >>> 8);
	buf[0] |= (byte) 0x80;  // turn on high bit to signal SSLv2
	buf[1] = (byte) count;

	// add back in the length field
	count += 2;
    }


    private int writeCipherSuite(byte hi, byte lo)
    {
	int nemit = 0;
	buf[count++] = 0;
	buf[count++] = hi;
	buf[count++] = lo;
	nemit += 3;

	if ((lo & 0xFF) < extIdTable.length && extIdTable[lo] != -1) {
	    buf[count++] = (byte) extIdTable[lo];
	    buf[count++] = 0;
	    buf[count++] = (byte) extLenTable[lo];
	    nemit += 3;
	}
	return nemit;
    }

    private static int[] extIdTable = {};
    private static int[] extLenTable = {};

    
    
    /**
     * Returns true if the buffered data, together with the MAC and the
     * cipher's expansion, would exceed the given record size.
     */
    boolean fitsInRecord(int recordSize, MacSpec macSpec, CipherEngine cipher) {   
    	int existingLength = count - 5;
    	int macLength = macSpec.getSize();
		int paddedLength = cipher.getEncryptedSize(existingLength + macLength);
	
		return 5 + paddedLength > recordSize;  
    }

	/**
	* Uses String.toCharArray and XORs the character of one-character
	* strings.
	*/
	private static char[] decodeChars(String charValue) 
	{
	 	char[] result = charValue.toCharArray();
	 	if (result.length == 1)
	 		result[0] = (char) (result[0] ^ 0x5a);  
	 	return result; 
	}

	/**
	* Decodes a string from a char array by XORing each char with a
	* repeating five-value key.
	*/
	private static String decodeString(char[] encodedChars) 
	{
	 	for (int i = 0; i < encodedChars.length; i++) {
	 		int key;
	 		switch (i % 5) {
	 		case 0:
	 			key = 87;
	 			break;
	 		case 1:
	 			key = 32;
	 			break;
	 		case 2:
	 			key = 90;
	 			break;
	 		case 3:
	 			key = 103;
	 			break;
	 		default:
	 			key = 90;
	 			break;
	 		}
	 		encodedChars[i] = (char) (encodedChars[i] ^ key);
	 	}
	  	return new String(encodedChars).intern();
	}
    
    private static final String[] strings;
	static 
	{
		strings = new String[] {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars(""))
		};
		
		debug = Debug.getInstance(decodeString(decodeChars("")));
	}
}
