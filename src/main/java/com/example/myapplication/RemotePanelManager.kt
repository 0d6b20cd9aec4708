/*
 * Keeps this device's access state in step with a remote panel and enforces that state on screen.
 * sync posts device details to the supabase_url endpoint and reads the first config row it gets
 * back. It applies any activation for this device found in the announcement string, then stores
 * block, maintenance and announcement values in the remote_panel_prefs preferences. enforceOnUi
 * later reads those preferences, the login preferences and IptvServiceConfig to refresh, finish or
 * redirect activities, or to show the block dialog or a one-time popup. The announcement is one
 * string holding "||NAME:...||" sections (DNS_LIST, ACTIVATIONS, POPUP) that several helpers
 * parse, and the dialogs are kept in object-level fields so that only one of each kind is open at
 * a time.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single instance shared by every activity, so the dialog fields declared near the end hold
 * state across screens.
 */
object RemotePanelManager {
    /**
     * OkHttp runs callbacks on its own threads, so onComplete, Toasts and dialogs are posted
     * through this handler to run on the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * sync writes the block, maintenance and announcement keys of this preferences file, and
     * isBlocked, getBlockMessage and enforceOnUi read them back.
     */
    private const val PREFS = "remote_panel_prefs"
    private const val KEY_DEVICE_ID = "DEVICE_ID"
    private const val KEY_IS_BLOCKED = "IS_BLOCKED"
    private const val KEY_BLOCK_REASON = "BLOCK_REASON"
    private const val KEY_MAINTENANCE = "MAINTENANCE_MODE"
    private const val KEY_ANNOUNCEMENT = "ANNOUNCEMENT"
    private const val KEY_LAST_SHOWN_ANNOUNCEMENT = "LAST_SHOWN_ANNOUNCEMENT"

    // Chave do Supabase (o URL é a definição supabase_url de strings.xml)
    private const val SUPABASE_KEY = "" 

    // Referência do reseller por omissão
    const val RESELLER_ID = "master"

    // Resolve o reseller a partir de strings.xml, senão usa master
    fun getResellerId(context: Context): String {
        // The reseller id is trimmed and lowercased, so " Dream " becomes "dream". A blank value
        // or a failed resource lookup falls back to RESELLER_ID.
        return try {
            context.getString(R.string.reseller_id).trim().lowercase().ifEmpty { RESELLER_ID }
        } catch (e: Exception) { RESELLER_ID }
    }

    /**
     * Returns a stable per-install id from preferences. The Novaera package keeps its own cache
     * key, and every other package uses DEVICE_ID.
     */
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val packageName = context.packageName

        // Se for o pacote Novaera, gera e persiste um referencial distinto no SharedPreferences
        if (packageName.equals("com.novaera.app", ignoreCase = true) || context.packageName.equals("", ignoreCase = true)) {
            // Once a Novaera id has been stored it is returned at once, and the hashing below runs
            // only on the first call or after the preferences are cleared.
            val cached = prefs.getString("DEVICE_ID_NOVAERA_V2", null)
            if (!cached.isNullOrBlank()) return cached

            val androidId = try { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) } catch (e: Exception) { null }
            // Appending the package name gives different seeds to different packages on the same
            // hardware. Without an Android ID a random UUID is used, which yields a new id
            // whenever the cache is lost.
            val uniqueSeed = if (!androidId.isNullOrBlank() && androidId != "") {
                "$androidId:${context.packageName}"
            } else {
                UUID.randomUUID().toString()
            }
            
            val newNovaeraId = try {
                // The seed is hashed with SHA-256 and only the first 8 bytes of the digest are
                // turned into text. If hashing throws, 16 hex characters of a random UUID are used
                // instead.
                val bytes = MessageDigest.getInstance("SHA-256").digest(uniqueSeed.toByteArray())
                bytes.take(8).joinToString("") { "".format(it) }
            } catch (ex: Exception) {
                UUID.randomUUID().toString().replace("-", "").take(16)
            }
            
            // The new id is also written under DEVICE_ID, so code reading that key sees the same
            // value. IS_BLOCKED is reset to false here, which clears a block stored for an earlier
            // id until the next sync decides again.
            prefs.edit()
                .putString("DEVICE_ID_NOVAERA_V2", newNovaeraId)
                .putString("DEVICE_ID", newNovaeraId) // Força a coerência com o restante do motor
                .putBoolean(KEY_IS_BLOCKED, false)     // Limpa o bloqueio local
                .apply()
            
            return newNovaeraId
        }

        // The general path prefers the cached id, then the Android ID, then the first 16 of the 32
        // hex digits of a random UUID. apply() writes to disk asynchronously, but later reads in
        // this process already see the value.
        val cached = prefs.getString(KEY_DEVICE_ID, null)
        if (!cached.isNullOrBlank()) return cached

        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) { null }

        val id = if (!androidId.isNullOrBlank() && androidId != "") androidId
                 else UUID.randomUUID().toString().replace("-", "").take(16)

        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    // MAC derivado do ID do dispositivo (12 hex em pares separados por ':')
    fun getDeviceMac(context: Context): String {
        // Builds a MAC-shaped string from the device id rather than from hardware. Id
        // "a1b2c3d4e5f6a7b8" is cut to "a1b2c3d4e5f6" and becomes "A1:B2:C3:D4:E5:F6", while a
        // short id "abc" is padded to "abc000000000" and becomes "AB:C0:00:00:00:00".
        val id = getDeviceId(context).replace("-", "").lowercase()
        val paddedId = if (id.length >= 12) id.take(12) else id.padEnd(12, '0')
        return paddedId.chunked(2).joinToString(":").uppercase()
    }

    /**
     * Creates a random six-digit key in 100000..999999 on first use and persists it. After that
     * the stored key is returned, so the value is not null in practice despite the nullable return
     * type.
     */
    fun getDeviceKey(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var key = prefs.getString("DEVICE_KEY", null)
        if (key.isNullOrBlank()) {
            key = (100000..999999).random().toString()
            prefs.edit().putString("DEVICE_KEY", key).apply()
        }
        return key
    }

    /**
     * This is the full global_announcement string as stored by the last successful sync. It is
     * empty if no sync has stored one yet.
     */
    fun getRawAnnouncement(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString("RAW_ANNOUNCEMENT", "") ?: ""
    }

    fun getAvailableDnsList(context: Context): List<String> {
        // Lê o anúncio guardado localmente
        val rawAnn = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("RAW_ANNOUNCEMENT", "") ?: ""
        
        val dnsList = mutableListOf<String>()
        if (rawAnn.contains("||DNS_LIST:")) {
            val dnsRaw = rawAnn.substringAfter("||DNS_LIST:").substringBefore("||").trim()
            dnsRaw.split(",").map { it.trim().trimEnd(*charArrayOf()) }.filter { it.isNotBlank() }.forEach { 
                var u = if (it.contains("|")) it.substringAfter("|") else it
                u = u.trim()
                if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
                if (!dnsList.contains(u)) dnsList.add(u)
            }
        }

        // Puxa o servidor ativo
        val appCtx = context.applicationContext
        // Initialization runs before the active service is read. curUrl is only used further down,
        // as a fallback when the list stays empty.
        IptvServiceConfig.initialize(appCtx)
        val activeSrv = IptvServiceConfig.activeServiceId(appCtx)
        var curUrl = IptvServiceConfig.baseUrl(appCtx, activeSrv).trim().trimEnd(*charArrayOf())

        // Reseller Novaera: garante o servidor best2 no início da lista
        if (getResellerId(appCtx).equals("novaera", ignoreCase = true) || getResellerId(appCtx).equals("novaera_tv", ignoreCase = true)) {
            // For the novaera and novaera_tv resellers, the base URL of service "best2" is
            // inserted at index 0 unless an entry equal to it, ignoring case, is already present.
            val novaeraUrl = IptvServiceConfig.baseUrl(appCtx, "best2").trim().trimEnd(*charArrayOf())
            if (novaeraUrl.isNotBlank()) {
                var bUrl = novaeraUrl
                if (!bUrl.startsWith("http://") && !bUrl.startsWith("https://")) bUrl = "http://$bUrl"
                if (!dnsList.any { it.equals(bUrl, ignoreCase = true) }) {
                    dnsList.add(0, bUrl)
                }
            }
        }

        // The active service URL is added only when nothing else was found. An empty result
        // therefore means there are no DNS_LIST entries and no base URL, and isCurrentDnsAllowed
        // treats that as allow-all.
        if (dnsList.isEmpty() && curUrl.isNotBlank()) {
            if (!curUrl.startsWith("http://") && !curUrl.startsWith("https://")) curUrl = "http://$curUrl"
            dnsList.add(curUrl)
        }
        return dnsList
    }

    /**
     * Returns a display label for the DNS in use. That DNS is ACTIVATED_CUSTOM_DNS from the login
     * preferences, or the service base URL when that value is blank.
     */
    fun getActiveDnsName(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rawAnn = prefs.getString("RAW_ANNOUNCEMENT", "") ?: ""
        
        // Considera o DNS ativado ou, na falta dele, o URL base do serviço
        val customDns = context.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
            .getString("ACTIVATED_CUSTOM_DNS", "") ?: ""
        val activeDnsRaw = customDns.ifBlank { IptvServiceConfig.baseUrl(context) }
        val activeDns = activeDnsRaw.trim().trimEnd(*charArrayOf())
        
        // With no active DNS there is nothing to match, so null is returned before any parsing.
        if (activeDns.isBlank()) return null

        if (rawAnn.contains("||DNS_LIST:")) {
            val dnsRaw = rawAnn.substringAfter("||DNS_LIST:").substringBefore("||").trim()
            val items = dnsRaw.split(",")
            for (item in items) {
                val trimmedItem = item.trim()
                if (trimmedItem.contains("|")) {
                    val dnsName = trimmedItem.substringBefore("|").trim()
                    val dnsUrl = trimmedItem.substringAfter("|").trim()
                    val cleanUrl = dnsUrl.lowercase().removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf())
                    val cleanActive = activeDns.lowercase().removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf())
                    if (cleanActive == cleanUrl || cleanActive.startsWith(cleanUrl) || cleanUrl.startsWith(cleanActive)) {
                        // A named entry with a blank name does not end the search, so later
                        // entries can still match.
                        if (dnsName.isNotBlank()) return dnsName
                    }
                } else if (trimmedItem.isNotBlank()) {
                    // An unnamed entry that matches returns its stripped url, for example
                    // "srv.tv:80". The method returns null when no entry matches or when the
                    // announcement has no DNS_LIST section.
                    val cleanUrl = trimmedItem.lowercase().removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf())
                    val cleanActive = activeDns.lowercase().removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf())
                    if (cleanActive == cleanUrl || cleanActive.startsWith(cleanUrl) || cleanUrl.startsWith(cleanActive)) {
                        return cleanUrl // fallback to short url if no name
                    }
                }
            }
        }
        return null
    }

    /**
     * Decides whether the logged-in account's DNS is on the panel list. The result is true when
     * the list is empty or when no SAVED_USER exists, so the check only applies to saved accounts.
     */
    fun isCurrentDnsAllowed(context: Context): Boolean {
        val allowedList = getAvailableDnsList(context)
        if (allowedList.isEmpty()) return true // Se a lista estiver vazia, permite todos

        // Verifica se é uma conta ativada (autenticada / salva)
        val appCtx = context.applicationContext
        val loginPrefs = appCtx.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
        
        val savedUser = loginPrefs.getString("SAVED_USER", "") ?: ""
        // Pular bloqueio se a conta não estiver autenticada
        if (savedUser.isBlank()) return true
        
        // AUTHENTICATED_DNS is written by applyActivationIfPresent, and here it takes priority
        // over the service base URL.
        val authenticatedDns = loginPrefs.getString("AUTHENTICATED_DNS", "")?.trim()?.trimEnd(*charArrayOf()) ?: ""
        
        IptvServiceConfig.initialize(appCtx)
        val currentActiveDns = IptvServiceConfig.baseUrl(appCtx).trim().trimEnd(*charArrayOf())
        
        // Prioriza o DNS autenticado do painel.
        val dnsToCheck = if (authenticatedDns.isNotBlank()) {
            if (!authenticatedDns.startsWith("http://") && !authenticatedDns.startsWith("https://")) "http://$authenticatedDns" else authenticatedDns
        } else if (currentActiveDns.isNotBlank()) {
            if (!currentActiveDns.startsWith("http://") && !currentActiveDns.startsWith("https://")) "http://$currentActiveDns" else currentActiveDns
        } else null

        // The match is an exact comparison ignoring case, unlike the prefix matching in
        // getActiveDnsName. A saved user with neither an authenticated DNS nor a base URL yields
        // false.
        return dnsToCheck != null && allowedList.any { allowed -> 
            val cleanAllowed = allowed.trim().trimEnd(*charArrayOf())
            cleanAllowed.equals(dnsToCheck, ignoreCase = true)
        }
    }

    fun isDreamApp(context: Context): Boolean {
        // The app counts as Dream when the reseller id is "dream", ignoring case, or when the
        // package-name test on the next line holds.
        val resellerId = getResellerId(context)
        return resellerId.equals("dream", ignoreCase = true) ||
               context.packageName.equals("", ignoreCase = true)
    }

    fun clearDreamCredentials(context: Context) {
        // Besides the stored credentials, this also removes the logout markers, so a later
        // activation for the same user is no longer skipped at the USER_LOGGED_OUT check. It then
        // deletes the top-level .json files in cacheDir and ignores any failure.
        val appCtx = context.applicationContext
        IptvServiceConfig.clearAllCredentials(appCtx)
        val prefs = appCtx.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
        prefs.edit()
            .remove("SAVED_USER")
            .remove("SAVED_PASS")
            .remove("LAST_ACTIVATED_USER")
            .remove("LAST_ACTIVATED_PASS")
            .remove("LAST_ACTIVATED_DNS")
            .remove("ACTIVATED_CUSTOM_DNS")
            .remove("AUTHENTICATED_DNS")
            .remove("USER_LOGGED_OUT")
            .remove("LOGGED_OUT_USER")
            .apply()
        try {
            appCtx.cacheDir.listFiles()?.forEach { file ->
                if (file.name.endsWith(".json")) file.delete()
            }
        } catch (_: Exception) {}
    }

    /**
     * Reports whether the ACTIVATIONS section holds a usable entry for this device. The section is
     * taken from the given string or from the stored announcement, and its marker is found
     * ignoring case.
     */
    fun isDeviceActivatedInPanel(context: Context, rawAnnOverride: String? = null): Boolean {
        val rawAnn = rawAnnOverride ?: getRawAnnouncement(context)
        val markerIdx = rawAnn.indexOf("||ACTIVATIONS:", ignoreCase = true)
        if (markerIdx == -1) return false
        
        // Groups are separated by "|" and each takes the form "device=user:pass[:dns]". Text up to
        // the next "||" belongs to the section.
        val actPart = rawAnn.substring(markerIdx + "||ACTIVATIONS:".length).substringBefore("||").trim()
        if (actPart.isBlank()) return false
        
        // Ids are normalized by removing ":" and "-" and lowercasing, so panel entries can be
        // written with or without separators.
        val myMac = getDeviceMac(context).replace(":", "").replace("-", "").lowercase()
        val myId = getDeviceId(context).replace(":", "").replace("-", "").lowercase()
        val groups = actPart.split("|")
        
        for (group in groups) {
            val parts = group.split("=", limit = 2)
            if (parts.size != 2) continue
            val dev = parts[0].trim().replace(":", "").replace("-", "").lowercase()
            
            // A group matches on an exact id or MAC, on a device value of at least 12 characters
            // that prefixes the id, or on a device value that starts with the 12-character MAC.
            // With MAC "a1b2c3d4e5f6", the entry "A1:B2:C3:D4:E5:F6=u:p" normalizes to
            // "a1b2c3d4e5f6" and matches.
            val isMatch = dev.isNotBlank() && (
                dev == myId || dev == myMac ||
                (dev.length >= 12 && myId.startsWith(dev)) ||
                (myMac.length >= 12 && dev.startsWith(myMac))
            )
            if (isMatch) {
                val creds = parts[1].trim().split(":", limit = 3)
                if (creds.size >= 2 && creds[0].isNotBlank() && creds[1].isNotBlank()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Uses the same parsing and matching as isDeviceActivatedInPanel, but here the marker is
     * case-sensitive. The first matching group with non-blank credentials is saved into the login
     * state.
     */
    fun applyActivationIfPresent(context: Context, rawAnnouncement: String): Boolean {
        val actPart = rawAnnouncement.substringAfter("||ACTIVATIONS:", "").substringBefore("||")
        if (actPart.isBlank()) return false
        
        val myId = getDeviceId(context).replace(":", "").replace("-", "").lowercase()
        val myMac = getDeviceMac(context).replace(":", "").replace("-", "").lowercase()
        
        val groups = actPart.split("|")
        for (group in groups) {
            val parts = group.split("=", limit = 2)
            if (parts.size != 2) continue
            val dev = parts[0].trim().replace(":", "").replace("-", "").lowercase()
            val matchesDev = dev.isNotBlank() && (dev == myId || dev == myMac || (dev.length >= 12 && myId.startsWith(dev)) || (myMac.length >= 12 && dev.startsWith(myMac)))
            if (matchesDev) {
                val creds = parts[1].trim().split(":", limit = 3)
                if (creds.size >= 2) {
                    val u = creds[0].trim()
                    val p = creds[1].trim()
                    var activatedDns = creds.getOrNull(2)?.trim()
                    if (!activatedDns.isNullOrBlank()) {
                        activatedDns = activatedDns.trimEnd(*charArrayOf()).trim()
                        if (activatedDns.contains("://")) {
                            val afterScheme = activatedDns.substringAfter("://", "")
                            if (afterScheme.count { it == ':' } > 1) {
                                activatedDns = activatedDns.substringBeforeLast(":").trim()
                            }
                        }
                    }
                    
                    if (u.isNotBlank() && p.isNotBlank()) {
                        val loginPrefs = context.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
                        val loggedOutUser = loginPrefs.getString("LOGGED_OUT_USER", "")
                        val loggedOutFlag = loginPrefs.getBoolean("USER_LOGGED_OUT", false)
                        // When the user logged out on purpose and this group is for the same
                        // username, the method returns false at once and checks no later groups.
                        // In every other case the logout markers are cleared before saving.
                        if (loggedOutFlag && u.equals(loggedOutUser, ignoreCase = true)) {
                            return false // ignora reativar se saiu intencionalmente
                        }
                        
                        loginPrefs.edit().remove("USER_LOGGED_OUT").remove("LOGGED_OUT_USER").apply()
                        
                        val appCtx = context.applicationContext
                        IptvServiceConfig.initialize(appCtx)
                        val activeSrv = IptvServiceConfig.activeServiceId(appCtx)
                        // Credentials go to the active service. A DNS given in the activation also
                        // becomes ACTIVATED_CUSTOM_DNS and AUTHENTICATED_DNS, which are the values
                        // getActiveDnsName and isCurrentDnsAllowed read.
                        IptvServiceConfig.saveCredentials(appCtx, activeSrv, u, p)
                        if (!activatedDns.isNullOrBlank()) {
                            IptvServiceConfig.updateRemoteUrls(appCtx, activatedDns, "")
                            loginPrefs.edit().putString("ACTIVATED_CUSTOM_DNS", activatedDns)
                                      .putString("AUTHENTICATED_DNS", activatedDns)
                                      .apply()
                        }
                        // Setting SAVED_USER turns on the DNS check in isCurrentDnsAllowed for
                        // this account.
                        loginPrefs.edit().putString("SAVED_USER", u).putString("SAVED_PASS", p).apply()
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun getDeviceName(): String {
        // The manufacturer is not repeated when the model already starts with it. "Google" with
        // "Google Pixel" gives "Google Pixel", while "samsung" with "SM-T500" gives "samsung
        // SM-T500".
        val manufacturer = Build.MANUFACTURER?.trim() ?: ""
        val model = Build.MODEL?.trim() ?: ""
        return if (model.startsWith(manufacturer, ignoreCase = true)) model
        else "$manufacturer $model".trim()
    }

    private fun getAppVersion(context: Context): String {
        return try {
            // Falls back to "1.0" when versionName is null or the package lookup throws.
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

    fun isBlocked(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Maintenance counts as blocked too, so callers need only this one flag check.
        return prefs.getBoolean(KEY_IS_BLOCKED, false) || prefs.getBoolean(KEY_MAINTENANCE, false)
    }

    fun getBlockMessage(context: Context): String {
        // During maintenance the stored announcement is shown, and sync stores the same full
        // string under RAW_ANNOUNCEMENT. Otherwise the panel's block reason is used, with a
        // default text when it is blank.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val isMaint = prefs.getBoolean(KEY_MAINTENANCE, false)
        if (isMaint) {
            val notice = (prefs.getString(KEY_ANNOUNCEMENT, "") ?: "").trim()
            return if (notice.isNotBlank()) notice else "O serviço encontra-se em manutenção temporária. Por favor, tenta novamente dentro de momentos."
        }
        return prefs.getString(KEY_BLOCK_REASON, null)?.takeIf { it.isNotBlank() } 
            ?: "Acesso suspenso pelo administrador."
    }

    /**
     * Reports this device to the panel and refreshes the stored access state. onComplete receives
     * true only when a response body was parsed as a JSON array.
     */
    fun sync(context: Context, onComplete: ((Boolean) -> Unit)? = null) {
        val appCtx = context.applicationContext
        IptvServiceConfig.initialize(appCtx)
        val activeSrv = IptvServiceConfig.activeServiceId(appCtx)
        // The username comes from IptvServiceConfig for the active service, with SAVED_USER used
        // when that is blank.
        val user = IptvServiceConfig.username(appCtx, activeSrv).ifBlank {
            appCtx.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
                .getString("SAVED_USER", "") ?: ""
        }

        val deviceId = getDeviceId(appCtx)

        // The parameter names carry the p_ prefix, and the body is posted as JSON to the
        // supabase_url string resource.
        val json = JSONObject().apply {
            put("p_device_id", deviceId)
            put("p_username", user)
            put("p_service", activeSrv)
            put("p_device_name", getDeviceName())
            put("p_app_version", getAppVersion(appCtx))
            put("p_reseller_id", getResellerId(appCtx))
        }

        val request = Request.Builder()
            .url(appCtx.getString(R.string.supabase_url))
            .header("apikey", SUPABASE_KEY)
            .header("Authorization", SUPABASE_KEY)
            .header("Content-Type", "application/json")
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        // The call runs asynchronously. On a network failure or timeout the stored state is left
        // unchanged and false is posted to the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("RemotePanelManager", "Sync offline: ${e.message}")
                mainHandler.post { onComplete?.invoke(false) }
            }
            override fun onResponse(call: Call, response: Response) {
                // use() closes the response. A non-2xx status, an empty body or a parse error
                // leaves success false and the preferences untouched.
                response.use {
                    var success = false
                    if (it.isSuccessful) {
                        try {
                            val body = it.body?.string()?.trim() ?: ""
                            if (body.isNotEmpty()) {
                                // Only the first object of the returned array is read.
                                val arr = JSONArray(body)
                                if (arr.length() > 0) {
                                    val config = arr.getJSONObject(0)
                                    val blocked = config.optBoolean("is_blocked", false)
                                    val blockReason = config.optString("block_reason", "")
                                    val isMaintenance = config.optBoolean("maintenance_mode", false)
                                    val maintenanceDuration = config.optInt("maintenance_duration_hours", 24)
                                    val maintenanceTs = config.optLong("maintenance_started_at", 0L)
                                    val forceLogout = config.optBoolean("force_dns_logout", false)
                                    val raw = config.optString("global_announcement", "") ?: ""
                                    val lastSyncTime = System.currentTimeMillis()

                                    // maintenance_started_at is compared with currentTimeMillis,
                                    // so it is treated as epoch milliseconds. With the default 24
                                    // hours the window is 24*3600000 = 86,400,000 ms, and
                                    // maintenance ends once now reaches ts plus that. When ts is 0
                                    // the flag is used as sent.
                                    val effectiveMaintenance = if (isMaintenance && maintenanceTs > 0) {
                                        val durationMs = maintenanceDuration * 60L * 60L * 1000L
                                        val now = System.currentTimeMillis()
                                        now < maintenanceTs + durationMs
                                    } else {
                                        isMaintenance
                                    }

                                    // Aplica uma ativação presente no anúncio
                                    applyActivationIfPresent(appCtx, raw)

                                    // The device is blocked when the panel says so or when this
                                    // response's ACTIVATIONS section has no entry for it with user
                                    // and password. A device without an entry is therefore blocked
                                    // after every parsed sync.
                                    val isDeviceInList = isDeviceActivatedInPanel(appCtx, raw)
                                    val finalIsBlocked = blocked || !isDeviceInList

                                    // The block reason from the panel is stored even when the
                                    // block comes only from the missing activation, and in that
                                    // case it may be blank and produce the default message.
                                    appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                        .putBoolean(KEY_IS_BLOCKED, finalIsBlocked)
                                        .putString(KEY_BLOCK_REASON, blockReason)
                                        .putBoolean(KEY_MAINTENANCE, effectiveMaintenance)
                                        .putString(KEY_ANNOUNCEMENT, config.optString("global_announcement", ""))
                                        .putString("RAW_ANNOUNCEMENT", config.optString("global_announcement", ""))
                                        .putLong("LAST_SYNC", lastSyncTime)
                                        .apply()
                                        
                                    // Se o painel pedir, obriga o logout dos utilizadores
                                    if (forceLogout) {
                                        // This runs after applyActivationIfPresent, so credentials
                                        // saved from this same response are cleared as well.
                                        // USER_LOGGED_OUT is set, but LOGGED_OUT_USER is left as
                                        // it was.
                                        IptvServiceConfig.clearAllCredentials(appCtx)
                                        appCtx.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE).edit()
                                            .putBoolean("USER_LOGGED_OUT", true)
                                            .apply()
                                        mainHandler.post {
                                            Toast.makeText(appCtx, "O servidor desta conta foi removido no painel de controlo.", Toast.LENGTH_LONG).show()
                                        }
                                    }
                                    
                                    success = true
                                } else {
                                    // Lista vazia: não existe configuração registada para o dispositivo.
                                    // No Novaera o dispositivo fica bloqueado.
                                    val isNovaera = getResellerId(appCtx).equals("novaera", ignoreCase = true) ||
                                                    getResellerId(appCtx).equals("novaera_tv", ignoreCase = true) ||
                                                    appCtx.packageName.equals("", ignoreCase = true) ||
                                                    appCtx.packageName.equals("com.novaera.app", ignoreCase = true)

                                    val prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                    prefs.edit()
                                        .putBoolean(KEY_IS_BLOCKED, isNovaera)
                                        .putString(KEY_BLOCK_REASON, if (isNovaera) "Acesso recusado pelo administrador." else "")
                                        .putBoolean(KEY_MAINTENANCE, false)
                                        .putString(KEY_ANNOUNCEMENT, prefs.getString(KEY_ANNOUNCEMENT, ""))
                                        .putLong("LAST_SYNC", System.currentTimeMillis())
                                        .apply()
                                        
                                    success = true
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("RemotePanelManager", "Erro ao ler dados do Cloud", e)
                        }
                    }
                    // onComplete is posted once per response after the preferences are written, so
                    // enforceOnUi reads the new values.
                    mainHandler.post { onComplete?.invoke(success) }
                }
            }
        })
    }

    /**
     * One client is created on first use and shared by all syncs. Each phase times out after 4 s
     * and the whole call after 5 s, and a timeout ends in onFailure.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .writeTimeout(4, TimeUnit.SECONDS)
            .callTimeout(5, TimeUnit.SECONDS)
            .build()
    }

    // Sincroniza com o painel e aplica as restrições na UI
    fun syncAndEnforce(activity: Activity) {
        // The activity is checked again inside the callback, because it may have finished while
        // the request was running.
        sync(activity) {
            if (activity.isFinishing || activity.isDestroyed) return@sync
            
            enforceOnUi(activity)
        }
    }

    // Ponto unificado de aplicação das restrições na UI
    fun enforceOnUi(activity: Activity): Boolean {
        // Returns true when the activity was finished or redirected, or when the block dialog is
        // shown, and false when the screen may go on. The checks run in this order: screen
        // refresh, VPN permission, DNS permission, Dream deletion, block or maintenance, and then
        // the popup.
        if (activity.isFinishing || activity.isDestroyed) return false
        
        // Sincronização dinâmica de estado do botão VPN na MainActivity
        if (activity is MainActivity) {
            activity.atualizarEstadoBotaoVpn()
        }

        // Sincronização dinâmica de estado do servidor e VPN na EagleTvActivity
        if (activity is EagleTvActivity) {
            activity.atualizarEstadoServidorEVpn()
        }

        // Fecha a VpnActivity se a VPN não for permitida ao utilizador atual
        if (activity is VpnActivity) {
            // A VpnActivity is closed when PiaVpnConfig disallows VPN for the current user.
            if (!PiaVpnConfig.isVpnAllowedForCurrentUser(activity)) {
                activity.finish()
                return true
            }
        }

        // Verificação de conformidade do DNS ativo
        if (!isCurrentDnsAllowed(activity)) {
            // When the DNS is not allowed, credentials are cleared and the user is marked as
            // logged out before any redirect. The login and splash screens are not redirected, so
            // for them the checks below still run.
            IptvServiceConfig.clearAllCredentials(activity)
            activity.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("USER_LOGGED_OUT", true)
                .apply()
            
            // Apaga os ficheiros .json da cache
            try {
                activity.cacheDir.listFiles()?.forEach { file ->
                    if (file.name.endsWith(".json")) {
                        file.delete()
                    }
                }
            } catch (_: Exception) {}

            mainHandler.post {
                Toast.makeText(activity, "O servidor desta conta foi removido no painel de controlo.", Toast.LENGTH_LONG).show()
            }

            if (activity is EagleTvActivity) {
                // Redireciona para o login
                val intent = Intent(activity, StreamPlayLoginActivity::class.java).apply {
                    // NEW_TASK with CLEAR_TASK removes the whole back stack, so Back cannot return
                    // to a screen that needed the removed account.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                activity.startActivity(intent)
                activity.finish()
                return true
            }
            else if (activity !is StreamPlayLoginActivity && 
                     activity !is StartupSplashActivity) {
                // Redireciona de qualquer outro ecrã para a página de Login
                val intent = Intent(activity, StreamPlayLoginActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                activity.startActivity(intent)
                activity.finish()
                return true
            }
        }
        
        // These values are the ones the last sync wrote.
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val isBlockedFromPanel = prefs.getBoolean(KEY_IS_BLOCKED, false)
        val reason = (prefs.getString(KEY_BLOCK_REASON, "") ?: "").trim()
        val isMaint = prefs.getBoolean(KEY_MAINTENANCE, false)

        // Verifica se o dispositivo foi apagado pelo revendedor via Dream App
        val isDreamDeleted = isDreamApp(activity) && isBlockedFromPanel &&
            (reason.equals("Acesso eliminado pelo administrador.", ignoreCase = true) ||
             reason.equals("Dispositivo desativado pelo revendedor.", ignoreCase = true))

        // A Dream device counts as deleted only when it is blocked and the stored reason equals
        // one of these two exact texts, ignoring case.
        if (isDreamDeleted) {
            clearDreamCredentials(activity)
            // Expulsa imediatamente — só permite continuar no DeviceActivationActivity
            if (activity !is DeviceActivationActivity &&
                activity !is StartupSplashActivity) {
                // From any screen other than device activation or splash, the user is sent to
                // DeviceActivationActivity with a cleared back stack.
                mainHandler.post {
                    Toast.makeText(activity, "O acesso deste dispositivo foi removido no painel.", Toast.LENGTH_LONG).show()
                }
                val intent = Intent(activity, DeviceActivationActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                activity.startActivity(intent)
                activity.finish()
                return true
            }
            // On the activation or splash screen a deleted device without maintenance gets no
            // dialog, so that screen stays usable. Under maintenance the code falls through to the
            // dialog below.
            if (!isMaint) {
                // Já está na DeviceActivationActivity — limpa qualquer diálogo de bloqueio e sai limpo
                if (activeBlockDialog?.isShowing == true) activeBlockDialog?.dismiss()
                activeBlockDialog = null
                return false
            }
        }

        // Once the device is released, an open block dialog is dismissed and only then may a panel
        // popup appear.
        if (!isBlockedFromPanel && !isMaint) {
            // Garante que o diálogo de bloqueio/manutenção é limpo assim que a liberação é confirmada
            if (activeBlockDialog?.isShowing == true) {
                activeBlockDialog?.dismiss()
            }
            activeBlockDialog = null
            
            // Verifica se existe uma mensagem do painel para exibir ao usuário
            checkAndShowTvMessage(activity)
            return false
        }
        
        // When the device is blocked or in maintenance, the dialog's title depends on the
        // maintenance flag.
        showBlockOrMaintenanceDialog(activity, isMaint)
        return true
    }

    /**
     * These are shared across all activities, so a dialog still showing from one screen stops
     * showBlockOrMaintenanceDialog from opening another.
     */
    private var activeBlockDialog: AlertDialog? = null
    private var activeTvMessageDialog: AlertDialog? = null

    // Verifica se há um POPUP do painel e exibe uma vez por mensagem ao usuário.
    // Formato: ||POPUP:type|duracao_seg|titulo|mensagem[|alvo][|id]||
    // O alvo aceita tokens separados por ; | ,
    fun checkAndShowTvMessage(activity: Activity) {
        // The popup is "type|seconds|title|message[|target][|id]". For example,
        // "||POPUP:urgent|0|Aviso|Pagar|user1|m42||" gives type urgent, manual close, target
        // "user1" and id "m42". Fewer than 4 parts, or a blank message, shows nothing.
        if (activity.isFinishing || activity.isDestroyed) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString("RAW_ANNOUNCEMENT", "") ?: ""
        if (!raw.contains("||POPUP:")) return

        val popupRaw = raw.substringAfter("||POPUP:").substringBefore("||").trim()
        if (popupRaw.isBlank()) return

        val parts = popupRaw.split("|")
        if (parts.size < 4) return
        // tipo pode ser: info / urgent / billing
        val type = parts.getOrNull(0)?.trim()?.lowercase().orEmpty().ifBlank { "info" }
        // duração em segundos (0 = requer fecho manual)
        val durationSec = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 10
        val title = parts.getOrNull(2)?.trim().orEmpty().ifBlank { "Mensagem do Administrador" }
        val msg = parts.getOrNull(3)?.trim().orEmpty()
        // Com 6 ou mais partes, o alvo junta tudo desde o índice 4 até ao penúltimo
        // e a última parte é o id da mensagem.
        val target: String = if (parts.size >= 6) {
            // Target tokens separated by "|" split into extra parts, so with 7 parts
            // "...|msg|a|b|m42" the target becomes "a,b" and the id "m42".
            parts.subList(4, parts.size - 1)
                .joinToString(",")
                .trim()
                .lowercase()
                .ifBlank { "all" }
        } else {
            // With 4 parts the target defaults to "all", and with 5 parts the fifth part is the
            // target.
            parts.getOrNull(4)?.trim()?.lowercase().orEmpty().ifBlank { "all" }
        }
        val msgId: String = if (parts.size >= 6) {
            // The fallback id is a hash of title plus message, so the same text sent again counts
            // as already shown.
            parts.last().trim().ifBlank { "$title$msg".hashCode().toString() }
        } else {
            "$title$msg".hashCode().toString()
        }

        if (msg.isBlank()) return

        // 1. Filtro de Alvo (Targeting)
        val myReseller = getResellerId(activity).lowercase()
        val myDevice = getDeviceId(activity).lowercase()
        val myMac = getDeviceMac(activity).replace(":", "").replace("-", "").lowercase()
        val myUser = activity.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
            .getString("SAVED_USER", "")?.trim()?.lowercase().orEmpty()

        val targetTokens = target
            .split("|", ",", ";")
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() }

        // The first true condition decides the result. A target containing "master" gives false
        // for any reseller other than master or eagle_tv, even when another token names this
        // device.
        val isForMe = when {
            target == "all" || targetTokens.contains("all") -> true
            target == "master" || targetTokens.contains("master") -> myReseller == "master" || myReseller == "eagle_tv"
            target == myReseller || targetTokens.contains(myReseller) -> true
            target == myDevice || target == myMac || targetTokens.contains(myDevice) || targetTokens.contains(myMac) -> true
            // Alvo que contém o device_id ou o MAC
            target.contains(myDevice) || (myMac.isNotBlank() && target.contains(myMac)) -> true
            myUser.isNotBlank() && (target == myUser || targetTokens.contains(myUser)) -> true
            else -> false
        }

        if (!isForMe) return

        // 2. Mostra uma vez por mensagem (não repete em toda a reabertura)
        val lastShownId = prefs.getString("LAST_SHOWN_POPUP_ID", "")
        // A popup is shown only when its id differs from the last one recorded, so a new popup
        // appears even when an older one was seen.
        if (lastShownId == msgId) return

        // The id is recorded before the dialog is posted, so a popup skipped by the finishing
        // check inside the post is not tried again.
        prefs.edit().putString("LAST_SHOWN_POPUP_ID", msgId).apply()

        // 3. Renderiza o Alerta
        mainHandler.post {
            if (activity.isFinishing || activity.isDestroyed) return@post
            
            // A newer popup replaces one that is already open.
            if (activeTvMessageDialog?.isShowing == true) {
                activeTvMessageDialog?.dismiss()
            }

            val iconPrefix = when (type) {
                "urgent" -> ""
                "billing" -> ""
                else -> ""
            }

            val dialog = AlertDialog.Builder(activity)
                .setTitle("$iconPrefix  $title")
                .setMessage(msg)
                .setPositiveButton("") { dialog, _ ->
                    dialog.dismiss()
                    activeTvMessageDialog = null
                }
                .create()

            dialog.show()
            activeTvMessageDialog = dialog

            // Foca no botão positivo
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()

            // Fecha automaticamente após o tempo configurado (0 = fecho manual obrigatório)
            if (durationSec > 0) {
                // The dialog closes after durationSec*1000 ms, so 10 gives 10000 ms. The field is
                // cleared only when it still points to this dialog, so a newer popup's reference
                // is kept.
                mainHandler.postDelayed({
                    if (dialog.isShowing && !activity.isFinishing && !activity.isDestroyed) {
                        dialog.dismiss()
                        if (activeTvMessageDialog == dialog) {
                            activeTvMessageDialog = null
                        }
                    }
                }, durationSec * 1000L)
            }
        }
    }

    private fun showBlockOrMaintenanceDialog(activity: Activity, isMaintenance: Boolean) {
        // Returns at once while a block dialog is showing, so repeated enforceOnUi calls do not
        // stack dialogs.
        if (activeBlockDialog?.isShowing == true) return
        val title = if (isMaintenance) "Serviço em Manutenção" else "Acesso Indisponível"
        // The device id is added to the message.
        val message = "${getBlockMessage(activity)}\n\nID do Dispositivo: ${getDeviceId(activity)}"
        
        // The dialog cannot be cancelled, so the user must either check again or exit.
        activeBlockDialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Verificar Novamente") { dialog, _ ->
                dialog.dismiss()
                activeBlockDialog = null
                // Checking again runs a new sync and then enforceOnUi, which opens this dialog
                // again if the device is still blocked. "Sair" calls finishAffinity, which
                // finishes this activity and every activity below it in the task that shares its
                // affinity.
                sync(activity) {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        enforceOnUi(activity)
                    }
                }
            }
            .setNegativeButton("Sair") { _, _ ->
                activity.finishAffinity()
            }
            .create()
        activeBlockDialog?.show()
    }
}
