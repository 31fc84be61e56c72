/*
 * Fetches the profile on the IO dispatcher, applies its auth state, and reports to the optional
 * callback as JSON: code 1000 with the response under data_plain, or code 500 with msg and
 * auth_fail.
 */
package io.ixvabex.shield.util

import io.ixvabex.shield.handler.PostCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun refreshProfile(postCallback: PostCallback?, force: Boolean) {
    try {
        val response = withContext(Dispatchers.IO) { fetchProfile(force) }
        // An existing loginStatus of true wins even when the response lacks logged.
        val logged = Utils.loginStatus || response.optBoolean("logged")
        Requests.applyAuth(response, logged)
        Requests.enrichAuthLegacy(response)
        postCallback?.onPostComplete(JSONObject().put("code", 1000).put("data_plain", response).toString())
    } catch (e: Exception) {
        val msg = e.message ?: "refresh fail"
        postCallback?.onPostComplete(JSONObject().put("code", 500).put("msg", msg).put("auth_fail", Requests.isAuthFailure(msg)).toString())
    }
}
