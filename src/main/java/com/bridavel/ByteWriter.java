/*
 * Abstract sink that receives a slice of a byte array.
 */
package com.bridavel;

import java.io.IOException;

public abstract class ByteWriter {
    public abstract void write(byte[] buffer, int offset, int length) throws IOException;
}
