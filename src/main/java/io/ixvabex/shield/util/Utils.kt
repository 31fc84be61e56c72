/*
 * Shared helpers backed by MMKV. The login flag, token and device ID persist across restarts and
 * are read from storage on each call rather than cached. The rest wrap Android UI calls: version
 * comparison, ACTION_VIEW launching, AlertDialog builders that forward clicks to
 * View.OnClickListener, and a single tracked toast.
 */
package io.ixvabex.shield.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.tencent.mmkv.MMKV
import java.util.UUID

object Utils {
    internal const val KEY_TOKEN = "token"
    private const val KEY_LOGIN = "login_status"
    private const val KEY_DEVICE = "device_id"

    private var toast: Toast? = null

    /**
     * An unset flag reads as false, which is MMKV's default for decodeBool.
     */
    var loginStatus: Boolean
        get() = MMKV.defaultMMKV().decodeBool(KEY_LOGIN)
        set(value) {
            MMKV.defaultMMKV().encode(KEY_LOGIN, value)
        }

    /**
     * Returns an empty string when no token is stored, never null.
     */
    fun getToken(): String = MMKV.defaultMMKV().decodeString(KEY_TOKEN) ?: ""

    /** 首次生成后一直沿用 */
    fun getDeviceID(): String {
        val mmkv = MMKV.defaultMMKV()
        // The first call stores a random UUID, and every later call returns that same value.
        return mmkv.decodeString(KEY_DEVICE) ?: UUID.randomUUID().toString().also { mmkv.encode(KEY_DEVICE, it) }
    }

    /** 逐段按数字比较，"3.10" 比 "3.8" 新；缺的段按 0 算 */
    fun isRemoteVersionNewer(remote: String, local: String): Boolean {
        val r = remote.split('.')
        val l = local.split('.')
        // Example: remote "3.10" against local "3.8" compares 10 with 8 and returns true. "1.2"
        // against "1.2.0" treats the missing part as 0 and finds them equal. A non-numeric part
        // such as "2-beta" also counts as 0.
        for (i in 0 until maxOf(r.size, l.size)) {
            val a = r.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            val b = l.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            if (a != b) return a > b
        }
        // Equal versions are not newer.
        return false
    }

    fun openUri(ctx: Context, uri: String) {
        // Throws ActivityNotFoundException if no installed app handles the URI.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    fun showDialog(ctx: Context, title: String, message: String, button: String, listener: View.OnClickListener) {
        dialog(ctx, title, message).setPositiveButton(button, click(listener, DialogInterface.BUTTON_POSITIVE)).show()
    }

    fun showDialog(
        ctx: Context, title: String, message: String, leftButton: String, rightButton: String,
        leftListener: View.OnClickListener, rightListener: View.OnClickListener,
    ) {
        dialog(ctx, title, message)
            .setNegativeButton(leftButton, click(leftListener, DialogInterface.BUTTON_NEGATIVE))
            .setPositiveButton(rightButton, click(rightListener, DialogInterface.BUTTON_POSITIVE))
            .show()
    }

    private fun dialog(ctx: Context, title: String, message: String) =
        AlertDialog.Builder(ctx).setTitle(title).setMessage(message)

    /**
     * Adapts a DialogInterface click to View.OnClickListener by passing it the tapped button's
     * view. which picks that button, for example BUTTON_NEGATIVE for the left one. AlertDialog
     * dismisses itself after the click.
     */
    private fun click(listener: View.OnClickListener, which: Int) = DialogInterface.OnClickListener { d, _ ->
        listener.onClick((d as AlertDialog).getButton(which))
    }

    fun showCustomToast(ctx: Context, message: String, millis: Int) {
        toast?.cancel()
        // Anything over 2000 ms shows as LONG and anything else as SHORT, so 3000 gives LONG and
        // 2000 gives SHORT. The previous toast is cancelled first, so messages replace each other
        // instead of queuing.
        toast = Toast.makeText(ctx, message, if (millis > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).also { it.show() }
    }

    fun cleanToast(ctx: Context) {
        // Cancels the tracked toast and drops the reference, so the next showCustomToast has
        // nothing to cancel.
        toast?.cancel()
        toast = null
    }
}
