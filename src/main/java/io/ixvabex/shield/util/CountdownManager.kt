/*
 * Every query recomputes the remaining time from the stored deadline and the wall clock, so
 * nothing runs in the background. formatRemainingTime rounds up to whole seconds: 1 ms shows
 * 00:00:01 and 3 661 000 ms shows 01:01:01. An unset key reads as 0 and counts as finished.
 */
package io.ixvabex.shield.util

import android.content.Context
import com.tencent.mmkv.MMKV

/**
 * 领会员冷却倒计时：截止时间（秒级时间戳）存在 MMKV，重启后仍在。
 */
class CountdownManager(context: Context) {
    private val mmkv = MMKV.defaultMMKV()

    /** next：下次可领取的秒级时间戳；0 或已过去表示没有倒计时 */
    fun startCountdownUntil(next: Long) {
        mmkv.encode(KEY_NEXT, next)
    }

    fun isCountdownFinished(): Boolean = remainingMs() <= 0

    /** 剩余时间，HH:mm:ss */
    fun formatRemainingTime(): String {
        val s = (remainingMs().coerceAtLeast(0) + 999) / 1000
        return "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    }

    private fun remainingMs(): Long = mmkv.decodeLong(KEY_NEXT) * 1000 - System.currentTimeMillis()

    private companion object {
        const val KEY_NEXT = "free_trial_next"
    }
}
