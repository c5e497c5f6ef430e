// Replacement of a parameter enum (kd.wtc.wtbs): the bill kinds with a date-range parameter.
package kd.wtc.wtbs.common.enums;

public enum BillSystemParamConfigEnum {
    OT
}
