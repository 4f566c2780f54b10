// Stand-in of the host API (kd.bos): an error a validator found.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex, String title,
                               String message, ErrorLevel level) {
        super(errorCode, message, level, pkValue);
        setDataEntityIndex(dataEntityIndex);
        setRowIndex(rowIndex);
        setTitle(title);
    }
}
