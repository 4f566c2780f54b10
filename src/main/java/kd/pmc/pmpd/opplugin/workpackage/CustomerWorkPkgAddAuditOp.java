/*
 * On audit, each bill's parent work package is loaded. The first offer row and the first execute
 * row of the bill are merged into the parent's matching entry collection, and the parent is saved.
 * The package status of every bill in the batch is then set to "C". One routine,
 * createWorkPackage, serves both entry sets, chosen by entry name and a field prefix ("" or
 * "exe"). beginOperationTransaction sets write to true on each bill, and CustomerWorkPkgAddOp
 * filters on that flag.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmps.business.workpackage.WorkPackageServcieHelper;

public class CustomerWorkPkgAddAuditOp extends AbstractOperationServicePlugIn {
	/**
	 * Offer fields have no prefix and execute fields start with "exe", matching the names that
	 * createWorkPackage builds. They are loaded so that the cloned rows carry their values.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("parent");
		fieldKeys.add("pkgno");
		fieldKeys.add("pkgname");
		fieldKeys.add("pkgversion");
		fieldKeys.add("pkgcreatetype");
		fieldKeys.add("pkgstatus");
		fieldKeys.add("pkgattachment");
		fieldKeys.add("pkgdata");
		fieldKeys.add("pkgcreater");
		fieldKeys.add("pkgcreatedate");
		fieldKeys.add("pkgmodifier");
		fieldKeys.add("pkgmodifydate");
		fieldKeys.add("pkgremark");
		fieldKeys.add("addpkg");
		fieldKeys.add("pkgaddno");

		fieldKeys.add("exepkgno");
		fieldKeys.add("exepkgname");
		fieldKeys.add("exepkgversion");
		fieldKeys.add("exepkgcreatetype");
		fieldKeys.add("exepkgdata");
		fieldKeys.add("exepkgattachment");
		fieldKeys.add("exepkgstatus");
		fieldKeys.add("exepkgcreater");
		fieldKeys.add("exepkgcreatedate");
		fieldKeys.add("exepkgmodifier");
		fieldKeys.add("exepkgmodifydate");
		fieldKeys.add("exepkgremark");
		fieldKeys.add("exeaddpkg");
		fieldKeys.add("exepkgaddno");

		fieldKeys.add("write");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// 提报单集合
		DynamicObject[] dynamicObjects = e.getDataEntities();
		// 获取提报单对应的工包
		List<Object> parentIds = Stream.of(dynamicObjects).map(i -> i.get("parent")).collect(Collectors.toList());
		List<Object> writeIds = Stream.of(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
		DynamicObject[] workPackages = WorkPackageServcieHelper.queryWorkPackages(parentIds);
		// A null result ends the operation with no parent saved and no status update.
		if (workPackages == null) {
			return;
		}
		Map<Long, DynamicObject> workPackageMap = Stream.of(workPackages).collect(Collectors.toMap(i -> i.getLong("id"), i -> i));

		// 遍历批量循环
		for (DynamicObject dynamicObject : dynamicObjects) {
			Long parentId = dynamicObject.getLong("parent");
			DynamicObject allPackge = workPackageMap.get(parentId);

			createWorkPackage(dynamicObject, allPackge, "offerentry", "");
			createWorkPackage(dynamicObject, allPackge, "executeentry", "exe");

			SaveServiceHelper.save(new DynamicObject[]{allPackge});
		}

		// This applies to every bill in the batch, including bills whose rows createWorkPackage
		// skipped.
		WorkPackageServcieHelper.updateAllPackageStatus(writeIds, "C", billEntityType.getDBRouteKey());
	}

	/**
	 * Replaces any parent row this bill added earlier with a fresh copy of the bill's first row,
	 * then sets the status of the bills behind the affected rows. It returns without change when
	 * the bill's entry is empty or its first row already has status "B".
	 */
	private void createWorkPackage(DynamicObject addPkg, DynamicObject allPkg, String entryName, String prefix) {
		DynamicObjectCollection addEntries = addPkg.getDynamicObjectCollection(entryName);
		if(CollectionUtils.isEmpty(addEntries)){
			return;
		}
		DynamicObject addPkgEntry = addEntries.get(0);
		String createTypeField = prefix+"pkgcreatetype";
		String addPkgField = prefix+"addpkg";
		String versionField = prefix+"pkgversion";
		String statusField = prefix+"pkgstatus";

		String pkgstatus = addPkgEntry.getString(statusField);
		if(StringUtils.equals("B", pkgstatus)){
			return;
		}
		String createType = addPkgEntry.getString(createTypeField);
		long id = addPkg.getLong("id");
		DynamicObject backedAllEntry = null;
		DynamicObjectCollection allEntries = allPkg.getDynamicObjectCollection(entryName);
		// Removes the parent row whose addpkg holds this bill's id and keeps it, so its id and seq
		// can be reused and the bill never appears twice.
		for (Iterator<DynamicObject> it = allEntries.iterator();it.hasNext();){
			DynamicObject d = it.next();
			long addId = d.getLong(addPkgField);
			if(id == addId){
				backedAllEntry = d;
				it.remove();
				break;
			}
		}
		DynamicObject backEntry = (DynamicObject) OrmUtils.clone(addPkgEntry, allEntries.getDynamicObjectType(), false, true);
		backEntry.set(addPkgField, id);

		Set<Long> updateAddPkgIds = null;
		String status = "A";
		// Create type "A": remaining rows still at "A" become "B" in memory, and the bill ids of
		// all remaining rows are collected for status "B". The copy reuses the old row's id and
		// seq, or is appended; three remaining rows give seq 4.
		if(StringUtils.equals("A", createType)){
			status = "B";
			updateAddPkgIds = allEntries.stream().map(i -> {
				if (StringUtils.equals("A", i.getString(statusField))) {
					i.set(statusField, "B");
				}
				return i.getLong(addPkgField);
			}).collect(Collectors.toSet());

			if(backedAllEntry != null){
				backEntry.set("id", backedAllEntry.get("id"));
				backEntry.set("seq", backedAllEntry.get("seq"));
			}else{
				backEntry.set("seq", allEntries.size()+1);
			}
		}else if(StringUtils.equals("B", createType)){
			String version = addPkgEntry.getString(versionField);
			if(backedAllEntry != null){
				backEntry.set("id", backedAllEntry.get("id"));
				backEntry.set("seq", backedAllEntry.get("seq"));
				updateAddPkgIds = allEntries.stream().filter(item -> {
					String v = item.getString(versionField);
					boolean sameversion = StringUtils.equals(v, version);
					if(sameversion){
						item.set(statusField, "A");
					}
					return sameversion;
				}).map(i -> i.getLong(addPkgField)).collect(Collectors.toSet());
			}else {
				backEntry.set("seq", allEntries.size()+1);
			}
		}

		allEntries.add(backEntry);

		// The collected ids are null when neither branch gathered any.
		WorkPackageServcieHelper.updateWorkPackageStatus(allEntries.getDynamicObjectType().getAlias(),
				allPkg.getDataEntityType().getDBRouteKey(), updateAddPkgIds, status);
	}

	/**
	 * Marks each audited bill so that CustomerWorkPkgAddOp includes it in status updates.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dynamicObjects = e.getDataEntities();

		// 遍历批量循环
		for (DynamicObject dynamicObject : dynamicObjects) {
			dynamicObject.set("write", Boolean.TRUE);
		}
	}

}
