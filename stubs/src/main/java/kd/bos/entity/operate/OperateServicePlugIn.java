// Stand-in for the host platform (kd.bos): the server side of an operation a form's metadata names under
// "operations"; it runs before the plain operation and may refuse it.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.AbstractOperate;

public interface OperateServicePlugIn {
    /** The result of the checks; a failure stops the operation. */
    OperationResult execute(IFormView view, AbstractOperate operate);
}
