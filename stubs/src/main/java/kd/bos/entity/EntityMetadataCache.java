// Stand-in of the host API (kd.bos): entity types from the JSON schemas.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.stub.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName);
    }

    /** The type with only some fields: the stand-in hands the whole type. */
    public static MainEntityType getSubDataEntityType(String entityName, Collection<String> properties) {
        return Metadata.get(entityName);
    }
}
