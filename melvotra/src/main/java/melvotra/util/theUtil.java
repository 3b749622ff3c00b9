package melvotra.util;

import java.lang.reflect.Array;
import java.util.List;

public class theUtil {
    /** The list's items in an array of the given item class */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(List<? extends T> list, Class<T> cls) {
        return list.toArray((T[])Array.newInstance(cls, list.size()));
    }
}
