// Stand-in for the host platform (kd.bos): what an operation came to, with its messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final boolean success;
    private final String message;
    private final List<IOperateInfo> infos = new ArrayList<>();
    private boolean showMessage = true;

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
        if (!success && message != null) {
            infos.add(new OperateErrorInfo(-1, message, "error"));
        }
    }

    /** A failed result with one message per entry row. */
    public static OperationResult failed(String message, List<OperateErrorInfo> rowInfos) {
        OperationResult result = new OperationResult(false, null);
        result.infos.addAll(rowInfos);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message != null || infos.isEmpty() ? message : infos.get(0).getMessage();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
