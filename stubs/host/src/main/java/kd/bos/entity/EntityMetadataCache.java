/** Stand-in for the host platform's entity metadata cache: the type of an entity, read from its table. */
package kd.bos.entity;

public class EntityMetadataCache {

    /**
     * Returns a new type on each call here; the host returns its cached, shared type.
     */
    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
