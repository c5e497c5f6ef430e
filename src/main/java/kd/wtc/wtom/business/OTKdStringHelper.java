/*
 * Static accessors for the module's localised texts: each loads a resource of project
 * "wtc-wtom-business" by its key, with a Chinese default text whose placeholders {0} and {1} are
 * filled from the arguments.
 */
package kd.wtc.wtom.business;

import kd.bos.dataentity.resource.ResManager;

/**
 * The module's texts.
 */
public final class OTKdStringHelper {
    private static final String PROJECT = "wtc-wtom-business";

    private OTKdStringHelper() {
    }

    public static String keepAtLeastOne() {
        return ResManager.loadKDString("请至少保留一条加班明细。", "OTKdStringHelper_0", PROJECT);
    }

    /** The label of the n-th change of a bill. */
    public static String billName(int n) {
        // The number fills {0} as text, so billName(2) gives the default text for the second
        // change.
        return ResManager.loadKDString("第{0}次变更", "OTKdStringHelper_2", PROJECT, String.valueOf(n));
    }

    /** The label of the original bill of a change chain. */
    public static String billName() {
        return ResManager.loadKDString("原单", "OTKdStringHelper_3", PROJECT);
    }

    public static String archStorageChangeTip(String rowNo, String dutyDate) {
        return ResManager.loadKDString("第{0}行加班的归属日期{1}所在期间已归档，不能变更。", "OTKdStringHelper_4", PROJECT, rowNo, dutyDate);
    }

    public static String otHis() {
        return ResManager.loadKDString("加班历史记录", "OTKdStringHelper_5", PROJECT);
    }

    public static String attFileNotEmpty() {
        return ResManager.loadKDString("考勤档案不能为空。", "OTKdStringHelper_6", PROJECT);
    }

    public static String emptyAttFile() {
        return ResManager.loadKDString("考勤档案不存在或无权限。", "OTKdStringHelper_7", PROJECT);
    }

    public static String changeApply() {
        return ResManager.loadKDString("加班变更申请", "OTKdStringHelper_1", PROJECT);
    }

    public static String changeHis() {
        return ResManager.loadKDString("变更历史", "OTKdStringHelper_8", PROJECT);
    }

    /** The title of a history row: "{name}的加班{changeWord}申请", then "（{forOthers}）" when given. */
    public static String otName(String name, String forOthers, String changeWord) {
        String title = ResManager.loadKDString("{0}的加班{1}申请", "OTKdStringHelper_9", PROJECT, name, changeWord);
        // forOthers must not be null, since isEmpty is called on it. An empty value leaves the
        // title without brackets, while "X" appends "（X）" in full-width brackets.
        return forOthers.isEmpty() ? title : title + "（" + forOthers + "）";
    }

    public static String otChangeName() {
        return ResManager.loadKDString("加班变更", "OTKdStringHelper_10", PROJECT);
    }
}
