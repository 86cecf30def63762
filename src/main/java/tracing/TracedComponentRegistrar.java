package tracing;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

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
      // Placed inside the try so popTrace() in finally runs even when pushTrace or the original
      // factory throws.
      FirebaseTrace.pushTrace(component);
      return binding.getFactory().create(container);
    } finally {
      FirebaseTrace.popTrace();
    }
  }
}
