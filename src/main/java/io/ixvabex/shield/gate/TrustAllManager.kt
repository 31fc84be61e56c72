/*
 * The check methods are empty, so no certificate chain is ever rejected, and no issuers are
 * advertised for client authentication.
 */
package io.ixvabex.shield.gate

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/** 仅 ShieldConfig.DEBUG_DISABLE_SSL_PIN 时使用：接受任何服务器 */
class TrustAllManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
