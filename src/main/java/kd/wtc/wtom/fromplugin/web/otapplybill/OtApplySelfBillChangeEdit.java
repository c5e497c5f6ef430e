/*
 * Edit plugin for the self-service change page of the overtime bill; it hands single-style
 * handling to OTBillStyleService. After every operation and every property change it passes along
 * the row enable map built by updateTemporary. Closing goes through singleBeforeCloseEvent unless
 * FORCE_CLOSE is cached. When the user answers Yes to continue_close, confirmCallBack sets that
 * flag and then closes, so the second beforeClosed returns early without prompting again.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtom.business.OTBillStyleService;

/**
 * 自助申请 --> 考勤加班申请单 --> 变更时，使用的单据编辑页面
 */
public final class OtApplySelfBillChangeEdit extends HRDataBaseEdit {

  /**
   * Passes wtom_singleflexchange as the single-style page for this change form.
   */
  @Override
  public void beforeBindData(final EventObject eventObject) {
    super.beforeBindData(eventObject);
    // 处理展示单据样式逻辑
    OTBillStyleService.getInstance().handleSingleStyle(this.getView(),
        "wtom_singleflexchange");
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    // The map is rebuilt after every operation, whether or not it succeeded.
    Map<Integer,Boolean> compenStatus = OTApplyBillCommon.updateTemporary(this.getView(), this.getModel());
    OTBillStyleService.getInstance().changeSingleFlexStatus(this.getView(), afterDoOperationEventArgs, compenStatus);
  }

  /**
   * 对于单据样式插件的“取消”按钮进行了处理
   *
   * @param event 关闭事件
   */
  @Override
  public void beforeClosed(BeforeClosedEvent event) {
    super.beforeClosed(event);
    //如果是通过按钮强制关闭则不需要做任何操作
    String forceClose = this.getPageCache().get("FORCE_CLOSE");
    if (HRStringUtils.isNotEmpty(forceClose)) {
      return;
    }
    // 如果是通过关闭叉号或系统右上角的盒子进行关闭
    OTBillStyleService.getInstance().singleBeforeCloseEvent(this.getView() , event, this);
  }

  /**
   * beforeClose调用MessageBox后回调的事件
   * */
  @Override
  public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent){
    super.confirmCallBack(messageBoxClosedEvent);
    String callBackId = messageBoxClosedEvent.getCallBackId();
    if(HRStringUtils.equals(callBackId, "continue_close") && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
      this.getPageCache().put("FORCE_CLOSE", "FORCE_CLOSE");
      // The dirty flag is cleared before close() so that unsaved data does not hold up this
      // confirmed close.
      this.getView().getModel().setDataChanged(false);
      this.getView().close();
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
    super.propertyChanged(propertyChangedArgs);
    // 根据变动的字段设置单据样式中取消相关内容的状态
    Map<Integer,Boolean> compenStatus = OTApplyBillCommon.updateTemporary(this.getView(), this.getModel());
    OTBillStyleService.getInstance().changeSingleFlexCancelStatus(this.getView(), this.getModel(), propertyChangedArgs, compenStatus);
  }
}
