/*
 * Keeps at most one current cursor in mCursor and manages its lifetime across the loader states. A
 * new result replaces the old cursor and closes it. A result that arrives after reset or after
 * cancelation is closed at once. Reset closes the cursor the loader holds.
 */
package com.gardavex.bluescan;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the cursor that the subclass queries on a background thread, and closes each cursor that
 * it no longer hands out.
 */
public abstract class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {
    private Cursor mCursor;

    public SQLiteCursorLoader(Context context) {
        super(context);
    }

    protected abstract Cursor loadCursor();

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = loadCursor();
        if (cursor != null) {
            // Fill the cursor window here, not on the main thread.
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        // The swap comes before delivery, and the old cursor is closed only afterward, once the
        // consumer already has the new one.
        Cursor oldCursor = mCursor;
        mCursor = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
        // The identity check matters because onStartLoading redelivers mCursor itself, and closing
        // it there would close the cursor just handed out.
        if (oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // A stored cursor is shown at once, and a fresh load still runs when content changed or
        // nothing has been loaded yet.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * A load that finishes after cancelLoad never reaches deliverResult, so its cursor is closed
     * here instead.
     */
    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
