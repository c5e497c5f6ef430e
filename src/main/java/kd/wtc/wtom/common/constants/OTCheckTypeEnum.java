package kd.wtc.wtom.common.constants;

/**
 * The checks OTBillHelper runs on an overtime bill row.
 */
public enum OTCheckTypeEnum {
    LARGERTIME("加班结束时间须晚于开始时间"),
    LARGETZERO("申请时长须大于0"),
    OVER24INONEBILL("单据内同一天加班时长不能超过24小时"),
    REPEATINONEBILL("单据内加班时段不能重复"),
    INSHIF("加班时段不能在班内"),
    EACHDATESHIFT("加班日期须有排班"),
    EXISTDUTYDATE("须能确定归属日期"),
    OUT_OF_ATT_FILE("加班日期必须在考勤档案内"),
    DUTYAUTH("加班日期必须在权责范围内"),
    WORK_EXPERIENCE("加班累计工龄校验"),
    SHIFT("加班类型须符合日期类型"),
    SUSPEND("加班日期不能在停薪期内"),
    PLANS("考勤档案须有加班方案"),
    RULE("加班类型须为规则允许"),
    BASESET("申请方式须为规则允许"),
    CHANGESET("规则须允许变更"),
    ADVANCE_AND_AFTER("提前与事后申请天数校验"),
    APPLY_SPAN("申请跨度天数校验"),
    MAX_LIMIT_ADVANCE("加班上限校验"),
    FROZEN("加班日期不能在冻结期内"),
    MINOT("最小加班时长控制"),
    FLXS("时段加班不能在弹性班内"),
    SCFLXS("时长加班不能在弹性班内"),
    ARCHIVE_CONTROL("档案管控"),
    BASERANGE("基础范围校验"),
    OVER24("同一天加班时长不能超过24小时"),
    REPEAT("加班时段不能与已申请的重复"),
    REASON("加班说明校验");

    private final String desc;

    OTCheckTypeEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
