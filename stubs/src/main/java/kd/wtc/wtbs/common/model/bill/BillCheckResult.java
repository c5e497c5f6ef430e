// Replacement of a check-result model (kd.wtc.wtbs): passed, or failed with messages; may carry data.
package kd.wtc.wtbs.common.model.bill;

import java.util.ArrayList;
import java.util.List;

public class BillCheckResult {
    private final boolean verifyResult;
    private final List<String> msg = new ArrayList<>();
    private final Object data;

    private BillCheckResult(boolean verifyResult, String message, Object data) {
        this.verifyResult = verifyResult;
        if (message != null) {
            msg.add(message);
        }
        this.data = data;
    }

    public static BillCheckResult success(Object data) {
        return new BillCheckResult(true, null, data);
    }

    public static BillCheckResult fail(String message) {
        return new BillCheckResult(false, message, null);
    }

    public boolean isVerifyResult() {
        return verifyResult;
    }

    public List<String> getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
