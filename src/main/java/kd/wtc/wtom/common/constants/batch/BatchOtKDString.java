/*
 * Each method loads one localized text by its key from the wtc-wtom-common resource project, so
 * callers get it in the current language.
 */
package kd.wtc.wtom.common.constants.batch;

import kd.bos.dataentity.resource.ResManager;

/**
 * The batch overtime bill's texts.
 */
public final class BatchOtKDString {
    private static final String PROJECT = "wtc-wtom-common";

    private BatchOtKDString() {
    }

    public static String pleaseSelectAdminOrg() {
        return ResManager.loadKDString("请先选择管理组织。", "BatchOtKDString_0", PROJECT);
    }

    public static String getParentPageFail() {
        return ResManager.loadKDString("获取父页面失败，请关闭后重新打开。", "BatchOtKDString_1", PROJECT);
    }
}
