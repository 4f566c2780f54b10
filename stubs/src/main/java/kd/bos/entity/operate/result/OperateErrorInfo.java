// Stand-in of the host API (kd.bos): an error of an operation, with the bill it is about.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private Object pkValue;
    private String message;
    private String title;
    private ErrorLevel level = ErrorLevel.Error;
    private String errorCode;
    private int dataEntityIndex;
    private int rowIndex;
    private int subRowIndex;
    private String billNo;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, String message, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.message = message;
        this.level = level;
        this.pkValue = pkValue;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getSubRowIndex() {
        return subRowIndex;
    }

    public void setSubRowIndex(int subRowIndex) {
        this.subRowIndex = subRowIndex;
    }

    /** The bill number of the bill the error is about, where the stand-in knows it. */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @Override
    public String toString() {
        return (billNo == null ? String.valueOf(pkValue) : billNo) + ": " + message;
    }
}
