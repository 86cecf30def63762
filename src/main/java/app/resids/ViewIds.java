/*
 * Three int compile-time constants, inlined by the compiler wherever they are read.
 */
package app.resids;

public final class ViewIds {

    public static final int viewFirst = 0x7f0a0002;

    public static final int viewSecond = 0x7f0a0028;

    public static final int viewThird = 0x7f0a0034;
}
