/*
 * Process-wide startup hook: super.onCreate runs first, then MMKV.initialize binds MMKV storage to
 * this application context.
 */
package io.ixvabex.shield;

import android.app.Application;

import com.tencent.mmkv.MMKV;

/**
 * 应用入口：先初始化 MMKV，页面里的 MMKV.defaultMMKV() 依赖它
 */
public class ShieldApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MMKV.initialize(this);
    }
}
