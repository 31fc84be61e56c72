/*
 * Wraps the dialog_free_trial layout. The constructor inflates it and caches the title, content
 * and three button views, and the setters change only their text or click handlers. setTitle is
 * overridden so the title goes into the layout's own view instead of the window title. Because the
 * views are looked up in the constructor, every setter works before show.
 */
package io.ixvabex.shield.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.ixvabex.shield.R;

/**
 * 领会员的三按钮对话框：点任一按钮先关闭对话框，再执行其监听
 */
public class FreeTrialDialog extends Dialog {
    private final TextView tvTitle, tvContent;
    private final Button btnTop, btnCenter, btnBottom;

    public FreeTrialDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_free_trial);
        tvTitle = findViewById(R.id.tv_dialog_title);
        tvContent = findViewById(R.id.tv_dialog_content);
        btnTop = findViewById(R.id.btn_dialog_top);
        btnCenter = findViewById(R.id.btn_dialog_center);
        btnBottom = findViewById(R.id.btn_dialog_bottom);
    }

    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }

    public void setContent(String content) {
        tvContent.setText(content);
    }

    public void setTopButtonText(String text) {
        btnTop.setText(text);
    }

    public void setCenterButtonText(String text) {
        btnCenter.setText(text);
    }

    public void setBottomButtonText(String text) {
        btnBottom.setText(text);
    }

    public void setTopButtonClickListener(View.OnClickListener listener) {
        bind(btnTop, listener);
    }

    public void setCenterButtonClickListener(View.OnClickListener listener) {
        bind(btnCenter, listener);
    }

    public void setBottomButtonClickListener(View.OnClickListener listener) {
        bind(btnBottom, listener);
    }

    public void showDialog() {
        show();
    }

    /**
     * Each button dismisses the dialog before calling its listener, so a listener that opens
     * another dialog finds this one already closed. The listener must be non-null, because it is
     * called on every tap.
     */
    private void bind(Button button, View.OnClickListener listener) {
        button.setOnClickListener(v -> {
            dismiss();
            listener.onClick(v);
        });
    }
}
