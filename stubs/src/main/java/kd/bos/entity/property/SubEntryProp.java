// Stand-in of the host API (kd.bos): a sub-entry (rows of an entry row).
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
