/*
 * Creates the single RecordBase that inbound records are read into, one per processor.
 */
package com.ibm.jsse2;

/**
 * The inbound side of an engine: the record it reads into.
 */
final class InputProcessor {

    final RecordBase record = new RecordBase();

    InputProcessor(Connection connection) {
    }
}
