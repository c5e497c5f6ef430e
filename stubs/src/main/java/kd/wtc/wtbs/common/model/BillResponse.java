// Replacement of a check response (kd.wtc.wtbs): success, or the errors found.
package kd.wtc.wtbs.common.model;

import java.util.ArrayList;
import java.util.List;

public class BillResponse {
    private final List<String> errMsgs = new ArrayList<>();

    public static BillResponse success() {
        return new BillResponse();
    }

    public static BillResponse fail(String message) {
        BillResponse response = new BillResponse();
        response.errMsgs.add(message);
        return response;
    }

    public boolean isSuccess() {
        return errMsgs.isEmpty();
    }

    public String topErrMsg() {
        return errMsgs.isEmpty() ? null : errMsgs.get(0);
    }
}
