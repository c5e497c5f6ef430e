// Replacement of a bill-settings model (kd.wtc.wtbs): the permission app, entity and field of the
// attendance-file choice, the operation whose checks run, and the bill entity.
package kd.wtc.wtbs.common.model.bill.unifybill;

public class UnifyBillApplyAttr {
    private String attFileF7AuthAppId;
    private String attFileAuthField;
    private String attFileF7AuthEntity;
    private String opKey;
    private String entityNumber;

    public UnifyBillApplyAttr() {
    }

    public UnifyBillApplyAttr(String attFileF7AuthAppId, String attFileF7AuthEntity, String attFileAuthField) {
        this.attFileF7AuthAppId = attFileF7AuthAppId;
        this.attFileF7AuthEntity = attFileF7AuthEntity;
        this.attFileAuthField = attFileAuthField;
    }

    public void setAttFileF7AuthAppId(String attFileF7AuthAppId) {
        this.attFileF7AuthAppId = attFileF7AuthAppId;
    }

    public void setAttFileAuthField(String attFileAuthField) {
        this.attFileAuthField = attFileAuthField;
    }

    public void setAttFileF7AuthEntity(String attFileF7AuthEntity) {
        this.attFileF7AuthEntity = attFileF7AuthEntity;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
