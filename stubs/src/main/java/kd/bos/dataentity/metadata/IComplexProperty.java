// Stand-in of the host API (kd.bos): a property holding one referenced object.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();
}
