package app.util;

import java.lang.reflect.Array;
import java.util.Arrays;

public final class ArrayUtils {

    /**
     * All arguments must be arrays of the same type. Each argument must have the exact same type as the first one.
     */
    public static <T> T[] concatArrays(T[]... arrays) {
        if (arrays.length == 0)
            return (T[]) Array.newInstance(arrays.getClass().getComponentType().getComponentType(), 0);

        // A very large total overflows int and makes copyOf throw NegativeArraySizeException. A
        // null array among the arguments throws NullPointerException.
        int totalLength = 0;
        for (int i = 0; i < arrays.length; i++)
            totalLength += arrays[i].length;

        T[] result = Arrays.copyOf(arrays[0], totalLength); // keeps the first array's elements and runtime type
        int pos = arrays[0].length; // position in target array

        for (int i = 1; i < arrays.length; i++) {
            T[] a = arrays[i];
            // Throws ArrayStoreException if an element does not fit the first array's runtime
            // type. Example: {a,b} and {c} give length 3, and the copy starts at pos 2.
            System.arraycopy(a, 0, result, pos, a.length);
            pos += a.length;
        }

        return result;
    }
}
