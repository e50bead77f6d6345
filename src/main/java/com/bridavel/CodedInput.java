/*
 * Abstract byte reader with a length limit; parseFrom wraps a slice of an array in a
 * ByteArrayReader limited to that slice and turns a ProtoParseException into
 * IllegalArgumentException, and two static helpers undo ZigZag encoding.
 */
package com.bridavel;

public abstract class CodedInput {
    public static CodedInput parseFrom(byte[] buf, int off, int len, boolean oneUse) {
        // the reader is not marked one-use
        ByteArrayReader reader = new ByteArrayReader(buf, off, len, false, null);
        try {
            reader.pushLimit(len);
            return reader;
        } catch (ProtoParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public abstract int pushLimit(int i) throws ProtoParseException;

    public abstract int getBytesUntilLimit();

    public CodedInput() {
    }

    public CodedInput(CodedInputAccessor accessor) {
        this();
    }

    public static int decodeZigZag32(int n) {
        // For example, 3 gives -1 ^ 1 = -2 and 4 gives 0 ^ 2 = 2.
        return (-(n & 1)) ^ (n >>> 1);
    }

    public static long decodeZigZag64(long n) {
        return (-(n & 1)) ^ (n >>> 1);
    }
}
