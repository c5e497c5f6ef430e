/*
 * Backs the mobile entry list of a batch overtime bill with a search box. Typing stores the text
 * in the page cache and invokes refresh. Each data bind then refills the entries and summary,
 * reapplies the cached text as a row filter, shows the empty-state panel when no rows remain, and
 * clears the dirty flag. Cancelling the search closes the page.
 */
package kd.wtc.wtom.fromplugin.mob.batch;

import java.util.EventObject;

import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileSearch;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtom.business.batch.BatchOtApplyService;

/**
 * 批量新增加班申请单 的 移动端分录页面
 *
 */
public final class BatchOtApplyBillMobEntryEdit extends AbstractMobFormPlugin implements MobileSearchTextChangeListener, MobileSearchCancelListener {

	private static final String KEY_MOBILE_SEARCH = "mobilesearchap";
	private static final String FLEX_EMPTY_PANEL = "flexpanelap1";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		MobileSearch mobileSearch = this.getView().getControl(KEY_MOBILE_SEARCH);
		mobileSearch.addMobileSearchTextChangeListener(this);
		mobileSearch.addMobileSearchCancelListener(this);
	}

	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);
		BatchOtApplyService.getInstance().fillOtEntryInfo(this.getView(), -1);
		BatchOtApplyService.getInstance().refreshOtInfoSummary(this.getView());
		// 按之前手动输入的内容过滤考勤档案
		if (WTCStringUtils.isNotEmpty(this.getView().getPageCache().get(KEY_MOBILE_SEARCH))){
			// The text comes from the page cache rather than from an event, so a search stays in
			// force for every later bind of this page.
			entryFilter(this.getView().getPageCache().get(KEY_MOBILE_SEARCH));
		}
		// 设置空状态布局是否展示
		this.getView().setVisible(WTCCollections.isEmpty(this.getModel().getEntryEntity("entryentity")), FLEX_EMPTY_PANEL);
		this.getView().updateView("entryentity");
		//将界面设置为未修改状态
		this.getModel().setDataChanged(false);
	}

	/**
	 * 根据手动输入内容进行考勤档案过滤
	 * @param evt
	 */
	public void click(MobileSearchTextChangeEvent evt) {
		String searchText = evt.getText();
		this.getPageCache().put(KEY_MOBILE_SEARCH, searchText);
		// No rows are removed here; the cached text is applied as a filter when the page binds
		// data.
		this.getView().invokeOperation("refresh");
	}

	/**
	 * 考勤档案过滤
	 * @param searchText 手动输入的内容
	 */
	private void entryFilter(String searchText) {
		// A row is removed only when neither its textname nor its number is a String containing
		// the text. For example, text "12" keeps a row numbered "A1203" whatever its name, while a
		// non-String number counts as no match.
		this.getModel().getEntryEntity("entryentity").removeIf(
				dy -> {
					// 如果姓名和工号都不包含手动输入的内容，则进行过滤
					return !(dy.get("attfilebasef7.textname") instanceof String &&
							WTCStringUtils.isNotEmpty(dy.getString("attfilebasef7.textname")) &&
							dy.getString("attfilebasef7.textname").contains(searchText))
							&&
							!(dy.get("attfilebasef7.number") instanceof String &&
									((String) dy.get("attfilebasef7.number")).contains(searchText));
				}
		);
	}

	/**
	 * 取消搜索时关闭界面
	 */
	public void cancel() {
		this.getView().close();
	}
}
