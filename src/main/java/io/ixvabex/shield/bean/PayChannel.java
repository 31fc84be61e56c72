/*
 * Immutable value for one payment option: a code, a display name, an icon resource id, and a
 * superVip flag that PayChannelAdapter uses to pick the highlight color.
 */
package io.ixvabex.shield.bean;

public class PayChannel {
    private final String code;
    private final String name;
    private final int iconRes;
    private final boolean superVip;

    public PayChannel(String code, String name, int iconRes, boolean superVip) {
        this.code = code;
        this.name = name;
        this.iconRes = iconRes;
        this.superVip = superVip;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isSuperVip() {
        return superVip;
    }
}
