package kd.wtc.wtom.business.batch;

import java.util.Map;

/**
 * Which field of the overtime information page fills which field of the batch bill.
 */
public final class BatchOtPropertyHelper {
    private BatchOtPropertyHelper() {
    }

    public static Map<String, String> getBillModelPropertyMap() {
        return Map.of("adminorg", "adminorg", "org", "org", "entryentity.attfilebasef7", "entryentity.attfilebasef7",
                "starttime", "entryentity.startdate", "endtime", "entryentity.enddate", "ottype", "entryentity.overworktypes",
                "compentype", "entryentity.entrycompentype");
    }
}
