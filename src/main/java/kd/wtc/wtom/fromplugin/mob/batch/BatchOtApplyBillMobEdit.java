/*
 * Drives the mobile edit page of a batch overtime bill. After data binding, it has
 * BatchOtApplyService fill the entry rows and refresh the summary. It shows the change-type panel
 * only when ischangebill is true, then clears the dirty flag. Clicking the search image opens the
 * entry-detail form for the current bill id in a floating, view-only window.
 */
package kd.wtc.wtom.fromplugin.mob.batch;

import java.util.EventObject;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.wtc.wtom.business.batch.BatchOtApplyService;

/**
 * 批量新增加班申请单 的 移动端编辑页面
 *
 */
public final class BatchOtApplyBillMobEdit extends AbstractMobFormPlugin {

	private static final String KEY_SEARCH_IMAGE = "searchimage";
	private static final String MOB_FLEX_CHANGETYPE = "flexchangetype";

	/**
	 * 添加事件监听
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 查看按钮单击
		this.addItemClickListeners(KEY_SEARCH_IMAGE);
		// Only the click override below reacts to this key, and it first checks that the source is
		// an Image with this key before opening anything.
		this.addClickListeners(KEY_SEARCH_IMAGE);
	}
	
	/**
	 * 绑定数据后刷新分录信息
	 */
	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);
		BatchOtApplyService.getInstance().fillOtEntryInfo(this.getView(), -1);
		BatchOtApplyService.getInstance().refreshOtInfoSummary(this.getView());
		// 根据是否变更单设置变更类型是否可见
		this.getView().setVisible(this.getModel().getDataEntity(true).getBoolean("ischangebill"), MOB_FLEX_CHANGETYPE);
		this.getView().updateView("entryentity");
		//将界面设置为未修改状态
		this.getModel().setDataChanged(false);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// 查看分录明细
		if (evt.getSource() instanceof Image && KEY_SEARCH_IMAGE.equals(((Image) evt.getSource()).getKey())) {
			MobileBillShowParameter fsp = new MobileBillShowParameter();
			// 获取主单Id
			Long pkId = getModel().getDataEntity(true).getLong("id");
			fsp.setPkId(pkId);
			fsp.setStatus(OperationStatus.VIEW);
			fsp.setFormId("wtom_batchotentrymob");
			fsp.setHasRight(true);
			fsp.getOpenStyle().setShowType(ShowType.Floating);
			this.getView().showForm(fsp);
		}
	}
}
