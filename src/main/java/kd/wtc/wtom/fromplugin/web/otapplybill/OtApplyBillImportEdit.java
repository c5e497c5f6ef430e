/*
 * Imports overtime application bills and fills in the attendance file fields from data cached per
 * attendance file number. initImportData fills three maps through BillCommonService: file number
 * to file version, to employee and to attendance file. queryImportBasedata then resolves each
 * attfilebasef7 lookup to the cached version id. afterImportData checks the cached attendance file
 * and writes attfile, employee and attfilebasef7 onto the imported bill. The lookups only work
 * after initImportData has filled the maps, since they read nothing else.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.util.third.collect.Lists;

/**
 * 加班申请单导入
 *
 */

public final class OtApplyBillImportEdit extends HRDataBaseEdit {
    private static final Log LOG             = LogFactory.getLog(OtApplyBillImportEdit.class);

    /**
     * key:attfileNumber
     * value:attfileVersion对象
     */
    private Map<String, DynamicObject> numberAndTop1 = new NullableConcurrentHashMap(16);
    /**
     * key:attfileNumber
     * value:employee对象
     */
    private Map<String, DynamicObject> numberAndEmployeeDy = new NullableConcurrentHashMap(16);
    /**
     * key:attfileNumber
     * value:attFile对象
     */
    private Map<String, DynamicObject> numberAndAttFileBoDy = new NullableConcurrentHashMap(16);

    /**
     * 数据导入时触发该事件
     *
     * @param e 参数
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
    }

    /**
     * 加载基础资料数据前触发该事件
     * 可给基础资料一个默认值
     *
     * @param eventArgs 参数
     */
    @SuppressWarnings("unchecked")
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs eventArgs) {
        super.queryImportBasedata(eventArgs);
        // The platform's lookup results per base data item; entries changed here replace what the
        // import would otherwise bind.
        Map<BasedataItem, List<Object>> searchResult = eventArgs.getSearchResult();
        if (LOG.isDebugEnabled()) {
            LOG.debug("OtApplyBillImportEdit_queryImportBasedata searchResult.size = {}", searchResult.size());
        }
        for (Map.Entry<BasedataItem, List<Object>> baseDataItemListEntry : searchResult.entrySet()) {
            BasedataItem basedataItem = baseDataItemListEntry.getKey();
            // Only attendance file lookups are redirected; every other base data item keeps the
            // platform's own match.
            if (basedataItem == null || !"attfilebasef7".equals(basedataItem.getFieldKey())) {
                continue;
            }
            String attFileNum = basedataItem.getSearchValue();

            //按考勤档案编码取初始化时加载的档案版本
            DynamicObject attFileVersion = numberAndTop1.get(attFileNum);

            if (attFileVersion != null) {
                // The candidate list is replaced with the single cached version id, so the import
                // binds exactly that version.
                baseDataItemListEntry.setValue(Lists.newArrayList(attFileVersion.getLong("id")));
                continue;
            }
            // With no cached version, the platform's own result is kept and the miss is logged
            // with the cache size.
            LOG.info("OtApplyBillImportEdit_queryImportBasedata cant not find attfileVersion, attFileNum = {},numberAndTop1.size = {}", attFileNum, numberAndTop1.size());
        }
    }

    /**
     * 此事件表单可自定义插件设置默认值，且不影响模版字段默认值
     *
     * @param e 参数
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);

        List<Map<String, Object>> sourceDataList = e.getSourceDataList();

        // An empty batch leaves the caches unfilled, so later lookups for this batch find nothing.
        if (CollectionUtils.isEmpty(sourceDataList)) {
            return;
        }

        BillCommonService commonService = new BillCommonService();
        // Fills the three maps for every file number in the source rows; later events in this
        // plugin instance read them.
        commonService.initBillImportData(getView(), sourceDataList, numberAndTop1, numberAndEmployeeDy, numberAndAttFileBoDy);
    }

    /**
     * 导入后置事件
     *
     * @param e 参数
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        BillModel billModel = (BillModel) e.getSource();
        DynamicObject dataEntity = billModel.getDataEntity(true);
        DynamicObject attFileF7Dy = dataEntity.getDynamicObject("attfilebasef7");

        if (attFileF7Dy != null) {
            String number = attFileF7Dy.getString("number");
            // A version with no number cannot be matched against the caches, so the row is
            // imported without setting attfile or employee.
            if (HRStringUtils.isEmpty(number)) {
                return;
            }
            // The cache may lack this number, giving null; judgeAttFile decides whether that
            // counts as an error.
            DynamicObject attFile = numberAndAttFileBoDy.get(number);

            String attFileError = BillCommonService.getInstance().judgeAttFile(attFile, BillTypeEnum.OVERTIMEBILL.getBillName());
            if (HRStringUtils.isNotEmpty(attFileError)) {
                // A non-empty error cancels the row, with the message recorded against row index
                // 0.
                e.addCancelMessage(0, -1, attFileError);
                e.setCancel(true);
                return;
            }

            // The version that was imported is replaced with the cached one, keyed by the same
            // number, together with its attendance file and employee.
            dataEntity.set("attfile", attFile);
            dataEntity.set("employee", numberAndEmployeeDy.get(number));
            dataEntity.set("attfilebasef7", numberAndTop1.get(number));
        }
    }
}
