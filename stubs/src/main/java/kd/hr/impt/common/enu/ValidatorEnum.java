// Replacement of an HR import enum (kd.hr): the validators of an import.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    CUSTOM_VALIDATOR
}
