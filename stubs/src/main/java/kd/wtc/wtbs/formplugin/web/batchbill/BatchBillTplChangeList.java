// Replacement of the batch change history list plug-in base (kd.wtc.wtbs).
package kd.wtc.wtbs.formplugin.web.batchbill;

import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;

public class BatchBillTplChangeList extends HRCoreBaseBillList {
}
