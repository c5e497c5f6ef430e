package kd.wtc.wtom.common.constants;

/**
 * The constants of the mobile overtime pages; the detail pages implement it and use none yet.
 */
public interface MobOTApplyConstants {
}
