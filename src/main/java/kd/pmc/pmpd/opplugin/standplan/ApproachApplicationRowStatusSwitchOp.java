/*
 * Switches the row status of selected entry rows on the first bill of the operation and then saves
 * the bills. The selected entry ids arrive as a JSON set in the operation option variable
 * selectedEntryIds; without that variable nothing happens. The operation key sets the direction:
 * rowclose moves rows from normal to close, and any other key moves them from close to normal.
 * Selected rows not in the required state get an error entry instead. The ids of the changed rows
 * become the operation's success ids.
 */
package kd.pmc.pmpd.opplugin.standplan;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ApproachApplicationRowStatusSwitchOp extends AbstractOperationServicePlugIn {
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = getOption();
        RefObject<String> refObject = new RefObject();
        boolean hasSelection = option.tryGetVariableValue("selectedEntryIds", refObject);
        if (!hasSelection) {
            return;
        }

        String value = refObject.getValue();
        // The contains check below uses equals, so a selected id matches only if its deserialized
        // type equals that of the entry's primary key.
        Set<Object> selectedEntryIds = SerializationUtils.fromJsonString(value, Set.class);
        // Only the first bill is read; rows of any other bill are never switched.
        DynamicObject dataEntity = e.getDataEntities()[0];
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicProperty property = collection.getDynamicObjectType().getProperty("rowstatus");
        // If the entry has no bill-status field named rowstatus, the method returns without
        // changing or saving anything.
        if (!(property instanceof BillStatusProp)) {
            return;
        } else {
            BillStatusProp rowStatusProp = (BillStatusProp)property;
            boolean isRowCloseOp = "rowclose".equals(e.getOperationKey());
            String enableRowStatus;
            String targetRowStatus;
            if (isRowCloseOp) {
                enableRowStatus = "normal";
                targetRowStatus = "close";
            } else {
                enableRowStatus = "close";
                targetRowStatus = "normal";
            }

            BillStatusProp.StatusItemPro statusItem = rowStatusProp.getStatusItem(enableRowStatus);
            // The status item supplies the state name shown in error messages. If that state is
            // not defined, nothing is changed.
            if (statusItem == null) {
                return;
            } else {
                String opName = this.getOpName();
                // The bill count is set to the number of selected rows, so results are counted per
                // row.
                this.operationResult.setBillCount(selectedEntryIds.size());
                List<Object> successPkIds = this.operationResult.getSuccessPkIds();
                // Cleared so that the success list holds only the rows switched here.
                successPkIds.clear();
                int collectionSize = collection.size();

                for (int i = 0; i < collectionSize; ++i) {
                    DynamicObject dynamicObject = collection.get(i);
                    Object entryId = dynamicObject.getPkValue();
                    if (selectedEntryIds.contains(entryId)) {
                        String rowStatus = (String)rowStatusProp.getValueFast(dynamicObject);
                        if (StringUtils.equals(rowStatus, enableRowStatus)) {
                            successPkIds.add(entryId);
                            dynamicObject.set("rowstatus", targetRowStatus);
                        } else {
                            // The error keeps the zero-based index i, and the message shows i + 1.
                            this.operationResult.addErrorInfo(this.buildErrorInfo(entryId, i, statusItem, opName));
                        }
                    }
                }

                // Saves even when no row changed.
                SaveServiceHelper.save(e.getDataEntities());
            }
        }
    }

    /**
     * Picks the operation name for the current request language from the localized name map. It
     * returns null when the name is not a map or has no entry for that language.
     */
    private String getOpName() {
        Object name = this.operateMeta.get("name");
        String opName = null;
        if (name instanceof Map) {
            Map<String, String> nameMap = (Map)name;
            opName = nameMap.get(RequestContext.get().getLang().toString());
        }

        return opName;
    }

    /**
     * Builds an error-level entry for data entity 0, which matches the single bill handled above.
     */
    private ValidationErrorInfo buildErrorInfo(Object pkValue, int rowIndx, BillStatusProp.StatusItemPro statusItem, String opName) {
        ValidationErrorInfo errorInfo = new ValidationErrorInfo();
        errorInfo.setPkValue(pkValue);
        errorInfo.setRowIndex(rowIndx);
        errorInfo.setDataEntityIndex(0);
        errorInfo.setErrorCode("ApproachApplicationRowStatusSwitchOp");
        errorInfo.setLevel(ErrorLevel.Error);
        errorInfo.setMessage(String.format(ResManager.loadKDString("“进场信息”第%1$d行，只有行状态为%2$s的数据才允许%3$s。", "ApproachApplicationRowStatusSwitchOp_0", "mmc-pmpd-opplugin", new Object[0]), rowIndx + 1, statusItem.getStatusName().getLocaleValue(), opName));
        return errorInfo;
    }
}
