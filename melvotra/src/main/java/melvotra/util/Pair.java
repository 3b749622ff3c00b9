/*
 * Holds two values in public final fields, serializable when both values are.
 */
package melvotra.util;

import java.io.Serializable;

/** Two values */
public class Pair<V1, V2> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final V1 v1;
    public final V2 v2;

    public Pair(V1 v1, V2 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }
}
