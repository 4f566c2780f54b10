/*
 * Stamps modifier and modify time on report sub-entries whose processresult was changed in this
 * save. Only sub-entries loaded from the database, marked dirty, and listing processresult among
 * their dirty properties are touched. A blank result clears the stamp, and any other value sets it
 * to the current user and time.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class VersionDifferenceReportSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The user is loaded once and one timestamp is shared, so every sub-entry changed in the
        // same save gets identical values.
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(currUserId,
                MetadataServiceHelper.getDataEntityType("bos_user"));
        Date now = new Date();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObjectCollection entryCollection = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCollection) {
                DynamicObjectCollection subEntryCollection = entry.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subEntry : subEntryCollection) {
                    DataEntityState dataEntityState = subEntry.getDataEntityState();
                    // New rows, which are not from the database, and unchanged rows are left
                    // alone.
                    if (dataEntityState.getFromDatabase() && dataEntityState.getDataEntityDirty()) {
                        List<IDataEntityProperty> entityProperties = dataEntityState.GetDirtyProperties();
                        // Changes to other properties alone do not touch the stamp.
                        if (entityProperties.stream().noneMatch(iDataEntityProperty -> "processresult".equals(iDataEntityProperty.getName()))) {
                            continue;
                        }
                        String result = subEntry.getString("processresult");
                        if (StringUtils.isBlank(result)) {
                            // The reference and the id are both set, so clearing the result leaves
                            // no modifier behind.
                            subEntry.set("modifier", null);
                            subEntry.set("modifier_id", 0L);
                            subEntry.set("modifydatetime", null);
                        } else {
                            subEntry.set("modifier", user);
                            subEntry.set("modifier_id", currUserId);
                            subEntry.set("modifydatetime", now);
                        }
                    }
                }
            }
        }
    }
}
