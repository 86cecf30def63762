/*
 * Stand-in for the component class of a library not served here (Firebase components): a plain
 * stand-in with only the members the code calls. It holds a name and a factory, nothing more.
 */
package p2;

public final class d_2<T> {
    /** The factory that creates a component's instance from the container. */
    public interface Factory<T> {
        T a(e_2 container);
    }

    private final String name;
    private final Factory<T> factory;

    public d_2(String name, Factory<T> factory) {
        this.name = name;
        this.factory = factory;
    }

    /** A component without a name that always gives the same instance. */
    public static <T> d_2<T> j(T instance, Class<T> type) {
        return new d_2<>(null, container -> instance);
    }

    /** The component's name, or null. */
    public String g() {
        return name;
    }

    /** The component's factory. */
    public Factory<T> f() {
        return factory;
    }

    /** The same component with another factory. */
    @SuppressWarnings("unchecked")
    public d_2<T> r(Factory<?> factory) {
        return new d_2<>(name, (Factory<T>) factory);
    }
}
