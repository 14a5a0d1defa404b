/*
 * Wraps one private SharedPreferences file as a singleton, looked up from the application on every
 * access. It works only after the application's onCreate has set appInstance. Writes use apply(),
 * so later reads in the same process see them at once while the disk write happens asynchronously.
 */
package com.rensafen.simplelife.common

import android.content.Context
import android.content.SharedPreferences
import com.rensafen.simplelife.CompatApplication

/**
 * Key/value store on the SharedPreferences file "FileConfig" of the running application. The
 * network client reads the login token from the same file under "Authorization".
 */
class FileConfig private constructor() {

    private val sp: SharedPreferences
        get() = CompatApplication.appInstance.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun contains(key: String): Boolean = sp.contains(key)

    fun getString(key: String, def: String): String = sp.getString(key, def) ?: def

    /**
     * A null value removes the key, as SharedPreferences.Editor.putString does with null.
     */
    fun setStringApply(key: String, value: String?) {
        sp.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, def: Boolean): Boolean = sp.getBoolean(key, def)

    fun setBooleanApply(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }

    /** The stored text, as the one caller asks for a String; null when the key is absent. */
    fun <T> getObject(key: String, clazz: Class<T>): T? = clazz.cast(sp.getString(key, null))

    fun clear(key: String) {
        sp.edit().remove(key).apply()
    }

    companion object {
        private const val NAME = "FileConfig"
        private val INSTANCE = FileConfig()

        @JvmStatic
        fun get(): FileConfig = INSTANCE
    }
}
