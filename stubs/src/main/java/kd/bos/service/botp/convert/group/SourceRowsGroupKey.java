// Stand-in of the host API (kd.bos): the key of the source rows a target bill was made from; its first value is the source bill's id.
package kd.bos.service.botp.convert.group;

public class SourceRowsGroupKey {
    private final Object[] fldValues;

    public SourceRowsGroupKey(Object[] fldValues) {
        this.fldValues = fldValues;
    }

    public Object[] getFldValues() {
        return fldValues;
    }
}
