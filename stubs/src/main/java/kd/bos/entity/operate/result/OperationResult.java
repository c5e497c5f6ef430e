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
        if (!success) {
            infos.add(new IOperateInfo() {
                @Override
                public String getMessage() {
                    return message;
                }

                @Override
                public String getLevel() {
                    return "error";
                }
            });
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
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
