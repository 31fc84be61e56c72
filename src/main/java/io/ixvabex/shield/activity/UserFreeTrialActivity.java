/*
 * Shows the free membership trial: cached counts of people and hours, and a button to claim the
 * trial. The countdown until the next claim is tracked by CountdownManager. On start, the screen
 * shows cached values, then fetches fresh trial info whose fields applyTrialInfo stores in MMKV
 * and, when already claimed, turns into a countdown. A Handler ticks every second to redraw the
 * button text; it is started on resume and after claims, and stopped on pause and destroy.
 * Claiming is refused locally while the countdown runs, and otherwise goes to the server, whose
 * reply updates the cache and restarts the countdown.
 */
package io.ixvabex.shield.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.tencent.mmkv.MMKV;

import io.ixvabex.shield.R;
import io.ixvabex.shield.base.BaseActivity;
import io.ixvabex.shield.ui.FreeTrialDialog;
import io.ixvabex.shield.util.CountdownManager;
import io.ixvabex.shield.util.OgLog;
import io.ixvabex.shield.util.Requests;
import io.ixvabex.shield.util.Utils;

import org.json.JSONObject;

// 领会员

public class UserFreeTrialActivity extends BaseActivity {
    private TextView tvMembershipNumber, tvMembershipTime, tvFreeState;
    private LinearLayout llCardContent;
    private ProgressBar progressState;
    /**
     * Created with the looper of the thread that constructs the activity, so the ticks run on the
     * UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Non-null only while a tick is scheduled. stopCountdownTimer uses it to cancel that tick.
     */
    private Runnable countdownRunnable;
    /**
     * Holds the keys free_trial_number and free_trial_timer, written by applyTrialInfo and read by
     * initFreeTrialData.
     */
    private MMKV mmkv = MMKV.defaultMMKV();
    private CountdownManager countdownManager; // 客户端倒计时管理器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 启用 EdgeToEdge
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_user_free_trial);

        // 设置窗口边衬 OnApplyWindowInsetsListener
        View rootView = findViewById(R.id.user_free_root);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return windowInsets;
        });

        setLightStatus();

        Toolbar toolbar = findViewById(R.id.toolbar_free_trial_page);
        toolbar.setNavigationOnClickListener(v -> finish()); // 点击返回按钮时关闭 Activity;
        // 添加 Tooltip
        toolbar.post(() -> {
            View navigationButton = toolbar.getChildAt(1); // 获取导航按钮
            if (navigationButton != null) {
                // 为导航按钮设置工具提示
                TooltipCompat.setTooltipText(navigationButton, "转到上一层级");
            }
        });

        // 初始化客户端倒计时管理器
        countdownManager = new CountdownManager(this);

        // findById
        llCardContent = findViewById(R.id.ll_card_content);
        progressState = findViewById(R.id.progress_bar_state);
        tvFreeState = findViewById(R.id.tv_free_trial_state);
        tvMembershipNumber = findViewById(R.id.tv_membership_number);
        tvMembershipTime = findViewById(R.id.tv_membership_time);

        CardView cardBtnGetFreeTrial = findViewById(R.id.card_btn_get_free_trial);
        cardBtnGetFreeTrial.setOnClickListener(v -> getFreeTrial());


        // 先用缓存初始化UI
        updateCountdownUI();
        // Before any fetch, the cached values are shown, or 0 for keys never written.
        initFreeTrialData();

        // 再拉取真实数据
        Requests.INSTANCE.freeTrialInfo(this, response -> {
            // Updates are moved to the main thread before touching views. A failed parse or a code
            // other than 1000 leaves the cache unchanged, but the UI is still redrawn.
            runOnUiThread(() -> {
                try {
                    JSONObject res = new JSONObject(response);
                    if (res.optInt("code") == 1000) {
                        JSONObject data = res.optJSONObject("d");
                        if (data != null) {
                            applyTrialInfo(data);
                        }
                    }
                } catch (Exception ignored) {
                }
                // 用最新数据重新初始化UI
                initFreeTrialData();
            });
        });
    }

    @Override
    protected void onResume() {
        // Redraws the text right away so it is current before the first tick.
        super.onResume();
        updateCountdownUI();
        startCountdownTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCountdownTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCountdownTimer();
        Utils.INSTANCE.cleanToast(this);
    }


    /**
     * A running countdown shows the cooldown dialog without any request. Otherwise a spinner is
     * shown while the claim request runs.
     */
    private void getFreeTrial() {
        // 检查客户端倒计时是否结束
        if (!countdownManager.isCountdownFinished()) {
            stateDialog(getString(R.string.free_trial_dialog_title), getString(R.string.free_trial_dialog_body));
            return;
        }

        // 显示旋转动画
        progressState.setVisibility(View.VISIBLE);
        tvFreeState.setText(getString(R.string.free_trial_btn_delivering));

        Requests.INSTANCE.freeTrial(this, resp -> {
            try {
                // The spinner is hidden first, so it disappears even if parsing fails below.
                progressState.setVisibility(View.GONE);
                JSONObject res = new JSONObject(resp);
                int code = res.getInt("code");
                String resMessage = res.getString("msg");
                if (code == 1000) {
                    // "data_plain" is preferred over "d". If both are missing, an empty object
                    // makes every field below read as 0.
                    JSONObject data = res.has("data_plain") ? res.getJSONObject("data_plain") : res.optJSONObject("d");
                    if (data == null) data = new JSONObject();

                    // 缓存人数/时长，已领取时建立倒计时
                    applyTrialInfo(data);

                    int minutes = data.optInt("minutes", 0);
                    int win = data.optInt("win", 0);
                    // Success if win is 1 or minutes is positive. Example: minutes 30 gives the
                    // message with "30分钟", while win 1 with minutes 0 gives the message without a
                    // duration.
                    if (win == 1 || minutes > 0) {
                        String message = minutes > 0 ? ("免费会员已到账（" + minutes + "分钟），快去享受自由的互联网吧!") : "免费会员已到账，快去享受自由的互联网吧!";
                        Utils.INSTANCE.showDialog(this, "免费会员派送成功", message, "马上试试", v -> {
                            finish();
                        });
                    } else {
                        stateDialog(getString(R.string.free_trial_error_dialog_title), getString(R.string.free_trial_error_dialog_body));
                    }
                    // 领取后立即开始倒计时并更新UI
                    countdownManager.startCountdownUntil(data.optLong("next", 0));
                    updateCountdownUI();
                    startCountdownTimer();
                    // 领取后也刷新界面数据（人数/时长）
                    initFreeTrialData();
                } else {
                    // 显示错误信息
                    if (resMessage.equals("领取冷却中")) {
                        stateDialog(getString(R.string.free_trial_dialog_title), getString(R.string.free_trial_dialog_body));
                    } else {
                        Utils.INSTANCE.showCustomToast(this, resMessage, 3000);
                    }

                }

            } catch (Exception e) {
                // 错误时重置按钮文本
                updateCountdownUI();
                OgLog.d("领会员报错: " + e.getMessage());
            }
        });
    }

    /**
     * 更新倒计时界面
     */
    private void updateCountdownUI() {
        // The card content is disabled while the countdown runs, and the label shows the remaining
        // time.
        if (countdownManager.isCountdownFinished()) {
            llCardContent.setEnabled(true);
            tvFreeState.setText(getString(R.string.free_trial_btn_try_luck));
        } else {
            llCardContent.setEnabled(false);
            tvFreeState.setText(getString(R.string.free_trial_btn_next_start, countdownManager.formatRemainingTime()));
        }
    }

    /**
     * 开始倒计时定时器
     */
    private void startCountdownTimer() {
        // Cancelling first means repeated calls (resume, claim, fetched info) never leave two
        // ticks running, which would redraw twice per second.
        stopCountdownTimer(); // 先停止已有的定时器

        // Nothing is scheduled when the countdown has already ended. Once started, the tick
        // reposts itself each second until stopCountdownTimer removes it.
        if (!countdownManager.isCountdownFinished()) {
            countdownRunnable = new Runnable() {
                @Override
                public void run() {
                    updateCountdownUI();
                    handler.postDelayed(this, 1000); // 每秒更新一次
                }
            };
            handler.post(countdownRunnable);
        }
    }

    /**
     * 停止倒计时定时器
     */
    private void stopCountdownTimer() {
        if (countdownRunnable != null) {
            handler.removeCallbacks(countdownRunnable);
            countdownRunnable = null;
        }
    }

    /**
     * Three-button dialog: the top button opens RecommendActivity, the center one opens
     * PurchaseActivity, and the bottom one only closes it. Back and outside touches do not dismiss
     * it.
     */
    private void stateDialog(String title, String content) {
        FreeTrialDialog dialog = new FreeTrialDialog(this, R.style.CustomAlertDialogBackground);
        dialog.setTitle(title);
        dialog.setContent(content);
        dialog.setTopButtonText(getString(R.string.free_trial_error_dialog_btn_first));
        dialog.setCenterButtonText(getString(R.string.free_trial_error_dialog_btn_second));
        dialog.setBottomButtonText(getString(R.string.free_trial_error_dialog_btn_third));

        dialog.setTopButtonClickListener(v -> startActivity(new Intent(this, RecommendActivity.class)));
        dialog.setCenterButtonClickListener(v -> startActivity(new Intent(this, PurchaseActivity.class)));
        dialog.setBottomButtonClickListener(v -> {
            // 关闭对话框即可
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.showDialog();
    }

    // 解析并缓存人数、时长和倒计时
    private void applyTrialInfo(JSONObject data) {
        // Missing "people" or "hours" are stored as 0. Only claimed equal to 1 starts a countdown
        // to "next" and begins ticking.
        mmkv.encode("free_trial_number", data.optInt("people", 0));
        mmkv.encode("free_trial_timer", data.optInt("hours", 0));
        if (data.optInt("claimed", 0) == 1) {
            countdownManager.startCountdownUntil(data.optLong("next", 0));
            updateCountdownUI();
            startCountdownTimer();
        }
    }

    /**
     * Only the leading number is drawn at double size. Example: 1234 gives "1234人" with the span
     * over indices 0 to 4. A negative value counts its minus sign in the length.
     */
    private void initFreeTrialData() {
        int vipMembershipPeople = mmkv.decodeInt("free_trial_number");
        int vipTrialHours = mmkv.decodeInt("free_trial_timer");

        SpannableString spannablePeople = new SpannableString(vipMembershipPeople + "人");
        int mNumberSize = String.valueOf(vipMembershipPeople).length();
        spannablePeople.setSpan(
                new RelativeSizeSpan(2.0f), // 数字放大2倍
                0, // 起始字符索引
                mNumberSize, // 结束字符索引
                SpannableString.SPAN_INCLUSIVE_EXCLUSIVE // 应用范围（包括起始位置，不包括结束位置）
        );
        tvMembershipNumber.setText(spannablePeople);


        // Example: 24 gives "24小时", and the span covers indices 0 to 2, so only "24" is enlarged.
        SpannableString spannableTimer = new SpannableString(vipTrialHours + "小时");
        int mTimerSize = String.valueOf(vipTrialHours).length();
        spannableTimer.setSpan(
                new RelativeSizeSpan(2.0f), // 数字放大2倍
                0, // 起始字符索引
                mTimerSize, // 结束字符索引
                SpannableString.SPAN_INCLUSIVE_EXCLUSIVE // 应用范围（包括起始位置，不包括结束位置）
        );
        tvMembershipTime.setText(spannableTimer);
    }

}
