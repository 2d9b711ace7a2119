package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/* package */ final class InputRecord
extends RecordBase
{
	private Connection connection;
	
	/** Returned when a record was consumed through the stream path. */
    private static ByteBuffer emptyBuffer = ByteBuffer.allocate(0);

    /* True when the current record was read through the stream path rather than sliced from the buffer. */
    private boolean readFromStream;

    private static final String[] strings;

    static {
    	String[] encoded = { "", "", "", "", "" };
    	strings = new String[encoded.length];
    	for (int n = 0; n < encoded.length; n++) {
    		char[] chars = encoded[n].toCharArray();
    		for (int i = 0; i < chars.length; i++) {
    			int key;
    			switch (i % 5) {
    			case 0:
    				key = 123;
    				break;
    			case 1:
    				key = 48;
    				break;
    			case 2:
    				key = 24;
    				break;
    			case 3:
    				key = 11;
    				break;
    			default:
    				key = 30;
    				break;
    			}
    			chars[i] = (char) (chars[i] ^ key);
    		}
    		strings[n] = new String(chars).intern();
    	}
    }

    /*
     * Construct the records used to pass around SSL data.
     */
    InputRecord(Connection connection) {
    	this.connection = connection;
    }
    
    @Override
    byte getContentType() 
    {
    	if (readFromStream) {
    		return super.getContentType();
    	} else {
    		/*
    		 * Records sliced directly from the buffer are always
    		 * application data.
    		 */
    		return 23;
    	}
    }
    
    /*
     * Return the length of the record, or -1 if fewer than five
     * bytes are available.
     */
    int parseHeaderLength(ByteBuffer bb) throws SSLException {

	/* First check to make sure that they have sent enough
	 * data to be a valid header (at least five bytes).
	 * Otherwise we need to get more data before we can tell.
	 */
	if (bb.remaining() < 5)
	    return -1;

	int pos = bb.position();

	byte type = bb.get(pos);
	int recordLength = 0;
	/* determine major protocol version
	 *
	 * Record is guaranteed to be >= 5 bytes
	 */
	if (formatVerified || type == 22 ||
		  type == 21) {
	    ProtocolVersion version = ProtocolVersion.valueOf(bb.get(pos + 1), bb.get(pos + 2));
	    if (version.value < ProtocolVersion.MIN.value || 
	    	version.major > ProtocolVersion.MAX.major) {
		    throw new SSLException(strings[1] + version);
	    }
	    formatVerified = true;

	    /* get record length */
	    recordLength = (bb.get(pos + 3) & 0xFF) << 8;
	    recordLength += (bb.get(pos + 4) & 0xFF) + 5;
	} else {
	    /*
	     * SSLv2-style header: only a ClientHello (1) or
	     * ServerHello (4) is accepted here.
	     */
	    boolean v2Header = (type & 0x80) != 0;
	    byte handshakeType = bb.get(pos + 2);
		    
	    if (v2Header && (handshakeType == 0x01 || 
		    		handshakeType == 0x04)) {
		ProtocolVersion version = ProtocolVersion.valueOf(bb.get(pos + 3), bb.get(pos + 4));
		if ((version.value < ProtocolVersion.MIN.value ||
		     version.major > ProtocolVersion.MAX.major) &&
		     version.value != ProtocolVersion.SSL20_HELLO.value) {
		    throw new SSLException(strings[1] + version);
		}

		/* Get length of buffer */
		recordLength = ((type & (v2Header ? 0x7F : 0x3F)) << 8) + 
				(bb.get(pos + 1) & 0xFF) + (v2Header ? 2 : 3);
	    } else {
    			throw new SSLException(strings[0]);
	    }
	}
	
	return recordLength;
    }

	/* package */ boolean verifyMac(MacSpec macSpec, ByteBuffer bb) 
	{
		if (readFromStream) {
			return checkMac(macSpec);
		} else {
			int mlen = macSpec.getSize();
			if (mlen == 0) return true;

			int origLimit = bb.limit();
	
			bb.limit(origLimit - mlen);
			byte[] definedMac = macSpec.compute(getContentType(), bb);
	
			if (mlen != definedMac.length) {
				throw new RuntimeException(strings[2]);
			}
	
			bb.position(origLimit - mlen);
			bb.limit(origLimit);
			byte[] receivedMac = new byte[mlen];
			try {
				bb.get(receivedMac);
			} finally {
				bb.rewind();
				bb.limit(origLimit - mlen);
			}
			return MessageDigest.isEqual(receivedMac, definedMac);
		}
	}

	ByteBuffer decryptRecord(CipherEngine cipher, ByteBuffer bb) 
			throws BadPaddingException
	{
		if (readFromStream) {
			decrypt(cipher);
			return emptyBuffer;
		} else {
			cipher.decrypt(bb);
			bb.rewind();
			return bb.slice();
		}
	}
	
	@Override
	void sendRecord(OutputStream stream, byte[] buffer, int offset, int length) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(length).put(buffer, offset, length).flip();
		connection.writer.queueData(bb);
	}
	
	
	/**
	 * Reads a record from the incoming ByteBuffer.  Application data
	 * records are returned as a slice of their payload; the buffer's
	 * position is moved past the record.  Any other record is read
	 * through the stream path and an empty buffer is returned.
	 */
	ByteBuffer readRecord(ByteBuffer bb) throws IOException {
		if (formatVerified && bb.get(bb.position()) == 23) {
			readFromStream = false;
	
			/* Save where we are and where we're gonna end */
			int pos = bb.position();
			int origLimit = bb.limit();
			
			ProtocolVersion version = ProtocolVersion.valueOf(bb.get(pos + 1), bb.get(pos + 2));
			if (version.value < ProtocolVersion.MIN.value || 
					version.major > ProtocolVersion.MAX.major) {
				    throw new SSLException(strings[1] + version);
			}
		    
	    	int recordEnd = parseHeaderLength(bb);
			assert(recordEnd > 0);
			
			if (debug != null && Debug.isOn(strings[4])) {
				try {
					HexDumpEncoder dump = new HexDumpEncoder();
					bb.limit(pos + recordEnd);
					ByteBuffer decrypted = bb.duplicate();
					System.out.println(strings[3] + recordEnd);
					dump.encodeBuffer(decrypted, System.out);
				} catch (IOException e) {
				}
			}
			
			bb.position(pos + 5);
			bb.limit(pos + recordEnd);
			ByteBuffer fragment = bb.slice();
			
			bb.position(bb.limit());
			bb.limit(origLimit);
			
			return fragment;
		} else {
			readFromStream = true;
			read(new RecordSource(bb), null);
			return emptyBuffer;
		}
	}
}
