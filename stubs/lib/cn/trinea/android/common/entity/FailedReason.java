// Stand-in for trinea android-common's FailedReason: a small replacement written from this app's
// callers; not the original library.
package cn.trinea.android.common.entity;

/**
 * Why an image could not be got: a failure type and the error behind it.
 */
public class FailedReason {

    public enum FailedType {
        /** Network or file error. */
        ERROR_IO,
        /** Not enough memory to decode the image. */
        ERROR_OUT_OF_MEMORY,
        /** Anything else, e.g. data that is not an image. */
        ERROR_UNKNOWN
    }

    private final FailedType failedType;
    private final Throwable cause;

    public FailedReason(FailedType failedType, Throwable cause) {
        this.failedType = failedType;
        this.cause = cause;
    }

    public FailedType getFailedType() {
        return failedType;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return failedType + (cause == null ? "" : ": " + cause);
    }
}
