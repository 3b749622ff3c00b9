package melvotra.util;

import java.io.Serializable;

/** Values kept under typed keys */
public interface IPropertySet {
    /** A key whose values are of type T. Keys with the same name are the same key. */
    final class Prop<T> implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String d_name;

        public Prop(String name) {
            d_name = name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Prop && ((Prop<?>)o).d_name.equals(d_name);
        }

        @Override
        public int hashCode() {
            return d_name.hashCode();
        }

        @Override
        public String toString() {
            return d_name;
        }
    }

    <T> T get(Prop<T> prop);

    <T> void set(Prop<T> prop, T value);
}
