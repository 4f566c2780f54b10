/*
 * Blocks unaudit of work-hour template records in two independent passes. The first rejects any
 * record that another record of the same entity names as its source bill. The second rejects any
 * record that the base-data reference check reports as referenced, and names the referencing bill
 * and field in the message. Both passes share one map from bill primary key to data entity, so one
 * record can collect both messages.
 */
package kd.pmc.pmpd.opplugin.workinghours.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * 工时模板执行反审核
 */
public class WorkHourTemplateUnAuditValidator extends AbstractValidator {
	/**
	 * Collectors.toMap without a merge function throws IllegalStateException when two data
	 * entities share a primary key, so each bill must appear only once in the batch.
	 */
	@Override
	public void validate() {
		// 取出所有界面传过来的数据
		Map<Object, ExtendedDataEntity> id2DataEntity = Arrays.stream(getDataEntities())
				.collect(Collectors.toMap(ExtendedDataEntity::getBillPkId, extendedDataEntity -> extendedDataEntity));

		checkChanged(id2DataEntity);
		checkRefrenced(id2DataEntity);
	}

	/**
	 * 判断记录是否存在变更
	 */
	private void checkChanged(Map<Object, ExtendedDataEntity> id2DataEntity) {

		// 取出以指定Id为源单的数据
		Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(entityKey, "sourcebillid",
				new QFilter[] { new QFilter("sourcebillid", "in", id2DataEntity.keySet()) });

		// 记录存在变更的数据的Id
		Set<Object> sourceBillIdSet = new HashSet<>(16);
		// The loaded map is keyed by the change records' own ids, so the source bill id is read
		// from each value. The set collapses several changes of one record into a single entry.
		for (Entry<Object, DynamicObject> entry : cache.entrySet()) {
			DynamicObject value = entry.getValue();
			Object sourceBillId = value.get("sourcebillid");
			sourceBillIdSet.add(sourceBillId);
		}

		// 检查每条数据
		for (Entry<Object, ExtendedDataEntity> entry : id2DataEntity.entrySet()) {
			if (sourceBillIdSet.contains(entry.getKey())) {
				addErrorMessage(entry.getValue(), ResManager.loadKDString("存在变更不能被反审核。",
						"WorkHourTemplateUnAuditValidator_1", "mmc-pmpd-opplugin"));
			}
		}
	}

	/**
	 * 判断记录是否存在引用
	 */
	private void checkRefrenced(Map<Object, ExtendedDataEntity> id2DataEntity) {

		// 查询数据被引用的信息
		Map<Object, BaseDataCheckRefrenceResult> result = BaseDataRefrenceHelper.checkRefrenced(
				(BasedataEntityType) EntityMetadataCache.getDataEntityType(entityKey),
				id2DataEntity.keySet().toArray(new Object[0]), null, null, OperateOption.create());

		// 检查每条数据
		for (Entry<Object, BaseDataCheckRefrenceResult> entry : result.entrySet()) {
			BaseDataCheckRefrenceResult refrenceResult = entry.getValue();
			if (refrenceResult.isRefence()) {
				// 在错误提示中，提示是哪个单据的哪个字段引用了这条数据，方便用户排查
				// 引用这条记录的数据实体标识
				BaseDataRefenceKey refenceKey = refrenceResult.getRefenceKey();
				// Metadata of the referencing entity supplies the bill display name used in the
				// message.
				MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refenceKey.getRefEntityKey());
				String billName = refMainType.getDisplayName().toString();

				// 引用这条记录的实体字段名称
				String tableName = refenceKey.getRefTable();
				// This starts as the raw column name and stays that way when no field below
				// matches, so the message then shows the column name.
				String fieldName = refenceKey.getRefCol();
				// A field matches when its alias equals the column (ignoring case), it is a field
				// handle, and its parent alias equals the referencing table; a non-blank table
				// group is first appended to that alias with "_", so parent alias "t_a" and group
				// "b" give "t_a_b". If several fields match, the last one's display name wins.
				for (Entry<String, IDataEntityProperty> fieldEntry : refMainType.getAllFields().entrySet()) {
					IDataEntityProperty property = fieldEntry.getValue();
					if (StringUtils.equalsIgnoreCase(property.getAlias(), fieldName)
							&& property instanceof IFieldHandle) {
						if (property.getParent() != null && property.getParent().getAlias() != null) {
							String propTableName = property.getParent().getAlias();
							if (StringUtils.isNotBlank(property.getTableGroup())) {
								propTableName = propTableName + "_" + property.getTableGroup();
							}
							// 找到字段的显示名称
							if (StringUtils.equalsIgnoreCase(propTableName, tableName)) {
								fieldName = property.getDisplayName().toString();
							}
						}
					}
				}

				// The result keys are the ids passed to the check, so this lookup finds the data
				// entity that the message attaches to.
				addErrorMessage(id2DataEntity.get(entry.getKey()),
						String.format(
								ResManager.loadKDString(
										"存在引用不能被反审核：[%1$s]的字段[%2$s]引用了此资料数据。",
										"WorkHourTemplateUnAuditValidator_0", "mmc-pmpd-opplugin"),
								billName, fieldName));
			}
		}
	}
}
