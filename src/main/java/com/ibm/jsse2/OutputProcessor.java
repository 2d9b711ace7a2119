/*
 * Creates one OutputRecord of content type 23, the type RecordBase names Application Data.
 */
package com.ibm.jsse2;

/**
 * The outbound side of an engine: the record its application data goes out in.
 */
final class OutputProcessor {

    final OutputRecord record = new OutputRecord((byte) 23);

    OutputProcessor(Connection connection) {
    }
}
