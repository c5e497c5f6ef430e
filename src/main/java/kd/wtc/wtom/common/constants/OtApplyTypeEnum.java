package kd.wtc.wtom.common.constants;

/**
 * The two ways to apply for overtime: by time span (entry sdentry, otapplytype "1") and by duration
 * (entry scentry, otapplytype "2").
 */
public enum OtApplyTypeEnum {
    OT_SD("sdentry", "1"),
    OT_SC("scentry", "2");

    private final String code;
    private final String num;

    OtApplyTypeEnum(String code, String num) {
        this.code = code;
        this.num = num;
    }

    /** The entry key. */
    public String getCode() {
        return code;
    }

    /** The value of the bill's otapplytype. */
    public String getNum() {
        return num;
    }
}
