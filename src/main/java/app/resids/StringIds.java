/*
 * A single int compile-time constant, inlined by the compiler wherever it is read.
 */
package app.resids;

public final class StringIds {

    public static final int stringFirst = 0x7f100000;
}
