// Stand-in of the host API (kd.bos): a property holding rows (entries, multi base data).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
