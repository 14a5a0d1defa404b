package com.rensafen.simplelife.common

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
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

    fun setStringApply(key: String, value: String?) {
        sp.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, def: Boolean): Boolean = sp.getBoolean(key, def)

    fun setBooleanApply(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }

    /**
     * The stored text parsed as JSON into clazz; String gives the stored text itself. Null when
     * the key is absent.
     */
    fun <T> getObject(key: String, clazz: Class<T>): T? {
        val text = sp.getString(key, null) ?: return null
        @Suppress("UNCHECKED_CAST")
        return if (clazz == String::class.java) text as T else JSON.parseObject(text, clazz)
    }

    fun clear(key: String) {
        sp.edit().remove(key).apply()
    }

    companion object {
        const val NAME = "FileConfig"
        private val INSTANCE = FileConfig()

        @JvmStatic
        fun get(): FileConfig = INSTANCE
    }
}
