// Stand-in of the host API (kd.bos): whether a base data record is referenced, and where first.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private BaseDataRefenceKey refenceKey;

    public boolean isRefence() {
        return refenceKey != null;
    }

    public BaseDataRefenceKey getRefenceKey() {
        return refenceKey;
    }

    public void setRefenceKey(BaseDataRefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }
}
