/*
 * Holds one compile-time flag; as a const val it is inlined wherever it is read.
 */
package io.ixvabex.shield

object ShieldConfig {
    // DEBUG：true 时不校验 Gate 证书
    const val DEBUG_DISABLE_SSL_PIN = false
}
