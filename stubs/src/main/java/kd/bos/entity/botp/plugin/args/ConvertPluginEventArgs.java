// Stand-in of the host API (kd.bos): what the convert engine hands its plug-ins: the target bills and the source row fields.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class ConvertPluginEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, DynamicProperty> fldProperties;

    public ConvertPluginEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties == null ? new LinkedHashMap<>() : fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    /** The properties of the source rows (ConvertSource), by field key. */
    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
