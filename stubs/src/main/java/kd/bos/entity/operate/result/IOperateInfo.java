// Stand-in of the host API (kd.bos): one message of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();

    String getTitle();

    ErrorLevel getLevel();

    String getErrorCode();

    int getDataEntityIndex();

    int getRowIndex();
}
