// Stand-in for the host platform (kd.bos): a message of an operation about one entry row.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private final int rowIndex;
    private final String message;
    private final String level;

    public OperateErrorInfo(int rowIndex, String message, String level) {
        this.rowIndex = rowIndex;
        this.message = message;
        this.level = level;
    }

    /** The entry row the message is about; -1 for the bill. */
    public int getRowIndex() {
        return rowIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getLevel() {
        return level;
    }
}
