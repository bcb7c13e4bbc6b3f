/*
 * Marker annotation with no members; lacking @Retention, it keeps class-file retention.
 */
package sog.base.service.annotation;

public @interface ExcludeFromComponentScan {
}
