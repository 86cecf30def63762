package app.core;

import app.function.NullaryFunction;

public final class ObservedValues extends BaseValues {
  /**
   * Create a value holder backed by the given function and return the holder.
   * 
   * @param mapper
   *          the function supplying the value
   * @return the value holder
   */
  
  public static ValueHolder toValueHolder(NullaryFunction mapper) {
    // Creation is left to ValueFactory, and the holder comes back as a raw type.
    return ValueFactory.create(mapper);
  }
}
