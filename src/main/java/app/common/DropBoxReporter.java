package app.common;

/** Checks used before an exception is reported. */
public final class DropBoxReporter {

    private DropBoxReporter() {
    }

    /** Throws NullPointerException when {@code value} is null. */
    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
