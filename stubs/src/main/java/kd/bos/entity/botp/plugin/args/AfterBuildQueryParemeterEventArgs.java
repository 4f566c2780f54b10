// Stand-in of the host API (kd.bos): the source fields a conversion reads; plug-ins may add some.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String fieldKey) {
        srcFields.add(fieldKey);
    }

    public List<String> getSrcFields() {
        return srcFields;
    }
}
