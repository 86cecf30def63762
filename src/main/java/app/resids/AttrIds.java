/*
 * Four int compile-time constants, which the compiler inlines wherever they are read.
 */
package app.resids;

public final class AttrIds {

    public static final int attrFirst = 0x7f010022;

    public static final int attrSecond = 0x7f010023;

    public static final int attrThird = 0x7f010024;

    public static final int attrFourth = 0x7f010025;
}
