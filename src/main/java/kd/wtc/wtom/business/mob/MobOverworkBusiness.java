/*
 * Shared helper that the mobile overtime bill's plugins call to keep its cards, totals and pickers
 * in step. The bill's otapplytype decides which entry is live. isSd compares it with the time-span
 * number, and initApplyType defaults it and clears the other entry. Duration cards are built from
 * chosen dates by setSelectDates and removed by deleteEntry. After such changes, setTotal
 * recomputes the total label and the bill's start and end days, and showEntryCardHeader renumbers
 * the cards. For types, queryOverworkType feeds the type page and setOtType writes its pick to the
 * focused card. For persons, setPersonName and handleChangeAttFile do the same for the chosen file
 * version.
 */
package kd.wtc.wtom.business.mob;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.util.WTCSymbolMultiLanguageUtil;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.business.OTKdStringHelper;
import kd.wtc.wtom.business.batch.BatchOtApplyService;
import kd.wtc.wtom.business.web.OTApplyBillCommonService;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * The mobile overtime bill's work on its cards: numbering, totals, chosen dates, the person and type
 * pickers. Suffix "_seg" names the time-span cards (sdentry), "_long" the duration cards (scentry).
 */
public final class MobOverworkBusiness {
    /**
     * The class keeps no instance state, so this single instance serves every view.
     */
    private static final MobOverworkBusiness INSTANCE = new MobOverworkBusiness();
    /**
     * Format of the otdate strings exchanged with the date picker; SimpleDateFormat is not
     * thread-safe, so each method creates its own.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private MobOverworkBusiness() {
    }

    public static MobOverworkBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * A null or unset otapplytype counts as not time-span, so the duration layout is used.
     */
    private static boolean isSd(IFormView view) {
        return OtApplyTypeEnum.OT_SD.getNum().equals(view.getModel().getValue("otapplytype"));
    }

    private static String entryOf(String suffix) {
        // Any suffix other than "_seg" or "_long" yields null, and callers then do nothing.
        return "_seg".equals(suffix) ? "sdentry" : "_long".equals(suffix) ? "scentry" : null;
    }

    /** Numbers the cards 1, 2, ... */
    public void showEntryCardHeader(IFormView view, String suffix) {
        String entry = entryOf(suffix);
        if (entry == null) {
            return;
        }
        IDataModel model = view.getModel();
        for (int i = 0; i < model.getEntryRowCount(entry); i++) {
            // The field name is built from the suffix, e.g. "_seg" gives billentryname_seg; row 0
            // gets 1, row 1 gets 2.
            model.setValue("billentryname" + suffix, i + 1, i);
        }
    }

    /** The overtime types the person may pick for the dates (all the rules allow without dates), by number. */
    public List<Map<String, String>> queryOverworkType(IFormView view, Set<LocalDate> dates, int focusRow) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        QFilter filter;
        // With dates, types come from the match rule for the focused row; Math.max turns a missing
        // focus (-1) into row 0.
        if (!dates.isEmpty()) {
            OTApplyBillCommonService service = OTApplyBillCommonService.getInstance();
            filter = service.selectOtTypeByDate(service.getOtMatchRule(bill, Math.max(focusRow, 0), dates,
                    WTCDynamicObjectUtils.getBaseDataId(bill, "attfile")), WTCDynamicObjectUtils.getBaseDataId(bill, "org"));
        } else {
            // Without dates, the filter is the ids of every type the bill's helper returns.
            filter = new QFilter("id", "in", helper(view, bill).getAllOTType(bill));
        }
        DynamicObject[] types = new HRBaseServiceHelper("wtbd_ottype").loadDynamicObjectArray(new QFilter[]{filter});
        // Sorted by number as text, so number "10" comes before "9".
        Arrays.sort(types, Comparator.comparing(type -> type.getString("number")));
        DynamicObject row = OTBillHelper.getEntryDyByBillDy(bill, focusRow);
        // The current pick is read from sdottype or scottype depending on the layout; with no
        // focused row it is 0.
        long selected = row == null ? 0L : WTCDynamicObjectUtils.getBaseDataId(row, isSd(view) ? "sdottype" : "scottype");
        List<Map<String, String>> items = new ArrayList<>(types.length);
        for (DynamicObject type : types) {
            Map<String, String> item = new HashMap<>(4);
            item.put("id", String.valueOf(type.getPkValue()));
            item.put("name", type.getString("name"));
            // selected is passed to the page as the string "true" or "false".
            item.put("selected", String.valueOf(type.getLong("id") == selected));
            items.add(item);
        }
        return items;
    }

    private static OTBillHelper helper(IFormView view, DynamicObject bill) {
        // A helper is built on every call from the form's auth app, entity id and this single
        // bill.
        return BatchOtApplyService.getOtBillHelper(BillCommonService.getInstance().getAuthAppIdForFormPlugin(view), view.getEntityId(),
                new DynamicObject[]{bill});
    }

    /** Deletes the focused card; for a duration card answers its date, else null. The time-span cards keep one card. */
    public String deleteEntry(IFormView view, String suffix) {
        String entry = entryOf(suffix);
        IDataModel model = view.getModel();
        // An unknown suffix gives -1, and the next guard returns null.
        int row = entry == null ? -1 : model.getEntryCurrentRowIndex(entry);
        // Also covers no focused card and an index past the end.
        if (row < 0 || row >= model.getEntryRowCount(entry)) {
            return null;
        }
        // The date is read before removal, and only duration cards report one.
        Date date = "_long".equals(suffix) ? (Date) model.getValue("otdate", row) : null;
        String deleted = date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
        model.getEntryEntity(entry).remove(row);
        // Deleting the last time-span card adds a fresh empty one so that layout never shows zero
        // cards; duration cards may drop to zero.
        if ("_seg".equals(suffix) && model.getEntryRowCount(entry) == 0) {
            model.createNewEntryRow(entry);
        }
        return deleted;
    }

    /** The total of the time-span cards, and the bill's first and last day. */
    public void setTotelDate(IFormView view) {
        // Time-span cards: seconds in intottime, the day from otdutydate or else otstartdate.
        setTotal(view, "sdentry", "intottime", "otdutydate", "otstartdate");
    }

    /** The total of the duration cards, and the bill's first and last day. */
    public void setTotelDateLong(IFormView view) {
        // Duration cards: seconds in otdtime, the day from dutydate or else otdate.
        setTotal(view, "scentry", "otdtime", "dutydate", "otdate");
    }

    private static void setTotal(IFormView view, String entry, String secondsField, String dutyField, String dateField) {
        long seconds = 0;
        Date first = null;
        Date last = null;
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            Object value = row.get(secondsField);
            // Null and negative values count as 0, e.g. rows of 3600, null and -60 sum to 3600.
            seconds += value == null || ((Number) value).intValue() < 0 ? 0 : ((Number) value).intValue();
            // The duty date wins over the card's own date when both are set.
            Date day = row.getDate(dutyField) != null ? row.getDate(dutyField) : row.getDate(dateField);
            first = day != null && (first == null || day.before(first)) ? day : first;
            last = day != null && (last == null || day.after(last)) ? day : last;
        }
        Label total = view.getControl("totaltime");
        if (total != null) {
            // Seconds are turned into milliseconds for getStrTime; a zero total shows "0".
            total.setText(seconds == 0 ? "0" : getStrTime(seconds * 1000));
        }
        // When no card has a day, startdate and enddate keep their old values instead of being
        // cleared.
        if (first != null) {
            view.getModel().setValue("startdate", first);
            view.getModel().setValue("enddate", last);
        }
    }

    /** "{h}小时{m}分钟", leaving out a zero part. */
    public static String getStrTime(long millis) {
        // Milliseconds are truncated to whole minutes, e.g. 5,430,000 ms gives 90 minutes, shown
        // as 1 hour and 30 minutes.
        long minutes = millis / 60000;
        String hours = minutes / 60 == 0 ? "" : ResManager.loadKDString("{0}小时", "MobOverworkBusiness_0", "wtc-wtom-business", minutes / 60);
        // The minute part is dropped only for an exact nonzero hour count, e.g. 60 minutes shows
        // only the hour text; under one minute gives 0 minutes, so the result is never empty.
        String rest = minutes % 60 == 0 && minutes > 0 ? "" : ResManager.loadKDString("{0}分钟", "MobOverworkBusiness_1", "wtc-wtom-business", minutes % 60);
        return hours + rest;
    }

    /** Shows the chosen overtime dates of the duration cards once one was deleted. */
    public void setTotalDate(IFormView view, String delDateStr) {
        List<String> dates = new ArrayList<>();
        // substring(5) removes "yyyy-" and leaves "MM-dd".
        getSelectedDateList(view).forEach(date -> dates.add(date.substring(5)));
        Label label = view.getControl("selectdatelabel");
        if (label != null) {
            // The label shows the count of distinct dates and the dates joined by the common
            // symbol.
            label.setText(ResManager.loadKDString("已选{0}天：{1}", "MobOverworkBusiness_2", "wtc-wtom-business",
                    dates.size(), String.join(WTCSymbolMultiLanguageUtil.getCommonSymbol(), dates)));
        }
    }

    /** Marks the chosen dates of an existing bill. */
    public void setSelectedoverdate(IFormView view) {
        setTotalDate(view, null);
    }

    /** Time span by default; shows the panels of the layout and keeps the cards of its entry only. */
    public void initApplyType(IFormView view) {
        IDataModel model = view.getModel();
        // Both null and an empty string count as unset.
        if (model.getValue("otapplytype") == null || "".equals(model.getValue("otapplytype"))) {
            // The default is set between beginInit and endInit, as a load-time value rather than
            // an ordinary edit.
            model.beginInit();
            model.setValue("otapplytype", OtApplyTypeEnum.OT_SD.getNum());
            model.endInit();
        }
        boolean sd = isSd(view);
        view.setVisible(sd, "entryflex_seg", "addentryflex");
        view.setVisible(!sd, "entryflex_long", "flexpanelapdate");
        // Switching the layout discards the other entry's cards.
        model.deleteEntryData(sd ? "scentry" : "sdentry");
        // The time-span layout always starts with at least one numbered card.
        if (sd && model.getEntryRowCount("sdentry") == 0) {
            model.createNewEntryRow("sdentry");
            showEntryCardHeader(view, "_seg");
        }
    }

    /** The user applies for himself: his attendance file in force today. */
    public void initOverworkPersonsele(IFormView view) {
        Long employeeId = BillUnifyService.getEmployeeBoId(view);
        // With no employee, 0 is used as the filter id; the version must be in force today.
        DynamicObject found = OTBillHelper.effectiveVersion(new QFilter("employee.id", "=", employeeId == null ? 0L : employeeId), LocalDate.now());
        IDataModel model = view.getModel();
        if (found != null) {
            model.beginInit();
            model.setValue("employee", employeeId);
            model.setValue("attfile", found.getDynamicObject("attfile"));
            model.setValue("attfilebasef7", found);
            model.endInit();
        }
        // The person block is shown only when a file version was found, and is hidden otherwise.
        view.setVisible(found != null, "personinfo");
    }

    /** The user applies for someone else: nobody is chosen yet. */
    public void initOverworkPersonseleOther(IFormView view) {
        view.setVisible(Boolean.TRUE, "flexpanelapsel");
        view.setVisible(Boolean.FALSE, "personinfo");
    }

    /** The person page's choice: the attendance file version, whose file and employee follow. */
    public void setPersonName(IFormView view, Map<String, String> returnData) {
        // attfileid is preferred, with id as the fallback; a non-numeric value makes Long.valueOf
        // throw.
        String id = returnData.get("attfileid") != null ? returnData.get("attfileid") : returnData.get("id");
        if (id != null) {
            view.getModel().setValue("attfilebasef7", Long.valueOf(id));
        }
    }

    /** A new file: its org and employee, and whether it has an overtime plan. */
    public void handleChangeAttFile(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject version = (DynamicObject) model.getValue("attfilebasef7");
        // org and employee are filled only when empty, so a later file choice keeps earlier
        // values.
        if (model.getValue("org") == null && version != null) {
            model.setValue("org", version.get("org"));
        }
        if (model.getValue("employee") == null && version != null) {
            model.setValue("employee", version.get("employee"));
        }
        view.setVisible(Boolean.FALSE, "flexpanelapsel");
        DynamicObject bill = model.getDataEntity(true);
        // A missing plan produces only a tip; the file choice stands.
        BillCheckResult result = helper(view, bill).checkHaveAttFileHavePlan(bill);
        if (!result.isVerifyResult()) {
            view.showTipNotification(String.join(WTCSymbolMultiLanguageUtil.getCommonSymbol(), result.getMsg()));
        }
    }

    /** Clears the cards; the time-span layout keeps one empty card. */
    public void cleanEndity(IFormView view) {
        IDataModel model = view.getModel();
        // Both entries are cleared whatever the layout, then the time-span layout gets back one
        // card.
        model.deleteEntryData("sdentry");
        model.deleteEntryData("scentry");
        if (isSd(view)) {
            model.createNewEntryRow("sdentry");
            showEntryCardHeader(view, "_seg");
        }
        Label total = view.getControl("totaltime");
        if (total != null) {
            total.setText("");
        }
        // The dates and date label are reset because no cards remain to derive them from.
        model.setValue("startdate", null);
        model.setValue("enddate", null);
        setTotalDate(view, null);
    }

    /** The delete operation asks as the delete icons do, and keeps the last card. */
    public void handleBeforeDeleteEntry(IFormView view, BeforeDoOperationEventArgs args, AbstractFormPlugin plugin) {
        boolean sd = isSd(view);
        // The platform delete is always cancelled; the removal is left to the confirm callback
        // keyed like the delete icons.
        args.setCancel(true);
        // In both layouts the last card cannot be removed here.
        if (view.getModel().getEntryRowCount(sd ? "sdentry" : "scentry") <= 1) {
            view.showTipNotification(OTKdStringHelper.keepAtLeastOne());
            return;
        }
        view.showConfirm(ResManager.loadKDString("确认删除当前加班？", "ApplyOverTimeBillPlugin_0", "wtc-wtom-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(sd ? "vectorap_seg" : "vectorap_long", plugin));
    }

    public void openSubmitPage(IFormView view, String detailFormId) {
        // The success page opens on the bill's id with the given detail form.
        BillContainerService.getInstance().openSuccessPage(view, ResManager.loadKDString("加班申请", "OTApplyBillCommonService_1",
                "wtc-wtom-business"), detailFormId, view.getModel().getDataEntity().getLong("id"));
    }

    /** The type page's choice goes to the focused card. */
    public void setOtType(IFormView view, Map<String, String> returnData) {
        if (returnData == null) {
            return;
        }
        boolean sd = isSd(view);
        // The pick goes to whichever row of the live entry has focus.
        int row = view.getModel().getEntryCurrentRowIndex(sd ? "sdentry" : "scentry");
        view.getModel().setValue(sd ? "sdottype" : "scottype", returnData.get("id"), row);
    }

    /** One duration card for each chosen date. */
    public void setSelectDates(IFormView view, List<String> dates) {
        if (dates == null) {
            return;
        }
        IDataModel model = view.getModel();
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        Set<String> present = new TreeSet<>();
        DynamicObjectCollection rows = model.getEntryEntity("scentry");
        // Walks backward so removing a row does not shift rows still to be visited; rows with no
        // date or a date not in the list are dropped.
        for (int i = rows.size() - 1; i >= 0; i--) {
            Date date = rows.get(i).getDate("otdate");
            String text = date == null ? null : format.format(date);
            if (dates.contains(text)) {
                present.add(text);
            } else {
                rows.remove(i);
            }
        }
        for (String date : dates) {
            // Set.add is false for dates already kept, so only missing dates get new cards, e.g.
            // cards for A and B with dates [B, C] leave B and add C.
            if (present.add(date)) {
                // createNewEntryRow returns the new row's index, which receives the date string.
                model.setValue("otdate", date, model.createNewEntryRow("scentry"));
            }
        }
        showEntryCardHeader(view, "_long");
        setTotalDate(view, null);
    }

    public void setEnableAfterSelectCustomDate(IFormView view) {
        // Reopens type, duration and reason on every duration card.
        for (int i = 0; i < view.getModel().getEntryRowCount("scentry"); i++) {
            view.setEnable(Boolean.TRUE, i, "scottype", "otdtime", "otreson");
        }
    }

    /** True, with a tip, when a date has several duration cards: the calendar cannot show them. */
    public boolean showTipMultiPeriodInOneDay(IFormView view) {
        List<Date> dates = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("scentry")) {
            // Dates are compared with equals, so two cards match only at the same instant; the
            // first repeat stops the scan with the tip.
            if (row.getDate("otdate") != null && dates.contains(row.getDate("otdate"))) {
                view.showTipNotification(ResManager.loadKDString("同一天存在多段加班，请在明细中修改。", "MobOverworkBusiness_3", "wtc-wtom-business"));
                return true;
            }
            dates.add(row.getDate("otdate"));
        }
        return false;
    }

    /** A new mobile change bill of the page's bill, for oneself or for someone else. */
    public void openChangeView(IFormView view, boolean isSelf) {
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId(isSelf ? "wtom_otselfbillchange_m" : "wtom_otbillchange_m");
        // The change bill opens as new, receiving the source bill id as text and the current
        // employee through custom parameters.
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("id", String.valueOf(view.getModel().getDataEntity().getLong("id")));
        parameter.setCustomParam("employee_cache", BillUnifyService.getEmployeeBoId(view));
        view.showForm(parameter);
    }

    /** The dates of the duration cards, ascending, as "yyyy-MM-dd". */
    public List<String> getSelectedDateList(IFormView view) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        // A TreeSet removes repeats, and yyyy-MM-dd text sorts in date order.
        Set<String> dates = new TreeSet<>();
        for (DynamicObject row : view.getModel().getEntryEntity("scentry")) {
            if (row.getDate("otdate") != null) {
                dates.add(format.format(row.getDate("otdate")));
            }
        }
        return new ArrayList<>(dates);
    }
}
