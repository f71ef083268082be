package android.support.v8.util;

/**
 * Runtime exception signalling a missing property.
 */
public class NoSuchPropertyExceptionCompat extends RuntimeException {
    /** Constructor calling its parent with the given message. */
    public NoSuchPropertyExceptionCompat(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Kept fixed so serialized instances stay readable while this class is unchanged.
     */
    private static final long serialVersionUID = 1L;
}
