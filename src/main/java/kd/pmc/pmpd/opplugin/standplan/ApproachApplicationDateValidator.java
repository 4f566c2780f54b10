/*
 * Validates the entry rows of each bill and only adds error messages; it changes no data. For each
 * entry row that has both expected times, it requires the departure time to be later than the
 * arrival time. It then groups rows of the same equipment and model whose times overlap into one
 * message. Last, it checks each segment row under the entry: both times are set, they lie inside
 * the row's window, the start is before the end, and the segment does not overlap another segment
 * of the same row. A per-bill set of keys records the rows already reported in an equipment
 * overlap, so that later rows skip them.
 */
package kd.pmc.pmpd.opplugin.standplan;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *@description: 进场申请时间校验器
 */
public class ApproachApplicationDateValidator extends AbstractValidator {


    @Override
    public void validate() {
        // Holds one message at a time. It is cleared at the start of each entry row and each
        // segment row, so any length beyond the prefix shows that at least one row number was
        // appended.
        StringBuilder sb = new StringBuilder();
        // Reused only to build the equipment-and-model lookup key for each row.
        StringBuilder uniqueSb = new StringBuilder();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryEntitys = bill.getDynamicObjectCollection("entryentity");
            // 唯一标识的集合, 避免重复构建
            Set<String> uniquerSet = new HashSet<>();
            //意向进场行数
            int entryEntitySize = entryEntitys.size();
            // 遍历所有进场意向行
            for (int i = 0; i < entryEntitySize; i++) {
                // StringBuilder 复用
                sb.setLength(0);
                DynamicObject entryEntity = entryEntitys.get(i);
                // 进场时间
                Date startDataTime = entryEntity.getDate("starttime");
                // 离场时间
                Date endDateTime = entryEntity.getDate("endtime");

                // 日期为空时不做校验
                if (null == startDataTime || null == endDateTime) {
                    // A row missing either time skips every later check, including its overlap
                    // group and all of its segment rows.
                    continue;
                }
                // 进场时间>=离场时间, 强校验
                if (startDataTime.compareTo(endDateTime) >= 0) {
                    // The error is added, but checking goes on, so the same row can also appear in
                    // overlap and segment messages.
                    addErrorMessage(extendedDataEntity, String.format(
                            ResManager.loadKDString("“进场信息”第%d行, “预计离场时间”需大于“预计进场时间”。",
                                    "ApproachApplicationDateValidator_1", "mmc-pmpd-opplugin", new Object[0]), i + 1));
                }

                // 唯一标识 (检修设备 + 检修设备类型)
                DynamicObject equipment = entryEntity.getDynamicObject("equipment");
                // Rows without equipment or without model join no overlap group.
                if (null != equipment) {
                    String equipmentId = String.valueOf(equipment.getPkValue());
                    DynamicObject model = entryEntity.getDynamicObject("model");
                    if (null != model) {
                        String modelId = String.valueOf(model.getPkValue());

                        // 判断该行的[检修设备 + 检修设备类型]的组合是否已被校验过
                        uniqueSb.setLength(0);
                        // The key is the equipment id followed directly by the model id, and '#'
                        // and the row. A row is added to the set once it is reported in an
                        // overlap, so a row with no overlap is checked again on later rows.
                        String uniqueString = uniqueSb.append(equipmentId).append(modelId).append('#').toString();
                        // Once a row has been reported, it is skipped, so each overlap group gives
                        // a single message, and another group of the combination its own.
                        if (!uniquerSet.contains(uniqueString + i)) {

                            // 核心的时间重叠判断逻辑
                            String prefix = String.format(ResManager.loadKDString("“检修设备注册号”: %1$s，“检修设备类型”: %2$s，存在重叠的预计时间行：", "ApproachApplicationDateValidator_11", "mmc-pmpd-opplugin", new Object[0]), equipment.getString("name"), model.getString("number"));
                            // The prefix goes in first, so the length test after the loop can tell
                            // whether any row number followed it.
                            sb.append(prefix);

                            // 将本行与其他行进行时间比较
                            for (int n = 0; n < entryEntitySize; n++) {
                                if (n == i) {
                                    continue;
                                }
                                DynamicObject compareDynamicEntity = entryEntitys.get(n);
                                // 再次对检修设备和检修设备类型进行校验, 确保唯一性
                                boolean isSameRow = equipmentId.equals(compareDynamicEntity.getString("equipment_id")) && modelId.equals(compareDynamicEntity.getString("model_id"));
                                if (!isSameRow) {
                                    continue;
                                }
                                // 获取时间进行判断
                                Date comparedStartTime = compareDynamicEntity.getDate("starttime");
                                Date comparedEndTime = compareDynamicEntity.getDate("endtime");
                                // 被比较行时间空值校验 防御性的
                                if (null == comparedStartTime || null == comparedEndTime) {
                                    // A compared row missing a time is left out of the group.
                                    continue;
                                }

                                // Two rows overlap when the compared row's start or end lies
                                // within the current row's window, with both bounds inclusive. For
                                // example, a current row of 10:00–12:00 matches 11:00–13:00 on its
                                // start, and it also matches 12:00–14:00, because touching at
                                // 12:00 counts.
                                boolean isOverlap = comparedStartTime.compareTo(startDataTime) >= 0 && comparedStartTime.compareTo(endDateTime) <= 0 || comparedEndTime.compareTo(startDataTime) >= 0 && comparedEndTime.compareTo(endDateTime) <= 0;
                                if (isOverlap) {
                                    // 避免重复添加重叠行
                                    if (uniquerSet.add(uniqueString + i)) {
                                        // The add succeeds only on the first overlap found, so the
                                        // current row's number leads the list once and every
                                        // overlapping row follows it.
                                        sb.append(String.format(ResManager.loadKDString("第%d行", "ApproachApplicationDateValidator_3", "mmc-pmpd-opplugin", new Object[0]), i + 1)).append('，');
                                    }
                                    // Marks the compared row as reported, so when the outer loop
                                    // reaches that row it is skipped rather than giving a second
                                    // message for the same group.
                                    uniquerSet.add(uniqueString + n);
                                    sb.append(String.format(ResManager.loadKDString("第%d行", "ApproachApplicationDateValidator_3", "mmc-pmpd-opplugin", new Object[0]), n + 1)).append('，');
                                }
                            }
                            // 校验是否超过了prefix的长度
                            int strLength = sb.length();
                            // A builder no longer than the prefix means no overlapping row was
                            // found, so nothing is reported.
                            if (strLength > prefix.length()) {
                                // 将最后一个逗号改为句号
                                sb.setCharAt(strLength - 1, '。');
                                addErrorMessage(extendedDataEntity, sb.toString());
                            }
                        }
                    }
                }

                // Segment rows are reached only when both entry times passed the null check, so
                // startDataTime and endDateTime are set here.
                DynamicObjectCollection subEntryEntity = entryEntity.getDynamicObjectCollection("subentryentity");
                int subEntryEntitySize = subEntryEntity.size();
                for (int j = 0; j < subEntryEntitySize; j++) {
                    sb.setLength(0);
                    DynamicObject subduration = subEntryEntity.get(j);
                    Date segmentStartDateTime = subduration.getDate("segmentstarttime");
                    Date segmentEndDateTime = subduration.getDate("segmentendtime");
                    // 分段占用时间为空时提示
                    if (null == segmentStartDateTime || null == segmentEndDateTime) {
                        // Unlike on entry rows, a missing segment time is an error. The segment
                        // then skips all other checks.
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“进场信息”第%1$d行, “分段时间”第%2$d行, “分段占用开始时间”或“分段占用结束时间”为空。", "ApproachApplicationDateValidator_4", "mmc-pmpd-opplugin", new Object[0]), i + 1, j + 1));
                        continue;
                    }
                    // 分段占用开始时间比预计进场时间早
                    if (segmentStartDateTime.compareTo(startDataTime) < 0) {
                        // The bound checks do not stop one another, so a segment lying wholly
                        // before arrival gets both the start error and the end error.
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“进场信息”第%1$d行, “分段时间”第%2$d行, “分段占用开始时间”需大于等于“预计进场时间”。", "ApproachApplicationDateValidator_5", "mmc-pmpd-opplugin", new Object[0]), i + 1, j + 1));
                    }
                    //分段占用开始时间比预计离场时间晚
                    if (segmentStartDateTime.compareTo(endDateTime) > 0) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“进场信息”第%1$d行, “分段时间”第%2$d行, “分段占用开始时间”需小于“预计离场时间”。", "ApproachApplicationDateValidator_6", "mmc-pmpd-opplugin", new Object[0]), i + 1, j + 1));
                    }
                    // 分段占用结束时间比预计进场时间早
                    if (segmentEndDateTime.compareTo(startDataTime) < 0) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“进场信息”第%1$d行, “分段时间”第%2$d行, “分段占用结束时间”需大于“预计进场时间”。", "ApproachApplicationDateValidator_7", "mmc-pmpd-opplugin", new Object[0]), i + 1, j + 1));
                    }
                    //分段占用结束时间比预计离场时间晚
                    if (segmentEndDateTime.compareTo(endDateTime) > 0) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“进场信息”第%1$d行, “分段时间”第%2$d行, “分段占用结束时间”需小于等于“预计离场时间”。", "ApproachApplicationDateValidator_8", "mmc-pmpd-opplugin", new Object[0]), i + 1, j + 1));
                    }
                    //分段占用开始时间>=分段占用结束时间
                    if (segmentStartDateTime.compareTo(segmentEndDateTime) >= 0) {
                        // Equal start and end times also fail, as they do for the entry row times.
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“进场信息”第%1$d行, “分段时间”第%2$d行, “分段占用结束时间”需大于“分段占用开始时间”。", "ApproachApplicationDateValidator_9", "mmc-pmpd-opplugin", new Object[0]), i + 1, j + 1));
                    }

                    //分段时间重叠校验
                    String prefixs = String.format(ResManager.loadKDString("“进场信息”第%1$d行, “分段时间”第%2$d行, 存在重叠的其他分段占用时间行：", "ApproachApplicationDateValidator_10", "mmc-pmpd-opplugin", new Object[0]), i + 1, j + 1);
                    // Each segment builds its own message, and no set records segments already
                    // reported, so an overlapping pair may be reported once from each side.
                    sb.append(prefixs);
                    // 将本行与其他行进行时间比较
                    for (int k = 0; k < subEntryEntitySize; k++) {
                        if (j == k) {
                            continue;
                        }
                        DynamicObject compareDynamicEntityS = subEntryEntity.get(k);
                        // 获取时间进行判断
                        Date comparedStartTimes = compareDynamicEntityS.getDate("segmentstarttime");
                        Date comparedEndTimes = compareDynamicEntityS.getDate("segmentendtime");
                        // 被比较行时间空值校验 防御性的
                        if (null == comparedStartTimes || null == comparedEndTimes) {
                            continue;
                        }

                        // Uses the same inclusive rule as the entry rows, but here the current
                        // segment's start or end is tested inside the compared segment's window.
                        // For example, 09:00–10:00 against 10:00–11:00 overlaps, because its end
                        // equals the other segment's start.
                        boolean isOverlaps = segmentStartDateTime.compareTo(comparedStartTimes) >= 0 && segmentStartDateTime.compareTo(comparedEndTimes) <= 0 || segmentEndDateTime.compareTo(comparedStartTimes) >= 0 && segmentEndDateTime.compareTo(comparedEndTimes) <= 0;
                        if (isOverlaps) {
                            sb.append(String.format(ResManager.loadKDString("第%d行", "ApproachApplicationDateValidator_3", "mmc-pmpd-opplugin", new Object[0]), k + 1)).append('，');
                        }
                    }
                    // 校验是否超过了prefix的长度
                    int strLengths = sb.length();
                    // A builder no longer than the prefix means no other segment overlaps, so no
                    // message is added.
                    if (strLengths > prefixs.length()) {
                        // 将最后一个逗号改为句号
                        sb.setCharAt(strLengths - 1, '。');
                        addErrorMessage(extendedDataEntity, sb.toString());
                    }
                }
            }
        }
    }

}
