/*
 * Stand-in for the component registrar of a library not served here (Firebase components): a plain
 * stand-in with only the member the code calls.
 */
package com.google.firebase.components;

import java.util.List;

import p2.d_2;

public interface ComponentRegistrar {
    List<d_2<?>> getComponents();
}
