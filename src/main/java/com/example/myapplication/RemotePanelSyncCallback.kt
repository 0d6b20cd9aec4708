package com.example.myapplication

import android.content.Context
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * Callback da sincronização com o painel do revendedor: aplica ativações, configurações de VPN,
 * bloqueios, avisos e URLs remotas, e informa o resultado na thread principal.
 */
internal class RemotePanelSyncCallback(
    private val onComplete: ((Boolean) -> Unit)?,
    private val appContext: Context,
    private val activeService: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        RemotePanelManager.mainHandler.post {
            onComplete?.invoke(false)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        var success = false
        val body = response.body?.string() ?: ""
        if (response.isSuccessful && body.isNotBlank()) {
            try {
                val json = JSONObject(body)
                val bestUrl = json.optString("best_url", "").trim()
                val best2Url = json.optString("best2_url", "").trim()

                val rawAnnouncementStr = json.optString("announcement", "").trim()
                var annStr = rawAnnouncementStr

                // Aplica as ativações remotas, se presentes no aviso
                val activationsFoundAndSet =
                    RemotePanelManager.applyActivationIfPresent(appContext, rawAnnouncementStr)

                // Filtragem da variável ANNOUNCEMENT: removendo tags especiais remotas (separadas por ||)
                annStr = annStr.replace(Regex("\\|\\|ACTIVATIONS:.*?(?=\\|\\||$)"), "")
                annStr = annStr.replace(Regex("\\|\\|DNS_LIST:.*?(?=\\|\\||$)"), "")
                annStr = annStr.replace(Regex(""), "")
                annStr = annStr.replace(Regex("\\|\\|POPUP:.*?(?=\\|\\||$)"), "")
                annStr = annStr.replace(Regex("\\|\\|PARENTAL_RESET:.*?(?=\\|\\||$)"), "")
                annStr = annStr.trim()

                // 1. Processa configurações de acesso geográfico (País VPN, Credenciais e Kill Switch Remoto)
                val parts = rawAnnouncementStr.split("", limit = 2)
                if (parts.size > 1) {
                    val afterSep = parts[1].trim()
                    val killParts = afterSep.split("", limit = 2)
                    val beforeKill = killParts[0].trim()
                    
                    if (killParts.size > 1) {
                        var killSwitchTsStr = killParts[1].trim()
                        val timestampDigits = StringBuilder()
                        for (char in killSwitchTsStr) {
                            if (char.isDigit()) {
                                timestampDigits.append(char)
                            } else {
                                break
                            }
                        }
                        killSwitchTsStr = timestampDigits.toString()
                        val killSwitchTs = killSwitchTsStr.toLongOrNull() ?: 0L
                        
                        // Aciona a verificação do kill switch remoto no PiaVpnConfig
                        PiaVpnConfig.applyRemoteVpnKillIfNeeded(appContext, killSwitchTs)
                    }
                    
                    val vpnUsersParts = beforeKill.split("||VPN_USERS:", limit = 2)
                    val beforeVpnUsers = vpnUsersParts[0].trim()
                    if (vpnUsersParts.size > 1) {
                        val usersAndMode = vpnUsersParts[1].trim()
                        val modeSplit = usersAndMode.split("|", limit = 2)
                        val mode = modeSplit.getOrNull(0)?.trim()?.lowercase() ?: ""
                        val effectiveMode = if (mode.isBlank()) "restricted" else mode
                        val usersCsv = modeSplit.getOrNull(1)?.trim() ?: ""
                        PiaVpnConfig.setVpnUserAccessConfig(appContext, effectiveMode, usersCsv)
                    } else {
                        // Se a tag VPN_USERS não estiver presente, mas a revenda usa controle por usuário local
                        val resellerId = RemotePanelManager.getResellerId(appContext).trim().lowercase()
                        val isLocalVpnUserReseller = resellerId == "master" || 
                                                     resellerId == "eagle_tv" || 
                                                     resellerId == "godinho_tv" || 
                                                     resellerId == "dream" || 
                                                     resellerId == "joker" || 
                                                     resellerId == "tv_joker" || 
                                                     resellerId == "suporte24" || 
                                                     resellerId == "streamplay" || 
                                                     resellerId == "appstreamplay" || 
                                                     resellerId == "novaera" || 
                                                     resellerId == "novaera_tv"
                        if (isLocalVpnUserReseller) {
                            // Garante o modo de acesso "restricted" sem lista remota de usuários
                            PiaVpnConfig.setVpnUserAccessConfig(appContext, "restricted", "")
                        }
                    }
                    
                    val vpnParts = beforeVpnUsers.split("", limit = 2)
                    val allowedRegions = vpnParts[0].trim()
                    PiaVpnConfig.setAllowedRegionsCsv(appContext, allowedRegions)

                    if (vpnParts.size > 1) {
                        val credentialString = vpnParts[1].trim()
                        val credParts = credentialString.split(":", limit = 2)
                        if (credParts.size == 2 && credParts[0].isNotBlank() && credParts[1].isNotBlank()) {
                            val newUser = credParts[0].trim()
                            val newPass = credParts[1].trim()
                            val oldUser = PiaVpnConfig.getUsername(appContext)
                            val oldPass = PiaVpnConfig.getPassword(appContext)
                            if (oldUser != newUser || oldPass != newPass) {
                                PiaVpnConfig.setUsername(appContext, newUser)
                                PiaVpnConfig.setPassword(appContext, newPass)
                                PiaVpnManager.resetCachedToken()
                            }
                        }
                    }
                } else {
                    PiaVpnConfig.setAllowedRegionsCsv(appContext, null)
                }

                // Se o usuário não tiver mais permissão de VPN (dinamicamente via limite remoto dos usuários), a desconectamos do túnel
                if (!PiaVpnConfig.isVpnAllowedForCurrentUser(appContext)) {
                    if (PiaVpnManager.status != PiaVpnManager.VpnStatus.DISCONNECTED) {
                        PiaVpnManager.disconnect(appContext)
                    }
                }

                val maintenance = json.optBoolean("maintenance_mode", false)
                val blocked = json.optBoolean("is_blocked", false)
                val blockReason = json.optString("block_reason", "Acesso suspenso pelo administrador.").trim()

                val prefsLogin = appContext.getSharedPreferences("iptv_login_prefs", Context.MODE_PRIVATE)
                val activatedUrl = prefsLogin.getString("ACTIVATED_CUSTOM_DNS", "") ?: ""

                // Verifica se o dispositivo está ativado na lista remota
                val isActivatedInSupabase = activationsFoundAndSet || RemotePanelManager.isDeviceActivatedInPanel(appContext, rawAnnouncementStr)
                val isCurrentActivated = activationsFoundAndSet || (isActivatedInSupabase && activatedUrl.isNotBlank())

                // Grava no local (shared preferences) para uso em outras telas de UI
                val prefsUi = appContext.getSharedPreferences("remote_panel_prefs", Context.MODE_PRIVATE)
                prefsUi.edit().apply {
                    putBoolean("IS_BLOCKED", blocked)
                    putString("BLOCK_REASON", blockReason)
                    putBoolean("MAINTENANCE_MODE", maintenance)
                    putString("ANNOUNCEMENT", annStr)
                    putString("RAW_ANNOUNCEMENT", rawAnnouncementStr)
                    putBoolean("HAS_SYNCED_ONCE", true)
                    apply()
                }

                // Aplica dados de desbloqueio remoto do controle parental (PARENTAL_RESET)
                ParentalControlManager.applyRemoteReset(appContext, rawAnnouncementStr)

                // Se o veredito remoto indicar que o cliente foi removido/eliminado, limpamos imediatamente o cache local do Dream App
                val isEliminated = blockReason.equals("Acesso eliminado pelo administrador.", ignoreCase = true) || 
                                   blockReason.equals("Dispositivo desativado pelo revendedor.", ignoreCase = true)
                if (RemotePanelManager.isDreamApp(appContext) && blocked && isEliminated) {
                    RemotePanelManager.clearDreamCredentials(appContext)
                }

                // Atualiza a URL de sessão dinâmica caso o usuário já esteja logado / ativado, para não perder sua conta ativada!
                val cachedDnsUrls = RemotePanelManager.getAvailableDnsList(appContext)
                val authDns = (prefsLogin.getString("AUTHENTICATED_DNS", "") ?: "").trim().trimEnd(*charArrayOf())

                // Validação centralizada: se houver uma DNS gravada e a lista remota não atribuir mais esta DNS ao cliente, encerra a sessão.
                var forcedLogoutAction = false
                if (authDns.isNotBlank() && cachedDnsUrls.isNotEmpty()) {
                    if (!cachedDnsUrls.any { it.trim().trimEnd(*charArrayOf()).equals(authDns, ignoreCase = true) }) {
                        forcedLogoutAction = true
                        IptvServiceConfig.clearAllCredentials(appContext) // Limpa dados de acesso locais
                        prefsLogin.edit().putBoolean("USER_LOGGED_OUT", true).apply() // Sinaliza o logout forçado
                    }
                }

                when {
                    forcedLogoutAction -> {
                        // A limpeza já ocorreu acima, não sobrescreve o login do usuário
                    }
                    isCurrentActivated && activatedUrl.isNotBlank() -> {
                        IptvServiceConfig.updateRemoteUrls(appContext, activatedUrl, best2Url)
                    }
                    authDns.isNotBlank() && (cachedDnsUrls.any { it.trim().trimEnd(*charArrayOf()).equals(authDns, ignoreCase = true) }) -> {
                        if (activeService == "best2") {
                            IptvServiceConfig.updateRemoteUrls(appContext, bestUrl, authDns)
                        } else {
                            IptvServiceConfig.updateRemoteUrls(appContext, authDns, best2Url)
                        }
                    }
                    else -> {
                        IptvServiceConfig.updateRemoteUrls(appContext, bestUrl, best2Url)
                    }
                }

                success = true
            } catch (e: Exception) {}
        }
        RemotePanelManager.mainHandler.post {
            onComplete?.invoke(success)
        }
    }
}
