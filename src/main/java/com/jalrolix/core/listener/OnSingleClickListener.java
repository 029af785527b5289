package com.jalrolix.core.listener;

import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.jalrolix.core.utils.CoreUtils;
import com.jalrolix.mochasdknew.R;

/**
 * A click listener that drops clicks coming within MIN_CLICK_INTERVAL of the last accepted one.
 * When isCheckNetwork() is true and the device is offline, the click shows a toast instead.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 600;

    private long lastClickTime = 0;

    public abstract void onSingleClick(View v);

    public boolean isCheckNetwork() {
        return false;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) return;
        lastClickTime = now;
        if (isCheckNetwork() && !CoreUtils.isOnline(v.getContext())) {
            Toast.makeText(v.getContext(), R.string.ms_no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        onSingleClick(v);
    }
}
