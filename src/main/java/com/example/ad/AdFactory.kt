/*
 * Keeps the ad configs read from KvStore, builds one AdTask per configured location, and picks
 * which task shows an ad at a place. refreshConfigs loads configs, rebuildTasks turns them into
 * tasks, and showAd reads both, so configs should be refreshed and tasks rebuilt before showAd is
 * called. Both configs and tasks are shared module-wide state.
 */
package com.example.ad

import android.content.Context
import android.util.Log
import android.view.ViewGroup

import androidx.lifecycle.MutableLiveData

import com.example.m149.bean.Adconfigss
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.Vector

import storage.KvStore

object AdFactory {
    var configs: ArrayList<Adconfigss> = arrayListOf()
        private set
    /**
     * Tasks here are removed from tasks and then cleared on the next rebuildTasks.
     */
    val pendingTasks = Vector<AdTask>()

    val tasks: Vector<AdTask> = Vector()
    private val adViewLiveData = MutableLiveData<AdView?>()

    fun refreshConfigs () {
        // When nothing is stored, the previous configs are kept rather than emptied.
        getOpenAdConfigs()?.let {
            configs = it
        }
    }

    /** The ad configs ConfigManager.saveConfig stored under "adConfig"; null while none is stored. */
    fun getOpenAdConfigs(): ArrayList<Adconfigss>? {
        val json = KvStore.getString("adConfig", "")
        if (json.isEmpty()) return null
        return Gson().fromJson(json, object : TypeToken<ArrayList<Adconfigss>>() {}.type)
    }

    fun rebuildTasks(context: Context) {
        try {
            // Drops every pending task before the current configs are matched, so their locations
            // can get fresh tasks below.
            tasks.removeAll(pendingTasks)
            pendingTasks.clear()
            configs.forEach { cfg ->
                val task = tasks.firstOrNull { it.place == cfg.loc }

                if(task == null) {
                    // A task is added only if none has this place yet, and tasks already includes
                    // ones added earlier in this loop, so duplicate locs yield a single task.
                    tasks.add(AdTask(cfg.loc, context))
                }
            }
        }catch (e: Exception){
            e.printStackTrace();
        }
    }

    // 类型 -> 提供器 的映射
    private val adapters: Map<String, AdProvider<*>> = listOf(
        AdmobInsertAdapter(),
        AdmobNativeAdapter(),
        AdmobOpenAdapter(),
        AdmobBanAdapter()
    ).associateBy { it.type }   // 拿 provider.type 当 key


    /* 方便外部按类型取提供器 */
    fun getAdapter(type: String): AdProvider<*>? = adapters[type]

    suspend fun showAd(
        type: String,
        place: String,
        activity: android.app.Activity,
        viewGroup: ViewGroup? = null,
        priority: Int = -1,
        isSmall : Boolean = false,
        after: () -> Unit = {}
    ) {
        // Lookup, task showing and after all run on the main thread.
        withContext(Dispatchers.Main) {
            val cur = configs.firstOrNull { it.loc == place }
            // A place with no config or a closed config never reaches any task.
            if (cur == null || !cur.isopen) {
                Log.d("aaa","3")
                after();
                return@withContext
            }
            if (type ==  "start"){
                val ad = tasks.filter {
                    // 类型匹配，或 int 类型
                    it.type == type || it.type == "int"
                }.sortedWith(compareByDescending { it.place == place })
                    .sortedWith(compareByDescending { it.height });
                if (ad.isEmpty()) {
                    after(); return@withContext
                }
                ad.forEach {
                    Log.d("AdTask", "类型" + it.type + " 位置" + it.place);
                }
                ad.forEach {
                    // The first task whose showAd returns true ends the search, and later tasks
                    // are not tried.
                    if (it.showAd(activity, viewGroup, after))
                        return@withContext;
                }
            } else {
                val ad = tasks.filter {
                    // 类型匹配；home 位置额外接受 nav 类型
                    it.type == type || (place == "home" && it.type == "nav")
                }.sortedWith(compareByDescending { it.place == place })
                    .sortedWith(compareByDescending { it.height });

                if (ad.isEmpty()) {
                    after(); return@withContext
                }
                ad.forEach {
                    if (it.showAd(activity, viewGroup, after))
                        return@withContext
                }
            }
            // No task could show its ad: after runs once.
            after()
        }
    }
}
