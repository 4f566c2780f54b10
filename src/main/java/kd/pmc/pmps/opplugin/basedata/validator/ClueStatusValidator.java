/*
 * Checks that the current cluestatus permits six clue operations. Each entity is tested and, on
 * failure, gets the returned message as an error. isAllowItemClick returns a localized message
 * when the operation is not allowed, or null otherwise. validate adds an error only for a
 * non-empty result. The numbers match the states ClueButtonOperationPlugin writes: 6 after
 * closeoff, 7 after invalidclue, 5 after unsure's checks.
 */
package kd.pmc.pmps.opplugin.basedata.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ClueStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] currentDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : currentDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Object clueStatusObj = dataEntity.get("cluestatus");
            String notAllowItemClick = isAllowItemClick(operateKey, clueStatusObj);
            if (StringUtils.isNotEmpty(notAllowItemClick)) {
                addErrorMessage(extendedDataEntity, notAllowItemClick);
            }
        }
    }

    /**
     * 状态校验：
     * 线索需待确认、已分配或未分配状态才能关闭。
     * 线索为关闭状态才能反关闭。
     * 线索需待确认状态才能确认。
     * 线索需确认状态才能反确认。
     * 线索需待确认、已分配或未分配状态才能作废。
     * 线索需作废状态才能反作废。
     */
    private String isAllowItemClick(String operateKey, Object clueStatusObj) {
        // Shared by closeoff and invalidclue. The test is a substring search on the status text,
        // so status 3 passes while 6 or 7 fails.
        String closeAllowStatus = "2,3,4";
        if (StringUtils.equals("closeoff", operateKey) && !closeAllowStatus.contains(clueStatusObj.toString())) {
            return ResManager.loadKDString("线索需待确认、已分配或未分配状态才能关闭。", "ClueStatusValidator_0", "mmc-pmpd-opplugin", new Object[]{});
        }
        if (StringUtils.equals("openon", operateKey) && !StringUtils.equals("6", clueStatusObj.toString())) {
            return ResManager.loadKDString("线索为关闭状态才能反关闭。", "ClueStatusValidator_1", "mmc-pmpd-opplugin", new Object[]{});
        }
        // Confirmation requires status 4, the value ClueButtonOperationPlugin sets on audit.
        if (StringUtils.equals("sure", operateKey) && !StringUtils.equals("4", clueStatusObj.toString())) {
            return ResManager.loadKDString("线索需待确认状态才能确认。", "ClueStatusValidator_2", "mmc-pmpd-opplugin", new Object[]{});
        }
        if (StringUtils.equals("unsure", operateKey) && !StringUtils.equals("5", clueStatusObj.toString())) {
            return ResManager.loadKDString("线索需确认状态才能反确认。", "ClueStatusValidator_3", "mmc-pmpd-opplugin", new Object[]{});
        }
        if (StringUtils.equals("invalidclue", operateKey) && !closeAllowStatus.contains(clueStatusObj.toString())) {
            return ResManager.loadKDString("线索需待确认、已分配或未分配状态才能作废。", "ClueStatusValidator_4", "mmc-pmpd-opplugin", new Object[]{});
        }
        if (StringUtils.equals("validclue", operateKey) && !StringUtils.equals("7", clueStatusObj.toString())) {
            return ResManager.loadKDString("线索需作废状态才能反作废。", "ClueStatusValidator_5", "mmc-pmpd-opplugin", new Object[]{});
        }
        // Reached when the checked key's status fits, or when the key is none of the six, such as
        // save or audit.
        return null;
    }
}
