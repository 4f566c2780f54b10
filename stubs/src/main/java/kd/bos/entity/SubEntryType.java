// Stand-in of the host API (kd.bos): the type of a sub-entry's rows.
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}
