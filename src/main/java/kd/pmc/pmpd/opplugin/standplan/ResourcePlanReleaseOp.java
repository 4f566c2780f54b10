/*
 * Publishes standard resource plans when the operation transaction ends. Each loaded plan whose id
 * is a fieldMap key gets an adjustment record. If no published version-0 bill with the same billno
 * exists, the plan is cloned as a new published bill; otherwise its changed header fields and
 * entry collections are copied onto each existing published copy. Project ids, organization ids
 * and updated copy ids travel in operation option variables to afterExecuteOperationTransaction,
 * which calls remote services after commit. lisgroup rows are staged in a map during copying and
 * applied just before the batch save.
 */
package kd.pmc.pmpd.opplugin.standplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 标准资源计划发布
 */

public class ResourcePlanReleaseOp extends AbstractOperationServicePlugIn {
	/**
	 * 操作事务结束时，生成记录单并新增或更新已发布的资源计划
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Reloads the operation's bills by id with the pmpd_resourceplan type, so the copying
		// below reads bills loaded through that entity type.
		Object[] ids = Arrays.stream(e.getDataEntities()).map(dy -> dy.getLong("id")).toArray();
		DynamicObject[] dyArrs = BusinessDataServiceHelper.load(ids,
				MetadataServiceHelper.getDataEntityType("pmpd_resourceplan"));
		// 用来保存项目id
		HashSet<Object> projectIdSet = new HashSet<>();
		// 用来保存项目组织id
		HashSet<Object> orgIdSet = new HashSet<>();
		List<DynamicObject> addList = new ArrayList<>(2);
		List<DynamicObject> saveList = new ArrayList<>(2);
		// 用来保存记录单
		List<DynamicObject> recordList = new ArrayList<>(2);
		// fieldMap is keyed by bill id as a string. Each value maps pmpd_resourceplan to a
		// comma-separated list of changed header fields, or maps an entry~field key to a non-blank
		// value that marks a changed entry.
		HashMap<String, Map> fieldMap = (HashMap) SerializationUtils
				.fromJsonString(getOption().getVariableValue("fieldMap"), Map.class);
		// 用来保存调整单结果
		HashMap<String, Map> difMap = (HashMap) SerializationUtils
				.fromJsonString(getOption().getVariableValue("difMap"), Map.class);
		// 用来保存系统参数字段显示设置维护的发布字段
		List<String> fieldls = getFieldSettingConfig();
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pmpd_resourceplan");
		// 用来保存表头多选基础资料lisgroup的新数据
		Map<DynamicObject, List<DynamicObject>> lsmap = new HashMap<>(2);
		// Only bills whose id is a fieldMap key are processed, and a key with no matching loaded
		// bill is skipped.
		fieldMap.entrySet().stream().forEach(fe -> {
			List<DynamicObject> addys = Arrays.stream(dyArrs)
					.filter(dy -> dy.getLong("id") == Long.parseLong(fe.getKey())).collect(Collectors.toList());
			if (!addys.isEmpty()) {
				DynamicObject adDy = addys.get(0);
				// 生成记录单
				recordList.add(generateRecord(adDy, difMap));
				String curbillno = adDy.getString("billno");
				// Looks for the published copy of this plan, matched on the same billno,
				// pulishstatus 1 and version 0. If none is found, the plan is cloned as a new
				// bill; otherwise every matching copy is updated in place.
				QFilter nofilter = new QFilter("billno", "=", curbillno);
				nofilter.and(new QFilter("pulishstatus", "=", "1"));
				nofilter.and(new QFilter("version", "=", 0L));
				DynamicObjectCollection tempexdy = QueryServiceHelper.query("pmpd_resourceplan", "id",
						nofilter.toArray());
				if (tempexdy.isEmpty()) {
					addList.add(adDy);
				} else {
					Object[] tempids = tempexdy.stream().map(temp -> temp.getLong("id")).toArray();
					DynamicObject[] exdys = BusinessDataServiceHelper.load(tempids, dataEntityType);
					for (DynamicObject exdy : exdys) {
						// 把项目id放到集合中去
						DynamicObjectCollection entrys = exdy.getDynamicObjectCollection("entry_project");
						// Project and organization ids are taken from the existing published copy,
						// not from the source bill.
						entrys.forEach(entry -> projectIdSet.add(entry.getDynamicObject("projcet").getPkValue()));
						DynamicObject projectorg = exdy.getDynamicObject("projectorg");
						orgIdSet.add(projectorg.getLong("id"));
						Map<String, String> fmap = fe.getValue();
						// entryEntitys is shared by all fieldMap entries of this bill, so each
						// changeEntryData call below receives every entry name gathered so far.
						HashSet<String> entryEntitys = new HashSet<>();
						fmap.entrySet().stream().forEach(fme -> {
							// A header change also schedules the three work-hour entries for full
							// replacement, whichever header fields changed.
							if (fme.getKey().equals("pmpd_resourceplan")) {
								// 处理表头数据
								String changeFields = fme.getValue();
								changeHeadData(adDy, exdy, changeFields, lsmap);
								entryEntitys.add("entry_workhour");
								entryEntitys.add("entry_report_workhour");
								entryEntitys.add("entry_standard_workhour");
							} else if (fme.getKey().contains("~") && StringUtils.isNotBlank(fme.getValue())) {
								String entryEntity = fme.getKey().split("~")[0];
								// An empty configuration lets every changed entry through;
								// otherwise only configured entries are replaced. For example, the
								// key entry_a~qty passes only if entry_a is in fieldls.
								if (fieldls.isEmpty()) {
									entryEntitys.add(entryEntity);
								} else {
									if (fieldls.contains(entryEntity)) {
										entryEntitys.add(entryEntity);
									}
								}
							}
							if (!entryEntitys.isEmpty()) {
								changeEntryData(adDy, exdy, entryEntitys);
							}
						});
						// The copy joins the batch save below; changeEntryData has already saved
						// it once with its entries cleared.
						saveList.add(exdy);
					}
				}
			}
		});
		if (!addList.isEmpty()) {
			addNewBill(addList);
		}
		if (!saveList.isEmpty()) {
			saveList.forEach(s -> {
				// Every updated copy gets status C, and a copy without a plantpl loses its
				// milestone entries.
				s.set("billstatus", "C");
				if (Objects.isNull(s.get("plantpl"))) {
					s.getDynamicObjectCollection("milestoneentry").clear();
				}
			});
			// 用新数据替换lisgroup
			for (Map.Entry<DynamicObject, List<DynamicObject>> lsEntry : lsmap.entrySet()) {
				DynamicObject dyo = lsEntry.getKey();
				MulBasedataDynamicObjectCollection mcoll = (MulBasedataDynamicObjectCollection) dyo.get("lisgroup");
				mcoll.clear();
				for (DynamicObject mdyo : lsEntry.getValue()) {
					mcoll.add(mdyo);
				}
			}
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
		}
		if (CollectionUtils.isNotEmpty(recordList)) {
			SaveServiceHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
		}

		// Both sets are passed only when both are non-empty; they are read back after commit by
		// afterExecuteOperationTransaction.
		if (!projectIdSet.isEmpty() && !orgIdSet.isEmpty()) {
			// 存项目id和组织id
			getOption().setVariableValue("projects", SerializationUtils.toJsonString(projectIdSet));
			getOption().setVariableValue("orgId", SerializationUtils.toJsonString(orgIdSet));
		}
		if (!saveList.isEmpty()) {
			// rsplanids holds the ids of the updated published copies, not those of the newly
			// cloned bills.
			Set<Long> rsplanids = saveList.stream().map(sl -> sl.getLong("id")).collect(Collectors.toSet());
			getOption().setVariableValue("rsplanids", SerializationUtils.toJsonString(rsplanids));
		}

	}

	/**
	 * 生成记录单
	 */
	private DynamicObject generateRecord(DynamicObject adDy, HashMap<String, Map> difMap) {
		// Builds one unsaved pmpd_resourceplan_record per processed plan, stamped with the current
		// time and a generated string billno. It copies descriptive header fields from the source
		// bill, and the caller saves all records in one batch.
		DynamicObject dyobj = BusinessDataServiceHelper.newDynamicObject("pmpd_resourceplan_record");
		dyobj.set("adjusttime", new Date());
		dyobj.set("billno", ID.genStringId());
		// result stays empty unless difMap has an entry for this bill id with a pmpd_resourceplan
		// key; that text is written to both adjustresult_tag and remark_tag.
		String result = "";
		if (difMap.containsKey(adDy.getString("id"))) {
			Map map = difMap.get(adDy.getString("id"));
			if (map.containsKey("pmpd_resourceplan")) {
				result = map.get("pmpd_resourceplan").toString();
			}
		}
		dyobj.set("adjustresult_tag", result);
		dyobj.set("resourceplan", adDy);
		dyobj.set("resourceplanno", adDy.getString("billno"));
		dyobj.set("customer", adDy.get("customer"));
		dyobj.set("overdevice", adDy.get("overdevice"));
		dyobj.set("model", adDy.get("model"));
		dyobj.set("workcenter", adDy.get("workcenter"));
		dyobj.set("workscope", adDy.get("workscope"));
		dyobj.set("fixlevel", adDy.get("fixlevel"));
		dyobj.set("estiapproachtime", adDy.get("estiapproachtime"));
		dyobj.set("estideparttime", adDy.get("estideparttime"));
		dyobj.set("repaircycle", adDy.get("repaircycle"));
		dyobj.set("preapproachtime", adDy.get("preapproachtime"));
		dyobj.set("predeparttime", adDy.get("predeparttime"));
		dyobj.set("workrepaircycle", adDy.get("workrepaircycle"));
		dyobj.set("fixmodel", adDy.get("fixmodel"));
		// The record's org comes from the plan's projectorg.
		dyobj.set("org", adDy.get("projectorg"));
		dyobj.set("billstatus", "C");
		dyobj.set("remark_tag", result);
		return dyobj;
	}

	/**
	 * 事务提交后 更新项目的需求仓库信息并更新项目
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Both variables are set together in endOperationTransaction. Only one organization id,
		// the first given by the set's iterator, goes to the warehouse service, and a null value
		// becomes zero. For example, orgId [123] sends 123 together with all project ids.
		if (getOption().containsVariable("projects") && getOption().containsVariable("orgId")) {
			Set<Long> projectIdSet = (Set<Long>) SerializationUtils
					.fromJsonString(getOption().getVariableValue("projects"), HashSet.class);
			Set<Object> orgIdSet = (Set<Object>) SerializationUtils.fromJsonString(getOption().getVariableValue("orgId"),
					HashSet.class);
			Object org = orgIdSet.iterator().next();
			BigDecimal next = Objects.nonNull(org) ? new BigDecimal(org.toString()) : BigDecimal.ZERO;
			DispatchServiceHelper.invokeBizService("scmc", "im", "MdcCheckMftorderService", "updateReqWarehouseInfo",
					new Object[] { projectIdSet, next.longValue() });
		}
		// Asks the project service to update the projects for every published copy saved in
		// endOperationTransaction.
		if (getOption().containsVariable("rsplanids")) {
			Set<Long> rsplanids = (Set<Long>) SerializationUtils
					.fromJsonString(getOption().getVariableValue("rsplanids"), HashSet.class);
			DispatchServiceHelper.invokeBizService("mmc", "fmm", "UpdateProjectService", "updateProject",
					new Object[] { rsplanids });
		}

	}

	/**
	 * 处理分录数据
	 */
	private void changeEntryData(DynamicObject adDy, DynamicObject exdy, HashSet<String> entryEntitys) {
		// Replaces each listed entry collection on the existing copy. The old rows are cleared and
		// saved first, then each source row is re-added with a new entry id and its other
		// properties copied.
		entryEntitys.stream().forEach(entity -> {
			exdy.getDynamicObjectCollection(entity).clear();
		});
		// This intermediate save persists the removal of the old rows; exdy is saved again later
		// in endOperationTransaction.
		SaveServiceHelper.save(new DynamicObject[] { exdy });
		entryEntitys.stream().forEach(entity -> {
			// An empty source entry leaves the target collection cleared.
			if (!adDy.getDynamicObjectCollection(entity).isEmpty()) {
				DynamicObjectType dt = adDy.getDynamicObjectCollection(entity).getDynamicObjectType();
				DynamicObjectCollection exeColls = exdy.getDynamicObjectCollection(entity);
				adDy.getDynamicObjectCollection(entity).stream().forEach(dye -> {
					DynamicObject newentry = exeColls.addNew();
					// Each copied row gets a new id from the ORM, so it never reuses the source
					// row's id.
					long entryid = produceEntryId(dt);
					newentry.set("id", entryid);
					dt.getProperties().forEach(p -> {
						if (!StringUtils.equals(p.getName(), "id")) {
							// workscopedetail is a multi-select collection. It is rebuilt element
							// by element with only Fbasedataid and Fbasedataid_id, rather than
							// being assigned the source collection object.
							if (StringUtils.equals(p.getName(), "workscopedetail")) {
								MulBasedataDynamicObjectCollection mcoll = (MulBasedataDynamicObjectCollection) dye
										.get(p.getName());
								MulBasedataDynamicObjectCollection newColl = (MulBasedataDynamicObjectCollection) newentry
										.get(p.getName());
								mcoll.forEach(m -> {
									DynamicObject newObj = newColl.addNew();
									newObj.set("Fbasedataid", m.get("Fbasedataid"));
									newObj.set("Fbasedataid_id", m.get("Fbasedataid_id"));
								});
							} else {
								newentry.set(p.getName(), dye.get(p.getName()));
							}

						}

					});
				});
			}
		});

	}

	/**
	 * Generates a new long id for an entry row of the given type.
	 */
	private Long produceEntryId(DynamicObjectType dt) {
		return ORM.create().genLongId(dt);
	}

	/**
	 * 复制单据并以发布状态新增
	 */
	private void addNewBill(List<DynamicObject> addList) {
		// Clones each never-published bill and switches the clone to published: fixed bill type,
		// status C, and isnosetotail and nosetotail cleared. All clones are saved in one batch.
		CloneUtils cloneUtils = new CloneUtils(true, true);
		// The bill type is loaded once by a fixed id and shared by every clone.
		DynamicObject billTypeDyn = BusinessDataServiceHelper.loadSingle(1383409494045763584L, "bos_billtype");
		ArrayList<DynamicObject> collect = addList.stream().collect(ArrayList::new, (l1, dy) -> {
			DynamicObject clone = (DynamicObject) cloneUtils.clone(dy);
			// 发布状态放开即可
			clone.set("pulishstatus", '1');
			clone.set("billtype", billTypeDyn);
			// 状态为发布状态
			clone.set("billstatus", "C");
			clone.set("isnosetotail", false);
			clone.set("nosetotail", null);
			l1.add(clone);
		}, (l1, l2) -> {
			l2.addAll(l1);
		});
		if (!collect.isEmpty()) {
			SaveServiceHelper.save(collect.toArray(new DynamicObject[collect.size()]));
		}

	}

	/**
	 * 处理表头数据
	 */
	private void changeHeadData(DynamicObject adDy, DynamicObject exdy, String changeFields,
			Map<DynamicObject, List<DynamicObject>> lsmap) {
		// changeFields is split on commas, and a name without a comma becomes a one-element list.
		// For example, "customer,model" copies customer and model from the source to the copy.
		List<String> fields = new ArrayList<>(2);
		if (changeFields.contains(",")) {
			fields.addAll(Arrays.asList(changeFields.split(",")));
		} else {
			fields.add(changeFields);

		}
		if (!fields.isEmpty()) {
			for (String f : fields) {
				// lisgroup is not set on exdy here. Rows with generated pkid values and the same
				// base-data ids are staged in lsmap and applied in endOperationTransaction before
				// saving.
				if(StringUtils.equals(f, "lisgroup")) {
					MulBasedataDynamicObjectCollection mcoll = (MulBasedataDynamicObjectCollection) adDy.get(f);
					List<DynamicObject> ls=new ArrayList<>(2);
					for(DynamicObject m:mcoll) {
						DynamicObject newObj = new DynamicObject(mcoll.getDynamicObjectType());
						newObj.set("pkid", genLongId(mcoll.getDynamicObjectType()));
						newObj.set("Fbasedataid", m.get("Fbasedataid"));
						newObj.set("Fbasedataid_id", m.get("Fbasedataid_id"));
						ls.add(newObj);
					}
					lsmap.put(exdy, ls);
				}else {
					exdy.set(f, adDy.get(f));
				}
			}
		}
	}

	/**
	 * Generates a new long id for a lisgroup row of the given type.
	 */
	private long genLongId(DynamicObjectType dynamicObjectType) {
		return ORM.create().genLongId(dynamicObjectType);
	}

	// 获取系统参数字段显示设置中勾选的需要发布的字段
	private List<String> getFieldSettingConfig() {
		// Reads from cache the enabled, status-C release field setting numbered
		// FieldSetting_0000001 and returns the field of each row marked isrelease. If no such
		// setting exists, the list is empty, which the caller treats as allowing every entry.
		ArrayList<String> fields = new ArrayList<>(2);

		QFilter stfilter = new QFilter("status", "=", "C");
		QFilter ebfilter = new QFilter("enable", "=", "1");
		QFilter nofilter = new QFilter("number", "=", "FieldSetting_0000001");
		DynamicObject setObj = BusinessDataServiceHelper.loadSingleFromCache("pmpd_releasefieldsetting",
				new QFilter[] { stfilter, ebfilter, nofilter });
		if (Objects.nonNull(setObj)) {
			DynamicObjectCollection entrys = setObj.getDynamicObjectCollection("entryentity");
			entrys.forEach(e -> {
				if (e.getBoolean("isrelease")) {
					fields.add(e.getString("field"));
				}
			});
		}
		return fields;
	}

}
