/*
 * Stores strings in SharedPreferences; writes use commit, so each put or remove returns whether
 * the write succeeded.
 */
package cn.galnevia.app.data

import android.content.SharedPreferences

/** [SecretKv] 的 SharedPreferences 实现。 */
class PrefsKv(private val preferences: SharedPreferences) : SecretKv {
    override fun get(key: String): String? = preferences.getString(key, null)

    override fun put(key: String, value: String): Boolean =
        preferences.edit().putString(key, value).commit()

    /**
     * An absent key counts as removed and returns true without opening an editor.
     */
    override fun remove(key: String): Boolean =
        if (preferences.contains(key)) preferences.edit().remove(key).commit() else true
}
