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

    public static String changeApply() {
        return ResManager.loadKDString("加班变更申请", "OTKdStringHelper_1", PROJECT);
    }
}
