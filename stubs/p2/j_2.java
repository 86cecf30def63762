/*
 * Stand-in for the registrar processor of a library not served here (Firebase components): a plain
 * stand-in with only the member the code implements.
 */
package p2;

import com.google.firebase.components.ComponentRegistrar;

import java.util.List;

public interface j_2 {
    List<d_2<?>> a(ComponentRegistrar registrar);
}
