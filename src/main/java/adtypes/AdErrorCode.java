/*
 * Plain enum of ten error categories, with no fields or methods.
 */
package adtypes;

public enum AdErrorCode {
    PARAM,
    AUTHORITY,
    RESPONSE,
    NETWORK_NOT_READY,
    NETWORK,
    UNKNOWN,
    AD_NOT_READY,
    NOT_DELIVERY_AD,
    SHOW_TIMEOUT,
    PERMISSION
}
