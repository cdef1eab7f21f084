package com.bumptech.glide.load.n;

import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the input and marks its start, so every call to rewindAndGet() rewinds and rereads the same data.
 */
public final class k implements DataRewinder<InputStream> {

  private final RecyclableBufferedInputStream a;

  public k(InputStream is, ArrayPool byteArrayPool) {
    a = new RecyclableBufferedInputStream(is, byteArrayPool);
    // Mark the start so the stream can be rewound within 5 MiB.
    a.mark(5242880);
  }

  @Override
  public void cleanup() {
    a.release();
  }

  /**
   * Resets the buffered stream to its mark and returns it.
   */
  @Override
  public InputStream rewindAndGet() throws IOException {
    a.reset();
    return a;
  }

  public void c() {
    a.fixMarkLimit();
  }

  /**
   * Factory that wraps each InputStream in k using one shared byteArrayPool.
   */
  public static final class a_2 implements DataRewinder.Factory<InputStream> {
    private final ArrayPool a;

    public a_2(ArrayPool byteArrayPool) {
      this.a = byteArrayPool;
    }

    @Override
    public Class<InputStream> getDataClass() {
      return InputStream.class;
    }

    @Override
    public DataRewinder<InputStream> build(InputStream data) {
      return new k(data, a);
    }
  }
}
