/*
 * Writes node-list troubleshooting lines through OgLog with a "nodes:" prefix. resolveHost logs
 * every address a URL's host resolves to, or why it could not, and swallows errors from both URI
 * parsing and lookup.
 */
package io.ixvabex.shield.gate

import io.ixvabex.shield.util.OgLog
import java.net.InetAddress
import java.net.URI

/** 节点列表请求的诊断日志 */
object NodeFetchDiag {
    fun log(line: String) {
        OgLog.d("nodes: $line")
    }

    fun resolveHost(url: String) {
        val host = try {
            URI(url).host
        } catch (e: Exception) {
            null
        }
        if (host == null) {
            log("DNS no host in $url")
            return
        }
        try {
            log("DNS $host -> " + InetAddress.getAllByName(host).joinToString { it.hostAddress ?: "?" })
        } catch (e: Exception) {
            log("DNS $host failed: ${e.message}")
        }
    }
}
