package kd.wtc.wtom.common.constants.batch;

/**
 * Keys of the batch overtime bill's page.
 */
public interface BatchOtApplyConstants {
}
