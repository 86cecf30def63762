/*
 * Builds a Kotlin Pair holding the two given values in order.
 */
package app.core;

import kotlin.Pair;

public final class PairFactory {
  public static final <A, B> Pair<A, B> of(A a, B b) {
    return new Pair<A, B>(a, b);
  }
}
