/*
 * Adjusts the attachment area of an overtime bill form and passes attachment data to the save and
 * submit operations. After data binding, the attach flex container is collapsed when there are no
 * attachments and the bill is not new. Before save, submit or submiteffect, the attachment panel's
 * current data is serialized to JSON and placed in the operation option for the operation to read.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * description: 具有批注信息的单据编辑 对批注信息做特殊处理
 */
public final class OtApplyAttachmentFileBillEdit extends HRDataBaseEdit {
    /**
     * Operation keys whose operate option receives the attachment data.
     */
    private static final Set<String> NEED_VERIFY_ATTACHMENT_OP =
            ImmutableSetUtil.of("save", "submit", "submiteffect");
    private static final String ATTACHMENT_PANEL = "attachmentpanel";
    private static String ATTACHFLEX = "attachflex";

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        AttachmentPanel panel = getView().getControl(ATTACHMENT_PANEL);
        List<Map<String, Object>> fileInfo = panel.getAttachmentData();
        // 控制附件/批注信息显示/隐藏：非新增状态且没有附件时收起
        Container attachFlex = getView().getControl(ATTACHFLEX);
        if (attachFlex != null) {
            // For example, opening an existing bill with no attachments collapses the container,
            // while a new bill or one with attachments shows it expanded. If the flex control is
            // missing, nothing changes.
            attachFlex.setCollapse(CollectionUtils.isEmpty(fileInfo) && !status.equals(OperationStatus.ADDNEW));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (NEED_VERIFY_ATTACHMENT_OP.contains(operateKey)) {
            //获取批注信息
            AttachmentPanel panel = getView().getControl(ATTACHMENT_PANEL);
            List<Map<String, Object>> fileInfo = panel.getAttachmentData();
            OperateOption option = op.getOption();
            // Stored under wtc_bill_attachment as a JSON string, so the operation receives the
            // panel contents as they were when the operation was triggered.
            option.setVariableValue("wtc_bill_attachment", SerializationUtils.toJsonString(fileInfo));
        }
    }
}
