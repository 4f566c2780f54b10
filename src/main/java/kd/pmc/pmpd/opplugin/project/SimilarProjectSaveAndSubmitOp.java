/*
 * Loads the bill's score line, the main element scores with their usable flag, and the threshold
 * element scores, then registers SimilarProjectSaveValidator, which compares the score line with
 * those scores. The validator can read only the fields listed in onPreparePropertys.
 */
package kd.pmc.pmpd.opplugin.project;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.pmc.pmpd.opplugin.project.validator.SimilarProjectSaveValidator;

/*
 * 保存时，校验分数线是否大于同类项目审核方案主要素及阀值要素分值总和
 */
public class SimilarProjectSaveAndSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("status");
        fieldKeys.add("scoreline");
        // Dotted keys load fields of the mainelement and holdelement entry rows, which the
        // validator sums.
        fieldKeys.add("mainelement.score");
        fieldKeys.add("mainelement.isuseable");
        fieldKeys.add("holdelement.holdscore");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SimilarProjectSaveValidator());
    }
}
