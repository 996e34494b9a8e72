/*
 * Keeps a capped set of exported production paths in private SharedPreferences; insert adds one,
 * getAll reads the set and delete wipes it.
 */
package mah.production.ve.ui.common

import android.content.Context

import androidx.core.content.edit

import java.util.HashSet

import mah.production.ve.App

object ExportProDiskCache {

    private const val KEY = "productions"
    private const val MAX_CACHE_COUNT = 10

    private val sp = App.app.getSharedPreferences("pro_cache", Context.MODE_PRIVATE)

    fun insert(path: String) {
        val productions = sp.getStringSet(KEY, mutableSetOf()) ?: mutableSetOf()
        // Copied because the set returned by getStringSet must not be modified.
        val new = HashSet(productions)
        // At ten entries the set's first() element is removed; a HashSet has no order, so it need
        // not be the oldest.
        if (new.size >= MAX_CACHE_COUNT) {
            new.remove(productions.first())
        }
        new.add(path)
        sp.edit {
            putStringSet(KEY, new)
        }
    }

    fun delete() {
        sp.edit().clear().apply()
    }

    fun getAll() = sp.getStringSet(KEY, mutableSetOf()) ?: mutableSetOf()
}
