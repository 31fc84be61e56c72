/*
 * Lets the user pick a payment channel for a membership item and pay for it. The price and type
 * come from the launching intent, and the channel list comes from the payment codes the request
 * layer reports as enabled. That list is rebuilt once the pay switches refresh. Confirming places
 * an order through pay(), opens the returned payment URL, then shows a dialog whose confirm button
 * asks the server for the order status. The two share the selected channel code in type and the
 * order number in orderNumber.
 */
package io.ixvabex.shield.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.ixvabex.shield.R;
import io.ixvabex.shield.adapter.PayChannelAdapter;
import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.bean.PayChannel;
import io.ixvabex.shield.ui.ProgressDialogFragment;
import io.ixvabex.shield.util.OgLog;
import io.ixvabex.shield.util.PaymentSuccessEvent;
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 支付渠道
 */
public class PayChannelActivity extends BaseActivity {

    private TextView textPayType, textPayPrice;
    private RecyclerView recyclerView;
    private PayChannelAdapter adapter;
    private List<PayChannel> payChannelList;
    /**
     * Code of the selected channel. It stays empty only when no enabled code maps to a known
     * channel, and the confirm button then shows an error instead of ordering.
     */
    private String type = "";
    /**
     * Set by pay() from a successful order response, then read by the status query in
     * queryOrder().
     */
    private String orderNumber = null;
    private boolean isSuperVip;
    private String payPrice = "";
    /**
     * Item position passed through to the order request, or -1 when the intent carries no index.
     */
    private int itemIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 启用 EdgeToEdge
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_pay_channel);

        // 设置窗口边衬 OnApplyWindowInsetsListener
        View rootView = findViewById(R.id.pay_channel_order_root);
        // Top padding stays 0, so only the side and bottom system bars are padded. The insets are
        // returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return windowInsets;
        });

        setLightStatus();

        Toolbar toolbar = findViewById(R.id.tool_bar_pay_channels);
        toolbar.setNavigationOnClickListener(v -> finish()); // 点击返回按钮时关闭 Activity;
        // 添加 Tooltip
        toolbar.post(() -> {
            // Child index 1 is taken as the navigation button. The null check covers a toolbar
            // with fewer children.
            View navigationButton = toolbar.getChildAt(1); // 获取导航按钮
            if (navigationButton != null) {
                // 为导航按钮设置工具提示
                TooltipCompat.setTooltipText(navigationButton, "转到上一层级");
            }
        });

        textPayType = findViewById(R.id.text_pay_type);
        textPayPrice = findViewById(R.id.text_pay_price);
        recyclerView = findViewById(R.id.recycler_pay_channel_list);

        // A missing extra counts as the higher level. The flag picks the price color and label
        // below, and it is also passed to each PayChannel row.
        isSuperVip = getIntent().getBooleanExtra("isSuperVip", true);
        payPrice = getIntent().getStringExtra("PayPrice");
        itemIndex = getIntent().getIntExtra("itemIndex", -1);
        textPayPrice.setText(payPrice);

        if (isSuperVip) {
            textPayPrice.setTextColor(ContextCompat.getColor(this, R.color.platinum));
            textPayType.setText(getString(R.string.user_lvl_platinum) + "-" + getIntent().getStringExtra("PayType"));
        } else {
            textPayPrice.setTextColor(ContextCompat.getColor(this, R.color.dialog_left_btn_color));
            textPayType.setText(getString(R.string.user_lvl_standard) + "-" + getIntent().getStringExtra("PayType"));
        }


        // Builds the list from the current switches now, then builds it again when the refreshed
        // switches arrive. The second build keeps the user's choice if that channel is still
        // enabled.
        initPayChannelList();
        // 刷新支付开关后按新配置刷新渠道列表
        Requests.INSTANCE.refreshPaySwitches(this, this::initPayChannelList);

        // 实例化 SwipeRefreshLayout
        SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_channel);

        // 设置下拉刷新监听器
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // 模拟刷新操作
            new Handler().postDelayed(() -> {
                // 停止刷新动画
                mSwipeRefreshLayout.setRefreshing(false);
            }, 1000); // 1秒后停止刷新
        });

        // Checks run in order: a channel must exist, then the user must be logged in, and only
        // then is the progress dialog shown and the order placed.
        findViewById(R.id.btn_confirm_pay).setOnClickListener(v -> {
            if (type.isEmpty()) {
                payErrorTip("当前暂无可用的支付方式，请联系客服");
                return;
            }
            if (!Utils.INSTANCE.getLoginStatus()) {
                Utils.INSTANCE.showDialog(this, "提示", "请先登录账号后再购买，以免丢失账户！", "登录", view -> {
                    Intent serviceIntent = new Intent(this, UserLoginActivity.class);
                    serviceIntent.putExtra("action", "pay");
                    startActivity(serviceIntent);
                });
                return;
            }
            // Every path of pay()'s response callback (success, error code, exception) hides this
            // dialog again.
            showProgressDialog();
            // 下单请求
            pay();
        });

        // 联系客服
        setupPayText(findViewById(R.id.tv_pay_tip_cs_connect), R.string.any_question_connect, R.string.menu_cs_intercom,
                R.color.home_bottom_bg, this::openOnline);
    }

    // 下单接口
    private void pay() {
        // The response is JSON where ec 0 means success. The error text falls back from em to msg
        // to "error", so {"ec":3,"msg":"x"} shows "x".
        Requests.INSTANCE.payOrder(this, itemIndex, type, payRes -> {
            OgLog.d("下单接口请求结果: " + payRes);
            try {
                JSONObject res = new JSONObject(payRes);
                int code = res.optInt("ec", -1);
                String message = res.optString("em", res.optString("msg", "error"));
                if (code == 0) {
                    JSONObject data = res.getJSONObject("d");
                    String payUrl = data.getString("pay_url");
                    orderNumber = data.getString("order_number");

                    // 打开支付
                    if ("alipay".equals(type)) {
                        // Without that package installed, the plain payment URL is opened.
                        // Otherwise it is wrapped in an app-scheme URL that carries callback
                        // addresses.
                        if (!isAppInstalled("com.eg.android.AlipayGphone")) {
                            Utils.INSTANCE.openUri(this, payUrl);
                        } else {
                            // 拉起支付宝
                            try {
                                // 编码回调URL
                                String backUrl = "ogpay://callback";
                                // Both the callback and the payment URL are URL-encoded, so their
                                // own "?" and "&" do not split the outer query string.
                                String encodedBackUrl = URLEncoder.encode(backUrl, "UTF-8");
                                // 构造支付宝URL
                                String alipayUrl = "alipays://platformapi/startapp?" +
                                        "appId=20000067" + "&" +
                                        "url=" + URLEncoder.encode(payUrl, "UTF-8") + "&" +
                                        "backURL=" + encodedBackUrl + "&" +
                                        "backSCAppScheme=" + encodedBackUrl + "&" +
                                        "return_url=" + encodedBackUrl;
                                Utils.INSTANCE.openUri(this, alipayUrl);
                            } catch (Exception e) {
                                // 降级处理：直接打开H5支付
                                Utils.INSTANCE.openUri(this, payUrl);
                            }
                        }
                    } else {
                        Utils.INSTANCE.openUri(this, payUrl);
                    }

                    // The status dialog appears right after the payment page is opened, so it is
                    // waiting when the user comes back to the app.
                    queryOrder();
                } else {
                    payErrorTip(message);
                }
                // Runs for both success and error codes. The catch below covers exceptions thrown
                // from the parsing or the URL opening.
                hideProgressDialog();
            } catch (Exception e) {
                OgLog.d("下单接口解析报错: " + e.getMessage());
                hideProgressDialog();
                payErrorTip(e.getMessage());
            }
        });
    }

    // 查单接口
    private void queryOrder() {
        // The first button only closes the dialog. The second queries the order by orderNumber:
        // status 2 confirms payment, status 1 shows a wait notice, and any other status shows
        // nothing. Parse errors are only logged.
        Utils.INSTANCE.showDialog(this,
                "支付订单", "请完成支付；\n如果未跳转支付请联系客服；",
                "未支付", "已支付", v -> {

                }, v -> Requests.INSTANCE.getOrderResult(this, orderNumber, getOrderRes -> {
                    try {
                        JSONObject res = new JSONObject(getOrderRes);
                        JSONObject data = res.getJSONObject("d");
                        int orderStatus = data.getInt("order_status");
                        if (orderStatus == 2) {
                            // Subscribers are notified here on status 2, and also on status 1
                            // below, before the payment is confirmed as credited.
                            EventBus.getDefault().post(new PaymentSuccessEvent());
                            Utils.INSTANCE.showDialog(
                                    this,
                                    "购买成功", "您购买的会员已到账，快去享受自由的互联网吧！",
                                    "知道了", view -> {
                                        Intent intent = new Intent(this, HomeShellActivity.class); // 返回主页
                                        // CLEAR_TOP with SINGLE_TOP returns to an existing home
                                        // screen instance and finishes the activities above it,
                                        // including this one.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                    }
                            );
                        } else if (orderStatus == 1) {
                            // Same event as the paid case, so listeners can refresh while the
                            // payment is still being credited.
                            EventBus.getDefault().post(new PaymentSuccessEvent());
                            Utils.INSTANCE.showDialog(
                                    this,
                                    "正在查询", "购买后到账可能存在1-2分钟的延迟；\n请等待1分钟返回主页或重启APP\n如果支付遇到问题请联系在线客服；",
                                    "返回主页", "等待", view -> {
                                        Intent intent = new Intent(this, HomeShellActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                    }, view -> {

                                    }
                            );
                        }

                    } catch (Exception e) {
                        OgLog.d("查询订单报错: " + e.getMessage());
                    }
                }));
    }

    /**
     * Error dialog whose second button opens online support, and whose first button only closes
     * it.
     */
    private void payErrorTip(String errTip) {
        Utils.INSTANCE.showDialog(
                this,
                "支付异常", errTip,
                "取消", "联系客服", v -> {

                }, v -> openOnline()
        );
    }

    /**
     * Rebuilds the list and adapter from scratch on every call. Example: if "alipay" was selected
     * and the enabled codes are ["wxpay","alipay"], selectedPos is 1 and type stays "alipay". If
     * "alipay" is no longer enabled, selectedPos is 0 and type becomes "wxpay". With no usable
     * codes, type is left empty.
     */
    private void initPayChannelList() {
        // Setting the layout manager again on a refresh simply replaces the previous one.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Saved before type is reset below, because the search needs the earlier value.
        String preSelectedType = type;   // 刷新时保持用户选中的通道，而非总重置到首个
        payChannelList = new ArrayList<>();
        // 仅包含开启的支付通道
        for (String code : Requests.INSTANCE.enabledPayCodes()) {
            PayChannel channel = payItem(code);
            if (channel != null) {
                payChannelList.add(channel);
            }
        }

        // 默认选中项：优先保留之前选中的通道（在新列表中仍可用时），否则回落到第一个
        type = "";
        int selectedPos = 0;
        for (int i = 0; i < payChannelList.size(); i++) {
            if (payChannelList.get(i).getCode().equals(preSelectedType)) {
                selectedPos = i;
                type = preSelectedType;
                break;
            }
        }
        if (type.isEmpty() && !payChannelList.isEmpty()) {
            type = payChannelList.get(0).getCode();
        }

        // A new adapter is created rather than updating the old one, so its selected position must
        // be set again each time.
        adapter = new PayChannelAdapter(payChannelList);
        adapter.setSelectedPosition(selectedPos);   // 设置默认选中的项
        // 设置 OnItemClickListener 来监听点击事件
        adapter.setOnItemClickListener(position -> {
            // position 是被点击项的位置
            if (position >= 0 && position < payChannelList.size()) {
                // Only updates the code. The adapter handles the visual selection.
                type = payChannelList.get(position).getCode();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Maps an enabled code to its display row. Unknown codes return null and are left out of the
     * list.
     */
    private PayChannel payItem(String code) {
        switch (code) {
            case "wxpay":
                return new PayChannel("wxpay", "微信支付", R.drawable.icon_wx_pay, isSuperVip);
            case "alipay":
                return new PayChannel("alipay", "支付宝", R.drawable.pay_alipay_icon, isSuperVip);
            case "usdt":
                return new PayChannel("usdt", "USDT", R.drawable.pay_crypto_icon, isSuperVip);
        }
        return null;
    }

    private void openOnline() {
        startActivity(new Intent(this, OnlineActivity.class));
    }


    /**
     * Colors only the appended span text, making it look like a link. Example: a 10-character
     * leftText and a 4-character rightText give a span from 10 to 14. The message resource is
     * formatted with a fixed argument.
     */
    private void setupPayText(TextView textView, int messageResId, int spanResId, int colorResId, Runnable onClickListener) {
        String leftText = getString(messageResId, "123456789");
        String rightText = getString(spanResId);
        SpannableString spannableString = new SpannableString(leftText + rightText);
        int start = leftText.length();
        int end = start + rightText.length();
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, colorResId)),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        textView.setOnClickListener(v -> onClickListener.run());
    }

    // 显示进度条Dialog
    private void showProgressDialog() {
        // The tag "ProgressDialog" is how hideProgressDialog finds this fragment again.
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance();
        dialog.show(getSupportFragmentManager(), "ProgressDialog");
    }

    // 关闭进度条Dialog
    private void hideProgressDialog() {
        // Null when no dialog with that tag is attached, in which case nothing happens.
        ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("ProgressDialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * getApplicationInfo throws when the package is not found, and any exception is reported as
     * not installed.
     */
    private boolean isAppInstalled(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
