/*
 * Holds a job's lifecycle as an int-valued enum, and fromValue maps the int back. isRunnable
 * accepts WAITING alone, so CHECKING and every finished or error status are refused.
 */
package types;

/**
 * State and result of a queued background job. The value travels in a Parcel, so keep it stable.
 */
public enum ServiceStatus {
    NULL(0), WAITING(1), CHECKING(2), PROC_END(3), SUCCESS(4), CANCELED(5),
    FAILED(6), ERROR_PROGRAM(7), ERROR_NO_LOGIN(8), ERROR_NO_LINE(9), ERROR_NO_ITEM(10);

    private final int value;

    ServiceStatus(int value) {
        this.value = value;
    }

    /**
     * An unknown value yields NULL.
     */
    public static ServiceStatus fromValue(int value) {
        for (ServiceStatus status : values()) {
            if (status.getValue() == value) {
                return status;
            }
        }
        // Negative or out-of-range values all land here, on NULL, whose own value is 0.
        return NULL;
    }

    /**
     * Only a job still waiting may be run.
     */
    public static boolean isRunnable(ServiceStatus status) {
        return status == WAITING;
    }

    public int getValue() {
        return this.value;
    }
}
