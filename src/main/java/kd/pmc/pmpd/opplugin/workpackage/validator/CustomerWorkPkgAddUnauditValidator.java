/*
 * Gates unauditing of incremental bills with two independent checks per bill. The first check
 * reads the status of the first row of each entry and requires at least one side to be "A". The
 * second check requires the bill to be the latest quote or execution bill that
 * WorkPackageServcieHelper.queryLatestWorkPackage returns for its parent. That result is fetched
 * once for all bills before the loop. A bill can receive both errors.
 */
package kd.pmc.pmpd.opplugin.workpackage.validator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.pmc.pmps.business.workpackage.WorkPackageServcieHelper;

/**
 * 功能描述：反审核-客户工作包管理增量单
 */
public class CustomerWorkPkgAddUnauditValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> customerWorkPackIdList = Stream.of(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("parent")).collect(Collectors.toList());
        // The map is keyed by parent id. Each inner map holds the latest bill row under "offer"
        // and "execute".
        Map<Long, Map<String, DynamicObject>> customerWorkPackPkgStatusMap = WorkPackageServcieHelper.queryLatestWorkPackage(customerWorkPackIdList);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataEntityObj = dataEntity.getDataEntity();
            DynamicObjectCollection offerentry = dataEntityObj.getDynamicObjectCollection("offerentry");
            DynamicObjectCollection executeentry = dataEntityObj.getDynamicObjectCollection("executeentry");
            long id = dataEntityObj.getLong("id");
            Long customerPkgId = dataEntityObj.getLong("parent");

            // A side without rows holds no valid work package.
            boolean offerPackIsValid = false;
            boolean executePackIsValid = false;
            //反审核操作时，判断该单据关联的工作包是否是有效的（报价工作包状态是'A'，或者执行工作包状态是'A'）
            if (!CollectionUtils.isEmpty(offerentry)) {
                // Only the first row's status is read, so later rows do not affect the result.
                String pkgStatus = offerentry.get(0).getString("pkgstatus");
                offerPackIsValid = StringUtils.equals("A", pkgStatus);
            }
            if (!CollectionUtils.isEmpty(executeentry)) {
                String exepkgStatus = executeentry.get(0).getString("exepkgstatus");
                executePackIsValid = StringUtils.equals("A", exepkgStatus);
            }
            // For example, quote status "A" with execution status "B" passes. No rows on either
            // side fails.
            if (!offerPackIsValid && !executePackIsValid) {
                this.addErrorMessage(dataEntity, ResManager
                        .loadKDString("反审核失败，不存在有效的工作包。", "CustomerWorkPkgAddUnauditValidator_0", "mmc-pmpd-opplugin", new Object[0]));
            }

            //本单须是客户工作包最新的报价或执行增量单
            Map<String, DynamicObject> customerWorkPack = customerWorkPackPkgStatusMap.get(customerPkgId);
            // customerWorkPack is dereferenced with no null check. The helper's result must
            // therefore contain every parent id passed to it.
            DynamicObject customerWorkOffer = customerWorkPack.get("offer");
            DynamicObject customerWorkExecute = customerWorkPack.get("execute");
            // The same flags are reused for the second check, so they are reset here. Otherwise
            // the first check's result would leak into it.
            offerPackIsValid = false;
            executePackIsValid = false;
            // Column 1 of the returned row holds the latest bill id. An absent side yields 0,
            // which equals no stored bill's id.
            long latestOfferBillId = (customerWorkOffer == null ) ? 0 : customerWorkOffer.getLong(1);
            long latestExecuteBillId = (customerWorkExecute == null ) ? 0 : customerWorkExecute.getLong(1);
            if (latestOfferBillId == id) {
                offerPackIsValid = true;
            }
            if (latestExecuteBillId == id) {
                executePackIsValid = true;
            }
            // The bill passes if it is latest on either side. For example, if the latest quote
            // bill is this bill and the latest execution bill is another one, it passes.
            if (!offerPackIsValid && !executePackIsValid) {
                this.addErrorMessage(dataEntity, ResManager
                        .loadKDString("反审核失败，不存在最新的有效工作包。", "CustomerWorkPkgAddUnauditValidator_1", "mmc-pmpd-opplugin", new Object[0]));
            }
        }

    }
}
