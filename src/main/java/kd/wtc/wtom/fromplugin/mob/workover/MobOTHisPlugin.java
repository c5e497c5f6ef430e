/*
 * Builds the mobile history list for an overtime bill's change chain. beforeBindData reads the
 * "pkId" and "parentid" custom parameters and falls back to the parent when the bill no longer
 * exists. It then follows "parent" links back through the change bills until it reaches a
 * non-change bill. The collected bills are loaded, sorted newest first by createtime, and each one
 * becomes a row of "entryentity" carrying a change number or source label, a title, dates, time
 * text and submit date.
 */
package kd.wtc.wtom.fromplugin.mob.workover;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtom.business.OTKdStringHelper;

/**
 * <p>
 * 加班历史信息-移动详情
 * </p>
 */
public final class MobOTHisPlugin extends AbstractMobFormPlugin {
    /**
     * One static helper on "wtom_overtimeapplybill" serves the existence check, every link of the
     * chain walk and the final bulk load.
     */
    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("wtom_overtimeapplybill");


    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileFormShowParameter formShowParameter = (MobileFormShowParameter) evt.getFormShowParameter();
        formShowParameter.setCaption(OTKdStringHelper.changeHis());
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        //根据parent找出出所有变更单id 包含来源单
        long pkId = 0L;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object pkIdObject = formShowParameter.getCustomParam("pkId");
        if (pkIdObject != null) {
            // Parsing through toString accepts any numeric parameter type; when the parameter is
            // absent, pkId stays 0.
            pkId = Long.parseLong(pkIdObject.toString());
        }
        Long parentid = (Long) formShowParameter.getCustomParam("parentid");
        if (parentid == null) {
            parentid = 0L;
        }
        //判断当前单子是否被删除
        pkId = helper.isExists(pkId) ? pkId : parentid;
        DynamicObject[] sourceDyCollection = getBillHistory(pkId);
        circleSetCardEntry(sourceDyCollection);
    }

    private void circleSetCardEntry(DynamicObject[] sourceDyCollection) {
        if (sourceDyCollection == null) return;
        int length = sourceDyCollection.length;
        // Labels count down from the newest bill. For example, with a source and two changes
        // sorted newest first: i=0 gives index 1 and label billName(2), i=1 gives index 0 and
        // label billName(1), and i=2 gives -1, which is unused because the source row takes the
        // source label. The numbering is right when the one non-change bill is the oldest.
        for (int i = 0; i < length; i++) {
            setCardEntry(sourceDyCollection[i], length - i - 2);
        }
    }

    //循环给卡片添加值
    private void setCardEntry(DynamicObject sourceDy, int index) {
        // Each call appends a row, and its returned index is where setValue writes.
        int rowIndex = this.getModel().createNewEntryRow("entryentity");
        boolean isChange = sourceDy.getBoolean("ischange");
        if (isChange) {
            //加班变更单
            setValue(OTKdStringHelper.billName(index + 1), sourceDy, rowIndex);
        } else {
            //加班来源单
            setValue(OTKdStringHelper.billName(), sourceDy, rowIndex);
        }
    }

    private void setValue(String changeNum, DynamicObject dy, int rowIndex) {
        //变更单序号
        this.getModel().setValue("changenum", changeNum, rowIndex);
        //申请方式
        String applyType = dy.getString("applytyperadio");
        boolean isChange = dy.getBoolean("ischange");
        // The title joins the file name from attfilebasef7, the "for others" text when
        // applytyperadio equals the OTHER code, and the change text for change bills.
        String oriOrChangeStr = isChange ? ResManager.loadKDString("变更", "MobOTHisPlugin_1", "wtc-wtom-formplugin") : "";
        String applyTypeOther = BillApplyTypeEnum.OTHER.getCode().equals(applyType) ?
                ResManager.loadKDString("为他人申请", "MobOTHisPlugin_0", "wtc-wtom-formplugin") : "";
        this.getModel().setValue("changetitle",
                OTKdStringHelper.otName(dy.getString("attfilebasef7.textname"), applyTypeOther, oriOrChangeStr), rowIndex);
        String sdate = WTCInteDateUtil.formatDateBySysTzAndUserFmt(dy.getDate("startdate"));
        this.getModel().setValue("startdate", sdate, rowIndex);
        String edate = WTCInteDateUtil.formatDateBySysTzAndUserFmt(dy.getDate("enddate"));
        this.getModel().setValue("enddate", edate, rowIndex);
        this.getModel().setValue("totaltime", dy.getString("vatimetext"), rowIndex);
        // Submit date uses formatBySysTzAndUserFmt, while start and end use
        // formatDateBySysTzAndUserFmt.
        String applydate = WTCInteDateUtil.formatBySysTzAndUserFmt(dy.getDate("submitdate"));
        this.getModel().setValue("submitdate", applydate, rowIndex);
    }

    //获取历史单据，按创建时间倒序
    private DynamicObject[] getBillHistory(Long id) {
        List<Long> hisList = new ArrayList<>();
        getIdList(hisList, id);
        if (!hisList.isEmpty()) {
            QFilter filter = new QFilter("id", "in", hisList);
            DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{filter});
            // The comparator swaps o1 and o2 so that later createtime values come first.
            Arrays.sort(dynamicObjects, (o1, o2) -> o2.getDate("createtime").compareTo(o1.getDate("createtime")));
            return dynamicObjects;
        }
        return null;
    }

    //获取历史单据id
    private void getIdList(List<Long> list, Long parentId) {
        // Recursion stops at a null or 0 id, at a bill that can no longer be loaded, or after
        // adding a non-change bill. The list therefore ends with the source bill, and each link
        // costs one load.
        if (parentId == null || parentId == 0L) {
            return;
        }

        //单据可能已不存在
        DynamicObject parentDynamicObject = helper.loadDynamicObject(new QFilter("id", "=", parentId));
        if (parentDynamicObject == null) {
            return;
        }
        boolean isChange = parentDynamicObject.getBoolean("ischange");
        //将此id加入历史列表
        list.add(parentId);
        if (isChange) {
            Long id = parentDynamicObject.getLong("parent");
            getIdList(list, id);
        }
    }
}
