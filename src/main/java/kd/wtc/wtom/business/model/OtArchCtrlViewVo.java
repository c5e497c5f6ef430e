package kd.wtc.wtom.business.model;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.wtc.wtom.business.OTBillHelper;

/**
 * The archive control of a change bill's page: the bill, its page, the helper that checks the rows and the
 * rows it locked.
 */
public class OtArchCtrlViewVo {
    private final Set<Integer> lockedRows = new HashSet<>();
    private DynamicObject dataEntity;
    private IFormView formView;
    private OTBillHelper otBillHelper;

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public OTBillHelper getOtBillHelper() {
        return otBillHelper;
    }

    public void setOtBillHelper(OTBillHelper otBillHelper) {
        this.otBillHelper = otBillHelper;
    }

    public Set<Integer> getLockedRows() {
        return lockedRows;
    }
}
