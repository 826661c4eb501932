/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean.
 */
package com.mivorio.dev451595.app411771;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> threadFlags = new ThreadLocal<Boolean>();

}
