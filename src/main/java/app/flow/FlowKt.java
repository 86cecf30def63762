package app.flow;

import java.util.Iterator;
import java.util.List;

import app.function.p_2;

import app.flow.d_2;
import app.flow.h_2;
import app.flow.j_2;
import app.flow.l_2;

/**
 * Each method only forwards to a helper in l_2, h_2 or j_2, so all behaviour lives in those
 * helpers.
 */
public final class FlowKt extends l_2 {
    public static d_2 asFlow(p_2 block) {
        return h_2.b(block);
    }

    public static d_2 asFlowFromIterator(Iterator iterator) {
        return j_2.c(iterator);
    }

    public static Iterable toIterable(d_2 sequence) {
        return l_2.e(sequence);
    }

    public static d_2 withCount(d_2 sequence, int count) {
        return l_2.f(sequence, count);
    }

    /**
     * The mask and extra arguments are handed to l_2.i unchanged, together with the separators and
     * count.
     */
    public static String joinWithDefaults(d_2 sequence, CharSequence part1, CharSequence part2, CharSequence part3,
            int count, CharSequence part4, r3.l_2 function, int mask, Object extra) {
        return l_2.i(sequence, part1, part2, part3, count, part4, function, mask, extra);
    }

    public static d_2 withFunction(d_2 sequence, r3.l_2 function) {
        return l_2.j(sequence, function);
    }

    public static List toList(d_2 sequence) {
        return l_2.l(sequence);
    }
}
