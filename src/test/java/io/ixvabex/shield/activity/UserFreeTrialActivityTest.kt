/*
 * Robolectric tests of UserFreeTrialActivity against the test gate. They cover the counts shown
 * before and after trial.info answers, a winning claim followed by a cooldown that survives a
 * recreated activity, a claim that wins no minutes, and a claim with the gate unreachable. Win
 * messages are read through ShadowAlertDialog, and cooldown and no-win titles through the latest
 * FreeTrialDialog.
 */
package io.ixvabex.shield.activity

import android.app.Dialog
import android.widget.TextView
import io.ixvabex.shield.GateTestBase
import io.ixvabex.shield.R
import io.ixvabex.shield.gate.GateClient
import io.ixvabex.shield.stub.settle
import io.ixvabex.shield.ui.FreeTrialDialog
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class UserFreeTrialActivityTest : GateTestBase() {

    private fun open(): UserFreeTrialActivity = Robolectric.buildActivity(UserFreeTrialActivity::class.java).setup().get()

    private fun UserFreeTrialActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun UserFreeTrialActivity.claim() = findViewById<android.view.View>(R.id.card_btn_get_free_trial).performClick()

    private fun Dialog.titleText() = findViewById<TextView>(R.id.tv_dialog_title).text.toString()

    @Test
    fun showsTheCachedCountsThenTheGatesInfo() {
        gate.trialHours = 12
        // Claims once under another device id directly through GateClient, so the gate has one
        // claim to report while this device still has none.
        GateClient.rpc("trial.claim", JSONObject().put("did", "another-device"))
        val hold = CountDownLatch(1)
        // Holding the gate lets the test check the screen before trial.info answers: it must show
        // 0人 and 0小时 first, then 1人 and 12小时 after the release.
        gate.hold = hold
        val screen = open()
        assertEquals("0人", screen.text(R.id.tv_membership_number))
        assertEquals("0小时", screen.text(R.id.tv_membership_time))
        hold.countDown()
        assertTrue(settle { screen.text(R.id.tv_membership_number) == "1人" })
        assertEquals("12小时", screen.text(R.id.tv_membership_time))
    }

    @Test
    fun claimWinsThenCountsDownAcrossRestartsWithoutAskingAgain() {
        gate.trialMinutes = 30
        val screen = open()
        screen.claim()
        assertTrue(settle { ShadowAlertDialog.getLatestAlertDialog() != null })
        val won = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("免费会员派送成功", won.title)
        assertTrue(won.message.toString().contains("30分钟"))
        // Right after a win, the state line must show a countdown in HH:mm:ss form followed by the
        // re-claim text.
        assertTrue(screen.text(R.id.tv_free_trial_state), screen.text(R.id.tv_free_trial_state).matches(Regex("\\d\\d:\\d\\d:\\d\\d 后可再次领取")))

        // A second claim during the cooldown must show a FreeTrialDialog with the cooldown title.
        // The gate still sees trial.claim only once, so no request was sent.
        screen.claim()
        val cooldown = ShadowDialog.getLatestDialog()
        assertTrue(cooldown is FreeTrialDialog)
        assertEquals(screen.getString(R.string.free_trial_dialog_title), cooldown.titleText())
        assertEquals(1, gate.opsSeen.count { it == "trial.claim" })

        // A new activity instance must show the countdown at once, with no settle step, from the
        // deadline already stored.
        val restarted = open()
        assertTrue(restarted.text(R.id.tv_free_trial_state).endsWith("后可再次领取"))
    }

    @Test
    fun claimWithNoMinutesShowsTheNoWinDialog() {
        // Zero minutes counts as no win, and the FreeTrialDialog must carry the error title.
        gate.trialMinutes = 0
        val screen = open()
        screen.claim()
        assertTrue(settle { ShadowDialog.getLatestDialog() is FreeTrialDialog })
        assertEquals(screen.getString(R.string.free_trial_error_dialog_title), ShadowDialog.getLatestDialog().titleText())
    }

    @Test
    fun claimWithTheGateOfflineShowsTheFailureAsAToast() {
        // The gate is stopped first and the client reset after, so no link survives. The claim
        // fails, and the failure text must appear verbatim as a toast.
        gate.stop()
        resetClient()
        val screen = open()
        screen.claim()
        assertTrue(settle { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("gate offline", ShadowToast.getTextOfLatestToast())
    }
}
