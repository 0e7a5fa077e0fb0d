package com.example.ad

import com.example.m149.bean.Adconfigss
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import storage.KvStore

object AdFactory2 {
    /** The ad configs ConfigManager.saveConfig stored under "adConfig"; null while none is stored. */
    fun getOpenAdConfigs(): ArrayList<Adconfigss>? {
        val json = KvStore.getString("adConfig", "")
        if (json.isEmpty()) return null
        return Gson().fromJson(json, object : TypeToken<ArrayList<Adconfigss>>() {}.type)
    }
}
