/* Stand-in for the maker's sog.base.api library (not served by any registry): who may call a service's API methods. */
package sog.base.api.enums;

public enum ApiMethodType {
    /** only other services, through the inner network (header SERVICE_INVOCATION_TYPE=INNER) */
    INNER,
    /** callers from outside */
    OUTER,
    DEFAULT
}
