/*
 * Cancels the work orders linked to the selected execution work pack bills. Before the transaction
 * it walks each bill's entries and skips any entry for which checkCustomerWorkCardStatus returns
 * true. On the remaining entries that have a work order, it clears the job id, job number and
 * sequence number, and the pagination too for multi-page entries, then resets the bill header.
 * Across the whole batch, the collected sequence numbers must be continuous and must include the
 * highest number for the first bill's manageid. If these pass, a remote service deletes the work
 * orders, and only on success are the local saves, related-entry updates, version update and
 * pagination-selector cleanup run in one transaction. Any recorded error cancels the operation.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.OperationHelper;
import kd.pmc.pmpd.business.helper.TXServiceHelper;
import kd.pmc.pmpd.common.helper.LocaleStringHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;
import kd.pmc.pmpd.common.util.WorkPackVersionUtils;
import kd.pmc.pmpd.common.util.WorkPackageUtils;

/**
 * 执行工包-取消工单操作插件
 */
public class ExecuteWorkPackCancelOp extends AbstractOperationServicePlugIn
{
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs)
	{
		// Requests every field this plugin reads or clears, so these values are present on the
		// data entities handed to the transaction step.
		List<String> fieldKeys = preparePropertysEventArgs.getFieldKeys();
		fieldKeys.add("manageid");
		fieldKeys.add("jobid");
		fieldKeys.add("jobno");
		fieldKeys.add("billstatus");
		fieldKeys.add("datastatus");
		fieldKeys.add("sequencenumber");
		fieldKeys.add("workorder_size");
		fieldKeys.add("workorder_range");
		fieldKeys.add("pagination");
		fieldKeys.add("customer_jobcardstatus");
		fieldKeys.add("ismultipage");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args)
	{
		// These collections gather data from all valid bills together, so the continuity check,
		// the maximum-number check and the remote delete act on the whole batch at once.
		List<Integer> sequenceNumbers = new ArrayList<>(10);
		List<DynamicObject> datas = new ArrayList<>(10);
		Set<Long> workOrderIds = new HashSet<>(10);
		Set<Long> workPackEntryIds = new HashSet<>(16);

		for (ExtendedDataEntity extendedDataEntity : args.getValidExtDataEntities())
		{
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			DynamicObjectCollection entryCollection = dataEntity.getDynamicObjectCollection("entryentity");
			DynamicObjectType entryEntityType = entryCollection.getDynamicObjectType();
			// 判断数据是否存在
			if (entryCollection.isEmpty())
			{
				OperateErrorInfo operateErrorInfo = OperationHelper.buildMultiErrorInfo(extendedDataEntity, OperationHelper.getOperationName(operateMeta),
						String.format(ResManager.loadKDString("“%s”数据为空。", "ExecuteWorkPackCancelOp_0", "mmc-pmpd-opplugin"), entryEntityType.getDisplayName().toString()));
				operationResult.addErrorInfo(operateErrorInfo);
				continue;
			}
			boolean isEmpty = true;
			boolean hasJob = false;
			// 遍历明细
			for (DynamicObject entry : entryCollection)
			{
				// Skipped entries do not clear isEmpty, so a bill made only of such entries gets
				// the status error below.
				if(WorkPackageUtils.checkCustomerWorkCardStatus(entry.getString("customer_jobcardstatus"))){
					continue;
				}
				isEmpty = false;
				long workOrderId = entry.getLong("jobid");
				if (workOrderId == 0L)
				{
					// An entry with no work order is skipped; later entries are still collected.
					continue;
				}

				hasJob = true;
				int sequenceNumber = entry.getInt("sequencenumber");
				sequenceNumbers.add(sequenceNumber);
				workOrderIds.add(workOrderId);

				// The clearing happens in memory before any batch check; if a later check fails,
				// setCancel stops the operation and nothing here reaches the save at the end.
				entry.set("jobid", 0L);
				entry.set("jobno", null);
				entry.set("sequencenumber", 0);
				if (entry.getBoolean("ismultipage"))
				{
					entry.set("pagination", null);
				}
				// These ids tell getRelatedWorkPack which entries are already cleared, and they
				// are also the input to the version update.
				workPackEntryIds.add((Long) entry.getPkValue());
			}

			// An error here only records a message and moves on. Every bill is still checked, and
			// the check after the loop cancels the whole batch if any error exists.
			if (isEmpty)
			{
				// 「当前工包数据的工单状态均为修订或取消」
				ComboProp customerJobCardStatusProp = (ComboProp) billEntityType.findProperty("customer_jobcardstatus");
				OperateErrorInfo operateErrorInfo = OperationHelper.buildMultiErrorInfo(extendedDataEntity, OperationHelper.getOperationName(operateMeta),
						String.format(ResManager.loadKDString("“%1$s”均为“%2$s”或“%3$s”。", "ExecuteWorkPackCancelOp_5", "mmc-pmpd-opplugin"),
								LocaleStringHelper.getDisplayName(customerJobCardStatusProp), customerJobCardStatusProp.getItemByName(WorkPackageUtils.STATUS_REVISION),
								customerJobCardStatusProp.getItemByName(WorkPackageUtils.STATUS_CANCEL)));
				operationResult.addErrorInfo(operateErrorInfo);
				continue;
			} else if (!hasJob)
			{
				OperateErrorInfo operateErrorInfo = OperationHelper.buildMultiErrorInfo(extendedDataEntity, OperationHelper.getOperationName(operateMeta),
						String.format(ResManager.loadKDString("“%1$s”的“%2$s”数据为空。", "ExecuteWorkPackCancelOp_1", "mmc-pmpd-opplugin"),
								entryEntityType.getDisplayName().toString(),
								LocaleStringHelper.getPropertyDisplayName("pmpd_exec_workpack", "entryentity.jobno")));
				operationResult.addErrorInfo(operateErrorInfo);
				continue;
			}
			// 修改主档的执行状态和数据状态
			dataEntity.set("billstatus", "A");
			dataEntity.set("datastatus", "prepare");
			dataEntity.set("workorder_range", null);
			dataEntity.set("workorder_size", 0);
			datas.add(dataEntity);
		}

		// The batch checks run only when no bill produced an error, because one error already
		// cancels everything.
		if (operationResult.getAllErrorOrValidateInfo().isEmpty())
		{
			// An empty sequence list counts as unbroken; the continuity rule itself lives in
			// WorkPackageUtils.verifyContinuity.
			boolean isBroken = !sequenceNumbers.isEmpty() && !WorkPackageUtils.verifyContinuity(sequenceNumbers);
			if (isBroken)
			{
				MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pmpd_exec_workpack");
				// The batch-level error is attached to the first valid bill, since the check
				// covers the whole selection.
				OperateErrorInfo operateErrorInfo = OperationHelper.buildSingleErrorInfo(args.getValidExtDataEntities().get(0),
						String.format(ResManager.loadKDString("操作失败，“%1$s”存在断号，请选择“%2$s”连续的“%3$s”数据。", "ExecuteWorkPackCancelOp_2", "mmc-pmpd-opplugin"),
								LocaleStringHelper.getPropertyDisplayName(dataEntityType, "entryentity.jobno"),
								LocaleStringHelper.getPropertyDisplayName(dataEntityType, "entryentity.jobno"),
								LocaleStringHelper.getEntityDisplayName(dataEntityType)));
				operationResult.addErrorInfo(operateErrorInfo);
			} else
			{
				ExtendedDataEntity firstDataEntity = args.getValidExtDataEntities().get(0);
				// The maximum is looked up only by the first bill's manageid. For example, if that
				// maximum is 7 and the selection holds 5 and 6, contains(7) is false and the
				// operation fails, so cancellation must always include the highest number.
				int maxSequenceNumber = WorkPackageUtils.getMaxSequenceNumber(ObjectConverterWrapper.getLong(firstDataEntity.getValue("manageid")));
				if (!sequenceNumbers.contains(maxSequenceNumber))
				{
					MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pmpd_exec_workpack");
					OperateErrorInfo operateErrorInfo = OperationHelper.buildSingleErrorInfo(firstDataEntity,
							String.format(ResManager.loadKDString("操作失败，请选择包含最大“%1$s”的“%2$s”数据。", "ExecuteWorkPackCancelOp_3", "mmc-pmpd-opplugin"),
									LocaleStringHelper.getPropertyDisplayName(dataEntityType, "entryentity.jobno"),
									LocaleStringHelper.getEntityDisplayName(dataEntityType)));
					operationResult.addErrorInfo(operateErrorInfo);
				}
			}
		}

		// Errors from either the per-bill checks or the batch checks cancel the operation before
		// any remote call is made.
		boolean cancel = !operationResult.getAllErrorOrValidateInfo().isEmpty();
		if (cancel)
		{
			args.setCancel(true);
			return;
		}

		// The remote delete runs before and outside the local transaction below; its result map is
		// read for the success, reason and reasondetail keys.
		Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mmc", "pom", "MroOrderDeleteService","delete",
				new Object[]{workOrderIds});
		String errorMsg = null;
		if (ObjectConverterWrapper.getBoolean(resultMap.get("success")))
		{
			// Called before the transaction starts. It also adds the ids it finds to
			// workPackEntryIds, so the version update at the end covers those entries too.
			DynamicObject[] relatedWorkPack = getRelatedWorkPack(workOrderIds, workPackEntryIds);
			// The four writes run together so that they commit or roll back as one unit.
			TXServiceHelper.executeWithTX(() -> {
				SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
				SaveServiceHelper.update(relatedWorkPack);
				WorkPackVersionUtils.update4CancelWorkOrder(workPackEntryIds);
				DeleteServiceHelper.delete("pmpd_pagination_selector", new QFilter[]{new QFilter("jobid", "in", workOrderIds)});
			});
		} else
		{
			args.setCancel(true);
			// The message is built from the reason, and the detail is appended after a Chinese
			// comma only when it is non-empty.
			errorMsg = String.format(ResManager.loadKDString("执行工单删除服务失败，原因是：%s", "ExecuteWorkPackCancelOp_4", "mmc-pmpd-opplugin"), ObjectConverterWrapper.getString(resultMap.get("reason")));
			String detailMsg = ObjectConverterWrapper.getString(resultMap.get("reasondetail"));
			if (StringUtils.isNotEmpty(detailMsg))
			{
				errorMsg += "，" + detailMsg;
			}
			operationResult.addErrorInfo(OperationHelper.buildSingleErrorInfo(args.getValidExtDataEntities().get(0), errorMsg));
		}
	}

	/**
	 * 获取跟取消工单关联的工包分录数据
	 *
	 * @param workOrderIds    	执行工单ID集合
	 * @param workPackEntryIds  工包分录ID集合
	 * @return 执行工包分录数据包
	 */
	private DynamicObject[] getRelatedWorkPack(Set<Long> workOrderIds, Set<Long> workPackEntryIds)
	{
		// Builds bare entry objects for other work pack entries that still reference the cancelled
		// work orders. Only jobid and jobno are marked dirty, so SaveServiceHelper.update writes
		// just those two fields, using the new object's default values.
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pmpd_exec_workpack");
		EntryProp entryProp = (EntryProp) dataEntityType.getProperty("entryentity");
		DynamicObjectType entryType = entryProp.getDynamicCollectionItemPropertyType();
		ISimpleProperty jobIdProp = (ISimpleProperty) entryType.getProperty("jobid");
		ISimpleProperty jobNoProp = (ISimpleProperty) entryType.getProperty("jobno");

		List<DynamicObject> updateRows = new ArrayList<>(10);
		String selectFields = "entryentity.id";
		QFilter[] filters = {new QFilter("entryentity.jobid", "in", workOrderIds)};
		// try-with-resources closes the DataSet even if building an object throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), "pmpd_exec_workpack", selectFields, filters, null))
		{
			for (Row row : dataSet)
			{
				Long entryId = ObjectConverterWrapper.getLong(row.get(0));
				// add returns false for ids that are already collected, so entries cleared in the
				// loaded bills, or repeated rows, are not built twice; the call also grows the
				// caller's set.
				if (workPackEntryIds.add(entryId))
				{
					DynamicObject dynamicObject = new DynamicObject(entryType, entryId);
					DataEntityState dataEntityState = dynamicObject.getDataEntityState();
					dataEntityState.setDirty(jobIdProp, true);
					dataEntityState.setDirty(jobNoProp, true);
					updateRows.add(dynamicObject);
				}
			}
		}
		return updateRows.toArray(new DynamicObject[0]);
	}
}
