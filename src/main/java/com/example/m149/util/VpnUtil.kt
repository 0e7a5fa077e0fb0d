/*
 * Loads the encrypted server list and VPN credentials from app files, groups the servers, pings
 * them to pick a default, and turns a chosen connection mode into ordered connect tasks.
 * loadAndInit runs first. It restores files from assets when needed, feeds the config JSON into
 * the OpenVPN profile and IKEv2 credentials, and builds App.groupList before calling pingVps.
 * pingVps sorts groups and servers by latency, stores its pick in selectedServer and posts it to
 * serverLiveData. connect reads that posted server, builds tasks from the connection ways and
 * passes them to VpnManager.autoConnect.
 */
package com.example.m149.util

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ResourceUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.example.attrs.App
import com.example.attrs.ConfigManager
import com.example.m149.net.app
import com.example.m149.bean.ConnectWay
import com.example.m149.bean.FreeServer
import com.example.m149.bean.GroupBean
import com.rentenix.ikev2.Ikev2
import com.rentenix.ikev2.Ikev2Credentials
import com.rentenix.openvpn.OpenVpn
import com.rentenix.openvpn.ProfileLoader
import com.rentenix.vpncore.bean.ConnectTask
import com.rentenix.vpncore.bean.Connection
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import storage.KvStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import api.VpnManager

/**
 * selectedServer gates connect, but the server actually dialed comes from serverLiveData, which
 * only pingVps updates; setSelectedServer changes the first but not the second.
 */
object VpnUtil {
    // 默认选中的服务器
    private var selectedServer: FreeServer? = null

    // 当前选中服务器LiveData
    val serverLiveData = MutableLiveData<FreeServer>()

    /**
     * 生成指定范围内的随机整数（包含start，不包含end）
     */
    private fun randomInt(start: Int, end: Int): Int {
        // Math.random() lies in [0, 1), so start 0 and end 3 give 0, 1 or 2; every caller first
        // checks that its list is not empty, so the index is valid.
        return start + (Math.random() * (end - start)).toInt()
    }

    /**
     * 解析UDP端口列表
     * "tcp:443,udp:500,4500" -> ["500"]
     */
    private fun parseUdpPorts(input: String): List<String> {
        // Matches "udp:" anywhere in an entry; bare numbers such as "4500" name no protocol and
        // are dropped.
        return input.split(",").filter { it.contains("udp:") }.map { it.replace("udp:", "") }
    }


    private fun defaultIkev2Ways(): List<ConnectWay> {
        val type = object : TypeToken<List<ConnectWay>>() {}.type
        // Fallback for mode 1: one IKEv2 way with a type 2 config, which connect handles in its
        // UDP branch using ikevport.
        return Gson().fromJson("[{\"ways\":2,\"config\":[{\"outtimeout\":15,\"type\":2}]}]", type)
    }

    /**
     * 解析TCP端口列表
     * "tcp:443,udp:500,4500" -> ["443"]
     */
    private fun parseTcpPorts(input: String): List<String> {
        // Requires the entry to start with "tcp" in any letter case, so "udp:443" or a bare "80"
        // is dropped.
        return input.split(",").filter { it.startsWith("tcp", ignoreCase = true) }.map { it.replace("tcp:", "") }
    }

    /**
     * 解析UDP端口列表（用于OpenVPN）
     * "tcp:22,udp:22,80" -> ["22"]
     */
    private fun parseUdpEntries(input: String): List<String> {
        return input.split(",").filter { it.startsWith("udp", ignoreCase = true) }.map { it.replace("udp:", "") }
    }

    private fun defaultOpenVpnUdpWays(): List<ConnectWay> {
        val type = object : TypeToken<List<ConnectWay>>() {}.type
        // A type 1 config, which connect handles in its TCP branch.
        return Gson().fromJson("[{\"ways\":1,\"config\":[{\"outtimeout\":15,\"type\":1}]}]", type)
    }

    private fun defaultOpenVpnTcpWays(): List<ConnectWay> {
        val type = object : TypeToken<List<ConnectWay>>() {}.type
        // A type 2 config, which connect handles in its UDP branch; since ways is 1, it reads the
        // OpenVPN UDP entries.
        return Gson().fromJson("[{\"ways\":1,\"config\":[{\"outtimeout\":15,\"type\":2}]}]", type)
    }

    /**
     * 按分组名归类服务器
     */
    private fun groupByGroupName(servers: List<FreeServer>): Map<String, SnapshotStateList<FreeServer>> {
        // Each list is created holding its first server, so no group is ever empty; HashMap order
        // means groups do not follow input order.
        val groups = HashMap<String, SnapshotStateList<FreeServer>>()
        for (server in servers) {
            val groupName = server.groupname
            if (groups.containsKey(groupName)) {
                groups[groupName]?.add(server)
            } else {
                val groupList: SnapshotStateList<FreeServer> =
                    SnapshotStateList<FreeServer>()
                groupList.add(server)
                groups[groupName] = groupList
            }
        }
        return groups
    }

    /**
     * Returns the decrypted config and server-list texts. Missing files are first copied from
     * assets; if decrypting still throws, the asset is copied again and read once more, and a
     * second failure propagates.
     */
    private fun loadVpsConfigs(context: Context): Pair<String, String> {
        val configPath = "${context.filesDir.absolutePath}/vpsConfig.txt"
        val configExists = FileUtils.isFileExists(configPath)

        val vpsPath = "${context.filesDir.absolutePath}/vps"
        val vpsExists = FileUtils.isFileExists(vpsPath)

        if (!configExists) {
            ResourceUtils.copyFileFromAssets("config", configPath)
            Log.d("initVpn", "配置写入成功")
        }
        if (!vpsExists) {
            ResourceUtils.copyFileFromAssets("vps", vpsPath)
            Log.d("initVpn", "vps写入成功")
        }

        val configStr = try {
            FileCryptoUtil.readEncrypted(context, "vpsConfig.txt")
        } catch (e: Exception) {
            ResourceUtils.copyFileFromAssets("config", configPath)
            Log.d("initVpn", "配置写入成功")
            FileCryptoUtil.readEncrypted(context, "vpsConfig.txt")
        }

        val vpsStr = try {
            FileCryptoUtil.readEncrypted(context, "vps")
        } catch (e: Exception) {
            ResourceUtils.copyFileFromAssets("vps", vpsPath)
            Log.d("initVpn", "vps写入成功")
            FileCryptoUtil.readEncrypted(context, "vps")
        }

        return Pair(configStr, vpsStr)
    }

    /**
     * 连接VPN
     *
     * @param way: 0、默认方式, 使用后台的连接方式
     *             1、IKEV2+UDP
     *             2、OpenVPN+UDP
     *             3、OpenVPN+TCP
     *             其他值同0
     */
    suspend fun connect(vpnManager: VpnManager, activity: Activity, way: Int) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(app)
        firebaseAnalytics.logEvent("connect", null)
        var connectWays: List<ConnectWay> = ConfigManager.connectWays
        // While pingVps has chosen nothing, shows a toast and waits for a full ping round, then
        // returns without connecting, so the user must call again.
        if (selectedServer == null) {
            ToastUtils.showShort("VPS server is being prepared, please try to connect later")
            pingVps(App.groupList)
            return
        }
        when (way) {
            0 -> connectWays = ConfigManager.connectWays
            1 -> connectWays = defaultIkev2Ways()
            2 -> connectWays = defaultOpenVpnTcpWays()
            3 -> connectWays = defaultOpenVpnUdpWays()
        }

        // Uses the posted LiveData value, not selectedServer; if the post has not been delivered
        // yet, the value is null and nothing is connected.
        serverLiveData.value?.let { server ->
            // 构建连接任务列表
            val connectList = mutableListOf<ConnectTask>()
            connectWays.forEach { cway ->
                val tasktype = if (cway.ways == 1) OpenVpn else Ikev2
                val connections = mutableListOf<Connection>()

                for (item in cway.config) {
                    // Type 1 goes to TCP and any other type goes to UDP; continue only skips this
                    // config, so it adds no connection.
                    if (item.type == 1) { // TCP协议
                        // 优先使用encryptPort，其次使用tcpport
                        val ports = when {
                            server.encryptPort.isNotEmpty() -> parseTcpPorts(server.encryptPort)
                            server.tcpport.contains("tcp") -> parseTcpPorts(server.tcpport)
                            else -> continue
                        }
                        // A port field without TCP entries gives no TCP connection either.
                        if (ports.isEmpty()) continue
                        // A port equal to the config type as text wins; otherwise one is random,
                        // e.g. ports ["443","80"] with type 1 contain no "1", so 443 or 80 is
                        // chosen.
                        val port = if (ports.contains(item.type.toString())) item.type.toString()
                        else ports[randomInt(0, ports.size)]
                        connections.add(Connection(server.servername, server.serverip, port, false, item.outtimeout))
                    } else { // UDP协议
                        // 使用encryptPort或tcpport作为OpenVPN的UDP端口源
                        val openVpnEntries: String
                        // OpenVPN UDP reads encryptPort when non-empty, else tcpport; IKEv2 reads
                        // ikevport.
                        val port = if (cway.ways == 1) {
                            // OpenVPN + UDP
                            openVpnEntries = if (server.encryptPort.isNotEmpty()) server.encryptPort else server.tcpport
                            val ports = parseUdpEntries(openVpnEntries)
                            if (ports.isEmpty()) continue
                            if (ports.contains(item.type.toString())) item.type.toString()
                            else ports[randomInt(0, ports.size)]
                        } else {
                            // IKEv2 + UDP（使用ikevport）
                            val ikePorts = parseUdpPorts(server.ikevport)
                            if (ikePorts.isEmpty()) continue
                            if (ikePorts.contains(item.type.toString())) item.type.toString()
                            else ikePorts[randomInt(0, ikePorts.size)]
                        }
                        connections.add(Connection(server.servername, server.serverip, port, true, item.outtimeout))
                    }
                }
                // A task is added even when it has no connections; tasks keep the order of
                // connectWays.
                connectList.add(ConnectTask(tasktype, connections))
            }
            // 打印连接任务列表
            connectList.forEach { task ->
                task.connects.forEach { conn ->
                    Log.d("connectList", "${conn.server}  ${conn.port}  ${task.type}" + " udp${conn.isUseUdp}")
                }
            }
            // Writes the server's account into the OpenVPN profile when getProfile returns one; a
            // blank username selects auth type 0, any other 5.
            ProfileLoader.getProfile()?.let { p ->
                // 更新用户名和密码
                p.mUsername = server.userName
                p.mPassword = server.passWord
                p.mAuthenticationType = if (p.mUsername.isNullOrBlank()) 0 else 5
            }


            vpnManager.autoConnect(activity, connectList)
        }
    }

    fun isChinaMcc(): Boolean {
        return Utils.getApp().resources.configuration.mcc == 460
    }

    /**
     * 构建分组列表
     */
    fun buildGroups(list: List<FreeServer>): List<GroupBean> {
        val resultMap = groupByGroupName(list)
        val groupList = mutableListOf<GroupBean>()
        for (value in resultMap.values) {
            val serv = value[0]
            groupList.add(GroupBean(serv.groupname, serv.country_short, value))
        }
        return groupList
    }

    suspend fun loadAndInit(context: Context) {
        val configs = loadVpsConfigs(context)
        // 初始化OpenVPN和IKEv2
        val jsonObject = JSONObject(configs.first)
        val openvpnStr = jsonObject.getString("ovpn")
        ProfileLoader.loadProfile(openvpnStr)

        Ikev2Credentials.username = jsonObject.getString("username")
        Ikev2Credentials.password = jsonObject.getString("password")
        Ikev2Credentials.identity = jsonObject.getString("remoteId")
        val strongswan = jsonObject.getString("strongswan")
        Ikev2Credentials.importCertificate(strongswan)

        // 解析服务器列表
        val servers: List<FreeServer> =
            GsonUtils.fromJson<List<FreeServer>>(
                configs.second,
                GsonUtils.getListType(FreeServer::class.java)
            )

        val groups = buildGroups(servers)
        App.groupList.clear()
        App.groupList.addAll(groups)
        pingVps(App.groupList)
    }

    fun getSelectedServer(): FreeServer? {
        return selectedServer
    }

    fun setSelectedServer(server: FreeServer?) {
        selectedServer = server
    }

    /**
     * ping出所有服务器
     */
    suspend fun pingVps(groupList: MutableList<GroupBean>) {
        // One child coroutine per server pings in parallel on IO; all are joined before sorting so
        // every ping is final.
        withContext(Dispatchers.IO) {
            val jobList = ArrayList<Job>()
            for (group in groupList) {
                for (server in group.childs) {
                    jobList.add(
                        launch {
                            server.ping = PingUtil.ping(server.serverip)
                        }
                    )
                }
            }
            jobList.forEach { it.join() }

            // 排序
            for (group in groupList) {
                group.childs.let {
                    if (it.size > 1) {
                        // Ascending order makes index 0 the group's fastVps and gives the group
                        // that server's ping.
                        it.sortWith(Comparator { o1, o2 ->
                            o1.ping.compareTo(o2.ping)
                        })
                    }
                }
                if (group.childs.isNotEmpty()) {
                    group.apply {
                        fastVps = group.childs[0]
                        ping = group.childs[0].ping
                    }
                }
            }
            if (groupList.size > 1) {
                groupList.sortWith(compareBy { it.ping })
            }
            // 默认在同一个国家中选取最优
            if (groupList.size > 1) {
                // Groups whose scountry appears in the stored vpnCountry (default "US") and whose
                // ping is under 1000 move to the front, because the comparator weighs t1's flag
                // against t2's. sortWith is stable, so each part keeps the earlier ping order.
                groupList.sortWith(Comparator { t2, t1 ->
                    compareValues(
                        KvStore.getString("vpnCountry", "US").uppercase().contains(t1.scountry ?: "") && t1.ping < 1000f,
                        KvStore.getString("vpnCountry", "US").uppercase().contains(t2.scountry ?: "") && t2.ping < 1000f,
                    )
                })
            }
            //  选取最优VPS
            var minPing: Float =
                if (groupList.isNotEmpty()) {
                    // Taken from the first group after both sorts, so it is a matching group's
                    // ping rather than the global minimum; with no groups or no fastVps it is
                    // 1000.
                    groupList[0].fastVps?.ping ?: 1000f
                } else {
                    1000f
                }
            var selectedList = ArrayList<GroupBean>()

            for (group in groupList) {
                // With minPing 100, matching groups under 120 qualify, and one is picked at
                // random.
                if (group.ping < minPing * 1.2) {
                    if (KvStore.getString("vpnCountry", "US").uppercase().contains(group.scountry ?: "")) {
                        selectedList.add(group)
                    }
                }
            }

            if (selectedList.isNotEmpty()) {
                selectedServer = selectedList.random().fastVps
            } else if (groupList.isNotEmpty()) {
                // With an empty list, selectedServer keeps its old value.
                selectedServer = groupList[0].fastVps
            }

            // Check marks are cleared before the pick is marked; the owning group is found by
            // servername.
            groupList.forEach { group ->
                group.childs.forEach { server ->
                    server.ischeck = false
                }
            }
            selectedServer?.ischeck = true
            groupList.find { group ->
                group.childs.any { server -> server.servername == selectedServer?.servername }
            }?.ischoose = true
            // postValue is needed off the main thread; observers receive the value later, not
            // within this call.
            serverLiveData.postValue(selectedServer)
            groupList.forEach {
                Log.d("pingVps", "${it.scountry ?: ""}::${it.groupName}::${it.ping}")
            }
        }
    }
}
