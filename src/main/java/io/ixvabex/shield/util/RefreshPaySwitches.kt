package io.ixvabex.shield.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * done runs exactly once on every path, including a failed fetch.
 */
suspend fun refreshPaySwitches(done: Runnable) {
    val response = try {
        withContext(Dispatchers.IO) { fetchPaySwitches() }
    } catch (_: Exception) {
        done.run()
        return
    }
    // Failures while persisting or merging are ignored, so done below still runs.
    try {
        Requests.persistOfficialExtras(response)
        // Merge the fresh pay switches into the cached boot config, if one is loaded
        synchronized(Requests.bootLock) {
            // A response without "pay" stores an empty object, clearing stale switches instead of
            // keeping them.
            Requests.bootCache?.optJSONObject("cfg")?.put("pay", response.optJSONObject("pay") ?: JSONObject())
        }
    } catch (_: Exception) {
    }
    done.run()
}
