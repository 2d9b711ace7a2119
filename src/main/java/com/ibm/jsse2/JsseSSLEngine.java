/*
 * Runs a non-blocking TLS record engine over caller-supplied ByteBuffers. wrap either protects
 * application bytes through encryptData or drains handshake and alert output queued in netBuffer.
 * unwrap hands one inbound record to unwrapRecord, which decrypts it, checks its MAC and
 * dispatches by content type to the handshaker, the alert reader or a plaintext copy into the
 * caller's buffers. The integer state field, moved by wrap, unwrap, beginHandshake, fatal and the
 * shutdown methods, picks each path, and fatal records one SSLException that later calls rethrow.
 * Record writing is serialized on the private lock object, while most state changes hold the
 * engine monitor.
 */
package com.ibm.jsse2;

import com.ibm.compat.ByteBufferInputStream;
import com.ibm.compat.ByteBuffersInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.AccessControlContext;
import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

final class JsseSSLEngine extends ProtoSSLEngine {
    // The current SSLEngine state.
    private static final int         STATE_INITIAL               = 1;
    private static final int         STATE_HANDSHAKE_STARTED     = 2;
    private static final int         STATE_HANDSHAKE_IN_PROGRESS = 3;
    private static final int         STATE_OPEN                  = 4;
    private static final int         STATE_DATA_READY            = 5;
    private static final int         STATE_OUTBOUND_CLOSED       = 6;
    private static final int         STATE_CLOSING               = 7;
    /**
     * STATE_CLOSED must stay the highest value, because sendAlert treats any state at or above it
     * as closed and silently drops the alert.
     */
    private static final int         STATE_CLOSED                = 8;

    /**
     * These modes are kept in clientAuthMode and handed to each ServerHandshaker;
     * setNeedClientAuth and setWantClientAuth overwrite one another, so the last call wins and
     * passing false to either resets the mode to NONE even if the other was set.
     */
    static final byte                CLIENT_AUTH_NONE            = 0;
    static final byte                CLIENT_AUTH_WANT            = 1;
    static final byte                CLIENT_AUTH_NEED            = 2;
    /**
     * 16384 is 2^14, the largest plaintext fragment a TLS record may carry; encryptData never puts
     * more than this into one record, and getApplicationBufferSize reports it.
     */
    private static final int         APPLICATION_BUFFER_SIZE     = 16384;
    /**
     * 18432 is 16384 + 2048, the largest protected fragment TLS permits; it sizes netBuffer and is
     * what getPacketBufferSize reports to callers sizing their network buffers.
     */
    private static final int         PACKET_BUFFER_SIZE          = 18432;

    /**
     * peerHost and peerPort are set only by the two-argument constructor; the one-argument
     * constructor leaves them null and 0, and getPeerHost, getPeerPort, getHostName, getPortNumber
     * and getPeerAddress report those values as they are.
     */
    private String                   peerHost;
    private int                      peerPort;
    /**
     * Read and written through the synchronized getState and setState in some places, but many
     * methods assign it directly, so callers should not assume every transition happens under the
     * engine monitor.
     */
    private int                      state;
    // Set once an alert has been sent
    private boolean                  alertSent;
    // Set by a ChangeCipherSpec record until the next handshake record
    private boolean                  changeCipherPending;
    // Set once the inbound side has been closed
    private boolean                  inboundDone;
    // Set once the outbound side has been closed
    private boolean                  outboundDone;

    /**
     * Holds the first fatal error only; fatal rethrows this same instance on every later call, and
     * isClosed throws an SSLException wrapping it once the engine has left the open states.
     */
    private SSLException             fatalError;
    private byte                     clientAuthMode;

    /**
     * Starts as the default suite list; each new handshaker copies this reference in
     * initHandshaker, so a change takes effect at the next handshake unless the current handshaker
     * is still inactive.
     */
    private CipherSuiteList          enabledCipherSuites;
    private boolean                  enableSessionCreation       = true;
    private boolean                  serverMode;
    /**
     * Separate monitor that serializes record output in flushRecord and encryptData, so an alert
     * or handshake record and an application record are never written through the output path at
     * the same time.
     */
    private Object                   lock;
    /**
     * The read and write MAC and cipher start as the NULL specs, so records before a
     * ChangeCipherSpec pass unprotected; setReadCipher and setWriteCipher replace them with the
     * handshaker's keys.
     */
    private MacSpec                  readMac;
    private MacSpec                  writeMac;
    private CipherEngine             readCipher;
    private CipherEngine             writeCipher;
    private ConnectionContext        connectionContext;
    /**
     * Set when the handshaker has reported completion while output is still queued, or when wrap
     * saw completion before the peer's last flight; the next wrap that empties netBuffer then
     * reports HS_FINISHED and retires the handshaker. initHandshaker clears it.
     */
    private boolean                  handshakeFinished;
    private SessionImpl              session; // This may be a null session
    /**
     * Becomes null after each completed handshake, when finish has produced the session;
     * initHandshaker builds a new one for renegotiation or restart.
     */
    private Handshaker               handshaker;
    /**
     * Queue of outgoing protected bytes: flushRecord appends to it, wrap drains it into caller
     * buffers, and whether it is empty decides between HS_NEED_WRAP and finishing or closing.
     */
    private NetBuffer                netBuffer;
    private InputProcessor           inputProcessor;
    private OutputProcessor          outputProcessor;
    private ProtocolList             enabledProtocols;
    /**
     * Updated by setProtocolVersion; initHandshaker copies it into a handshaker built during
     * STATE_HANDSHAKE_IN_PROGRESS, so a renegotiation keeps the version already in use.
     */
    private ProtocolVersion          protocolVersion             = ProtocolVersion.DEFAULT;
    /**
     * Stays null unless setApplicationProtocol accepted a value for a SocketConnection.
     */
    private String                   applicationProtocol         = null;
    private final static Debug                debug;
    private final static String[]             messages;
    /**
     * Key table cycled by charsToString: character i of a message is combined with entry i modulo
     * the table length, five here.
     */
    private static final int[]       xorChar                     = {22, 79, 59, 66, 19};

    static {

        // Every message is decoded once, when the class loads; code throughout the class uses
        // these entries by fixed index, so the order of the assignments below must not change.
        final String[] _msgarray = new String[45];
        char[] _msgchar;

        _msgchar = xorChars("");
        _msgarray[0] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[1] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[2] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[3] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[4] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[5] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[6] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[7] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[8] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[9] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[10] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[11] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[12] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[13] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[14] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[15] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[16] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[17] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[18] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[19] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[20] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[21] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[22] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[23] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[24] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[25] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[26] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[27] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[28] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[29] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[30] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[31] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[32] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[33] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[34] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[35] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[36] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[37] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[38] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[39] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[40] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[41] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[42] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[43] = charsToString(_msgchar);

        _msgchar = xorChars("");
        _msgarray[44] = charsToString(_msgchar);

        // messages[2] is both the debug component name passed to Debug.getInstance and the key
        // every Debug.isOn check in this class uses, so debug output for this engine is switched
        // on or off as one unit.
        messages = _msgarray;
        debug = Debug.getInstance(messages[2],
            charsToString(xorChars("")));
    }

    /**
     * Builds an engine with no peer host or port; the engine starts in client mode because
     * serverMode defaults to false.
     */
    JsseSSLEngine(ConnectionContext context) {
        initialize(context);
    }

    /**
     * Creates an engine that reports the given peer host and port.
     * @param peerHost
     * @param peerPort
     */
    JsseSSLEngine(ConnectionContext context, String peerHost, int peerPort) {
        // Peer values are stored before initialize so they are already in place while the
        // handshaker is being built.
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        initialize(context);
    }

    /**
     * Sets whether the engine acts as client or server. This is only allowed
     * before the initial handshake has started.
     * @param clientMode true for client mode, false for server mode.
     * @throws java.lang.IllegalArgumentException if the initial handshake has
     *             started or the engine has left its initial state.
     */
    @Override
    public synchronized void setUseClientMode(boolean clientMode) {
        // Mode may only change in STATE_INITIAL while the handshaker is inactive; the handshaker
        // is rebuilt only if the mode actually flips, because a ServerHandshaker and a
        // ClientHandshaker are different types and calling twice with the same value keeps the
        // existing one.
        switch (state) {
            case STATE_INITIAL: // Before initial handshake has started.
                if (!handshaker.isActive()) {
                    if (this.serverMode != !clientMode) {
                        this.serverMode = !clientMode;
                        initHandshaker();
                    }
                } else {
                    throw new IllegalArgumentException(messages[43]);
                }
                break;
            default:
                // The current state number goes to the debug log before the rejection, which shows
                // which state refused the mode change.
                if (debug != null && Debug.isOn(messages[2])) {
                    debug.println(messages[42] + state);
                }
                throw new IllegalArgumentException(messages[44]);
        }
    }

    /**
     * Returns true when the SSLEngine is in an initial handshaking state. Note
     * that this method returns false during re-negotiation.
     * @return true if the SSLEngine is in its initial handshake state.
     */
    @Override
    public boolean isHandshaking() {
        return state == STATE_INITIAL;
    }

    /**
     * The order matters: initHandshaker runs last because it reads serverMode, clientAuthMode,
     * enabledCipherSuites, enableSessionCreation and state, all of which must already hold their
     * starting values.
     */
    private void initialize(ConnectionContext context) {
        connectionContext = context;
        enabledCipherSuites = CipherSuiteList.getDefault();
        enabledProtocols = new ProtocolList(context.protocols);
        session = SessionImpl.NULL_SESSION;
        state = STATE_INITIAL;
        this.readCipher = CipherEngine.NULL;
        this.readMac = MacSpec.NULL;
        this.writeCipher = CipherEngine.NULL;
        this.writeMac = MacSpec.NULL;

        this.lock = new Object();
        // netBuffer is sized to the packet buffer size, and the inherited writer field refers to
        // the same buffer, so output written through writer lands in the queue that wrap drains.
        netBuffer = new NetBuffer(getPacketBufferSize());
        writer = netBuffer;
        inputProcessor = new InputProcessor(this);
        outputProcessor = new OutputProcessor(this);
        initHandshaker();
    }

    private synchronized int getState() {
        return state;
    }

    /**
     * If a fatal error is recorded, isClosed throws the SSLException wrapping it before this
     * method gets to throw its own IOException.
     */
    public void ensureOpen() throws IOException {
        if (isClosed() || getState() == STATE_CLOSED) {
            throw new IOException(messages[40]);
        }
    }

    public void processRecord(RecordBase record) throws IOException {

    }

    public Object getLock() {
        return lock;
    }

    private synchronized void setState(int newState) {
        this.state = newState;
    }

    /**
     * Appends one record to netBuffer: the MAC is added over the plaintext before encryption, so
     * the order writeMac then encryptRecord must be kept; an empty record is skipped so no
     * zero-length record is ever queued.
     */
    public void flushRecord(OutputRecord record) throws IOException {

        synchronized (lock) {
            if (!record.isEmpty()) {
                record.writeMac(writeMac);
                record.encryptRecord(writeCipher);
                record.flushRecord(netBuffer);
            }
        }

    }

    /**
     * Returns false for INITIAL, HANDSHAKE_STARTED, HANDSHAKE_IN_PROGRESS and OPEN; for
     * DATA_READY, OUTBOUND_CLOSED, CLOSING and CLOSED it returns true, or throws an SSLException
     * wrapping fatalError when one is recorded.
     */
    public boolean isClosed() throws IOException {
        switch (getState()) {
            case STATE_INITIAL:
            case STATE_HANDSHAKE_STARTED:
            case STATE_HANDSHAKE_IN_PROGRESS:
            case STATE_OPEN:
                return false;
            default:
                if (this.fatalError != null) {
                    IOException e = new SSLException(messages[41]
                                                             + this.fatalError);
                    e.initCause(fatalError);
                    throw e;
                } else {
                    return true;
                }
        }
    }

    /**
     * Reads one record from the inbound buffers and processes it according to
     * its content type.
     * 
     * @param record
     * @param inBuf
     * @param outBuf
     * @throws java.io.IOException
     */
    private ProtoSSLEngineResult unwrapRecord(RecordBase record,
                                              ByteBuffer[] inBuf,
                                              ByteBuffer[] outBuf) throws IOException {
        // Original input positions are saved first so every failure that the caller is meant to
        // retry can rewind the input buffers; the bytes consumed are later computed as the sum of
        // position changes.
        InputStream is;
        int[] origPos;
        ProtoSSLEngineResult.Status status = null;
        int plainBytesProduced = 0;
        int available = 0;

        // Total free output space, used by isOverflow before decrypting; for example, output
        // buffers with 100 and 50 bytes remaining give 150.
        for (int i = 0; i < outBuf.length; i++) {
            available += outBuf[i].remaining();
        }

        // A single input buffer gets the simpler stream; several buffers are read as one
        // continuous stream, with one saved position per buffer.
        if (inBuf.length == 1) {
            is = new ByteBufferInputStream(inBuf[0]);
            origPos = new int[] { inBuf[0].position() };
        } else {
            is = new ByteBuffersInputStream(inBuf);
            origPos = new int[inBuf.length];
            for (int i = 0; i < inBuf.length; i++) {
                origPos[i] = inBuf[i].position();
            }
        }

        // In STATE_CLOSED no record is read, so the result reports zero bytes consumed and
        // produced.
        if (getState() != STATE_CLOSED) {
            try {
                record.setPlaintext(false);
                // Marks the record as holding protected bytes and reads the next record from the
                // stream, which advances the input buffers' positions.
                record.decryptRecord(is, netBuffer);

            } catch (SSLHandshakeException ssl) {
                // we want this error propagated.
                if (!netBuffer.isEmpty())
                    {
                    shutdownInput(false);
                    throw ssl;
                }

                fatalWithCause((byte) 10, ssl);
            } catch (SSLException ex) {
                // A BufferUnderflowException cause means the record is incomplete: all input
                // positions are rewound and BUFFER_UNDERFLOW with zero counts tells the caller to
                // read more bytes and call again with the same data.
                Throwable cause = ex.getCause();
                if (cause instanceof BufferUnderflowException) {
                    for (int i = 0; i < inBuf.length; i++) {
                        inBuf[i].position(origPos[i]);
                    }
                    return new ProtoSSLEngineResult(
                                                        ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW,
                                                        0, 0);
                }

                // fatalWithCause always ends in a throw, so control never continues past a failed
                // decryptRecord.
                fatalWithCause((byte) 10, ex);
            } catch (EOFException ex) {
                // End of input before a complete record gives a handshake exception while still in
                // STATE_INITIAL and a protocol exception afterwards; no alert is sent and the
                // state is left unchanged.
                boolean handshaking = (getState() <= STATE_INITIAL);
                SSLException ssle;
                if (handshaking) {
                    ssle = new SSLHandshakeException(messages[26]);
                } else {
                    ssle = new SSLProtocolException(messages[25]);
                }
                throw ssle;

            }

            // Check the buffer we were given.

            if (record.isOverflow(available, readMac)) {
                // The input is rewound before the overflow is reported; unwrap turns an
                // IOException caused by BufferOverflowException into a BUFFER_OVERFLOW result, so
                // the caller can enlarge the output and retry with the same record.
                for (int i = 0; i < inBuf.length; i++) {
                    inBuf[i].position(origPos[i]);
                }
                throw (IOException) new IOException()
                    .initCause(new BufferOverflowException());
            }

            try {
                // Uses the current read cipher, which is still CipherEngine.NULL until a
                // ChangeCipherSpec has installed the handshaker's keys.
                record.decryptWith(readCipher); // decrypt
            } catch (BadPaddingException bpe) {
                fatal((byte) 20, messages[24], bpe);
            }

            // A MAC failure is fatal; handshake records (type 22) are reported with alert
            // description 40 and every other content type with 20.
            if (!record.checkMac(readMac)) {
                if (record.getContentType() == 22) {
                    fatalWithMessage((byte) 40, messages[23]);
                } else {
                    fatalWithMessage((byte) 20, messages[22]);
                }
            }

            // The dispatch holds the engine monitor so its state changes do not interleave with
            // the synchronized setters and getters.
            synchronized (this) {
                switch (record.getContentType()) {
                    case 20: // change cipher spec
                        // Since && binds tighter than ||, the record is rejected when the state is
                        // neither INITIAL nor HANDSHAKE_IN_PROGRESS, or when it does not hold
                        // exactly one byte of value 1; record.read() runs only after available()
                        // has returned 1.
                        if (state != STATE_INITIAL
                            && state != STATE_HANDSHAKE_IN_PROGRESS
                            || record.available() != 1
                            || record.read() != 1) {
                            fatalWithMessage((byte) 10, messages[20] + state);
                        }

                        // Inbound keys switch at once; changeCipherPending then makes any
                        // application data before the next handshake record fail, and
                        // HS_NEED_UNWRAP asks for the peer's next handshake message.
                        setReadCipher();
                        changeCipherPending = true;
                        status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                        break;

                    case 21: { // alert
                        if (debug != null && Debug.isOn(messages[2])) {

                            debug.println(messages[21]);

                        }
                        // readAlert consumes the two alert bytes and returns CLOSED,
                        // HS_NEED_UNWRAP or throws through fatal.
                        status = readAlert(record);
                    }
                        break;

                    case 22: // handshake

                        // process handshaker states
                        if (state == STATE_OPEN || state == STATE_HANDSHAKE_STARTED) {
                            state = STATE_HANDSHAKE_IN_PROGRESS;
                            initHandshaker();

                        }
                        // A handshake record ends the window opened by a ChangeCipherSpec, so
                        // application data is accepted again.
                        changeCipherPending = false;

                        handshaker.processHandshake(record);

                        // When the handshake completes but output is still queued, completion is
                        // postponed: handshakeFinished is set and HS_NEED_WRAP is returned, and
                        // the wrap that empties netBuffer finishes it instead.
                        status = handshaker.nextStatus();
                        if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
                            if (!netBuffer.isEmpty()) {
                                this.handshakeFinished = true;
                                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                            }
                        }
                        if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
                            // With nothing left to send, the handshake completes here: the new
                            // session replaces the old one, the handshaker is dropped and
                            // STATE_HANDSHAKE_STARTED waits for the first application data to move
                            // to STATE_OPEN.
                            session = handshaker.finish();
                            handshaker = null;
                            state = STATE_HANDSHAKE_STARTED;
                        }
                        break;

                    case 23: // application data

                        // determine state...
                        if (state == STATE_HANDSHAKE_STARTED) {
                            state = STATE_OPEN;
                        } else if (state != STATE_OPEN
                                   && state != STATE_HANDSHAKE_IN_PROGRESS
                                   && state != STATE_OUTBOUND_CLOSED
                                   && state != STATE_CLOSING) {
                            throw new SSLProtocolException(messages[19]
                                                                        + state);
                        }

                        if (changeCipherPending) {
                            throw new SSLProtocolException(messages[18]);
                        }

                        // From here the record is read as plaintext; available() gives the number
                        // of decrypted bytes that still have to be delivered.
                        record.setPlaintext(true);
                        int bytesProduced = record.available();

                        if (outBuf.length == 1) {
                            //check to make sure that the buffer has space for the data.
                            if (outBuf[0].remaining() < bytesProduced) {
                                for (int i = 0; i < inBuf.length; i++) {
                                    inBuf[i].position(origPos[i]);
                                }
                                throw (IOException) new IOException()
                                    .initCause(new BufferOverflowException());
                            }

                            int startPosition = outBuf[0].position();

                            // A heap buffer is filled directly in its backing array, which leaves
                            // its position unchanged; a direct buffer is filled through a
                            // temporary array with put, which advances its position.
                            if (!outBuf[0].isDirect()) {

                                record.read(outBuf[0].array(), startPosition +
                                            outBuf[0].arrayOffset(),
                                                bytesProduced);

                            } else { // direct buffer
                                byte[] tmpbuffer = new byte[record.available()];
                                record.read(tmpbuffer, 0, tmpbuffer.length);
                                outBuf[0].put(tmpbuffer, 0, tmpbuffer.length);
                            }
                            
                            // Both paths end with the same view: with start position 10 and 100
                            // new bytes, the limit becomes 110 and the position 10, so the caller
                            // sees exactly the new plaintext between position and limit.
                            outBuf[0].limit(startPosition + bytesProduced);
                            outBuf[0].position(startPosition);
                            status = ProtoSSLEngineResult.Status.OK;
                            plainBytesProduced = bytesProduced;

                        } else {
                            //check to make sure that the buffer has space for the data.
                            int avaBytes = 0;
                            boolean directByteBuffer = false;
                            for (int i = 0; i < outBuf.length; i++) {
                                avaBytes = avaBytes + outBuf[i].remaining();
                            }

                            if (avaBytes < bytesProduced) {
                                for (int i = 0; i < inBuf.length; i++) {
                                    inBuf[i].position(origPos[i]);
                                }
                                throw (IOException) new IOException()
                                    .initCause(new BufferOverflowException());

                            }
                            //check for a direct buffer
                            for (int i = 0; i < outBuf.length; i++) {
                                directByteBuffer = outBuf[i].isDirect();
                                if (directByteBuffer) {
                                    break;
                                }

                            }

                            int[] outBufferStartPos = new int[outBuf.length];
                            for (int i = 0; i < outBuf.length; i++) {
                                outBufferStartPos[i] = outBuf[i].position();
                            }
                            int bytesNeeded = bytesProduced;

                            if (!directByteBuffer) { //non direct

                                // Buffers are filled in order up to their remaining space until
                                // bytesNeeded reaches 0, and later buffers get limit equal to
                                // position, an empty view; for example, 300 bytes into two buffers
                                // with 200 remaining each gives 200 and 100 bytes.
                                for (int i = 0; i < outBuf.length; i++) {
                                    outBufferStartPos[i] = outBuf[i].position();

                                    int bytesToRead = outBuf[i].remaining();
                                    if (bytesToRead > bytesNeeded)
                                        bytesToRead = bytesNeeded;

                                    if (bytesNeeded > 0) {
                                        // Read into the buffer

                                        record.read(outBuf[i].array(),
                                                outBufferStartPos[i] +
                                                outBuf[i].arrayOffset(),
                                                                    bytesToRead);

                                        // fix the limit based on the amount of data

                                        outBuf[i].limit(outBufferStartPos[i] +
                                                        bytesToRead);
                                        outBuf[i].position(outBufferStartPos[i]);
                                        bytesNeeded -= bytesToRead;
                                    } else
                                        outBuf[i].limit(outBuf[i].position());
                                }
                            } else {
                                // direct buffer. Need temp buffer
                                byte[] tmpbuffer = new byte[record.available()];
                                record.read(tmpbuffer, 0, tmpbuffer.length);

                                int tmpbufferpos = 0;
                                for (int i = 0; i < outBuf.length; i++) {
                                    // Need to see how much we need to copy
                                    int remaining = outBuf[i].remaining();
                                    outBufferStartPos[i] = outBuf[i].position();
                                    if (tmpbuffer.length - tmpbufferpos < remaining) {
                                        remaining = tmpbuffer.length
                                                    - tmpbufferpos;
                                    }
                                    outBuf[i].put(tmpbuffer, tmpbufferpos,
                                        remaining);
                                    tmpbufferpos += remaining;
                                    // fix the limit based on the amount of data
                                    outBuf[i].limit(outBuf[i].position());
                                    outBuf[i].position(outBufferStartPos[i]);
                                }

                            }
                            status = ProtoSSLEngineResult.Status.OK;
                            plainBytesProduced = bytesProduced;

                        }

                        break;

                    default:
                        break;
                }
            }
        }

        // Consumption is measured from position changes across all input buffers, so a record
        // spread over two buffers is counted in full; a 37-byte record read from position 0 gives
        // 37.
        int inputConsumed = 0;
        for (int i = 0; i < inBuf.length; i++)
            inputConsumed += inBuf[i].position() - origPos[i];

        return new ProtoSSLEngineResult(status, inputConsumed,
            plainBytesProduced);
    }

    public InputProcessor getReader() {
        return inputProcessor;
    }

    /**
     * Builds a fresh handshaker matching the current mode; only a server handshaker receives
     * clientAuthMode.
     */
    private void initHandshaker() {
        if (serverMode)
            {
            handshaker = new ServerHandshaker(this, connectionContext, enabledProtocols, clientAuthMode);
            }
        else
            {
            handshaker = new ClientHandshaker(this, connectionContext, enabledProtocols);
            }

        // Every new handshaker is given the engine's current suites and session-creation setting,
        // so values set while no handshaker was idle take effect here.
        handshaker.started = true;
        handshaker.enabledSuites = enabledCipherSuites;
        handshaker.setSessionCreation(enableSessionCreation);

        // The negotiated version is pinned only when the handshaker is built during
        // STATE_HANDSHAKE_IN_PROGRESS, which is the renegotiation case.
        if (state == STATE_HANDSHAKE_IN_PROGRESS)
            {
            handshaker.connectionState.protocolState.setNegotiatedVersion(protocolVersion);
            }
        handshakeFinished = false;
    }

    /**
     * Starts the handshake for the current state if the handshaker is not yet
     * active.
     */
    private synchronized void prepareHandshake() throws IOException {
        // INITIAL continues to the start check, HANDSHAKE_IN_PROGRESS returns because a handshake
        // is already under way, OPEN builds a new handshaker first, and every other state throws a
        // SocketException.
        switch (state) {
            case STATE_INITIAL:
                break;
            case STATE_HANDSHAKE_IN_PROGRESS:
                return;
            case STATE_OPEN:
                initHandshaker();
                break;
            default:
                throw new SocketException(messages[39]);
        }

        // A client handshaker is started whenever it is inactive; a server handshaker is started
        // and its output flushed only outside STATE_INITIAL.
        if (!handshaker.isActive()) {
            if (handshaker instanceof ClientHandshaker) {
                handshaker.start();
            } else {
                // a server only starts on its own after the initial state
                if (state != STATE_INITIAL) {
                    handshaker.start();
                    handshaker.output.flush();
                }
            }
        }
    }

    /**
     * Send a warning alert to the peer.
     */
    public void sendWarning(byte description) throws IOException {
        // Level 1 marks the alert as a warning; fatal uses level 2.
        sendAlert((byte) 1, description);
    }

    /**
     * Never returns normally: fatal always ends by throwing.
     */
    public synchronized void fatalWithMessage(byte description, String message)
        throws SSLException {
        fatal(description, message, null);
    }

    /**
     * Never returns normally: fatal always ends by throwing.
     */
    public synchronized void fatalWithCause(byte description, Throwable cause) 
    throws SSLException {
        fatal(description, null, cause);
    }

    /**
     * Invalidates the session, sends a fatal alert the first time and always
     * throws the recorded fatal error.
     */
    public synchronized void fatal(byte description,
                                   String message,
                                   Throwable throwable) throws SSLException {

        // The session is invalidated on every call, before anything else, including repeated fatal
        // calls.
        session.invalidate();

        // Only the first fatal error shuts input and sends an alert; shutdownInput leaves the
        // state below STATE_CLOSED, so sendAlert still queues the alert, and if sending fails with
        // nothing queued the engine closes at once.
        if (fatalError == null) {

            shutdownInput(false);

            try {
                sendAlert((byte) 2, description);
            } catch (IOException ioe) {
                if (netBuffer.isEmpty()) {
                    closeEngine();
                }
            }
            // An SSLException cause is kept as is; anything else is wrapped by Alerts.create
            // together with the description and message.
            if (throwable instanceof SSLException) {
                fatalError = (SSLException) throwable;
            } else {
                fatalError = Alerts.create(description, throwable, message);
            }
        } else {
            // On a later call the engine is closed and the first recorded error is thrown again;
            // readAlert relies on this by setting fatalError before calling fatalWithMessage, so
            // no alert is sent back to a peer that sent a fatal alert.
            closeEngine();
        }
        throw fatalError;
    }

    /**
     * Closes both sides without sending alerts; each shutdown is a no-op if its side is already
     * done, and the state is then forced to STATE_CLOSED over whatever they set.
     */
    void closeEngine() {
        if (debug != null && Debug.isOn(messages[2])) {
            debug.println(messages[33]);
        }
            shutdownInput(false);            
            shutdownOutput(false);           
            state = STATE_CLOSED;
    }    

    /**
     * Builds a two-byte record of content type 21 and sends it through flushRecord, so it is
     * protected with the current write keys and only queued in netBuffer; a later wrap must drain
     * it to the peer.
     */
    private void sendAlert(byte level, byte description) throws IOException {
        if (state >= STATE_CLOSED)
            return;

        OutputRecord or = new OutputRecord((byte) 21);
        boolean useDebug = debug != null && Debug.isOn(messages[2]);
        if (useDebug) {

            // Debug lines are printed while holding System.out, so the several pieces of one alert
            // line are not interleaved with output from other threads.
            synchronized (System.out) {
                debug.println(getCurrentThreadName() + messages[5] + protocolVersion + messages[3]);
                if (level == 2) {
                    System.out.print(messages[0]);
                } else if (level == 1) {
                    System.out.print(messages[7]);
                } else {
                    System.out.print(messages[6]
                                             + (level & 0xff) + messages[4]);
                }
                System.out.println(messages[1] + Alerts.describe(description));
            }
        }
        or.write(level);
        or.write(description);
        try{
        flushRecord(or);
        }catch(IOException ioException){
                        
            if (useDebug) {
                debug.println(messages[8] + ioException);
            }
            throw ioException;
        }
        // Set only after the record was queued; shutdownInput and shutdownOutput check it so that
        // a close alert is not sent after another alert.
        alertSent = true;
    }

    /**
     * The inbound keys can only change in INITIAL or HANDSHAKE_IN_PROGRESS; cipher and MAC are
     * taken from the handshaker, and a GeneralSecurityException is wrapped in an SSLException.
     */
    private void setReadCipher() throws SSLException {
        if (state != STATE_INITIAL
            && state != STATE_HANDSHAKE_IN_PROGRESS) {
            throw new SSLProtocolException(messages[38]);
        }

        try {

            readCipher = handshaker.getReadCipher();
            readMac = handshaker.getReadMac();

        } catch (GeneralSecurityException gse) {

            throw (SSLException) new SSLException(messages[37])
                .initCause(gse);

        }
    }

    /**
     * Same rules as setReadCipher for the outbound side; records written by flushRecord and
     * encryptData afterwards use the new write keys.
     */
    public void setWriteCipher() throws SSLException {
        if (state != STATE_INITIAL
            && state != STATE_HANDSHAKE_IN_PROGRESS) {
            throw new SSLProtocolException(messages[38]);
        }

        try {

            writeCipher = handshaker.getWriteCipher();
            writeMac = handshaker.getWriteMac();

        } catch (GeneralSecurityException gse) {

            throw (SSLException) new SSLException(messages[37])
                .initCause(gse);

        }
    }


    /**
     * The version is also set on the output record, so every record written after this call
     * carries it.
     */
    public synchronized void setProtocolVersion(ProtocolVersion version) {
        protocolVersion = version;
        this.outputProcessor.record.setVersion(version);
    }

    @Override
    public SSLSession getSession() {
        // Returns SessionImpl.NULL_SESSION until a handshake finishes, and the last finished
        // session after that.
        synchronized (this) {
            return session;
        }
    }

    @Override
    public synchronized void setNeedClientAuth(boolean b) {
        // Setting need replaces any want setting, and passing false clears client authentication
        // entirely.
        clientAuthMode = b ? JsseSSLEngine.CLIENT_AUTH_NEED
                : JsseSSLEngine.CLIENT_AUTH_NONE;
        // An active server handshaker keeps its setting; the new mode applies to the next
        // handshaker built by initHandshaker.
        if (handshaker instanceof ServerHandshaker) {
            if (!handshaker.isActive()) {
                ((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
            }
        }
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == JsseSSLEngine.CLIENT_AUTH_NEED;
    }

    @Override
    public synchronized void setWantClientAuth(boolean b) {
        // Setting want replaces any need setting, and passing false clears client authentication
        // entirely.
        clientAuthMode = b ? JsseSSLEngine.CLIENT_AUTH_WANT
                : JsseSSLEngine.CLIENT_AUTH_NONE;
        if (handshaker instanceof ServerHandshaker) {
            if (!handshaker.isActive()) {

                ((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
            }
        }
    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == JsseSSLEngine.CLIENT_AUTH_WANT;
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return !this.serverMode;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // CipherSuiteList.init is called before the supported list is read.
        CipherSuiteList.init();
        return CipherSuiteList.supported().names();
    }

    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        // A fresh list is stored; the handshaker is updated only if it exists and is not active,
        // otherwise the next initHandshaker copies the list.
        enabledCipherSuites = new CipherSuiteList(suites);
        if (handshaker != null && !handshaker.isActive()) {
            handshaker.enabledSuites = enabledCipherSuites;
        }

    }

    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return enabledCipherSuites.names();
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolList.supported().getNames();
    }

    @Override
    public synchronized void setEnabledProtocols(String protocols[]) {
        // Same rule as for cipher suites: an active handshaker keeps the protocols it started
        // with.
        enabledProtocols = new ProtocolList(protocols);
        if (handshaker != null && !handshaker.isActive()) {

            handshaker.setProtocols(enabledProtocols);
        }
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols.getNames();
    }

    private static String getCurrentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * After a completed handshake the engine moves to HANDSHAKE_IN_PROGRESS and builds a
     * handshaker without starting it; the next wrap finds it inactive and starts it through
     * restartHandshake. Closed states throw, and every other state returns unchanged.
     */
    @Override
    public void beginHandshake() {
        switch (state) {

            case STATE_HANDSHAKE_STARTED:
            case STATE_OPEN:
                state = STATE_HANDSHAKE_IN_PROGRESS;
                initHandshaker();
                return;

            case STATE_OUTBOUND_CLOSED:
            case STATE_CLOSING:
            case STATE_CLOSED:
                throw new IllegalStateException(messages[17]);

            default:
                return;
        }

    }

    /**
     * Wraps the plaintext in "byteBuffer" into a record placed in
     * "encryptBuffer", or produces pending handshake and alert data.
     */
    @Override
    public ProtoSSLEngineResult wrap(ByteBuffer byteBuffer,
                                     ByteBuffer encryptBuffer) throws SSLException,
        ReadOnlyBufferException {

        // Only a non-null source moves the state: the first application data after a handshake
        // turns HANDSHAKE_STARTED into OPEN, while data in INITIAL is refused.
        if (byteBuffer != null) {
            if (state == STATE_HANDSHAKE_STARTED) {
                state = STATE_OPEN;
            } else if (state == STATE_INITIAL) {
                throw new SSLProtocolException(messages[9]);
            }
        }

        // The output buffer is checked before any state is examined, so a null or read-only buffer
        // fails without changing the engine.
        if (encryptBuffer == null) {
            throw new NullPointerException();
        }

        if (encryptBuffer.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }

        ProtoSSLEngineResult sslResult = null;
        int bytesProduced = 0;
        ProtoSSLEngineResult.Status status = null;
        switch (state) {

            // Data reaches this branch only in HANDSHAKE_IN_PROGRESS, because data in INITIAL
            // already threw above, so application data is still sent during a renegotiation.
            case STATE_INITIAL:
            case STATE_HANDSHAKE_IN_PROGRESS:
                if (byteBuffer != null) {
                    try {
                        sslResult = encryptData(new ByteBuffer[] { byteBuffer },
                            new ByteBuffer[] { encryptBuffer });
                    } catch (BufferOverflowException ex) {
                        if (Debug.isOn(messages[2])) {
                            Debug.print(Debug.TRACE, messages[15] + ex.toString());
                            ex.printStackTrace();
                        }

                        sslResult = new ProtoSSLEngineResult(
                                ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    break;

                }

                // With an active handshaker and output queued, the queue is drained first;
                // HS_NEED_WRAP is returned while bytes remain, and a failure caused by
                // BufferOverflowException returns BUFFER_OVERFLOW with nothing produced.
                if (handshaker != null && handshaker.isActive()) {
                    if (!netBuffer.isEmpty()) {
                        // we still have data to transmit from the handshake
                        try {
                            bytesProduced = netBuffer.drain(encryptBuffer);
                        } catch (IOException ioException) {
                            if (Debug.isOn(messages[2])) {
                                Debug.print(Debug.TRACE, messages[11] + ioException.toString());
                                ioException.printStackTrace();
                            }
                            if (ioException.getCause() instanceof BufferOverflowException) {
                                return new ProtoSSLEngineResult(
                                    ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            }
                            handleException(ioException);
                        }
                        if (!netBuffer.isEmpty()) {
                            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        } else if (handshakeFinished) {
                            status = ProtoSSLEngineResult.Status.HS_FINISHED;
                            session = handshaker.finish();
                            handshaker = null;
                            state = STATE_HANDSHAKE_STARTED;
                        } else {
                            try {
                                // If the handshaker reports completion before the peer's final
                                // messages were read, completion is noted and HS_NEED_UNWRAP
                                // returned, so a later wrap finishes the handshake.
                                status = handshaker.nextStatus();
                                if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
                                    handshakeFinished = true;
                                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                                }
                            } catch (IOException ioException) {
                                if (Debug.isOn(messages[2])) {
                                    Debug.print(Debug.TRACE, messages[10] + ioException.toString());
                                    ioException.printStackTrace();
                                }
                                // handleException never returns normally, so no result is built
                                // after a failed status query.
                                handleException(ioException);
                            }
                        }
                        sslResult = new ProtoSSLEngineResult(status, 0,
                            bytesProduced);
                        break;
                    }
                    try {
                        // With nothing queued, continueStatus may generate more handshake output
                        // into netBuffer, which is drained right away; completion with bytes left
                        // over is turned into HS_NEED_WRAP and postponed.
                        status = handshaker.continueStatus();
                        bytesProduced = netBuffer.drain(encryptBuffer);
                        if (status == ProtoSSLEngineResult.Status.HS_FINISHED
                            && !netBuffer.isEmpty()) {
                            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                            handshakeFinished = true;
                        }
                    } catch (IOException ioException) {
                        if (Debug.isOn(messages[2])) {
                            Debug.print(Debug.TRACE, messages[16] + ioException.toString());
                            ioException.printStackTrace();
                        }
                        if (ioException.getCause() instanceof BufferOverflowException) {
                            return new ProtoSSLEngineResult(
                                ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        }
                        handleException(ioException);
                    }
                    sslResult = new ProtoSSLEngineResult(status, 0,
                        bytesProduced);
                    break;
                }

                // With no handshaker or an inactive one, restartHandshake builds a new one and
                // starts it (a server only outside INITIAL); whatever it queued is drained and
                // HS_NEED_UNWRAP returned, which is how the first wrap of a fresh client sends its
                // opening message.
                try {
                    restartHandshake();
                    bytesProduced = netBuffer.drain(encryptBuffer);
                    sslResult = new ProtoSSLEngineResult(
                                                         ProtoSSLEngineResult.Status.HS_NEED_UNWRAP,
                                                         0, bytesProduced);
                } catch (IOException ioException) {
                    if (Debug.isOn(messages[2])) {
                        Debug.print(Debug.TRACE, messages[13] + ioException.toString());
                        ioException.printStackTrace();
                    }

                    if (ioException.getCause() instanceof BufferOverflowException){
                        sslResult = new ProtoSSLEngineResult(
                                                             ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        break;
                    }
                    handleException(ioException);
                }
                break;

            // Reached only with a null source, since a non-null one already moved the state to
            // OPEN; nothing is produced.
            case STATE_HANDSHAKE_STARTED:
                sslResult = new ProtoSSLEngineResult(
                    ProtoSSLEngineResult.Status.OK, 0, 0);
                break;

            case STATE_OPEN:
                try {
                    sslResult = encryptData(new ByteBuffer[] { byteBuffer },
                        new ByteBuffer[] { encryptBuffer });
                } catch (BufferOverflowException ex) {
                    sslResult = new ProtoSSLEngineResult(
                        ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;

            // Data can still be encrypted here only while outboundDone is false, which is the case
            // when this state came from shutdownInput rather than closeOutbound.
            case STATE_OUTBOUND_CLOSED:

                if (!this.outboundDone && byteBuffer != null
                    && byteBuffer.remaining() != 0) {

                    try {
                        sslResult = encryptData(new ByteBuffer[] { byteBuffer },
                            new ByteBuffer[] { encryptBuffer });
                    } catch (BufferOverflowException ex) {
                        if (Debug.isOn(messages[2])) {
                            Debug.print(Debug.TRACE, messages[14] + ex.toString());
                            ex.printStackTrace();
                        }
                        sslResult = new ProtoSSLEngineResult(
                            ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }

                    break;
                }
                // fall through
            case STATE_CLOSING:
                // Drains queued output such as a close alert; HS_NEED_WRAP is returned while bytes
                // remain, and once the queue is empty the engine closes and CLOSED is returned.
                if (!netBuffer.isEmpty()) {
                    try {
                        bytesProduced = netBuffer.drain(encryptBuffer);
                    } catch (IOException ex) {
                        if (Debug.isOn(messages[2])) {
                            Debug.print(Debug.TRACE, messages[12] + ex.toString());
                            ex.printStackTrace();
                        }

                        if (ex.getCause() instanceof BufferOverflowException) {
                            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        }
                        // Any drain failure other than lack of space closes the engine before the
                        // wrapped SSLException is thrown.
                        this.closeEngine();

                        SSLException sslException = new SSLException(ex
                            .toString());
                        sslException.initCause(ex);
                        throw sslException;

                    }
                    if (!netBuffer.isEmpty()) {
                        status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    } else {
                        this.closeEngine();
                        status = ProtoSSLEngineResult.Status.CLOSED;
                    }
                    sslResult = new ProtoSSLEngineResult(status, 0,
                        bytesProduced);

                } else {
                    this.closeEngine();
                    sslResult = new ProtoSSLEngineResult(
                                                         ProtoSSLEngineResult.Status.CLOSED,
                                                         0, 0);
                }

                break;

            case STATE_CLOSED:
                sslResult = new ProtoSSLEngineResult(
                    ProtoSSLEngineResult.Status.CLOSED, 0, 0);
                break;

            default:
                break;
        }

        return sslResult;

    }

    /**
     * Wraps the plaintext in "byteBuffer" into records placed in
     * "encryptBuffer", or produces pending handshake and alert data.
     */
    @Override
    public ProtoSSLEngineResult wrap(ByteBuffer[] byteBuffer,
                                     ByteBuffer[] encryptBuffer) throws SSLException,
        ReadOnlyBufferException {

        // dataToWrap is true if any non-null buffer has bytes remaining; a null array, an empty
        // array or all-empty buffers take the handshake or close path instead.
        ByteBuffer[] sources = byteBuffer;
        boolean dataToWrap = false;
        if (byteBuffer != null && byteBuffer.length > 0) {
            for (int i = 0; i < byteBuffer.length; i++) {
                if (byteBuffer[i] != null && byteBuffer[i].hasRemaining()) {
                    dataToWrap = true;
                    break;
                }
            }
        }

        if (dataToWrap) {
            // null entries are left out of the buffers to wrap
            int count = 0;
            // Nulls are packed out of a copy; j-- undoes the loop's j++ for a null, so for [a,
            // null, b] a goes to slot 0 and b to slot 1.
            for (int i = 0; i < byteBuffer.length; i++) {
                if (byteBuffer[i] != null) {
                    count++;
                }
            }
            if (count < byteBuffer.length) {
                sources = new ByteBuffer[count];
                for (int i = 0, j = 0; i < byteBuffer.length; i++, j++) {
                    if (byteBuffer[i] != null) {
                        sources[j] = byteBuffer[i];
                    } else {
                        j--;
                    }

                }

            }

            // Same state move as in the single-buffer wrap, applied only when there is data.
            if (state == STATE_HANDSHAKE_STARTED) {
                state = STATE_OPEN;
            } else if (state == STATE_INITIAL) {
                throw new SSLProtocolException(messages[9]);
            }
        }

        // Every output buffer is checked before any work; a null array, an empty array or a null
        // element raises NullPointerException, and a read-only one ReadOnlyBufferException.
        if (encryptBuffer == null || encryptBuffer.length == 0) {
            throw new NullPointerException();
        }

        for (int i = 0; i < encryptBuffer.length; i++) {
            if (encryptBuffer[i] == null) {
                throw new NullPointerException();

            }
            if (encryptBuffer[i].isReadOnly()) {
                throw new ReadOnlyBufferException();
            }
        }

        ProtoSSLEngineResult sslResult = null;
        int bytesProduced = 0;
        ProtoSSLEngineResult.Status status = null;
        switch (state) {

            // Same handshake logic as the single-buffer wrap, draining into all output buffers.
            case STATE_INITIAL:
            case STATE_HANDSHAKE_IN_PROGRESS:
                if (dataToWrap) {
                    try {
                        sslResult = encryptData(sources,
                            encryptBuffer);
                    } catch (BufferOverflowException ex) {
                        if (Debug.isOn(messages[2])) {
                            Debug.print(Debug.TRACE, messages[15] + ex.toString());
                            ex.printStackTrace();
                        }

                        sslResult = new ProtoSSLEngineResult(
                            ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    break;
                }

                if (handshaker != null && handshaker.isActive()) {
                    if (!netBuffer.isEmpty()) {
                        // we still have data to transmit from the handshake
                        try {
                            bytesProduced = netBuffer.drain(encryptBuffer);
                        } catch (IOException ioException) {
                            if (Debug.isOn(messages[2])) {
                                Debug.print(Debug.TRACE, messages[11] + ioException.toString());
                                ioException.printStackTrace();
                            }
                            if (ioException.getCause() instanceof BufferOverflowException) {
                                return new ProtoSSLEngineResult(
                                    ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            }
                            handleException(ioException);
                        }
                        if (!netBuffer.isEmpty()) {
                            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        } else if (handshakeFinished) {
                            status = ProtoSSLEngineResult.Status.HS_FINISHED;
                            session = handshaker.finish();
                            handshaker = null;
                            state = STATE_HANDSHAKE_STARTED;
                        } else {
                            try {
                                status = handshaker.nextStatus();
                                if (status == ProtoSSLEngineResult.Status.HS_FINISHED) {
                                    handshakeFinished = true;
                                    status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                                }
                            } catch (IOException ioException) {
                                if (Debug.isOn(messages[2])) {
                                    Debug.print(Debug.TRACE, messages[10] + ioException.toString());
                                    ioException.printStackTrace();
                                }
                                handleException(ioException);
                            }
                        }
                        sslResult = new ProtoSSLEngineResult(status, 0,
                            bytesProduced);
                        break;
                    }
                    try {
                        status = handshaker.continueStatus();
                        bytesProduced = netBuffer.drain(encryptBuffer);
                        if (status == ProtoSSLEngineResult.Status.HS_FINISHED
                            && !netBuffer.isEmpty()) {
                            status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                            handshakeFinished = true;
                        }
                    } catch (IOException ioException) {
                        if (Debug.isOn(messages[2])) {
                            Debug.print(Debug.TRACE, messages[16] + ioException.toString());
                            ioException.printStackTrace();
                        }
                        if (ioException.getCause() instanceof BufferOverflowException) {
                            return new ProtoSSLEngineResult(
                                ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        }
                        handleException(ioException);
                    }
                    sslResult = new ProtoSSLEngineResult(status, 0,
                        bytesProduced);
                    break;
                }

                try {
                    restartHandshake();

                    bytesProduced = netBuffer.drain(encryptBuffer);
                    sslResult = new ProtoSSLEngineResult(
                                                         ProtoSSLEngineResult.Status.HS_NEED_UNWRAP,
                                                         0, bytesProduced);

                } catch (IOException ioException) {
                    if (Debug.isOn(messages[2])) {
                        Debug.print(Debug.TRACE, messages[13] + ioException.toString());
                        ioException.printStackTrace();
                    }

                    if (ioException.getCause() instanceof BufferOverflowException){
                        sslResult = new ProtoSSLEngineResult(
                                                             ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        break;
                    }
                    handleException(ioException);

                }
                break;

            // Unlike the single-buffer wrap, OPEN without data returns OK with zero counts instead
            // of calling encryptData, and HANDSHAKE_STARTED with data was already moved to OPEN
            // above.
            case STATE_HANDSHAKE_STARTED:
            case STATE_OPEN:
                if (dataToWrap) {
                    try {
                        sslResult = encryptData(sources,
                            encryptBuffer);
                    } catch (BufferOverflowException ex) {
                        if (Debug.isOn(messages[2])) {
                            Debug.print(Debug.TRACE, messages[14] + ex.toString());
                            ex.printStackTrace();
                        }

                        sslResult = new ProtoSSLEngineResult(
                            ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    break;
                }
                sslResult = new ProtoSSLEngineResult(
                    ProtoSSLEngineResult.Status.OK, 0, 0);
                break;

            // As in the single-buffer wrap, data is still encrypted only while outboundDone is
            // false, otherwise the queued output is drained.
            case STATE_OUTBOUND_CLOSED:

                if (!this.outboundDone && dataToWrap) {

                    try {
                        sslResult = encryptData(sources,
                            encryptBuffer);
                    } catch (BufferOverflowException ex) {
                        if (Debug.isOn(messages[2])) {
                            Debug.print(Debug.TRACE, messages[12] + ex.toString());
                            ex.printStackTrace();
                        }
                        sslResult = new ProtoSSLEngineResult(
                            ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }

                    break;
                }
                // fall through
            case STATE_CLOSING:
                if (!netBuffer.isEmpty()) {
                    try {
                        bytesProduced = netBuffer.drain(encryptBuffer);
                    } catch (IOException ex) {
                        if (Debug.isOn(messages[2])) {
                            Debug.print(Debug.TRACE, messages[32] + ex.toString());
                            ex.printStackTrace();
                        }
                        if(ex.getCause()instanceof  BufferOverflowException){
                       return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                     }
                        this.closeEngine();

                        SSLException sslException = new SSLException(ex
                            .toString());
                        sslException.initCause(ex);
                        throw sslException;

                    }
                    if (!netBuffer.isEmpty()) {
                        status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    } else {
                        this.closeEngine();
                        status = ProtoSSLEngineResult.Status.CLOSED;
                    }
                    sslResult = new ProtoSSLEngineResult(status, 0,
                        bytesProduced);

                } else {
                    this.closeEngine();
                    sslResult = new ProtoSSLEngineResult(
                                                         ProtoSSLEngineResult.Status.CLOSED,
                                                         0, 0);
                }

                break;

            case STATE_CLOSED:
                sslResult = new ProtoSSLEngineResult(
                    ProtoSSLEngineResult.Status.CLOSED, 0, 0);
                break;

            default:
                break;
        }

        return sslResult;
    }

    /**
     * Unwraps the record in "byteBuffer" into "decryptBuffer".
     */
    @Override
    public ProtoSSLEngineResult unwrap(ByteBuffer byteBuffer,
                                       ByteBuffer decryptBuffer) throws SSLException,
        ReadOnlyBufferException {

        ProtoSSLEngineResult sslResult = null;

        // In the half-closed states, input with bytes left goes on to normal unwrapping while
        // inboundDone is false; otherwise queued output makes the caller wrap first, and only an
        // empty queue closes the engine and returns CLOSED.
        switch (state) {

            case STATE_OUTBOUND_CLOSED:
            case STATE_CLOSING:
                // remaining inbound data is still unwrapped below
                if (!inboundDone && byteBuffer != null && byteBuffer.remaining() != 0) {
                    break;
                }

                if (!netBuffer.isEmpty()) {
                    return new ProtoSSLEngineResult(
                                                        ProtoSSLEngineResult.Status.HS_NEED_WRAP,
                                                        0, 0);
                }
                this.closeEngine();

                 return new ProtoSSLEngineResult(
                                                    ProtoSSLEngineResult.Status.CLOSED,
                                                    0, 0);
            case STATE_CLOSED:
                return new ProtoSSLEngineResult(
                                                    ProtoSSLEngineResult.Status.CLOSED,
                                                    0, 0);
            default:
                break;
        }

        // With no input, any state other than INITIAL reports BUFFER_UNDERFLOW; in INITIAL queued
        // output asks for a wrap, and otherwise the handshaker decides the next status.
        if (byteBuffer == null || byteBuffer.remaining() == 0) {
            if (state != STATE_INITIAL) {
                return new ProtoSSLEngineResult(
                                                    ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW,
                                                    0, 0);
            }
            if (!netBuffer.isEmpty()) {
                return new ProtoSSLEngineResult(
                                                    ProtoSSLEngineResult.Status.HS_NEED_WRAP,
                                                    0, 0);
            }
            try {
                return new ProtoSSLEngineResult(handshaker.nextStatus(), 0, 0);
            } catch (IOException ioException) {
                if (Debug.isOn(messages[2])) {
                    Debug.print(Debug.TRACE, messages[36] + ioException.toString());
                    ioException.printStackTrace();
                }

                // handleException always throws, so this path never falls through to unwrapRecord.
                handleException(ioException);
            }
        }

        if (decryptBuffer != null && decryptBuffer.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }

        try {

            if (Debug.isOn(messages[2])) {
                Debug.println(Debug.TRACE, messages[35]);
            }

            // The input processor's record object is reused for every call; unwrapRecord receives
            // the buffers wrapped as one-element arrays.
            sslResult = unwrapRecord(inputProcessor.record,
                new ByteBuffer[] { byteBuffer }, new ByteBuffer[] { decryptBuffer });

        } catch (IOException ioException) {
            if (Debug.isOn(messages[2])) {
                Debug.print(Debug.TRACE, messages[34] + ioException.toString());
                ioException.printStackTrace();
            }

            // unwrapRecord has already rewound the input, so BUFFER_OVERFLOW lets the caller retry
            // the same record with more output space; other failures go to handleException, which
            // throws.
            if (ioException.getCause() instanceof BufferOverflowException) {
                sslResult = new ProtoSSLEngineResult(
                                                     ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,
                                                     0, 0);
                return sslResult;
            }
            handleException(ioException);

        }

        return sslResult;
    }

    /**
     * Unwraps the record in "byteBuffer" into "decryptBuffer".
     */
    @Override
    public ProtoSSLEngineResult unwrap(ByteBuffer[] byteBuffer,
                                       ByteBuffer[] decryptBuffer) throws SSLException,
        ReadOnlyBufferException {

        ProtoSSLEngineResult sslResult = null;
        // inBuf stays the caller's array unless nulls have to be packed out, using the same j--
        // technique as the array wrap.
        ByteBuffer[] inBuf = byteBuffer;
        boolean dataToRead = false;

        if (byteBuffer != null && byteBuffer.length != 0) {
            for (int i = 0; i < byteBuffer.length; i++) {
                if (byteBuffer[i] != null && byteBuffer[i].remaining() != 0) {
                    dataToRead = true;
                    break;
                }
            }

            // null entries are left out of the buffers to read
            if (dataToRead) {
                int count = 0;
                for (int i = 0; i < byteBuffer.length; i++) {
                    if (byteBuffer[i] != null) {
                        count++;
                    }
                }
                if (count < byteBuffer.length) {
                    inBuf = new ByteBuffer[count];
                    for (int i = 0, j = 0; i < byteBuffer.length; i++, j++) {
                        if (byteBuffer[i] != null) {
                            inBuf[j] = byteBuffer[i];
                        } else {
                            j--;
                        }

                    }
                }

            }
        }

        // Same closing-state handling as the single-buffer unwrap, with dataToRead standing for
        // input that has bytes left.
        switch (state) {

            case STATE_OUTBOUND_CLOSED:
            case STATE_CLOSING:
                // remaining inbound data is still unwrapped below
                if (!inboundDone && dataToRead) {
                    break;
                }

                if (!netBuffer.isEmpty()) {
                    return new ProtoSSLEngineResult(
                        ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
                }
                this.closeEngine();

                return new ProtoSSLEngineResult(
                                                    ProtoSSLEngineResult.Status.CLOSED,
                                                    0, 0);
            case STATE_CLOSED:
                return new ProtoSSLEngineResult(
                                                    ProtoSSLEngineResult.Status.CLOSED,
                                                    0, 0);
            default:
                break;

        }

        // Same no-input handling as the single-buffer unwrap: BUFFER_UNDERFLOW outside INITIAL,
        // HS_NEED_WRAP when output is queued, otherwise the handshaker's next status.
        if (!dataToRead) {
            if (state != STATE_INITIAL) {
                return new ProtoSSLEngineResult(
                    ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
            }
            if (!netBuffer.isEmpty()) {
                return new ProtoSSLEngineResult(
                    ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            }
            try {
                return new ProtoSSLEngineResult(handshaker.nextStatus(), 0, 0);
            } catch (IOException ioException) {
                if (Debug.isOn(messages[2])) {
                    Debug.print(Debug.TRACE, messages[36] + ioException.toString());
                    ioException.printStackTrace();
                }
                handleException(ioException);
            }
        }

        // Each output buffer is checked for read-only before unwrapRecord can write into it.
        if (decryptBuffer != null) {
            for (int i = 0; i < decryptBuffer.length; i++) {

                if (decryptBuffer[i].isReadOnly()) {
                    throw new ReadOnlyBufferException();
                }
            }
        }

        try {

            if (Debug.isOn(messages[2])) {
                Debug.println(Debug.TRACE, messages[35]);
            }

            sslResult = unwrapRecord(inputProcessor.record, inBuf, decryptBuffer);

        } catch (IOException ioException) {
            if (Debug.isOn(messages[2])) {
                Debug.print(Debug.TRACE, messages[34] + ioException.toString());
                ioException.printStackTrace();
            }

            // As in the single-buffer unwrap, the rewound input lets the caller retry after
            // enlarging the output buffers.
            if (ioException.getCause() instanceof BufferOverflowException) {
                sslResult = new ProtoSSLEngineResult(
                                                     ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0,
                                                     0);
                return sslResult;
            }
            handleException(ioException);

        }

        return sslResult;
    }

    @Override
    public Runnable getDelegatedTask() {
            // Returns null between handshakes, when the handshaker has been dropped.
            if (handshaker != null) {
                    return handshaker.getTask();
                    }
                    return null;        
    }

    /**
     * A new handshaker is always built here, replacing any current one; a client is started
     * immediately, while a server is started and flushed only outside STATE_INITIAL, because
     * during the initial handshake it waits for the peer.
     */
    private void restartHandshake() throws IOException {
        initHandshaker();
        if (handshaker instanceof ClientHandshaker) {

            handshaker.start();

        } else {

            // a server only starts on its own after the initial state
            if (state != STATE_INITIAL) {

                handshaker.start();
                handshaker.output.flush();
            }
        }
    }

    @Override
    public String getPeerHost() {
        
        return peerHost;
    }

    @Override
    public int getPeerPort() {
        
        return peerPort;
    }
    
    @Override
    public boolean isInboundDone(){
        // Set by shutdownInput, which closeInbound, fatal, closeEngine and abort all reach.
        return inboundDone;
    }

    @Override
    public boolean isOutboundDone(){
        
        // Returns true only in STATE_CLOSED and sets outboundDone as a side effect; after
        // closeOutbound it stays false until a wrap or unwrap has drained the queue and closed the
        // engine.
        if (state == STATE_CLOSED){
            outboundDone = true;
            return true;    
        }
        return false;
    }
    
    @Override
    public void closeOutbound() {
        // Queues a warning alert with description 0, the same close_notify value readAlert checks
        // for, unless an alert was already sent; a later wrap must drain it.
        shutdownOutput(true);
    }

    private void shutdownOutput(boolean sendAlert) {
        
        // Runs only once; before any handshake the state goes straight to CLOSING, otherwise to
        // OUTBOUND_CLOSED, and a failure to queue the close alert is ignored.
        if (!outboundDone) {
        if (state == STATE_INITIAL){
            state = STATE_CLOSING; 
        }else{
        state = STATE_OUTBOUND_CLOSED;
        }
        outboundDone =true;
        if (sendAlert & !alertSent){
            try {
                sendAlert((byte) 1, (byte) 0);
            } catch (IOException e) {
            }
        }}
    }
    
    @Override
    public void closeInbound() {
        shutdownInput(true);
        
    }
    
    private void shutdownInput(boolean sendAlert) {
        // Runs only once and uses the same transitions as shutdownOutput, but leaves outboundDone
        // false, so wrap in STATE_OUTBOUND_CLOSED can still encrypt application data.
        if (!inboundDone) {
            if (state == STATE_INITIAL) {
                state = STATE_CLOSING;
            } else {
                state = STATE_OUTBOUND_CLOSED;
            }
            inboundDone = true;
            if (sendAlert & !alertSent){
                try {
                    sendAlert((byte) 1, (byte) 0);
                } catch (IOException e) {
                }
            }
        }
    }
    
    @Override
    public synchronized void setEnableSessionCreation(boolean enableSessionCreation) {
        this.enableSessionCreation = enableSessionCreation;        
        // An active handshaker keeps its current session-creation setting; the new value applies
        // from the next initHandshaker.
        if (handshaker != null && !handshaker.isActive()) {
            handshaker.setSessionCreation(this.enableSessionCreation);
        }
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }
    

    @Override
    public int getPacketBufferSize(){
        return PACKET_BUFFER_SIZE;
    }
    
    @Override
    public int getApplicationBufferSize(){
        return APPLICATION_BUFFER_SIZE;
    }


    private ProtoSSLEngineResult.Status readAlert(RecordBase record)
        throws IOException {
        ProtoSSLEngineResult.Status status = null;

        // Both bytes are read as signed bytes; a missing description byte reads as -1, and a real
        // description byte 0xFF also casts to -1, so both are treated as a short alert.
        byte level = (byte) record.read();
        byte description = (byte) record.read();

        if (description == -1) { // check for short message
            fatalWithMessage((byte) 47, messages[31]);
        }

        if (debug != null && Debug.isOn(messages[2])) {
            synchronized (System.out) {
                debug.print(getCurrentThreadName());
                System.out.print(messages[30] + protocolVersion + messages[3]);
                if (level == 2) {
                    System.out.print(messages[0]);
                } else if (level == 1) {
                    System.out.print(messages[7]);
                } else {
                    System.out.print(messages[29]
                                             + (level & 0xff) + messages[4]);
                }

                System.out.println(Alerts.describe(description));
            }
        }

        // For a warning, close_notify (0) before the initial handshake has finished is fatal;
        // afterwards it closes the engine. Other warnings go to the handshaker, and HS_NEED_UNWRAP
        // asks for more input.
        if (level == 1) {
            if (description == 0) {
                // close_notify from the peer
                if (state == STATE_INITIAL) {
                    fatalWithMessage((byte) 10, messages[28]);
                } else {
                    closeEngine();
                    status = ProtoSSLEngineResult.Status.CLOSED;
                }
            } else {
                if (handshaker != null) {
                    handshaker.processAlert(description);
                }

                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
            }

        } else {
            // Any level other than warning is fatal; recording the peer's alert first makes fatal
            // see an existing error, so it closes the engine and rethrows that error without
            // sending an alert back.
            String s = messages[27]
                                      + Alerts.describe(description);

            if (fatalError == null) {
                fatalError = Alerts.create(description, s);
            }
            fatalWithMessage((byte) 10, s);
        }

        return status;
    }
    
    /**
     * @param b
     * @throws java.io.IOException
     */
    public void flushPending(boolean b) throws IOException {

    }
    
    public String getHostName() {
        return getPeerHost();
    }

    public int getPortNumber() {
        return getPeerPort();
    }

    public int getReadTimeout() {
        return -1;
    }
    
    /**
     * Closes both sides at once without queuing any alert.
     */
    public void abort() {
         closeEngine();
    }

    public String getPeerAddress() {
        try {
            // With the one-argument constructor peerHost is null, and InetAddress.getByName(null)
            // resolves to a loopback address; an unknown host gives null.
            return InetAddress.getByName(getHostName()).getHostAddress();
        } catch (UnknownHostException e) {

        }
        return null;
    }
    
    public synchronized boolean setApplicationProtocol(String proto) {
        // The protocol is stored only when the connection context's socket is a SocketConnection;
        // the return value tells whether it was accepted.
        if (connectionContext.getSocket() instanceof SocketConnection) {
            applicationProtocol = proto;
            return true;
        }
        return false;
    }

    public synchronized String getApplicationProtocol() {
        return applicationProtocol;
    }
    
    /**
     * Turns the exception into a fatal alert, or rethrows it as an
     * SSLException once the engine is closing.
     * @param e
     */
    public void handleException(Exception e) throws SSLException {

        // Once the engine is closing, no alert is sent; the exception is only wrapped in an
        // SSLException.
        if (state == STATE_OUTBOUND_CLOSED
                || state == STATE_CLOSING
                || state == STATE_CLOSED) {
            SSLException sslException = new SSLException(e.toString());
            sslException.initCause(e);
            throw sslException;
        }

        boolean sslException = e instanceof SSLException;
        // A plain IOException becomes fatal alert 10; the SSLException that fatal throws is caught
        // here and rethrown with the original exception's text and the fatal error as its cause.
        if (!sslException && e instanceof IOException) {
            try {
                fatalWithCause((byte) 10, e);
            } catch (IOException ioe) {
                SSLException se = new SSLException(e.toString());
                se.initCause(ioe);
                throw se;
            }
        }

        // An SSLException gets description 10 and anything else, such as a runtime exception, 80;
        // this method never returns normally.
        byte alert = sslException ? (byte) 10 : (byte) 80;

        fatalWithCause(alert, e);
    }

    /**
     * Encrypts the data in "sources" into one record and copies it into
     * "encryptBuffer".
     * 
     * @param sources
     * @param encryptBuffer
     * @return
     * @throws SSLException
     */

    private ProtoSSLEngineResult encryptData(ByteBuffer[] sources,
                                             ByteBuffer[] encryptBuffer) throws SSLException {

        // Source positions are saved so a failure can rewind the caller's data; encryptAvailable
        // is the total free space across all output buffers.
        int processedLength = 0;
        int netBytes = 0;
        // keep track of the initial position
        int[] origPos = new int[sources.length];
        for (int i = 0; i < sources.length; i++) {
            origPos[i] = sources[i].position();
        }

        int encryptAvailable = 0;

        for (int i = 0; i < encryptBuffer.length; i++) {
            encryptAvailable += encryptBuffer[i].remaining();

        }
        
        try {

            ByteBuffer source;

            int amount;

            synchronized (lock) {
                // At most APPLICATION_BUFFER_SIZE bytes in total go into one record: with two
                // sources of 10000 bytes, the first gives 10000 and the second 6384, leaving 3616
                // for the next call, and any further source contributes 0.
                for (int idx = 0; idx < sources.length; idx++) {
                    source = sources[idx];
                    // Do not exceed the application buffer size; the rest
                    // is left for the next call.
                    amount = Math.min(source.remaining(),
                        APPLICATION_BUFFER_SIZE - processedLength);
                    processedLength+= amount;

                // Array-backed sources are copied straight from the backing array and their
                // position advanced by hand; other sources are copied through a temporary array,
                // where get advances the position.
                if (source.hasArray()) {
                    outputProcessor.record
                        .write(
                               source.array(),
                               source.position()
                                   + source.arrayOffset(), amount);
                    source.position(source.position() + amount);
                } else {
                    byte[] tmp = new byte[amount];
                    source.get(tmp, 0, tmp.length);
                    outputProcessor.record.write(tmp);
                }
                }

               // When fitsInRecord returns true for the available space and current protections,
               // the partly built record is discarded and a BufferOverflowException is thrown,
               // which the handler below turns into a rewound source and BUFFER_OVERFLOW.
               if (outputProcessor.record.fitsInRecord(encryptAvailable, writeMac, writeCipher)) {
                    // Not enough room in the output buffers.
                    outputProcessor.record.reset();
                    throw new BufferOverflowException();
                }
                // MAC before encryption, as in flushRecord; copyTo returns how many protected
                // bytes went into the caller's buffers.
                outputProcessor.record.writeMac(writeMac);
                outputProcessor.record.encryptRecord(writeCipher);
                netBytes = outputProcessor.record.copyTo(encryptBuffer);

            }

        } catch (IOException ioException) {

            handleException(ioException);

            // reset buffer
            for (int i = 0; i < sources.length; i++) {
                sources[i].position(origPos[i]);
            }

        } catch (RuntimeException runException) {

            // reset buffer
            for (int i = 0; i < sources.length; i++) {
                // Sources are rewound before BUFFER_OVERFLOW is returned, so the caller can retry
                // with the same data and larger output buffers; other runtime exceptions go to
                // handleException, which throws with description 80.
                sources[i].position(origPos[i]);
            }
            if (runException instanceof BufferOverflowException) {
                return new ProtoSSLEngineResult(
                                                    ProtoSSLEngineResult.Status.BUFFER_OVERFLOW,
                                                    0, 0);
            }
            handleException(runException);

        }

        // Consumed is the plaintext taken from the sources and produced the protected bytes
        // written to the output buffers.
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK,
            processedLength, netBytes);
    }
    
    public AccessControlContext getAccessControlContext(){
        return null;
    }
    
    /**
     * Only a one-character string is changed, its single character combined with 0x13; every
     * longer or empty string is returned as its plain character array.
     */
    private static char[] xorChars(String s) {
        char[] ac = s.toCharArray();
        if (ac.length < 2) {
            if (ac.length != 0) {
                ac[0] ^= 0x13;
                return ac;
            }
        }
        return ac;
    }
    
    /**
     * Combines each character in place with the key entry at index i modulo the table length, then
     * interns the result so each distinct message text is one shared instance.
     */
    private static String charsToString(char[] array) {
        int i = 0;
        while (i < array.length) {
            array[i] = (char) (array[i] ^ xorChar[i % xorChar.length]);
            i++;
        }
        return new String(array).intern();
    }
}
