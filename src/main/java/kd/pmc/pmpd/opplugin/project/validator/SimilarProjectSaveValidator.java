/*
 * Checks each bill that its score line does not exceed the sum of the usable main element scores
 * plus all threshold element scores, and adds one error for each bill that fails.
 */
package kd.pmc.pmpd.opplugin.project.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 保存和保存并提交校验分数线是否大于同类项目审核方案主要素及阀值要素分值总和
 */
public class SimilarProjectSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            int socreLine = dataEntity.getInt("scoreline");
            // Running total over both entry collections; with no rows in either it stays 0, so any
            // positive score line fails.
            int count = 0;
            // 主要素分数总和
            DynamicObjectCollection mainelements = dataEntity.getDynamicObjectCollection("mainelement");
            for (DynamicObject mainelement : mainelements) {
                // Main elements not marked usable add nothing; threshold elements below have no
                // such flag, so all of them count.
                if (mainelement.getBoolean("isuseable")) {
                    count += mainelement.getInt("score");
                }
            }
            // 阀值要素分数总和
            DynamicObjectCollection holdelements = dataEntity.getDynamicObjectCollection("holdelement");
            for (DynamicObject holdelement : holdelements) {
                count += holdelement.getInt("holdscore");
            }

            if (socreLine > count) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("分数线不能大于生效主要素数值与阈值要素分值总和。", "SimilarProjectSaveValidator_0",
                        "mmc-pmpd-opplugin", new Object[0]));
            }
        }
    }
}
