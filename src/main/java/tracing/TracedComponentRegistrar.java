package tracing;

import tracing.c_2;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the factory of every named component so that its creation runs inside a trace section
 * labelled with the component's name.
 */
public class TracedComponentRegistrar implements ComponentRegistrarProcessor {
  @Override
  public List<Component<?>> processRegistrar(ComponentRegistrar c) {
    List<Component<?>> components = new ArrayList<>();
    for (Component<?> component : c.getComponents()) {
      Component<?> decorated;
      String componentName = component.getName();
      // Components without a name pass through unchanged, since there is no label for a trace
      // section.
      if (componentName != null) {
        decorated = component.withFactory((ComponentFactory) container -> createTraced(componentName, component, container));
      } else {
        decorated = component;
      }
      components.add(decorated);
    }

    return components;
  }

  private static <T> T createTraced(String component, Component<T> binding, ComponentContainer container) {
    try {
      // Placed inside the try so c_2.a() in finally runs even when c_2.b or the original factory
      // throws.
      c_2.b(component);
      return binding.getFactory().create(container);
    } finally {
      c_2.a();
    }
  }
}
