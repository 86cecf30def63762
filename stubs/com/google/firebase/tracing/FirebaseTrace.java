/*
 * Stand-in for the trace helper of Firebase common (Firebase tracing): a plain stand-in with
 * only the members the code calls. It traces nothing; it only keeps the names of the open
 * sections.
 */
package com.google.firebase.tracing;

import java.util.ArrayDeque;
import java.util.Deque;

public final class FirebaseTrace {
    public static final Deque<String> openSections = new ArrayDeque<>();

    /** Opens a trace section with the given name. */
    public static void pushTrace(String name) {
        openSections.push(name);
    }

    /** Closes the last opened trace section. */
    public static void popTrace() {
        openSections.pop();
    }
}
