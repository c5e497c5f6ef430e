package kd.wtc.wtom.common.constants.batch;

/**
 * Keys of the batch overtime information page.
 */
public interface BatchOtInfoConstants {
}
