/*
 * A caller passes one constant with a bill and row index to OTBillHelper.checkEntry and gets one
 * BillCheckResult. FROZEN is run before a change, and ARCHIVE_CONTROL decides which change rows
 * are locked.
 */
package kd.wtc.wtom.common.constants;

/**
 * The checks OTBillHelper runs on an overtime bill row.
 */
public enum OTCheckTypeEnum {
    LARGERTIME,
    LARGETZERO,
    OVER24INONEBILL,
    REPEATINONEBILL,
    INSHIF,
    EACHDATESHIFT,
    EXISTDUTYDATE,
    OUT_OF_ATT_FILE,
    DUTYAUTH,
    WORK_EXPERIENCE,
    SHIFT,
    SUSPEND,
    PLANS,
    RULE,
    BASESET,
    CHANGESET,
    ADVANCE_AND_AFTER,
    APPLY_SPAN,
    MAX_LIMIT_ADVANCE,
    FROZEN,
    MINOT,
    FLXS,
    SCFLXS,
    ARCHIVE_CONTROL,
    BASERANGE,
    OVER24,
    REPEAT,
    REASON
}
