/*
 * Fetches update data on the IO dispatcher, passes it to persistOfficialExtras, and tells the
 * callback as JSON whether a newer version exists; any failure reports the string -1 instead.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.BuildConfig
import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun updateData(postCallback: PostCallback) {
    try {
        val response = withContext(Dispatchers.IO) { fetchUpdateData() }
        Requests.persistOfficialExtras(response)
        val upd = response.optJSONObject("upd") ?: JSONObject()
        val ver = upd.optString("ver", "").trim()
        // A blank or missing ver never counts as an update; otherwise the remote version must be
        // newer than the installed VERSION_NAME.
        if (ver.isNotEmpty() && Utils.isRemoteVersionNewer(ver, BuildConfig.VERSION_NAME)) {
            val data = JSONObject().put("update_content", upd.optString("ct", "发现新版本，请更新")).put("download_link", upd.optString("url", ""))
                .put("is_mandatory", upd.optInt("force", 0)).put("internal_download", upd.optInt("idl", 1))
            postCallback.onPostComplete(JSONObject().put("message", true).put("ec", 0).put("version", ver).put("data", data).toString())
            return
        }
        // When there is no update, message is false and version echoes the installed build.
        postCallback.onPostComplete(JSONObject().put("message", false).put("ec", 0).put("version", BuildConfig.VERSION_NAME).toString())
    } catch (e: Exception) {
        OgLog.w("updateData: " + e.message)
        postCallback.onPostComplete("-1")
    }
}
