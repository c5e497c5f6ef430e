// Replacement of an HR import event (kd.hr): the bills built from the sheet, before they are saved.
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeCallOperationEventArgs {
    private final DynamicObject[] dynamicObjects;

    public BeforeCallOperationEventArgs(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }
}
