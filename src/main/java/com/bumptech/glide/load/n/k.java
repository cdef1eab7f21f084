package com.bumptech.glide.load.n;

import com.bumptech.glide.load.o.a0.b_2;
import com.bumptech.glide.load.q.d.w;

import java.io.InputStream;

/**
 * Wraps the input and marks its start, so every call to a() rewinds and rereads the same data.
 */
public final class k implements e_2<InputStream> {

  private final w a;

  public k(InputStream is, b_2 byteArrayPool) {
    a = new w(is, byteArrayPool);
    // Mark the start so the stream can be rewound within 5 MiB.
    a.mark(5242880);
  }

  @Override
  public void b() {
    a.j();
  }

  /**
   * Resets the buffered stream to its mark and returns it.
   */
  @Override
  public InputStream a() {
    a.reset();
    return a;
  }

  public void c() {
    a.f();
  }

  /**
   * Factory that wraps each InputStream in k using one shared byteArrayPool.
   */
  public static final class a_2 implements e_2.a_2<InputStream> {
    private final b_2 a;

    public a_2(b_2 byteArrayPool) {
      this.a = byteArrayPool;
    }

    @Override
    public Class<InputStream> a() {
      return InputStream.class;
    }

    @Override
    public e_2<InputStream> b(InputStream data) {
      return new k(data, a);
    }
  }
}
