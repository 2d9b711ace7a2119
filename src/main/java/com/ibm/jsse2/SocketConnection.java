package com.ibm.jsse2;

/**
 * A connection over a socket. This project has none: an engine is never one.
 */
interface SocketConnection {
}
