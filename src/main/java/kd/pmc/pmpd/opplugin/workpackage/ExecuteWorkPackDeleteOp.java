/*
 * Deletes execution work pack bills once ExecuteWorkPackDeleteValidator has checked them. At the
 * end of the operation transaction, it removes the version report rows whose workpack_id matches
 * the deleted bills' primary keys.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.pmc.pmpd.opplugin.workpackage.validator.ExecuteWorkPackDeleteValidator;

/**
 * 执行工包-删除操作插件
 */
public class ExecuteWorkPackDeleteOp extends AbstractOperationServicePlugIn
{
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e)
	{
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("name");
		fieldKeys.add("manageid");
		fieldKeys.add("supplement");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e)
	{
		e.addValidator(new ExecuteWorkPackDeleteValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e)
	{
		// The primary keys of the operated bills are the only link used to find their version
		// report rows.
		Object[] workPackIds = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).toArray();
		DeleteServiceHelper.delete("pmpd_workpack_versionrpt", new QFilter[]{new QFilter("workpack_id", "in", workPackIds)});
	}
}
