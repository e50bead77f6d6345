/*
 * ORMLite DAO wrapper for BaseModel subclasses. Most create and update methods stamp modified with
 * the current time, and create and update also call triggerSync after a successful write when
 * context is set. The overridden delete methods, except deleteRaw, first record a DeletedItem for
 * each id. An IllegalStateException from the library is treated as a closed database: it becomes a
 * SQLException, or an empty iterator. Queries purge rows whose stamp is below 1.
 */
package com.bridavel.juicessh.db;

import android.content.Context;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;
import com.bridavel.Logger;
import com.bridavel.juicessh.models.DeletedItem;
import com.bridavel.juicessh.models.User;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * A basic extension of BaseDaoImpl that intercepts calls to DB methods, and allows us to carry
 * out some action or another.
 */
public class DAO<T extends BaseModel<?>, ID> extends BaseDaoImpl<T, ID> {

    /**
     * When null, create and update skip triggerSync. Nothing in this class sets it.
     */
    public Context context;

    public DAO(ConnectionSource source) throws SQLException {
        // With only a connection source, the data class is User.
        super(source, (Class<T>) (Class) User.class);
    }

    public DAO(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    public DAO(ConnectionSource source, Class<T> dataClass) throws SQLException {
        super(source, dataClass);
    }

    public DAO(ConnectionSource source, DatabaseTableConfig<T> config) throws SQLException {
        super(source, config);
    }

    @Override
    public int deleteById(ID id) throws SQLException {
        // Recorded before the delete runs, so a DeletedItem exists even when no row matches or the
        // delete fails.
        recordDeletion((UUID) id);

        try {
            return super.deleteById(id);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }
    }

    @Override
    public int deleteIds(Collection<ID> ids) throws SQLException {
        for (ID id : ids) recordDeletion((UUID)id);

        try {
            return super.deleteIds(ids);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }
    }

    @Override
    public int create(T data) throws SQLException {
        // Stamped before the insert, so the stored row passes removeInvalid. Sync runs only when a
        // row was inserted.
        data.modified = System.currentTimeMillis();

        int created = 0;

        try {
            created = super.create(data);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }

        if (created > 0 && context != null) data.triggerSync(context);
        return created;
    }

    @Override
    public T createIfNotExists(T data) throws SQLException {

        // Stamped like create, but no sync follows.
        data.modified = System.currentTimeMillis();

        try {
            return super.createIfNotExists(data);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }
    }

    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
        data.modified = System.currentTimeMillis();

        try {
            return super.createOrUpdate(data);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }
    }

    /**
     * Same as create without triggering sync.
     */
    public int createAndStamp(T data) throws SQLException {
        data.modified = System.currentTimeMillis();

        try {
            return super.create(data);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }
    }

    /**
     * Inserts with modified as given. A value below 1 gets the row purged by the next query that
     * returns it.
     */
    public int createRaw(T data) throws SQLException {
        try {
            return super.create(data);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }
    }

    @Override
    public int delete(T data) throws SQLException {
        recordDeletion(data.id);

        try {
            return super.delete(data);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }
    }

    @Override
    public int delete(Collection<T> datas) throws SQLException {

        for (T data : datas) recordDeletion(data.id);

        try {
            return super.delete(datas);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }

    }

    /**
     * Deletes without a DeletedItem record; removeInvalid uses it to purge rows.
     */
    public int deleteRaw(T data) throws SQLException {
        try {
            return super.delete(data);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }
    }

    /**
     * A failure here is logged, not thrown, so the delete that follows still runs.
     * createIfNotExists keeps one record per id.
     */
    public void recordDeletion(UUID id) {
        Logger.debug("DB/DAO", "Intercepted a delete() for: " + this.getDataClass().getName() + " (" + id.toString() + ")");
        try {
            DeletedItem item = new DeletedItem();
            item.id = id;
            DaoManager.createDao(this.connectionSource, DeletedItem.class).createIfNotExists(item);
        } catch (SQLException e) {
            Logger.error("DB/DAO", "Unable to save intercepted delete() record. " + e.getMessage());
        }
    }

    @Override
    public CloseableIterator<T> iterator() {
        try {
            return super.iterator();
        }
        catch (IllegalStateException e) {
            // A closed database yields an empty iteration rather than an exception.
            return new EmptyClosableIterator<>();
        }
    }

    @Override
    public T queryForId(ID id) throws SQLException {
        try {
            return super.queryForId(id);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }
    }

    @Override
    public List<T> query(PreparedQuery<T> query) throws SQLException {
        try {
            List<T> result = super.query(query);

            removeInvalid(result);

            return result;
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database closed");
        }
    }

    @Override
    public List<T> queryForAll() throws SQLException {
        try {
            List<T> result = super.queryForAll();

            removeInvalid(result);

            return result;
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database closed");
        }
    }

    @Override
    public List<T> queryForEq(String fieldName, Object value) throws SQLException {
        try {
            List<T> result = super.queryForEq(fieldName, value);

            removeInvalid(result);

            return result;
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database closed");
        }
    }

    public List<T> removeInvalid(List<T> result) {
        // Example: a result of three items, one with modified 0, returns the other two. The
        // unstamped one is deleted via deleteRaw and removed from the list in place. A failed
        // delete is logged, but the item is still dropped from the result.
        for (Iterator<T> iterator = result.iterator(); iterator.hasNext(); ) {
            T next = iterator.next();
            if (next.modified < 1) {
                try {
                    Logger.error("DB/DAO", "Found invalid " + next.getClass().getName() + ": " + next.id.toString());
                    deleteRaw(next);
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
                iterator.remove();
            }
        }
        return result;
    }

    @Override
    public int update(T data) throws SQLException {
        // Stamped before the write; sync follows only when a row changed and context is set.
        data.modified = System.currentTimeMillis();

        int updated = 0;

        try {
            updated = super.update(data);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }

        if (updated > 0 && context != null) data.triggerSync(context);
        return updated;
    }

    @Override
    public int updateId(T data, ID id) throws SQLException {
        data.modified = System.currentTimeMillis();

        try {
            return super.updateId(data, id);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }
    }

    public int updateAndStamp(T data) throws SQLException {
        data.modified = System.currentTimeMillis();

        try {
            return super.update(data);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }
    }

    /**
     * Keeps the existing modified stamp. encryptAndSave uses it so that storing ciphertext does
     * not count as a new edit.
     */
    public int updateRaw(T data) throws SQLException {
        try {
            return super.update(data);
        }
        catch (IllegalStateException e) {
            throw new SQLException("Database Closed");
        }
    }

    /**
     * Clears every row without DeletedItem records. Errors are logged, not thrown.
     */
    public void wipeTable() {
        try {
            TableUtils.clearTable(this.connectionSource, this.getDataClass());
        } catch (SQLException e) {
            Logger.error("DB/DAO", "Unable to wipe DB " + this.getDataClass().getName() + ": " + e.getMessage());
        }
    }


}
