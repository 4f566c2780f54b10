// Stand-in of the host API (kd.bos): marks a property that is a form field.
package kd.bos.entity.property;

public interface IFieldHandle {
}
