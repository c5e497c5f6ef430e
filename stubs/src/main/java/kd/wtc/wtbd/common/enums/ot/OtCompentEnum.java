// Replacement of a base-data enum (kd.wtc.wtbd): the preset "no compensation" record of wtbd_compentype.
package kd.wtc.wtbd.common.enums.ot;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public enum OtCompentEnum {
    EMPTY(1L);

    private final Long pkId;

    OtCompentEnum(Long pkId) {
        this.pkId = pkId;
    }

    public Long getPkId() {
        return pkId;
    }

    public DynamicObject getCompopentDY() {
        return Store.load("wtbd_compentype", pkId);
    }
}
