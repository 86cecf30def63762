package app.core;

import app.function.NullaryFunction;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ObservedValues {
  /**
   * Create a value holder backed by the given function and return the holder.
   * 
   * @param mapper
   *          the function supplying the value
   * @return the value holder
   */
  
  public static Lazy toValueHolder(NullaryFunction mapper) {
    // Creation is left to LazyKt.lazy, and the holder comes back as a raw type.
    return LazyKt.lazy(mapper);
  }
}
