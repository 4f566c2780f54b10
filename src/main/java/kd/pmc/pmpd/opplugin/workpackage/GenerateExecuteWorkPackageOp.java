/*
 * Creates execute work packages from the contract work packages being processed and saves them as
 * one batch of "pmpd_exec_workpack" through a nested save operation. onPreparePropertys loads
 * every source field that copyWorkPackage reads. beforeExecuteOperationTransaction looks up the
 * project of all contracts in one query, copies each valid source into a new execute package, and
 * saves the whole array. If the nested save reports errors, they are mapped back to the source
 * entities that produced them, added to this operation's result, and those sources are removed
 * from the valid entity list.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.OperationHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;

import org.apache.commons.collections4.MapUtils;

/**
 * 执行工包生成表单对合同工包引用保存操作插件
 */

public class GenerateExecuteWorkPackageOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These header and entry fields are exactly the ones copyWorkPackage and
		// getEntryProperties read from the source, so they must be loaded for the copy to have
		// values.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("name");
		fieldKeys.add("type");
		fieldKeys.add("version");
		fieldKeys.add("supplement");
		fieldKeys.add("contractid");
		fieldKeys.add("contractno");
		fieldKeys.add("manageid");
		fieldKeys.add("org_id");
		fieldKeys.add("customer_jobcardno");
		fieldKeys.add("customer_jobcardversion");
		fieldKeys.add("customer_jobcardstatus");
		fieldKeys.add("entryentity.seq");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		List<ExtendedDataEntity> extDataEntities = e.getValidExtDataEntities();
		// A set is used so a contract shared by several packages is sent to the project query only
		// once.
		Set<Long> contractIds = extDataEntities.stream()
				.map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("contractid"))
				.collect(Collectors.toSet());
		Map<Long, Long> contractId2ProjectId = this.getProjectIdByContractId(contractIds);
		int size = extDataEntities.size();
		// Position i in this array matches position i in the valid list. The error mapping below
		// depends on this to turn a nested error's data entity index back into the source entity.
		DynamicObject[] executeWorkPacks = new DynamicObject[size];
		MainEntityType executeWorkPackDataEntityType = MetadataServiceHelper.getDataEntityType("pmpd_exec_workpack");
		for (int i = 0; i < size; i++) {
			ExtendedDataEntity extendedDataEntity = extDataEntities.get(i);
			DynamicObject executeWorkPackage = new DynamicObject(executeWorkPackDataEntityType);
			this.copyWorkPackage(extendedDataEntity.getDataEntity(), executeWorkPackage, contractId2ProjectId);
			executeWorkPacks[i] = executeWorkPackage;
		}
		// All packages are saved in one call with a fresh option. A failure is reported through
		// the returned result rather than stopping this operation.
		OperationResult operationResult = SaveServiceHelper.saveOperate("pmpd_exec_workpack", executeWorkPacks,
				OperateOption.create());
		// When the nested save succeeds, no source is reported or removed.
		if (operationResult.isSuccess()) {
			return;
		}
		// Messages are grouped by data entity index because one package can fail with several
		// messages. The nested save's index is a position in the valid list, turned here into the
		// source's own data entity index.
		Map<Integer, List<String>> dataIndex2ErrorMsg = new HashMap<>(16);
		// These are the nested operation's own error entries. Validator errors are kept separately
		// in getValidateResult and are gathered by the next loop through the same index mapping.
		for (OperateErrorInfo operateErrorInfo : operationResult.getAllErrorInfo()) {
			List<String> errorMsgs = dataIndex2ErrorMsg.computeIfAbsent(extDataEntities.get(operateErrorInfo.getDataEntityIndex()).getDataEntityIndex(), k -> new ArrayList<>(10));
			errorMsgs.add(operateErrorInfo.getMessage());
		}
		for (ValidateResult validateError : operationResult.getValidateResult().getValidateErrors()) {
			for (OperateErrorInfo operateErrorInfo : validateError.getAllErrorInfo()) {
				List<String> errorMsgs = dataIndex2ErrorMsg.computeIfAbsent(extDataEntities.get(operateErrorInfo.getDataEntityIndex()).getDataEntityIndex(), k -> new ArrayList<>(10));
				errorMsgs.add(operateErrorInfo.getMessage());
			}
		}
		// Every message is prefixed with the execute package entity's display name, giving
		// "“name”保存失败，" followed by the nested message.
		String errorMsgPrefix = String.format(ResManager.loadKDString("“%s”保存失败，",
				"GenerateExecuteWorkPackageOp_0", "mmc-pmpd-opplugin"),
				executeWorkPackDataEntityType.getDisplayName().toString());
		// The single or multi error form depends on how many distinct source entities failed, not
		// on how many messages there are. One failing package that has three messages still uses
		// the single form.
		boolean isSingle = dataIndex2ErrorMsg.size() == 1;
		// An explicit iterator is used so failed entities can be removed while the list is being
		// walked without a ConcurrentModificationException.
		Iterator<ExtendedDataEntity> iterator = extDataEntities.iterator();
		while (iterator.hasNext()) {
			ExtendedDataEntity extendedDataEntity = iterator.next();
			List<String> errorMsgs = dataIndex2ErrorMsg.get(extendedDataEntity.getDataEntityIndex());
			if (errorMsgs == null) {
				continue;
			}
			for (String errorMsg : errorMsgs) {
				OperateErrorInfo operateErrorInfo = isSingle ? OperationHelper.buildSingleErrorInfo(extendedDataEntity, errorMsgPrefix + errorMsg) :
						OperationHelper.buildMultiErrorInfo(extendedDataEntity, OperationHelper.getOperationName(operateMeta), errorMsgPrefix + errorMsg);
				this.operationResult.addErrorInfo(operateErrorInfo);
			}
			// A source is removed only after all of its messages have been added. Sources with no
			// messages stay in the list.
			iterator.remove();
		}
	}

	/**
	 * 拷贝数据
	 *
	 * @param contractWorkPackage 源数据
	 * @param executeWorkPackage  目标数据
	 * @param contractId2ProjectId 合同和服务项目的对应关系
	 */

	private void copyWorkPackage(DynamicObject contractWorkPackage, DynamicObject executeWorkPackage, Map<Long, Long> contractId2ProjectId) {
		// Header values are copied as they are. The project comes from the contract map and falls
		// back to 0 when no matching project exists. Bill status, data status and source are fixed
		// values for every generated package.
		executeWorkPackage.set("name", contractWorkPackage.get("name"));
		executeWorkPackage.set("type", contractWorkPackage.get("type"));
		executeWorkPackage.set("version", contractWorkPackage.get("version"));
		executeWorkPackage.set("supplement", contractWorkPackage.get("supplement"));
		long contractId = contractWorkPackage.getLong("contractid");
		executeWorkPackage.set("contractid", contractId);
		executeWorkPackage.set("contractno", contractWorkPackage.get("contractno"));
		executeWorkPackage.set("project_id", contractId2ProjectId.getOrDefault(contractId, 0L));
		executeWorkPackage.set("manageid", contractWorkPackage.get("manageid"));
		executeWorkPackage.set("org_id", contractWorkPackage.get("org_id"));
		executeWorkPackage.set("billstatus", "A");
		executeWorkPackage.set("datastatus", "open");
		executeWorkPackage.set("source", "contract");
		// The current user becomes both creator and modifier, on the header and on every copied
		// entry.
		long currUserId = RequestContext.get().getCurrUserId();
		executeWorkPackage.set("creator_id", currUserId);
		executeWorkPackage.set("modifier_id", currUserId);

		DynamicObjectCollection contractWorkPackageCollection = contractWorkPackage.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection executeWorkPackageCollection = executeWorkPackage.getDynamicObjectCollection("entryentity");
		DataEntityPropertyCollection properties = executeWorkPackageCollection.getDynamicObjectType().getProperties();
		IDataEntityProperty entryCreatorProp = properties.get("entry_creator_id");
		IDataEntityProperty entryModifierProp = properties.get("entry_modifier_id");
		// Both lists come from getEntryProperties, so index i refers to the same field name in the
		// source entry type and the target entry type. This is what makes the positional copy
		// below correct.
		List<IDataEntityProperty> executeWorkPackageEntryProperties = this.getEntryProperties(properties);
		List<IDataEntityProperty> contractWorkPackageEntryProperties = this.getEntryProperties(contractWorkPackageCollection.getDynamicObjectType().getProperties());
		int propertySize = executeWorkPackageEntryProperties.size();
		// Each source entry produces exactly one new target entry, so the row count and the seq
		// values carry over.
		for (DynamicObject contractWorkPackageEntry : contractWorkPackageCollection) {
			DynamicObject executeWorkPackageEntry = executeWorkPackageCollection.addNew();
			for (int i = 0; i < propertySize; i++) {
				IDataEntityProperty property = contractWorkPackageEntryProperties.get(i);
				// The value read from the source is converted using the source property's type and
				// null setting, then written into the target property at the same position.
				executeWorkPackageEntryProperties.get(i)
						.setValueFast(executeWorkPackageEntry, ObjectConverter.convert(property.getValueFast(contractWorkPackageEntry),
								property.getPropertyType(), property.isEnableNull()));
			}
			// The entry creator and modifier properties are looked up on the target entry type
			// only, because the source is not asked to supply them.
			entryCreatorProp.setValueFast(executeWorkPackageEntry, currUserId);
			entryModifierProp.setValueFast(executeWorkPackageEntry, currUserId);
		}
	}

	/**
	 * Returns seq and the three customer job card properties in a fixed order. Both copy lists
	 * depend on this order matching.
	 */
	private List<IDataEntityProperty> getEntryProperties(DataEntityPropertyCollection properties) {
		List<IDataEntityProperty> entityProperties = Lists.newArrayListWithExpectedSize(4);
		entityProperties.add(properties.get("seq"));
		entityProperties.add(properties.get("customer_jobcardno"));
		entityProperties.add(properties.get("customer_jobcardversion"));
		entityProperties.add(properties.get("customer_jobcardstatus"));
		return entityProperties;
	}

	/**
	 * 根据合同id查询已确认且启用的服务项目，不做用户权限过滤
	 *
	 * @param contractIds 合同id集合
	 * @return java.util.Map<java.lang.Long, java.lang.Long>　　key：合同id；value：项目id
	 */

	private Map<Long, Long> getProjectIdByContractId(Set<Long> contractIds) {
		// Only projects with status "C" and enable '1' whose contract entry contains one of the
		// given contract ids are selected.
		QFilter[] filters = new QFilter[]{new QFilter("entryentity.saleconstract", "in", contractIds),
				new QFilter("status", "=", "C"),
				new QFilter("enable", "=", '1')};
		// The results are keyed by primary key, and only the id and the contract entry field are
		// loaded.
		Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache("pmpd_project",
				"id, entryentity.saleconstract", filters);
		// With no matching project, an empty map is returned, so every package gets project 0
		// through getOrDefault.
		if (MapUtils.isEmpty(cache)) {
			return Collections.emptyMap();
		}
		Map<Long, Long> contractId2ProjectId = new HashMap<>(16);
		for (Map.Entry<Object, DynamicObject> entry : cache.entrySet()) {
			DynamicObject project = entry.getValue();
			Long projectId = ObjectConverterWrapper.getLong(project.getPkValue());
			DynamicObjectCollection contractEntryCollection = project.getDynamicObjectCollection("entryentity");
			for (DynamicObject contractEntry : contractEntryCollection) {
				// Every contract on a matched project is mapped, including contracts that were not
				// requested. If two projects list the same contract, the project visited later
				// overwrites the earlier one.
				contractId2ProjectId.put(contractEntry.getLong("saleconstract"), projectId);
			}
		}
		return contractId2ProjectId;
	}
}
