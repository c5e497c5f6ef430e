// Replacement of an HR import enum (kd.hr): whether a validator runs before or after the built-in ones.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE, AFTER
}
