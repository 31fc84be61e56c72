/*
 * Robolectric tests of PayChannelActivity against the test gate. They cover which channels are
 * listed and in what order, how a refresh arriving after a tap keeps the tapped channel selected,
 * the sign-in prompt, the pay URL and order-result flow, and the Gate's refusal text. The class
 * subscribes to EventBus itself to count PaymentSuccessEvent posts. It registers before each test
 * and unregisters after, so events do not leak between tests.
 */
package io.ixvabex.shield.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.ixvabex.shield.GateTestBase
import io.ixvabex.shield.R
import io.ixvabex.shield.stub.settle
import io.ixvabex.shield.util.PaymentSuccessEvent
import io.ixvabex.shield.util.Utils
import io.ixvabex.shield.util.refreshProfile
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class PayChannelActivityTest : GateTestBase() {
    /**
     * Starts at zero in every test, because JUnit creates a new instance for each test.
     */
    private var paidEvents = 0

    @Subscribe
    fun onPaid(event: PaymentSuccessEvent) {
        paidEvents++
    }

    @Before
    fun listen() {
        EventBus.getDefault().register(this)
    }

    @After
    fun stopListening() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * The extras lambda runs after the defaults, so a test can override or remove them, for
     * example with removeExtra("itemIndex").
     */
    private fun open(extras: Intent.() -> Unit = {}): PayChannelActivity {
        val intent = Intent().putExtra("PayType", "月卡").putExtra("PayPrice", "¥30").putExtra("isSuperVip", false)
            .putExtra("itemIndex", 0).apply(extras)
        return Robolectric.buildActivity(PayChannelActivity::class.java, intent).setup().get()
    }

    /**
     * Returns only the children currently attached to the RecyclerView, in layout order, so index
     * i is the i-th row on screen.
     */
    private fun PayChannelActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.recycler_pay_channel_list)!!
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun PayChannelActivity.names() = rows().map { it.findViewById<TextView>(R.id.tv_pay_channel_name).text.toString() }

    private fun signIn() {
        gate.signIn(Utils.getDeviceID())
        // runBlocking waits for the profile refresh, so its effects are in place before the screen
        // opens.
        runBlocking { refreshProfile(null, true) }
    }

    private fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    private fun dialogTitle() = latestDialog()?.let { shadowOf(it).title?.toString() }

    @Test
    fun listsTheChannelsTheGateSwitchesOnInItsOrder() {
        // The expected names follow the order the switches were added, with alipay dropped because
        // it is off.
        gate.paySwitches.putAll(listOf("usdt" to true, "alipay" to false, "wxpay" to true))
        val screen = open()
        assertEquals("标准会员-月卡", screen.findViewById<TextView>(R.id.text_pay_type).text.toString())
        assertEquals("¥30", screen.findViewById<TextView>(R.id.text_pay_price).text.toString())
        assertTrue(settle { screen.names() == listOf("USDT", "微信支付") })
    }

    @Test
    fun refreshDropsASwitchedOffChannelAndKeepsTheOneTappedMeanwhile() {
        gate.paySwitches.putAll(listOf("wxpay" to true, "alipay" to true, "usdt" to true))
        val first = open()
        assertTrue(settle { first.names().size == 3 })

        // The first screen has already loaded all three channels, and Requests.bootCache stays
        // filled. Only alipay is switched off at the gate.
        gate.paySwitches["alipay"] = false
        val hold = CountDownLatch(1)
        gate.hold = hold
        // While the hold is in place the screen still lists all three. USDT at index 2 is tapped,
        // and only then is the hold released.
        val screen = open()
        assertTrue(settle { screen.names() == listOf("微信支付", "支付宝", "USDT") })
        screen.rows()[2].performClick()
        hold.countDown()
        assertTrue(settle { screen.names() == listOf("微信支付", "USDT") })
        // The selection follows the channel, not the row index: USDT moved from row 2 to row 1 and
        // still carries the check.
        assertEquals(View.VISIBLE, screen.rows()[1].findViewById<View>(R.id.tv_pay_channel_check).visibility)
        assertEquals(View.INVISIBLE, screen.rows()[0].findViewById<View>(R.id.tv_pay_channel_check).visibility)
    }

    @Test
    fun confirmWithoutSignInAsksToSignInAndOpensLoginForPay() {
        gate.paySwitches["wxpay"] = true
        val screen = open()
        assertTrue(settle { screen.names().size == 1 })
        screen.findViewById<View>(R.id.btn_confirm_pay).performClick()
        assertEquals("提示", dialogTitle())
        // The positive button of the 提示 dialog must open UserLoginActivity with action set to pay.
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(settle { shadowOf(screen).peekNextStartedActivity() != null })
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(UserLoginActivity::class.java.name, next.component!!.className)
        assertEquals("pay", next.getStringExtra("action"))
    }

    @Test
    fun signedInConfirmOpensThePayUrlAndPaidChecksTheOrder() {
        gate.paySwitches["wxpay"] = true
        signIn()
        val screen = open()
        assertTrue(settle { screen.names().size == 1 })
        screen.findViewById<View>(R.id.btn_confirm_pay).performClick()
        assertTrue(settle { shadowOf(screen).peekNextStartedActivity() != null })
        val payUrl = shadowOf(screen).nextStartedActivity.dataString!!
        assertTrue(payUrl, payUrl.startsWith(gate.url.replace("ws://", "http://").removeSuffix("/og/gate") + "/pay/"))
        assertEquals("支付订单", dialogTitle())

        val orderDialog = latestDialog()!!
        val paid = orderDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // The first tap comes while the order is unpaid. pay.result is requested, the same order
        // dialog stays on top, and no event is posted.
        paid.performClick()
        assertTrue(settle { "pay.result" in gate.opsSeen })
        settle(300)
        assertSame(orderDialog, latestDialog())
        assertEquals(0, paidEvents)

        // The order id is the last path segment of the pay URL. After the gate's status for that
        // order changes, a second tap must show 购买成功 and post exactly one event.
        gate.setOrderStatus(payUrl.substringAfterLast('/'), 2)
        paid.performClick()
        assertTrue(settle { dialogTitle() == "购买成功" })
        assertEquals(1, paidEvents)
        // Confirming the success dialog must lead to HomeShellActivity.
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(settle { shadowOf(screen).peekNextStartedActivity() != null })
        assertEquals(HomeShellActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun confirmWithoutAnItemShowsTheGatesRefusal() {
        gate.paySwitches["wxpay"] = true
        signIn()
        // Without itemIndex the Gate refuses the order, and its refusal text must appear as the
        // message of the 支付异常 dialog.
        val screen = open { removeExtra("itemIndex") }
        assertTrue(settle { screen.names().size == 1 })
        screen.findViewById<View>(R.id.btn_confirm_pay).performClick()
        assertTrue(settle { dialogTitle() == "支付异常" })
        assertEquals("商品不存在", shadowOf(latestDialog()).message.toString())
    }
}
