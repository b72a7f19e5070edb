package pl.com.norveno.android.libs.mapdata.db.models;

/**
 * A meta database row identified by its id column (see MetaDbUtils.getIdFieldNameFor).
 */
public interface IdentifiableDbObject<T> {
    T getId();
}
