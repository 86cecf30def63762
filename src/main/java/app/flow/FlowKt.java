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
     * Each bit in mask resets one argument to joinToString's default: 1 separator to ", ", 2 prefix
     * and 4 postfix to "", 8 limit to -1, 16 truncated to "...", 32 drops transform. extra is not
     * used.
     */
    public static String joinWithDefaults(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix,
            int limit, CharSequence truncated, Function1 transform, int mask, Object extra) {
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 2) != 0) {
            prefix = "";
        }
        if ((mask & 4) != 0) {
            postfix = "";
        }
        if ((mask & 8) != 0) {
            limit = -1;
        }
        if ((mask & 16) != 0) {
            truncated = "...";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        return SequencesKt.joinToString(sequence, separator, prefix, postfix, limit, truncated, transform);
    }

    public static Sequence withFunction(Sequence sequence, Function1 function) {
        return SequencesKt.map(sequence, function);
    }

    public static List toList(Sequence sequence) {
        return SequencesKt.toList(sequence);
    }
}
