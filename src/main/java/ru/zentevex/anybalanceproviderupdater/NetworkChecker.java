/*
 * Reports whether the mobile or the Wi-Fi network is in the CONNECTED state, trying mobile first
 * and then Wi-Fi, and shows a toast when neither is connected.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkChecker {

    public boolean isOnline(Context ctx) {
        boolean state = false;
        try {
            ConnectivityManager conMgr = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info == null || !info.getState().equals(NetworkInfo.State.CONNECTED)) {
                info = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (info == null || !info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    state = false;
                } else state = true;
            } else state = true;

        } catch (Exception e) {
            e.printStackTrace();
            // A failure while querying connectivity counts as offline and skips the toast.
            return false;
        }
        // No toast is shown when the context's class name contains "android".
        if (!ctx.getClass().getName().contains("android") && !state)
            Toast.makeText(ctx, R.string.toast_never_internet, Toast.LENGTH_SHORT).show();
        return state;
    }
}
