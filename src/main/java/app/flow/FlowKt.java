package app.flow;

import java.util.Iterator;
import java.util.List;

import app.function.Function1;
import app.function.Function2;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Each method only forwards to a helper in SequencesKt, so all behaviour lives in those helpers.
 */
public final class FlowKt {
    public static Sequence asFlow(Function2 block) {
        return SequencesKt.sequence(block::apply);
    }

    public static Sequence asFlowFromIterator(Iterator iterator) {
        return SequencesKt.asSequence(iterator);
    }

    public static Iterable toIterable(Sequence sequence) {
        return SequencesKt.asIterable(sequence);
    }

    public static Sequence withCount(Sequence sequence, int count) {
        return SequencesKt.take(sequence, count);
    }

    /**
     * Each bit in mask resets one argument to joinToString's default: 1 part1 to ", ", 2 part2 and
     * 4 part3 to "", 8 count to -1, 16 part4 to "...", 32 drops function. extra is not used.
     */
    public static String joinWithDefaults(Sequence sequence, CharSequence part1, CharSequence part2, CharSequence part3,
            int count, CharSequence part4, Function1 function, int mask, Object extra) {
        if ((mask & 1) != 0) {
            part1 = ", ";
        }
        if ((mask & 2) != 0) {
            part2 = "";
        }
        if ((mask & 4) != 0) {
            part3 = "";
        }
        if ((mask & 8) != 0) {
            count = -1;
        }
        if ((mask & 16) != 0) {
            part4 = "...";
        }
        if ((mask & 32) != 0) {
            function = null;
        }
        return SequencesKt.joinToString(sequence, part1, part2, part3, count, part4, function);
    }

    public static Sequence withFunction(Sequence sequence, Function1 function) {
        return SequencesKt.map(sequence, function);
    }

    public static List toList(Sequence sequence) {
        return SequencesKt.toList(sequence);
    }
}
