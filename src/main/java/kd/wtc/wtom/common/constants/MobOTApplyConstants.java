/*
 * Declares no members, so implementing it adds nothing.
 */
package kd.wtc.wtom.common.constants;

public interface MobOTApplyConstants {
}
