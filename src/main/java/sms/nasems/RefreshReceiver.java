/*
 * On each broadcast, and only once enabled, resets the shared photo download state in
 * FotoImageCache by clearing the download buffer and cancelling the running task. When a network
 * is also available, it then asks the current activity to refresh, choosing what to do from that
 * activity's simple class name. For FotoFS it refreshes nothing directly; instead it queues one
 * row describing the selected current view.
 */
package sms.nasems;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import app.model.ViewRow;

public class RefreshReceiver extends BroadcastReceiver {
    /**
     * Starts false, so every broadcast is ignored until some code sets this to true.
     */
    public boolean enabled = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!enabled) return;
        if (NasemsUtils.currentActivity != null) {
            if (NasemsUtils.isNetworkAvailable(context)) {
                // The buffer and task are reset before the refresh below, so the refresh starts
                // from an empty queue and no download from the old task runs alongside it.
                FotoImageCache.downloadBuffer.clear();
                if (FotoImageCache.fotoDataTask != null) {
                    FotoImageCache.fotoDataTask.cancel(true);
                    FotoImageCache.fotoDataTask = null;
                }
                // Dispatch matches on the simple class name, so each cast below relies on that
                // name belonging to that exact class. An activity with any other name, such as
                // ZpravyCreate, gets only the reset above.
                String className = NasemsUtils.currentActivity.getClass().getSimpleName();

                if (NasemsUtils.isSameNonEmptyText(className, "FotoView")) {
                    FotoView activity = (FotoView) NasemsUtils.currentActivity;
                    activity.refreshIfVisible();
                } else if (NasemsUtils.isSameNonEmptyText(className, "Foto")) {
                    Foto activity = (Foto) NasemsUtils.currentActivity;
                    activity.refreshOnUi();
                } else if (NasemsUtils.isSameNonEmptyText(className, "FotoFS")) {
                    // A row is queued only when a current view exists and is selected; the row
                    // takes its key from fileSuffix and its label from filePrefix.
                    if (FotoImageCache.currentView != null && FotoImageCache.currentView.selected) {
                        List<ViewRow> rows = new ArrayList<>();

                        ViewRow row = new ViewRow();
                        row.selected = false;
                        row.key = FotoImageCache.currentView.fileSuffix;
                        row.label = FotoImageCache.currentView.filePrefix;

                        rows.add(row);
                        FotoImageCache.addToDownloadBuffer(rows);
                    }
                }
            } else {
                // With no network, no refresh is attempted, but pending downloads are still
                // dropped.
                FotoImageCache.downloadBuffer.clear();
                if (FotoImageCache.fotoDataTask != null) {
                    FotoImageCache.fotoDataTask.cancel(true);
                    FotoImageCache.fotoDataTask = null;
                }
            }
        } else {
            // With no current activity there is nothing to refresh, so only the shared download
            // state is reset.
            FotoImageCache.downloadBuffer.clear();
            if (FotoImageCache.fotoDataTask != null) {
                FotoImageCache.fotoDataTask.cancel(true);
                FotoImageCache.fotoDataTask = null;
            }
        }

    }
}
