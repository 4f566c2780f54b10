// Stand-in of the host API (kd.bos): entity types from the JSON schemas.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Metadata;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName);
    }
}
