package com.ibm.jsse2;

/**
 * A record that is written to and then flushed to the network.
 */
interface RecordWriter {
}
