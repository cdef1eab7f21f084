/*
 * Buffers bytes bound for a wrapped output stream in a byte array borrowed from an ArrayPool, and
 * passes them on when the array fills, on flush and on close. A write that arrives while the array
 * is empty and is at least its size goes straight through. Closing flushes, closes the wrapped
 * stream, then gives the array back to the pool.
 */
package com.bumptech.glide.load.n;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.IOException;
import java.io.OutputStream;

public final class c_2 extends OutputStream {
    private final OutputStream c;
    private int f;
    private byte[] d;
    private ArrayPool e;

    public c_2(
            OutputStream out, ArrayPool arrayPool) {
        // Uses a 65536-byte buffer unless the package-level constructor is given another size.
        this(out, arrayPool, 65536);
    }

    c_2(
            OutputStream out, ArrayPool arrayPool, int bufferSize) {
        this.c = out;
        this.e = arrayPool;
        d = arrayPool.get(bufferSize, byte[].class);
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    @Override
    public void write(byte[] bytes, int start, int requestedLength) throws IOException {
        int totalWritten = 0;
        do {
            int remaining = requestedLength - totalWritten;
            int newStart = start + totalWritten;
            // Example with a 65536-byte buffer holding 10 bytes and a 200000-byte write: the first
            // pass copies 65526 bytes and f() sends the full array on, then the remaining 134474
            // bytes pass directly.
            if (f == 0 && remaining >= d.length) {
                // Skip buffering.
                c.write(bytes, newStart, remaining);
                return;
            }
            int bytesToWrite = Math.min(remaining, d.length - f);
            System.arraycopy(bytes, newStart, d, f, bytesToWrite);
            f += bytesToWrite;
            totalWritten += bytesToWrite;

            f();
        } while (totalWritten < requestedLength);
    }

    @Override
    public void write(int oneByte) throws IOException {
        // The index stays below the array length because f() empties the array as soon as it
        // fills.
        d[f++] = (byte) oneByte;

        f();
    }

    @Override
    public void close() throws IOException {
        try {
            flush();
        } finally {
            c.close();
        }
        // The array goes back to the pool only after the wrapped stream has closed.
        j();
    }

    @Override
    public void flush() throws IOException {
        a();
        c.flush();
    }

    // Writes the buffer out once it is full.
    private void f() throws IOException {
        if (f == d.length) {
            a();
        }
    }

    // Writes any buffered bytes to the wrapped stream.
    private void a() throws IOException {
        if (f > 0) {
            c.write(d, 0, f);
            f = 0;
        }
    }

    // Returns the buffer to the pool.
    private void j() {
        if (d != null) {
            e.put(d);
            d = null;
        }
    }
}
