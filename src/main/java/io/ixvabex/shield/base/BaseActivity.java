/*
 * Common base for the app's screens; a subclass opts in to dark status-bar icons by calling
 * setLightStatus.
 */
package io.ixvabex.shield.base;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

public class BaseActivity extends AppCompatActivity {

    // 浅色页面：状态栏图标用深色
    protected void setLightStatus() {
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);
    }
}
