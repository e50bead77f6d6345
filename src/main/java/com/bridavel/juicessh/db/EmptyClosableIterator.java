/*
 * Acts as a result set with no rows. hasNext is always false, next and nextThrow throw
 * NoSuchElementException, and remove throws IllegalStateException. The cursor and accessor methods
 * return null, and both close methods do nothing. A caller can iterate over it and close it in the
 * same way as a real query result.
 */
package com.bridavel.juicessh.db;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.support.DatabaseResults;

import java.util.NoSuchElementException;

/**
 * An iterator over no rows, handed out when the database is closed.
 */
public class EmptyClosableIterator<T> implements CloseableIterator<T> {

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public T next() {
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        // No next() can ever succeed, so there is never a current row to remove.
        throw new IllegalStateException("No row to remove");
    }

    @Override
    public void close() {
    }

    @Override
    public void closeQuietly() {
    }

    @Override
    public DatabaseResults getRawResults() {
        // No database results stand behind this iterator, so this returns null.
        return null;
    }

    @Override
    public void moveToNext() {
    }

    @Override
    public T first() {
        return null;
    }

    @Override
    public T previous() {
        return null;
    }

    @Override
    public T current() {
        return null;
    }

    @Override
    public T nextThrow() {
        throw new NoSuchElementException();
    }

    @Override
    public T moveRelative(int offset) {
        return null;
    }

    @Override
    public T moveAbsolute(int position) {
        return null;
    }
}
