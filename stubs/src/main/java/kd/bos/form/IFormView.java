// Stand-in for the host platform (kd.bos): a page as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldTip;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setVisible(Boolean visible, int row, String... keys);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int row, String... keys);

    void showTipNotification(String message);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String title);

    void showFieldTip(FieldTip tip);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue);

    void showForm(FormShowParameter parameter);

    void updateView();

    void updateView(String key);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void close();
}
