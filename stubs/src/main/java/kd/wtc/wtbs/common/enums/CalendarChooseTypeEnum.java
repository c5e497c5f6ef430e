// Replacement of the calendar choice modes of the mobile date page (kd.wtc.wtbs).
package kd.wtc.wtbs.common.enums;

public enum CalendarChooseTypeEnum {
    SINGLE
}
