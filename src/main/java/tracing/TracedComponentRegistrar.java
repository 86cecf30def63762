package tracing;

import tracing.c_2;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import p2.d_2;
import p2.e_2;
import p2.j_2;

/**
 * Wraps the factory of every named component so that its creation runs inside a trace section
 * labelled with the component's name.
 */
public class TracedComponentRegistrar implements j_2 {
  @Override
  public List<d_2<?>> a(ComponentRegistrar c) {
    List<d_2<?>> components = new ArrayList<>();
    for (d_2<?> component : c.getComponents()) {
      d_2<?> decorated;
      String componentName = component.g();
      // Components without a name pass through unchanged, since there is no label for a trace
      // section.
      if (componentName != null) {
        decorated = component.r(container -> createTraced(componentName, component, container));
      } else {
        decorated = component;
      }
      components.add(decorated);
    }

    return components;
  }

  private static <T> T createTraced(String component, d_2<T> binding, e_2 container) {
    try {
      // Placed inside the try so c_2.a() in finally runs even when c_2.b or the original factory
      // throws.
      c_2.b(component);
      return binding.f().a(container);
    } finally {
      c_2.a();
    }
  }
}
