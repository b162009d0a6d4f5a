/*
 * Fetches, caches and displays photos for several screens, and also shares them, saves them to the
 * gallery and syncs favourites. It caches at two levels: a byte LRU in memory for thumbnails, and
 * Base64 strings serialized into ".dat" files in the app cache directory. A view asks through
 * LoadImage or LoadImageExecute, which tries the memory cache and then a background LoadImageTask
 * that reads the disk. Misses go into the static downloadBuffer, and FotoDataDownloadTask sends
 * them in a batch, saves each image it gets back and refreshes whichever screen is current, chosen
 * by its simple class name. All state is static and shared between the UI thread and worker
 * threads, and edits to downloadBuffer are synchronized on the class.
 */
package sms.nasems;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.core.app.ShareCompat;

import app.model.AlbumEntry;
import app.model.PhotoRecord;
import app.model.SavedState;
import app.model.SavedState2;
import app.model.SessionRegistry;
import app.model.ViewRow;

/**
 * Every member is static, so there is never per-instance state: the cache, the queue, the running
 * tasks and the displayed view are process-wide.
 */
public class FotoImageCache {

    /**
     * The VM's maximum heap in kilobytes. For example, a 256 MB heap gives 262144.
     */
    public static int cacheMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
    /**
     * The capacity is one eighth of the heap, counted in KB to match sizeOf. With the 262144
     * example that is 32768 KB. Keys are "<folder>-<id>" and values are Base64-decoded thumbnail
     * bytes, which saveToDiskCache and decodeCachedBitmap put here only for thumbnails.
     */
    public static androidx.collection.LruCache<String, byte[]> memoryCache = new androidx.collection.LruCache<String, byte[]>(cacheMemoryKb / 8)
    {
        @Override
        public int sizeOf(String key, byte[] value)
        {
            // Integer division, so an entry under 1024 bytes weighs 0 and does not count toward
            // the capacity.
            return value.length / 1024;
        }
    };

    /**
     * Earliest time the repeated connection-error toast may show again. It starts at the current
     * time, so the first check passes.
     */
    public static Calendar nextDataDownloadTime = NasemsUtils.getCzechCalendar();
    /**
     * Until this time a failed download round shows only a toast. Once it is past, the next
     * failure shows the full message dialog and moves it two minutes ahead.
     */
    public static Calendar connectErrorTime = NasemsUtils.getCzechCalendar();

    /**
     * The full-screen view on display. Its filePrefix (folder) and fileSuffix (photo id) drive the
     * FotoFS refresh, the pruning in addToDownloadBufferFor, sharing, saving and togleLike.
     * clearCache and clearAllCache reset it to null.
     */
    public static MyImageView currentView;

    /**
     * Photo ids unliked while the "-999" album is open in togleLike. Whether an id is in this list
     * decides which way that toggle goes.
     */
    public static List<String> dislikedIds = new ArrayList<String>();

    /**
     * Queue of rows waiting for download. In ViewRow, selected true means thumbnail and false
     * means full image, key is the photo id, label the folder name, checked adds "_nastenka" to
     * the request, and view is the progress bar to reveal.
     */
    public static List<ViewRow> downloadBuffer = new ArrayList<ViewRow>();

    /**
     * True from StartShareDownload until that task's onPostExecute or a ClearDownloadBuffer(true).
     */
    public static boolean shareRunning = false;

    /**
     * The current FotoDataDownloadTask, or null. addToDownloadBufferFor starts a round only while
     * this is null.
     */
    public static FotoDataDownloadTask fotoDataTask = null;
    /**
     * While downloads are paused this re-posts itself every 4 seconds until the pause ends. The
     * Handler is built on the main Looper, so this can be called from any thread. With no
     * network it does nothing and leaves the buffer as it is.
     */
    public static synchronized void StartFotoDataDownload() {
        if(downloadPaused)
        {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    StartFotoDataDownload();
                }
            }, 4000L);
            return;
        }

        if (NasemsUtils.isNetworkAvailable()) {
            NasemsUtils.logDebug("CREATE DownloadFotoDataAsync");
            // execute() uses AsyncTask's serial executor, so download rounds run one after another
            // and share that queue with ShareSingleTask.
            fotoDataTask = new FotoDataDownloadTask();
            fotoDataTask.execute();
        }
    }

    public static ShareDownloadTask shareTask = null;
    /**
     * Sets shareRunning before the task starts, so callers see it at once. The task then feeds
     * FotoView.pendingShares to LoadImage one item at a time.
     */
    public static void StartShareDownload() {
        shareRunning = true;
        NasemsUtils.logDebug("CREATE StartShareDownloadAsync");
        shareTask = new ShareDownloadTask();
        // Runs on the thread pool because its loop waits for download rounds. On the serial
        // executor it would hold up the FotoDataDownloadTask it is waiting for.
        shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        NasemsUtils.logDebug(shareTask == null?"NULL":"NOT NULL");
    }

    /**
     * A polling loop with a 500 ms step that loads the current FotoView's pending share items
     * through LoadImage, one at a time. It stops when cancelled is set, when there is no current
     * activity, or when the activity's simple class name is not "FotoView".
     */
    public static class ShareDownloadTask extends AsyncTask<String, Void, String> {
        /**
         * Set by ClearDownloadBuffer(true). The loop checks only this flag, not isCancelled().
         */
        public boolean cancelled = false;

        @Override
        public String doInBackground(String... url) {
            NasemsUtils.logDebug("START ShareDownloadAsync");
            while (!cancelled) {
                if(NasemsUtils.currentActivity == null)
                {
                    NasemsUtils.logDebug("Current activity null");
                    break;
                }

                if (!NasemsUtils.compare(NasemsUtils.currentActivity.getClass().getSimpleName(), "FotoView")) {
                    NasemsUtils.logDebug("not in fotoview");
                    break;
                }

                // Waits while a download round is queued, running or paused. A share item whose
                // image is missing queues its own download through LoadImage, so the loop holds
                // until that round ends.
                if (downloadBuffer.size() > 0 || downloadRunning || downloadPaused) {
                    try {
                        Thread.sleep(500L);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    continue;
                }

                // An item with shown set has started loading and has not finished. On a full-image
                // reply FotoDataDownloadTask clears shown and sets loaded, so at most one share
                // item is in flight.
                boolean shown = false;
                for (final FotoItem item : ((FotoView)NasemsUtils.currentActivity).pendingShares)
                {
                    if(item.shown)
                    {
                        shown = true;
                        break;
                    }
                }

                if(!shown) {

                    for (final FotoItem item : ((FotoView)NasemsUtils.currentActivity).pendingShares) {
                        // Loaded items are done, and shown items are already in flight; only the
                        // first item that is neither is started.
                        if (item.loaded || item.shown) continue;

                        // The ids are set on this thread, before the posted runnable runs.
                        // LoadImageExecute sets them again on the UI thread.
                        item.view.fileSuffix = item.fotoId;
                        item.view.filePrefix = item.folderName;

                        // Both calls touch views, so they are posted to the UI thread.
                        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((FotoView) NasemsUtils.currentActivity).updateSelectionBar();
                                LoadImage(item.view, item.folderName, item.fotoId,false);
                            }
                        });

                        // Marked here, not in the runnable, so the next poll sees the item as in
                        // flight even if the UI thread has not run it yet.
                        item.shown = true;
                        break;
                    }
                }

                try {
                    Thread.sleep(500L);
                }
                catch(InterruptedException e)
                {
                    NasemsUtils.logDebug("error 7 = " +  e.getMessage());
                }
            }

            NasemsUtils.logDebug("END? ShareDownloadAsync");
            return null;
        }

        @Override
        public void onPostExecute(String result) {

            // Clears the flags so a later StartShareDownload can run. AsyncTask skips
            // onPostExecute for a cancelled task, which is why ClearDownloadBuffer(true) resets
            // these too.
            shareRunning = false;
            shareTask = null;
            NasemsUtils.logDebug("END ShareDownloadAsync");
        }
    }

    /**
     * True from the start check of a round until ClearDownloadBuffer or onPostExecute clears it.
     * ShareDownloadTask waits on it.
     */
    public static boolean downloadRunning = false;

    /**
     * One request and reply round. It builds a request from downloadBuffer, posts it to
     * "receivefoto?", saves each returned image, removes the matching rows and then refreshes the
     * current screen. onPostExecute starts another round while rows remain or downloads are
     * paused.
     */
    public static class FotoDataDownloadTask extends AsyncTask<String, Void, String> {
        /**
         * Set when this round asked for thumbnails. Saving and row matching use it, since a round
         * is either all thumbnails or a single full image.
         */
        public boolean thumb = false;
        @Override
        public String doInBackground(String... url) {

            NasemsUtils.logDebug("START DownloadFotoDataAsync");
            // If the round exits here, onPostExecute still restarts while paused.
            // StartFotoDataDownload then re-posts itself every 4 seconds until the pause ends.
            if(downloadBuffer.size() == 0 || downloadRunning || downloadPaused)
            {
                return "";
            }

            downloadRunning = true;

            try {

                String data = "";
                // Static synchronized methods lock the class object, so this block excludes
                // StartFotoDataDownload and addToDownloadBufferFor while it reads the queue.
                synchronized (FotoImageCache.class) {
                boolean contains = false;

                // If any thumbnail row is queued, the round fetches only thumbnails. Otherwise it
                // fetches the first queued row as a full image.
                for (ViewRow b : downloadBuffer) {
                    if (b.selected) {
                        contains = true;
                        break;
                    }
                }

                if (contains == false) {
                    ViewRow buffer = downloadBuffer.get(0);
                    // Here contains is false, so this row is a full image and its type is "foto",
                    // or "foto_nastenka" when checked. For example, key 12, label abc and checked
                    // true give "nacist{|}foto_nastenka{|}12{|}abc{\/}".
                    data += "nacist{|}" + (!buffer.selected ? "foto" : "thumb") + (buffer.checked ? "_nastenka" : "") + "{|}" + buffer.key + "{|}" + buffer.label + "{\\/}";
                } else {
                    thumb = true;

                    // At most 15 thumbnails per round. Rows past that stay queued and a later
                    // round takes them.
                    int count = 0;
                    for (int i = 0; i < downloadBuffer.size(); i++) {

                        if (count >= 15) break;

                        final ViewRow buffer = downloadBuffer.get(i);
                        if (!buffer.selected) continue;

                        // Reveals the row's progress bar on the UI thread. The runnable checks
                        // again because the field may change before it runs.
                        if(buffer.view != null)
                        {
                            NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(buffer != null && buffer.view != null)
                                        buffer.view.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        else
                        {
                            NasemsUtils.logDebug("bar == null");
                        }

                        // Records are simply concatenated. For example, thumbnails 7 and 8 in
                        // folder x give "nacist{|}thumb{|}7{|}x{\/}nacist{|}thumb{|}8{|}x{\/}".
                        data += "nacist{|}" + (buffer.checked ? "thumb_nastenka" : "thumb") + "{|}" + buffer.key + "{|}" + buffer.label + "{\\/}";

                        count++;
                    }
                }
                }

                // The form body is "data=<rsaEncrypt of the account name>&data_1=<encryptPayload
                // of the records>".
                String postData = "data=" + NasemsUtils.rsaEncrypt(NasemsUtils.accountName, NasemsUtils.serverKey(), true);
                postData += "&data_1=";


                String something = "";
                something = NasemsUtils.encryptPayload(data,NasemsUtils.publicKey);

                postData += something;

                NasemsUtils.updateSyncState();
                String response = NasemsUtils.postForm(postData,NasemsUtils.server() + "receivefoto?",false);

                boolean refresh = false;

                // A null or empty reply, or one of the three error markers, leaves refresh false,
                // so the error branch further down runs.
                if (response != null && !response.isEmpty() && !NasemsUtils.compare(response, "nasems-error") && !NasemsUtils.compare(response, "error-tosend") && !NasemsUtils.compare(response, "error-1")) {

                    // Records are split on "{*}" and fields on "{-}". Three or more fields are id,
                    // folder and Base64 image data; exactly two fields are an id and a folder the
                    // server sent no image for.
                    String[] lines = response.split("\\{\\*\\}");

                    String name = "";
                    String fotoid = "";

                    List<ViewRow> downloadBufferCurrent = new ArrayList<>();

                    synchronized (FotoImageCache.class) {
                    if(lines.length > 0)
                    {
                        for (String line : lines) {
                            String[] parts = line.split("\\{\\-\\}");
                            if (parts.length >= 3) {
                                fotoid = parts[0];
                                name = parts[1];

                                String fotodata = parts[2];

                                // The image is saved before the queue is searched, so it is stored
                                // even when no queued row matches it.
                                saveToDiskCache(name, fotoid, thumb, fotodata);

                                // Walks backwards so remove(i) shifts only rows already passed.
                                // Only one matching row is taken per record, and selected == thumb
                                // stops a thumbnail reply from taking a full-image row.
                                for (int i = downloadBuffer.size() - 1; i >= 0; i--) {
                                    ViewRow buffer = downloadBuffer.get(i);
                                    if (NasemsUtils.compare(buffer.key, fotoid) && NasemsUtils.compare(buffer.label, name) && buffer.selected == thumb) {

                                        // The matched rows decide below whether the current screen
                                        // needs a refresh.
                                        downloadBufferCurrent.add(buffer);

                                        downloadBuffer.remove(i);
                                        break;
                                    }
                                }
                            }
                            else if (parts.length == 2) {

                                // A two-field record matches a queued row whatever its kind, and
                                // markImageLoaded hides that photo's progress bar.
                                String missingFotoId = parts[0];
                                String missingName = parts[1];

                                for (int i = downloadBuffer.size() - 1; i >= 0; i--) {
                                    ViewRow buffer = downloadBuffer.get(i);
                                    if (NasemsUtils.compare(buffer.key, missingFotoId) && NasemsUtils.compare(buffer.label, missingName)) {
                                        markImageLoaded(missingFotoId);

                                        downloadBuffer.remove(i);
                                        break;
                                    }

                                }
                            }

                            // Any reply line, even one that does not parse, counts as a refresh.
                            // So a reply past the test above never reaches the connection-error
                            // branch; postForm's failed connection (error-1) does.
                            refresh = true;
                        }
                    }


                    // Each screen branch below returns "" and skips the stopReloadIndicator and
                    // ClearDownloadBuffer calls at the end. Rows that branch keeps stay queued,
                    // and onPostExecute starts another round for them.
                    if (refresh == true && NasemsUtils.currentActivity != null) {

                        String lowerActivityName = NasemsUtils.currentActivity.getClass().getSimpleName();

                        if (NasemsUtils.compare(lowerActivityName, "Nastenka")) {
                            String reloadPhotoIds = "";
                            boolean nastenka = false;

                            // On this screen, queued full-image rows are dropped and only
                            // thumbnail rows stay.
                            for (int i = downloadBuffer.size() - 1; i >= 0; i--) {
                                ViewRow buffer = downloadBuffer.get(i);
                                if (!buffer.selected) {
                                    downloadBuffer.remove(i);
                                    continue;
                                }
                            }

                            // Keys are joined with no separator: keys "12" and "34" give "1234",
                            // which reloadPhotos gets as is.
                            for (ViewRow bufferCurrent : downloadBufferCurrent) {
                                reloadPhotoIds += bufferCurrent.key;

                                // Becomes true once a thumbnail of the selected child is found in
                                // any profile's primaryItems, and stays true. Later rows only add
                                // to reloadPhotoIds.
                                if (nastenka == false && bufferCurrent.selected && NasemsUtils.compare(bufferCurrent.label, NasemsUtils.selectedChild.name)) {
                                    for (SavedState profile : NasemsUtils.selectedChild.profiles) {
                                        if (profile.primaryItems.contains(bufferCurrent.key)) {
                                            nastenka = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (nastenka) {
                                ((Nastenka) NasemsUtils.currentActivity).reloadPhotos(reloadPhotoIds);
                                ((Nastenka) NasemsUtils.currentActivity).onPhotosLoaded();
                            }

                            return "";
                        }

                        else if (NasemsUtils.compare(lowerActivityName, "Foto")) {

                            // Same pruning as above: only thumbnail rows stay queued.
                            NasemsUtils.logDebug("FOTO refresh");

                            for (int i = downloadBuffer.size() - 1; i >= 0; i--) {
                                ViewRow buffer = downloadBuffer.get(i);
                                if (!buffer.selected) {
                                    downloadBuffer.remove(i);
                                    continue;
                                }
                            }

                            boolean switchCover = false;
                            for (ViewRow bufferCurrent : downloadBufferCurrent) {
                                if (bufferCurrent.selected && NasemsUtils.compare(bufferCurrent.label, NasemsUtils.selectedChild.name)) {
                                    for (AlbumEntry v : NasemsUtils.selectedChild.records) {
                                        // Refreshes when a served thumbnail of the selected child
                                        // is an album's thumbnail, the first of its photos, or
                                        // equals currentDateText.
                                        if (NasemsUtils.compare(bufferCurrent.key, v.thumbnail) || v.photos.size() > 0 && NasemsUtils.compare(bufferCurrent.key, v.photos.get(0)) || NasemsUtils.compare(NasemsUtils.currentDateText, bufferCurrent.key)) {
                                            switchCover = true;

                                            break;
                                        }
                                    }
                                    // Leaves the outer loop as well once a match is found.
                                    if (switchCover) break;
                                }
                            }

                            if (switchCover) {

                                ((Foto) NasemsUtils.currentActivity).refreshOnUi();
                            }
                            else {
                                NasemsUtils.logDebug("refresh = false");
                            }

                            return "";
                        }

                        else if (NasemsUtils.compare(lowerActivityName, "FotoView")) {

                            // Drops queued full-image rows, keeping thumbnails for a later round.
                            for (int i = downloadBuffer.size() - 1; i >= 0; i--) {
                                ViewRow buffer = downloadBuffer.get(i);
                                if (!buffer.selected) {
                                    downloadBuffer.remove(i);
                                    continue;
                                }
                            }

                            // In a full-image round, fotoid and name still hold the last record
                            // parsed. Matching share items are marked loaded with shown cleared,
                            // which lets ShareDownloadTask start the next item.
                            if (thumb == false) {
                                for (FotoItem item : ((FotoView)NasemsUtils.currentActivity).pendingShares)
                                {
                                    if (NasemsUtils.compare(item.fotoId, fotoid) && NasemsUtils.compare(item.folderName, name))
                                    {
                                        item.shown = false;
                                        item.loaded = true;
                                    }
                                }

                                NasemsUtils.currentActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ((FotoView) NasemsUtils.currentActivity).updateSelectionBar();
                                    }
                                });
                            }
                            else
                                {
                                // Three checks in turn; each runs only if the ones before it found
                                // no match.
                                boolean switchCoverThumb = false;

                                String changeSelectionImageIds = "";
                                // The album id "-999" is matched here and in togleLike. For it,
                                // any served thumbnail of the selected child triggers a refresh,
                                // because of the unconditional assignment after the tags loop.
                                if (NasemsUtils.compare(NasemsUtils.lastTitle, "-999"))
                                {

                                    // changeSelectionImageIds is filled only on this path, so
                                    // outside the "-999" album updateImageStates gets "".
                                    for (ViewRow bufferCurrent : downloadBufferCurrent)
                                    {
                                        changeSelectionImageIds += bufferCurrent.key;

                                        if (bufferCurrent.selected && NasemsUtils.compare(bufferCurrent.label, NasemsUtils.selectedChild.name))
                                        {

                                            for (AlbumEntry v : NasemsUtils.selectedChild.records)
                                            {
                                                for (String s : v.tags)
                                                {
                                                    if (NasemsUtils.compare(bufferCurrent.key, s))
                                                    {
                                                        switchCoverThumb = true;
                                                        break;
                                                    }
                                                }

                                                break;
                                            }
                                            switchCoverThumb = true;
                                            break;
                                        }
                                    }
                                }

                                if (switchCoverThumb == false) {
                                    // Second check: the served thumbnail is an album's thumbnail
                                    // or its first photo.
                                    for (ViewRow bufferCurrent : downloadBufferCurrent) {
                                        if (bufferCurrent.selected && NasemsUtils.compare(bufferCurrent.label, NasemsUtils.selectedChild.name)) {
                                            for (AlbumEntry v : NasemsUtils.selectedChild.records) {
                                                if (NasemsUtils.compare(bufferCurrent.key, v.thumbnail) || v.photos.size() > 0 && NasemsUtils.compare(bufferCurrent.key, v.photos.get(0))) {
                                                    switchCoverThumb = true;

                                                    break;
                                                }
                                            }
                                            if (switchCoverThumb) break;
                                        }
                                    }
                                }

                                NasemsUtils.logDebug("DownloadingThumbs refresh check");

                                if (switchCoverThumb == false)
                                {
                                    // Third check: the album whose id equals lastTitle lists the
                                    // served thumbnail among its photos.
                                    for (AlbumEntry v : NasemsUtils.selectedChild.records)
                                    {
                                        NasemsUtils.logDebug("check = " + v.id + "|" + NasemsUtils.lastTitle);
                                        if (NasemsUtils.compare(v.id, NasemsUtils.lastTitle))
                                        {
                                            for (ViewRow bufferCurrent : downloadBufferCurrent) {
                                                if (bufferCurrent.selected && NasemsUtils.compare(bufferCurrent.label, NasemsUtils.selectedChild.name)) {
                                                    if (v.photos.contains(bufferCurrent.key)) {
                                                        switchCoverThumb = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }

                                if (switchCoverThumb) {

                                    ((FotoView) NasemsUtils.currentActivity).updateImageStates(changeSelectionImageIds);
                                    ((FotoView) NasemsUtils.currentActivity).refreshIfVisible();

                                }
                            }

                            return "";
                        }


                        else if (NasemsUtils.compare(lowerActivityName, "FotoFS")) {

                            // This screen does the opposite of the others: it drops queued
                            // thumbnail rows and keeps full-image rows.
                            NasemsUtils.logDebug("FOTO FS REFRESH");

                            for (int i = downloadBuffer.size()-1; i >= 0; i--) {
                                ViewRow buffer = downloadBuffer.get(i);
                                if(buffer.selected == true) downloadBuffer.remove(i);
                            }

                            if (currentView != null) {
                                NasemsUtils.logDebug("temp image = " + currentView.fileSuffix);
                                NasemsUtils.logDebug("DownloadBufferCurrent.size() = " + downloadBufferCurrent.size());

                                for (ViewRow bufferCurrent : downloadBufferCurrent) {

                                    if(bufferCurrent.selected) continue;

                                    // Only a full image whose key and folder equal the displayed
                                    // view's fileSuffix and filePrefix swaps the picture.
                                    if (NasemsUtils.compare(bufferCurrent.key, currentView.fileSuffix) && NasemsUtils.compare(bufferCurrent.label, currentView.filePrefix)) {

                                        NasemsUtils.logDebug("FOTOFS IMAGE SWAP");

                                        if (currentView != null) {
                                            ProgressBar bar = currentView.progressBar;
                                            if (bar != null) {

                                                // activeLoads counts visible progress bars, so each
                                                // hide of a bar found here also lowers it.
                                                currentView.hideProgressBar(1);
                                                activeLoads--;
                                            }
                                        }

                                        NasemsUtils.logDebug("LOAD IMAGE");

                                        // showLoading true makes LoadImageExecute skip the memory
                                        // lookup and run LoadImageTask, which reads the file just
                                        // saved.
                                        LoadImageWithRetry(currentView, bufferCurrent.label, bufferCurrent.key, false,true);

                                        break;
                                    }
                                }
                            }

                            return "";
                        }
                    }
                    else {
                        // The reply was handled but there is no current activity to refresh.
                        NasemsUtils.logDebug(" !!readok 12");
                    }
                    }
                }

                // Example: the first failure at 10:00 finds connectErrorTime in the past, shows
                // the dialog and sets 10:02. A failure at 10:01 shows only a toast, and then only
                // if nextDataDownloadTime has passed, which then moves 30 seconds ahead.
                if (refresh == false)
                {
                    if (connectErrorTime.after(NasemsUtils.getCzechCalendar())) {
                        if (nextDataDownloadTime.before(NasemsUtils.getCzechCalendar())) {
                            nextDataDownloadTime = NasemsUtils.getCzechCalendar();
                            nextDataDownloadTime.add(Calendar.SECOND,30);
                            NasemsUtils.showToast("Chyba spojení");
                        }
                    } else {
                        connectErrorTime = NasemsUtils.getCzechCalendar();
                        connectErrorTime.add(Calendar.MINUTE,2);
                        NasemsUtils.showMessage("Chyba spojení", "Došlo k chybě při pokusu o spojení se serverem, prosíme zkontrolujte připojení k internetu nebo opakujte dotaz později");
                    }

                    // FotoView is told about the failure, and on FotoFS the displayed view's
                    // progress bar is hidden.
                    if(NasemsUtils.currentActivity instanceof FotoView)
                    {
                        ((FotoView)NasemsUtils.currentActivity).onShareDownloadError();
                    }
                    else if(NasemsUtils.currentActivity instanceof FotoFS)
                    {
                        if(currentView != null) {
                            ProgressBar bar = currentView.progressBar;
                            if (bar != null) {

                                currentView.hideProgressBar(1);
                            }
                        }
                    }
                }

                NasemsUtils.stopReloadIndicator();

                NasemsUtils.logDebug("ClearDownloadBuffer 1");

                // Reached after a failure, or after a reply for a screen with no branch above; any
                // rows not answered are dropped. It also cancels fotoDataTask, which is this task,
                // so AsyncTask runs onCancelled instead of onPostExecute and no follow-up round
                // starts from here.
                ClearDownloadBuffer();

                return "";
            }
            catch(Exception e)
            {
                // On an exception the round ends with null and the queue is left as it was.
                // onPostExecute then clears downloadRunning and starts another round while rows
                // remain.
                NasemsUtils.logDebug("error 8 = " + e.getMessage());
                return null;
            }
        }

        @Override
        public void onPostExecute(String result) {
            NasemsUtils.logDebug("END DownloadFotoDataAsync");

            // Must be cleared before the restart below, or the new round's start check would
            // return at once.
            downloadRunning = false;

            // Keeps rounds going until the queue is empty. While paused, StartFotoDataDownload
            // keeps re-posting itself.
            if (downloadBuffer.size() > 0 || downloadPaused) {
                StartFotoDataDownload();
            }
            else
            {
                NasemsUtils.updateSyncState();
                NasemsUtils.logDebug("ClearDownloadBuffer 2");
                ClearDownloadBuffer(false);
            }
        }
    }

    public static int lastFotoPos = -1;
    public static int lastNastenkaPos = -1;
    public static String lastFotoId = "";
    /**
     * The spinner dialog of shareCurrentImage and showLoadingDialog. ShareSingleTask and
     * ShareMultipleTask cancel it in onPostExecute.
     */
    public static AlertDialog loadingDialog;
    /**
     * Set by showLoadingDialog to the same dialog as loadingDialog, and closed by
     * dismissLoadingDialog.
     */
    public static AlertDialog progressDialog = null;

    /**
     * Count of progress bars shown for pending loads. LoadImageTask shows a bar on a thumbnail
     * view only while fewer than 6 are counted, and each hide lowers the count.
     */
    public static int activeLoads = 0;

    /**
     * While true, StartFotoDataDownload re-posts itself every 4 seconds and ShareDownloadTask
     * waits.
     */
    public static boolean downloadPaused = false;

    /**
     * Trims the disk cache toward the limit NasemsUtils.connectTimeout, in MB. Files no album
     * refers to are removed first, then the oldest full images, then the oldest files of any kind.
     * Liked files are never counted or deleted, and each deletion loop stops after at most 50
     * files.
     */
    public static void clearCache(Context context) {
        NasemsUtils.logDebug("ClearCache");

        // Unlike clearAllCache, this also does nothing while NasemsUtils.active is false.
        if (context == null || NasemsUtils.active == false) return;

        try {
            currentView = null;

            memoryCache.evictAll();

            File cacheDir = context.getCacheDir();

            removeUnusedCacheFiles(context, cacheDir);

            long mb = cacheSizeMB(context, false);

            NasemsUtils.logDebug("CLEAR CACHE = " + mb + "/" + NasemsUtils.connectTimeout);

            // Example with a limit of 200: 150 MB of full images returns here. With 260 MB the
            // loop deletes the oldest full images until the total drops below 150 MB or 50 files
            // are gone.
            if (mb <= NasemsUtils.connectTimeout) return;

            // Smaž nejstarší fotografie bez náhledů, dokud mezipaměť neklesne pod limit
            for (int i = 0; i < 50 && cacheDir != null && cacheDir.exists(); i++) {
                // Passing false makes findOldestCacheFile return only full images, so thumbnails
                // survive this pass.
                File lastIndex = findOldestCacheFile(cacheDir.listFiles(), false);
                if (lastIndex == null) break;
                NasemsUtils.logDebug("FILE DELETE 3");
                lastIndex.delete();
                mb = cacheSizeMB(context, false);
                // Deletes past the limit down to 50 MB below it, leaving room before the next
                // trim.
                if (mb < NasemsUtils.connectTimeout - 50) break;
            }

            // If full images alone are still at or over the limit, the method returns without the
            // thumbnail pass.
            if (mb >= NasemsUtils.connectTimeout) return;

            // Thumbnails are counted from here on.
            mb = cacheSizeMB(context, true);

            // Pokud je mezipaměť i s náhledy nad limitem, smaž nejstarší soubory
            if (((double) mb) / (double)NasemsUtils.connectTimeout > 0.8 && mb >= NasemsUtils.connectTimeout) {
                // This pass does not measure the size again, so it deletes up to 50 files: the
                // oldest full images first, then thumbnails once no full image is left.
                for (int i = 0; i < 50 && cacheDir != null && cacheDir.exists(); i++) {
                    File lastIndex = findOldestCacheFile(cacheDir.listFiles(), true);
                    if (lastIndex == null) break;
                    NasemsUtils.logDebug("FILE DELETE 4");
                    lastIndex.delete();
                }
            }
        } catch (Exception e)
        {
            NasemsUtils.logDebug("error 5 = " +  e.getMessage());
        }
    }

    /**
     * Deletes children before their directory, because File.delete fails on a directory that is
     * not empty. A null listFiles result (an I/O error) just skips the children.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
        {
            File[] children = fileOrDirectory.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    deleteRecursive(child);
                }
            }
        }

        NasemsUtils.logDebug("FILE DELETE");

        fileOrDirectory.delete();
    }

    /**
     * Empties the whole cache directory, including subdirectories such as the share images. Unlike
     * clearCache it has no active check and deletes liked files too.
     */
    public static void clearAllCache(Context context) {
        NasemsUtils.logDebug("ClearCacheAll");

        if (context == null) return;

        try {
            currentView = null;

            memoryCache.evictAll();

            File cacheDir = context.getCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                final File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        deleteRecursive(f);
                    }
                }
            }
        } catch (Exception e)
        {
            NasemsUtils.logDebug("error 3 = " +  e.getMessage());
        }
    }

    /**
     * Returns the least recently modified top-level file whose key is not in likedKeys.
     * decodeCachedBitmap updates the modified time on each disk read, so this is close to least
     * recently used. Full images are preferred; a thumbnail is returned only when searchJpeg is
     * set and no full image qualifies.
     */
    public static File findOldestCacheFile(File[] files, boolean searchJpeg) {
        if (files == null) return null;

        File mostOldFile = null;
        // Long.MAX_VALUE, so any real timestamp is smaller. The strict comparison keeps the first
        // file listed when two times tie.
        long mostOldDate = Long.MAX_VALUE;
        File mostOldFileThumb = null;
        long mostOldDateThumb = Long.MAX_VALUE;

        for (File f: files) {
            if (f == null ) continue;

            if (f.isDirectory()) continue;

            String name = StripCacheFileSuffix(f.getName());

            // Liked photos are skipped under either key form that rebuildLikedKeys stores.
            if(name != null && SessionRegistry.likedKeys.contains(name)) continue;

            long lastModified = f.lastModified();

            if (!IsThumbFile(f)) {
                if (lastModified < mostOldDate) {
                    mostOldDate = lastModified;
                    mostOldFile = f;
                }
            } else {
                if (searchJpeg && lastModified < mostOldDateThumb) {
                    mostOldDateThumb = lastModified;
                    mostOldFileThumb = f;
                }
            }
        }

        return mostOldFile != null ? mostOldFile : (searchJpeg ? mostOldFileThumb : null);
    }

    /**
     * Turns a cache file name into its "<folder>-<id>" key by dropping the last extension and then
     * a trailing "-tn". Example: "abc-12-tn.dat" becomes "abc-12-tn" and then "abc-12". A dot at
     * index 0 is kept, so ".dat" stays ".dat".
     */
    public static String StripCacheFileSuffix(String fileName) {
        if (fileName == null) {
            return null;
        }

        int extensionSeparator = fileName.lastIndexOf('.');
        if (extensionSeparator > 0) {
            fileName = fileName.substring(0, extensionSeparator);
        }

        if (fileName.endsWith("-tn")) {
            fileName = fileName.substring(0, fileName.length() - 3);
        }

        return fileName;
    }

    /**
     * Needs "-tn" right before a dot, as in "abc-12-tn.dat", the form saveToDiskCache writes.
     */
    public static boolean IsThumbFile(File f) {
        return f.getName().contains("-tn.");
    }

    /**
     * Sums the lengths of top-level files, skipping subdirectories and liked keys, and returns
     * whole MB rounded down: 1.9 MB gives 1. With image false, thumbnails are left out.
     */
    public static long cacheSizeMB(Context context, boolean image) {

        NasemsUtils.logDebug("CacheSizeMB");

        long cacheSize = 0;

        File cacheDir = context.getCacheDir();

        if (cacheDir != null && cacheDir.exists()) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) continue;

                    String name = f.getName();

                    if(!image) {
                        // This test is looser than IsThumbFile: any name that contains "-tn"
                        // counts as a thumbnail here.
                        if (name.contains("-tn")) continue;
                    }

                    String fileId = StripCacheFileSuffix(name);

                    if(fileId != null && SessionRegistry.likedKeys.contains(fileId)) continue;

                    cacheSize += f.length();
                }
            }

            cacheSize /= 1024;
            cacheSize /= 1024;
        }

        return cacheSize;
    }

    // Znovu sestaví seznam klíčů oblíbených fotografií
    public static void rebuildLikedKeys() {
        // The set is cleared before refilling, so tags removed from albums drop out of it.
        SessionRegistry.likedKeys.clear();

        for (SavedState2 folders : SessionRegistry.states) {
            for (AlbumEntry v : folders.records) {
                for (String l : v.tags) {
                    // This form equals the keys StripCacheFileSuffix gives, so findOldestCacheFile
                    // and cacheSizeMB pass over these files.
                    SessionRegistry.likedKeys.add(folders.name + "-" + l);
                    // the bare id, as isLocallyAvailable and togleLike use it
                    SessionRegistry.likedKeys.add(l);
                }
            }
        }
    }

    /**
     * Acts only while view.cacheEnabled, which marks a view still without its image. view.enabled
     * is used as the thumb flag, and LoadImageExecute sets it to the requested size. After a hit
     * it clears cacheEnabled, so further calls do nothing.
     */
    public static void setBestImage(MyImageView view) {
        if (view == null) {
            NasemsUtils.logDebug("image null");
            return;
        }

        NasemsUtils.logDebug("setbestimage = " + view.fileSuffix);

        if (view.cacheEnabled) {
            NasemsUtils.logDebug("image no image");

            Bitmap foto = loadCachedBitmap(view.filePrefix, view.fileSuffix, view.enabled);
            if (foto != null) {
                NasemsUtils.logDebug("foto != null");

                view.setImageBitmap(foto);

                if (view.progressBar != null) {
                    view.hideProgressBar(5);
                    // The bar is hidden, so the count of visible bars goes down with it.
                    activeLoads--;
                }

                view.cacheEnabled = false;
                view.pending = false;
            } else {
                NasemsUtils.logDebug("foto == null");
            }
        }
    }

    public static void ClearDownloadBuffer()
    {
        // With reset true it also stops the share task.
        ClearDownloadBuffer(true);
    }

    /**
     * Empties the queue, clears downloadRunning and cancels fotoDataTask. When reset is true it
     * also stops the share task. It ends by updating the sync state and, on FotoView, refreshing
     * the progress bars on the UI thread.
     */
    public static void ClearDownloadBuffer(boolean reset)
    {
        NasemsUtils.logDebug("==DOWNLOAD BUFFER CLEAR===");

        downloadBuffer.clear();
        downloadRunning = false;

        try {
            // cancel(true) also interrupts the worker, and after it AsyncTask runs onCancelled
            // rather than onPostExecute, so the restart there does not happen.
            if (fotoDataTask != null && !fotoDataTask.isCancelled())
                fotoDataTask.cancel(true);
        }
        catch(Exception er)
        {

        }

        fotoDataTask = null;

        if(reset) {
            try {
                // The flag ends the polling loop at its next turn. cancel(true) alone only
                // interrupts the sleep, which the loop catches before going on.
                if (shareTask != null && !shareTask.isCancelled()) {
                    ((ShareDownloadTask) shareTask).cancelled = true;
                    shareTask.cancel(true);
                    NasemsUtils.logDebug("CANCEL OK");
                }
            }
            catch (Exception er)
            {
                NasemsUtils.logDebug("CANCEL ERROR = " + er.getMessage());
            }

            // Reset here because a cancelled task's onPostExecute never runs.
            shareTask = null;
            shareRunning = false;
        }

        NasemsUtils.updateSyncState();


        if (NasemsUtils.currentActivity != null) {
            NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NasemsUtils.currentActivity instanceof FotoView) {
                        ((FotoView) NasemsUtils.currentActivity).refreshProgressBars();
                    }
                }
            });
        }

    }

    /**
     * Returns null for null or empty bytes, such as a memory-cache miss. Otherwise BitmapFactory
     * decodes them and gives null for data it cannot read.
     */
    public static Bitmap decodeBitmap(byte[] imageAsBytes) {
        if (imageAsBytes == null || imageAsBytes.length == 0) return null;

        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }

    /**
     * Deletes the files ShareMultipleTask writes to images/share/. It does not touch
     * images/image.jpg from ShareSingleTask or any subdirectory.
     */
    public static void clearShareCache(Context context) {

        NasemsUtils.logDebug("ClearShareCache");

        try {
            File image = new File(context.getCacheDir(), "images/share/");
            if (image.exists()) {
                if (image != null && image.listFiles() != null) {
                    for (File f : image.listFiles()) {
                        NasemsUtils.logDebug("FILE DELETE 2");
                        f.delete();
                    }
                }
            }
        }
        catch (Exception e)
        {
            NasemsUtils.logDebug("error 4 = " +  e.getMessage());
        }
    }

    public static void addToDownloadBuffer(List<ViewRow> downloadingCurrent) {
        // No view is given, so queued rows get no progress bar attached.
        addToDownloadBufferFor(downloadingCurrent, null);
    }

    /**
     * The buffer holds either full-image rows or any number of distinct thumbnail rows. Adding
     * a full-image row replaces everything queued but the full image of the photo on screen
     * (currentView), so the newest full image is fetched after the one the user looks at.
     * Duplicates of a queued thumbnail are skipped. With no network the whole queue is dropped.
     */
    public static synchronized void addToDownloadBufferFor(List<ViewRow> downloadingCurrent, MyImageView image) {

        if(!NasemsUtils.isNetworkAvailable())
        {
            downloadBuffer.clear();
            return;
        }

        for (ViewRow download : downloadingCurrent) {

            // A thumbnail row is skipped when the same key, folder and kind is already queued.
            if (download.selected) {

                boolean found = false;
                for (ViewRow b : downloadBuffer) {
                    if (NasemsUtils.compare(b.key, download.key) && b.selected == download.selected && NasemsUtils.compare(b.label, download.label)) {
                        found = true;
                        break;
                    }
                }

                if (found) continue;

                // Rows with an empty key or folder are never queued.
                if(!download.key.isEmpty() && !download.label.isEmpty()) {
                  // Attaching the view's progress bar lets the download round reveal it.
                  if(image != null) download.view = image.progressBar;
                  downloadBuffer.add(download);
                  NasemsUtils.logDebug("DownloadBuffer add size = " + downloadBuffer.size());
                }
                else
                {
                    NasemsUtils.logDebug("FotoID empty");
                }
            } else {
                for (int i = downloadBuffer.size() - 1; i >= 0; i--) {
                    ViewRow b = downloadBuffer.get(i);
                    // Keeps only full-image rows for currentView's photo that are not for this
                    // row's key. Example: with photo 5 on screen and [thumb 3, full 5, full 9]
                    // queued, adding full 9 leaves [full 5] and then appends it, giving [full 5,
                    // full 9].
                    if (b.selected || currentView == null || !NasemsUtils.compare(b.key, currentView.fileSuffix) || NasemsUtils.compare(b.key, download.key))
                        downloadBuffer.remove(i);
                }
                if(image != null) download.view = image.progressBar;
                downloadBuffer.add(download);
                // Anything after a full-image row in the list is ignored.
                break;
            }
        }

        // Starts a round only when no task object exists. A running round picks up new rows
        // through onPostExecute.
        if (fotoDataTask == null && downloadBuffer.size() > 0) {
            StartFotoDataDownload();
        }
    }

    /**
     * Checks for the file by name and queues a full-image row when it is absent. thumb only
     * changes the file name checked; the queued row always has selected false. Any failure during
     * the check, such as no current activity, leaves download true. needRefresh becomes the row's
     * checked flag.
     */
    public static void DownloadImageIfMissing(String fotoId, String folderName, boolean thumb,boolean needRefresh) {

        NasemsUtils.logDebug("DownloadImageIfMissing");

        boolean download = true;
        try {
            // Example: folder "abc", id "12" and thumb true check "abc-12-tn.dat".
            File fileCheck = new File(NasemsUtils.currentActivity.getCacheDir(), folderName + "-" + fotoId + (thumb ? "-tn" : "") + ".dat");
            if(fileCheck.exists()) {
                NasemsUtils.logDebug("exist");
                download = false;
            }
        }catch (Exception e)
        {
        }

            if (download) {
                NasemsUtils.logDebug("download");
                List<ViewRow> downloadingCurrent = new ArrayList<>();

                ViewRow file = new ViewRow();

                file.selected = false;
                file.key = fotoId;
                file.label = folderName;
                file.checked = needRefresh;

                downloadingCurrent.add(file);

                addToDownloadBufferFor(downloadingCurrent, null);
            }

    }

    /**
     * Writes the Base64 string itself, serialized with ObjectOutputStream, to
     * "<folder>-<id>[-tn].dat", and decodeCachedBitmap reads it back with readObject. Thumbnails
     * also go into the memory cache as decoded bytes. If that decode throws, the file is not
     * written, since both share one try block.
     */
    public static void saveToDiskCache(String name, String fotoid, boolean thumb, String fotodata) {

        try {
            if(thumb== true) {
                String key = name + "-" + fotoid;
                byte[] img = Base64.decode(fotodata, Base64.DEFAULT);
                memoryCache.put(key,img);
            }

            FileOutputStream fos = new FileOutputStream(NasemsUtils.currentActivity.getCacheDir() + "/" + name + "-" + fotoid + (thumb ? "-tn" : "") + ".dat");
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(fotodata);
            os.close();
            fos.close();
        } catch (Exception e) {
            NasemsUtils.logDebug("error 9 = " + e.getMessage());
        }
    }

    /**
     * Full lookup: memory for thumbnails, then disk.
     */
    public static Bitmap loadCachedBitmap(String folderName, String fotoId, boolean thumb)
    {
        return decodeCachedBitmap(folderName, fotoId, thumb, false);
    }

    /**
     * decodeBitmap true means a memory-only lookup. Cases: a thumbnail checks memory and then disk
     * unless decodeBitmap is set; a full image reads the disk only; a full image with decodeBitmap
     * returns null, since memory holds only thumbnails.
     */
    public static Bitmap decodeCachedBitmap(String folderName, String fotoId, boolean thumb, boolean decodeBitmap)
    {
        try {

            if(thumb  == true || decodeBitmap == true) {
                String memoryData = folderName + "-" + fotoId;
                if (!thumb) return null;
                Bitmap myBitmap = decodeBitmap(memoryCache.get(memoryData));
                if (myBitmap != null) return myBitmap;
            }

            if(decodeBitmap == true) return null;

            File fileCheckIfExists = new File(NasemsUtils.currentActivity.getCacheDir(), folderName + "-" + fotoId + (thumb ? "-tn" : "") + ".dat");

            FileInputStream fileIn = new FileInputStream(fileCheckIfExists);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            String fotograf = (String) in.readObject();
            in.close();
            fileIn.close();
            // Updating the time marks the file as recently used, so findOldestCacheFile deletes it
            // later.
            fileCheckIfExists.setLastModified(new Date().getTime());

            byte[]img = Base64.decode(fotograf, Base64.DEFAULT);
            Bitmap myBitmap = BitmapFactory.decodeByteArray(img, 0, img.length);

            // A thumbnail read from disk goes back into memory, so the next showCachedBitmap finds
            // it there.
            if(thumb == true) {
                memoryCache.put(folderName + "-" + fotoId, img);
            }
            return myBitmap;
        }
        catch(Exception e)
        {
            // A missing file or unreadable data gives null, which callers treat as a miss.
            return null;
        }
    }

    public static boolean isLocallyAvailable(String folderName, String fotoId) {
            // folderName is not used. The lookup is by the bare fotoId, which rebuildLikedKeys
            // stores beside its "<folder>-<id>" cache-file keys.
            return SessionRegistry.likedKeys.contains(fotoId);
    }

    /**
     * Resolves one view from the disk cache off the UI thread. It tries the requested size first.
     * For a full image it falls back to the thumbnail and shows it as a placeholder (selected
     * true), otherwise it shows the placeholder; either way it queues a download when tryAgain
     * is set.
     */
    public static class LoadImageTask extends AsyncTask<String, Void, String> {

        public String folderName;
        public MyImageView view;
        public boolean thumb;
        public String fotoId;
        /**
         * Copied into the queued row's checked flag, which adds "_nastenka" to the request.
         */
        public boolean needRefresh;
        /**
         * Whether a miss queues a download. LoadImageFull always passes true.
         */
        public boolean tryAgain;

        @Override
        public String doInBackground(String... params) {

            if (view == null) return "";

            try {
                // An empty id or folder gets the placeholder and no download.
                if (fotoId.isEmpty() || folderName.isEmpty()) {
                    NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        NasemsUtils.logDebug("obrazek neni fid sid empty");
                                    view.cacheEnabled = true;
                                    view.pending = false;
                                    view.selected = true;

                                    view.setImageResource(R.drawable.onkd);
                                    updateViewState(view);
                        }
                    });

                    return "";
                }

                Bitmap myBitmap = loadCachedBitmap(folderName, fotoId, thumb);

                if (myBitmap != null) {
                    NasemsUtils.logDebug("FOTO NOT NULL");

                    final Bitmap image = myBitmap;


                    NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (view == null) return;

                                view.hideProgressBar(6);

                                view.setImageBitmap(image);
                                view.cacheEnabled = false;
                                view.pending = false;
                                view.selected = false;

                                updateViewState(view);

                            // After a full image is shown on FotoFS, that screen's
                            // downloadNeighbour is called.
                            if(NasemsUtils.currentActivity != null && thumb == false) {
                                String activityName = NasemsUtils.currentActivity.getClass().getSimpleName();

                                if (NasemsUtils.compare(activityName, "FotoFS")) {
                                    NasemsUtils.logDebug("activityname=" +  activityName);
                                    ((FotoFS)NasemsUtils.currentActivity).downloadNeighbour();
                                }
                            }
                        }
                    });
                } else {

                    if (thumb == false) {
                        myBitmap = loadCachedBitmap(folderName, fotoId, true);
                    }

                    if (myBitmap != null) {

                        final Bitmap image = myBitmap;
                        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                if(view == null) return;

                                if(view.progressBar != null) {
                                    view.hideProgressBar(7);
                                    activeLoads--;
                                }

                                view.setImageBitmap(image);
                                view.cacheEnabled = false;
                                view.pending = false;
                                view.selected = true;

                                updateViewState(view);
                            }
                        });
                        // the thumbnail only stands in while the full image comes
                        if (tryAgain) DownloadImageIfMissing(fotoId, folderName, false, needRefresh);

                    } else {

                        // Post-increment, so the copy holds the count before this load. With 5
                        // bars counted the copy is 5 and the bar shows; the seventh load sees 6
                        // and no bar appears on a thumbnail view. The count rises even if no bar
                        // is shown.
                        final int activeLoadingLoadsKopie = activeLoads++;

                        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(view == null)
                                {
                                    return;
                                }

                                view.setImageResource(R.drawable.onkd);

                                // Thumbnail views show the bar only under the 6-load cap;
                                // full-image views show it whenever there is a bar and network.
                                if (view.enabled ? view.progressBar != null && activeLoadingLoadsKopie < 6 && NasemsUtils.isNetworkAvailable() : view.progressBar != null && NasemsUtils.isNetworkAvailable()) {
                                    view.progressBar.setVisibility(View.VISIBLE);
                                }

                                view.cacheEnabled = true;
                                view.selected = true;
                                view.pending = false;

                                updateViewState(view);
                            }
                        });

                        if (tryAgain) {
                            List<ViewRow> file = new ArrayList<>();

                            ViewRow vr = new ViewRow();

                            // The queued row asks for the same size the view asked for.
                            vr.selected = thumb;
                            vr.key = fotoId;
                            vr.label = folderName;
                            vr.checked = needRefresh;

                            file.add(vr);

                            // For a full-image view with pageIndex 1 or more, nothing is queued:
                            // the bar is hidden and the flags are cleared instead.
                            if (view.pageIndex >= 1 && view.enabled == false)
                            {
                                    NasemsUtils.logDebug("TRIES DONE ");
                                    NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if(view == null) return;

                                            if(view.progressBar != null) {
                                                activeLoads--;
                                                view.hideProgressBar(8);
                                            }

                                            view.cacheEnabled = false;
                                            view.pending = false;
                                            view.selected = false;
                                        }
                                    });
                            }
                            else {
                                // Passing the view attaches its progress bar to the queued row.
                                addToDownloadBufferFor(file, view);
                            }
                        }
                    }
                }
            } catch (Exception e) {

                NasemsUtils.logDebug("error 1 = " + fotoId + e.getMessage());
                return null;
            }


            return "";
        }

        @Override
        public void onPostExecute(String result) {

        }
    }

    public static void LoadImage(MyImageView view, String folderName, String fotoId, boolean thumb)
    {
        // Defaults: not loading, no refresh flag, and a miss queues a download.
        LoadImageFull(view,folderName,fotoId,thumb,false,false);
    }

    public static void LoadImageFull(MyImageView view, String folderName, String fotoId, boolean thumb, boolean loading, boolean needRefresh)
    {
        LoadImageExecute(view,folderName,fotoId,thumb,loading,needRefresh, true);
    }

    /**
     * Stores the ids and request flags on the view, with enabled set to thumb and selected to
     * needRefresh. setBestImage, updateViewState, sharing and saving read these later. It then
     * tries the memory cache and falls back to LoadImageTask on the thread pool.
     */
    public static void LoadImageExecute(MyImageView view, String folderName, String fotoId, boolean thumb, boolean loading, boolean needRefresh, boolean tryAgain) {

        view.filePrefix = folderName;
        view.fileSuffix = fotoId;

        view.enabled = thumb;
        view.selected = needRefresh;
        // Since frame starts false, the memory lookup runs exactly when loading is false.
        boolean frame = false;

        if(!loading || frame)
        {
            frame = showCachedBitmap(view, folderName, fotoId, thumb, true);
        }

        // showCachedBitmap returns true only for a thumbnail found in memory, so a full-image
        // request always runs the disk task too, even after showing a memory thumbnail.
        if (loading == true || frame == false)
        {

            LoadImageTask entityImageLoading = new LoadImageTask();
            entityImageLoading.fotoId = fotoId;
            entityImageLoading.view = view;
            entityImageLoading.folderName = folderName;
            entityImageLoading.thumb = thumb;
            entityImageLoading.needRefresh = needRefresh;
            entityImageLoading.tryAgain = tryAgain;
            entityImageLoading.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Reads each view's full image from disk and inserts it into MediaStore.Images. count counts
     * every view visited, including those with no file on disk, and the toast depends on it.
     */
    public static class SaveToGalleryTask extends AsyncTask<String, Void, String> {
        public List<MyImageView> files;
        public boolean cancelled;
        public int count = 0;

        @Override
        public String doInBackground(String... url) {
            try {
                for (MyImageView f : files) {
                    // The loading dialog's cancel and dismiss listeners set this flag.
                    if (cancelled) {
                        return null;
                    }

                    NasemsUtils.logDebug("loop");

                    count++;

                    // Reads the full-size image from disk only, never the memory cache.
                    Bitmap bitmap = decodeCachedBitmap(f.filePrefix, f.fileSuffix, false, false);

                    if (bitmap != null)
                        MediaStore.Images.Media.insertImage(NasemsUtils.currentActivity.getContentResolver(), bitmap, f.fileSuffix, "");
                }
            }
            catch (Exception e)
            {

            }

            return null;
        }

        @Override
        public void onPostExecute(String result) {

            // Closes progressDialog, which only showLoadingDialog sets; StartSaveToGallery does
            // not open one.
            dismissLoadingDialog();

            // With count 0 no toast is shown.
            if (count == 1) {
                NasemsUtils.showToast("Fotografie uložena do zařízení");
            }
            else if(count > 1) {
                NasemsUtils.showToast("Fotografie uloženy do zařízení");
            }

            saveTask = null;
        }
    }

    public static SaveToGalleryTask saveTask = null;
    // Uložit do galerie
    public static void StartSaveToGallery(List<MyImageView> files) {


        saveTask = new SaveToGalleryTask();
        saveTask.files = files;
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Runs three steps in order: show the loading dialog, decode the full images of views whose
     * hidden flag is set, then write them as JPEG files and open a chooser with FileProvider URIs.
     * Before each step it stops if cancelled or if FotoView is no longer the current activity.
     */
    public static class ShareMultipleTask extends AsyncTask<String, Void, String> {
        public List<MyImageView> files;
        public boolean cancelled;
        public List<Bitmap> image = new ArrayList<>();
        public List<String> imageNames = new ArrayList<>();

        @Override
        public String doInBackground(String... url) {
            NasemsUtils.logDebug("ShareMultipleFotoAsync");

            int steps = 0;
            while(steps < 3) {

                if (cancelled == true || NasemsUtils.currentActivity == null || !NasemsUtils.compare(NasemsUtils.currentActivity.getClass().getSimpleName(), "FotoView")) {
                    NasemsUtils.logDebug("ShareMultipleFotoAsync stop");
                    return "";
                }

                NasemsUtils.logDebug("steps = " + steps);

                if (steps == 0) {
                    NasemsUtils.logDebug("loading dialog 0");
                    // showLoadingDialog only posts to the UI thread, so step 1 may start before
                    // the dialog is visible.
                    showLoadingDialog();
                } else if (steps == 1) {
                    File imagesDir = new File(NasemsUtils.currentActivity.getCacheDir(), "images/");
                    imagesDir.mkdirs();

                    for (MyImageView f : files) {

                        // Only views whose hidden flag is set are included.
                        if(f.hidden)
                        {
                            if(cancelled == false && NasemsUtils.currentActivity != null && NasemsUtils.compare(NasemsUtils.currentActivity.getClass().getSimpleName(),"FotoView"))
                            {
                                Bitmap bitmap = decodeCachedBitmap(f.filePrefix, f.fileSuffix, false, false);
                                if (bitmap != null) {

                                    // Names and bitmaps are added together, so index i refers to
                                    // the same photo in both lists.
                                    imageNames.add(f.fileSuffix);
                                    image.add(bitmap);
                                }
                            }
                            else
                            {
                                return "";
                            }
                        }
                    }
                } else if (steps == 2) {
                    if (image != null && image.size() > 0 && cancelled == false) {

                        try {
                            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(NasemsUtils.currentActivity).setType("image/jpeg*");
                            File shareDir = new File(NasemsUtils.currentActivity.getCacheDir(), "images/share/");
                            shareDir.mkdirs();


                            for (int i = 0; i < image.size(); i++) {

                                if (cancelled == true) return "";

                                if(NasemsUtils.currentActivity == null || !NasemsUtils.compare(NasemsUtils.currentActivity.getClass().getSimpleName(),"FotoView"))
                                {
                                    return "";
                                }

                                Bitmap b = image.get(i);
                                // The file is named "image<id>.jpg" in images/share/; sharing the
                                // same id again overwrites it.
                                FileOutputStream out = new FileOutputStream(shareDir + "/image" + imageNames.get(i) + ".jpg");
                                b.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.close();

                                File imageWithPhotos = new File(shareDir + "/image" + imageNames.get(i) + ".jpg");

                                NasemsUtils.logDebug("newFile=" + imageWithPhotos);
                                // The authority must equal the FileProvider authority the app
                                // declares, or getUriForFile throws.
                                Uri urycka = FileProvider.getUriForFile(NasemsUtils.currentActivity, "sms.nasems.fileprovider", imageWithPhotos);
                                builder.addStream(urycka);
                            }

                            Intent shareIntent = builder.getIntent();
                            // The read grant lets the receiving app open the content URIs.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if (cancelled == true) return "";

                            if(NasemsUtils.currentActivity == null || !NasemsUtils.compare(NasemsUtils.currentActivity.getClass().getSimpleName(),"FotoView"))
                            {
                                return "";
                            }

                            NasemsUtils.currentActivity.startActivity(Intent.createChooser(shareIntent, "Vyberte aplikaci"));

                        } catch (Exception e) {
                            NasemsUtils.logDebug("error 12 = " + e.getMessage());
                        }
                    }
                }

                steps++;
            }



            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (loadingDialog != null) {
                loadingDialog.cancel();
                loadingDialog = null;
            }

            // Cleared so that later dialog listeners no longer reach this finished task.
            shareMultiTask = null;
        }
    }

    public static ShareMultipleTask shareMultiTask = null;
    public static void startShareMultiple(List<MyImageView> files)
    {

        shareMultiTask = new ShareMultipleTask();
        shareMultiTask.files = files;
        shareMultiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Writes one bitmap to images/image.jpg, overwriting any earlier one, and offers it through a
     * chooser. It checks currentView again on the worker thread before writing.
     */
    public static class ShareSingleTask extends AsyncTask<String, Void, String> {
        public Bitmap image;
        public boolean cancelled;

        @Override
        public String doInBackground(String... url) {

            if(currentView == null) {
                NasemsUtils.showToast("Chyba");
                return null;
            }
            else if(currentView.enabled != false || currentView.selected != false || currentView.cacheEnabled != false) {
                NasemsUtils.showToast("Fotografie ještě nebyla načtena v plném rozlišení");
                return null;
            }

            if (image != null && cancelled != true) {
                try {
                    File imageDir = new File(NasemsUtils.currentActivity.getCacheDir(), "images");
                    imageDir.mkdirs();
                    FileOutputStream out = new FileOutputStream(imageDir + "/image.jpg");

                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();

                    File imageWithPhotos = new File(imageDir + "/image.jpg");

                    // The same authority rule applies as in ShareMultipleTask.
                    Uri urycka = FileProvider.getUriForFile(NasemsUtils.currentActivity, "sms.nasems.fileprovider", imageWithPhotos);

                    if (urycka != null && cancelled != true) {

                        Intent shareIntent = ShareCompat.IntentBuilder.from(NasemsUtils.currentActivity)
                                .addStream(urycka)
                                .getIntent()
                                .setType("image/jpeg")
                                .setAction(Intent.ACTION_SEND)
                                .setDataAndType(urycka, "image/jpeg")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        NasemsUtils.currentActivity.startActivity(Intent.createChooser(shareIntent, "Vyberte aplikaci"));
                    }

                } catch (Exception e) {
                    NasemsUtils.logDebug("error 13 = " + e.getMessage());
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (loadingDialog != null) {
                loadingDialog.cancel();
                loadingDialog = null;
            }

            shareSingleTask = null;
        }
    }

    public static ShareSingleTask shareSingleTask = null;

    // Sdílet
    public static void shareCurrentImage() {

        // Sharing needs the full image on screen: enabled (thumbnail requested), selected and
        // cacheEnabled must all be false. saveToGallery and ShareSingleTask apply the same test.
        if(currentView == null) {
            NasemsUtils.showToast("Chyba");
            return;
        }
        else if(currentView.enabled != false || currentView.selected != false || currentView.cacheEnabled != false) {
            NasemsUtils.showToast("Fotografie ještě nebyla načtena v plném rozlišení");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(NasemsUtils.currentActivity);
        ProgressBar progressBar = new ProgressBar(NasemsUtils.currentActivity, null, android.R.attr.progressBarStyle);

        Drawable drawable = NasemsUtils.getDrawableById(R.drawable.progressfoto);
            Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
            progressBar.setIndeterminateDrawable(drawable);
            progressBar.getIndeterminateDrawable().setBounds(bounds);

        builder.setView(progressBar);

        loadingDialog = builder.create();
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        loadingDialog.show();

        // Takes the bitmap from the view's drawable, which setImageBitmap set.
        Bitmap bitmap = ((BitmapDrawable) currentView.getDrawable()).getBitmap();

        shareSingleTask = new ShareSingleTask();
        shareSingleTask.image = bitmap;
        // execute() uses the serial executor, so this share waits behind any download round queued
        // there.
        shareSingleTask.execute();
    }

    // Odešle změny oblíbených fotografií na server
    public static void syncFavourites() {

        // With no selected child there is nothing to sync.
        SavedState2 folders = NasemsUtils.selectedChild;
        if(folders == null) return;

        String deleteIds = "";
        String insertIds = "";

        int insertId = 0;
        int deleteId = 0;

        // Walks backwards so removing a report does not skip the next one. sizeKb works as a send
        // marker: only reports at 0 are sent, sending raises it to 1, and reports at 4 or more are
        // removed.
        for (int i = folders.reports.size() - 1; i >= 0; i--) {
            PhotoRecord entry = folders.reports.get(i);
            if (entry.sizeKb < 4) {
                if (entry.sizeKb == 0)
                {
                    String fs = entry.findPhotoId();

                    if (!NasemsUtils.isBlank(fs)) {
                        if (entry.selected) {
                            // One id is created per batch, and only when needed; every report in
                            // the batch stores it in rowId.
                            if (insertId == 0)
                                insertId = NasemsUtils.generateUniqueId();

                            entry.rowId = insertId;
                            // Example: ids "a" and "b" give "a;b;", and the trailing semicolon is
                            // removed below to leave "a;b".
                            insertIds += fs + ";";
                        } else {
                            if (deleteId == 0)
                                deleteId = NasemsUtils.generateUniqueId();

                            entry.rowId = deleteId;
                            deleteIds += fs + ";";
                        }

                        entry.sizeKb++;
                    } else {
                        NasemsUtils.logDebug("neexistující id removed");
                        // A report whose photo id is blank is dropped rather than sent.
                        folders.reports.remove(i);
                    }
                }
            }
            else
            {
                folders.reports.remove(i);
            }
        }

        if(!NasemsUtils.isBlank(insertIds) && insertId > 0)
        {
            if(insertIds.endsWith(";")) insertIds = insertIds.substring(0 , insertIds.length() - 1);

            // Queues "fotogalerie_oblibene_pridat{|}<child>{|}a;b" under the batch id.
            NasemsUtils.queueSimpleRequest("fotogalerie_oblibene_pridat{|}" + NasemsUtils.selectedChild.name + "{|}" +insertIds, insertId);
        }

        if(!NasemsUtils.isBlank(deleteIds) && deleteId > 0)
        {
            if(deleteIds.endsWith(";")) deleteIds = deleteIds.substring(0 , deleteIds.length() - 1);

            NasemsUtils.queueSimpleRequest("fotogalerie_oblibene_odebrat{|}" + NasemsUtils.selectedChild.name + "{|}" +deleteIds, deleteId);
        }
    }

    /**
     * Hides the bar of the first view whose fileSuffix equals fid and lowers activeLoads. A
     * matching view with no bar is skipped and the search goes on. Other screens are left alone.
     */
    public static void markImageLoaded(String fid)
    {
        if(NasemsUtils.currentActivity == null) return;

        String activityName = NasemsUtils.currentActivity.getClass().getSimpleName();

        if (NasemsUtils.compare(activityName, "FotoView"))
        {
            for (MyImageView iv : ((FotoView) NasemsUtils.currentActivity).imageViews) {
                if (iv == null) continue;

                if (NasemsUtils.compare(iv.fileSuffix, fid)) {
                    if (iv.progressBar == null) continue;

                    iv.hideProgressBar(2);
                    activeLoads--;
                    break;
                }
            }
        }
        else if(NasemsUtils.compare(activityName, "Foto"))
        {
            for (MyImageView iv : ((Foto) NasemsUtils.currentActivity).imageViews) {
                if (iv == null) continue;

                if (NasemsUtils.compare(iv.fileSuffix, fid)) {
                    if (iv.progressBar == null) continue;

                    iv.hideProgressBar(3);
                    activeLoads--;
                    break;
                }
            }
        }
    }

    public static boolean showCachedBitmap(MyImageView view, String folderName, String fotoId, boolean thumb, boolean likes) {

        if(view == null) return false;

            String thumbKey = folderName + "-" + fotoId;

            Bitmap myBitmap = decodeBitmap(memoryCache.get(thumbKey));
            if (myBitmap != null) {

                if(view.progressBar != null) {
                    activeLoads--;
                    view.hideProgressBar(9);
                }

                view.setImageBitmap(myBitmap);
                view.cacheEnabled = false;
                view.pending = false;

                if (view.enabled) {
                    view.selected = false;
                } else {
                    view.selected = true;
                }

                updateViewState(view);

                if (thumb == false) return false;

                return true;
            }

            view.cacheEnabled = true;
            view.selected = true;

            if (view.enabled) {
                view.setImageResource(R.drawable.onkd);
            }

            updateViewState(view);

        return false;
    }

    /**
     * Does nothing for thumbnail views. A full-image view gets a loader.ViewAnimator on first use,
     * stored on the view, and R() is called on each update.
     */
    public static void updateViewState(MyImageView view) {
        if (view.enabled == true) return;
        if (view.imageLoader == null) {
            loader.ViewAnimator imageLoader = new loader.ViewAnimator(view);
            imageLoader.R();
            view.imageLoader = imageLoader;
            return;
        }

        view.imageLoader.R();
    }

    public static void LoadImageWithRetry(MyImageView view, String directoryName, String fotoId, boolean thumb, boolean showLoading) {
        // Always passes needRefresh false. showLoading becomes loading, which forces the disk
        // task.
        LoadImageFull(view, directoryName, fotoId, thumb, showLoading, false);
    }

    /**
     * One entry of FotoView.pendingShares. shown means its load has started, and loaded means its
     * full image has arrived.
     */
    public static class FotoItem
    {
        public ImageView imageView;
        public ProgressBar progressBar;
        public MyImageView view;
        public boolean shown;
        public boolean loaded;
        public String fotoId = "";
        public String folderName = "";
    }

    /**
     * Builds a 50 dp spinner on a transparent window on the UI thread and stores it in both
     * loadingDialog and progressDialog. Cancelling or dismissing it sets cancelled on any
     * share-multiple or save task, which stops at its next check.
     */
    public static void showLoadingDialog() {

        NasemsUtils.logDebug("loading dialog 1");

        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                NasemsUtils.logDebug("loading dialog 2");

                AlertDialog.Builder builder = new AlertDialog.Builder(NasemsUtils.currentActivity);
                ProgressBar progressBar = new ProgressBar(NasemsUtils.currentActivity, null, android.R.attr.progressBarStyle);

                Drawable drawable = NasemsUtils.getDrawableById(R.drawable.progressfoto);
                Rect bounds = progressBar.getIndeterminateDrawable().getBounds();
                progressBar.setIndeterminateDrawable(drawable);
                progressBar.getIndeterminateDrawable().setBounds(bounds);


                int size = NasemsUtils.dpToPx(50.0F);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        size,
                        size
                );
                progressBar.setLayoutParams(lp);

                builder.setView(progressBar);



                loadingDialog = builder.create();
                if (loadingDialog.getWindow() != null) {
                    loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (shareMultiTask != null) ((ShareMultipleTask) shareMultiTask).cancelled = true;
                        if (saveTask != null) ((SaveToGalleryTask) saveTask).cancelled = true;
                    }
                });

                loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (shareMultiTask != null) ((ShareMultipleTask) shareMultiTask).cancelled = true;
                        if (saveTask != null) ((SaveToGalleryTask) saveTask).cancelled = true;
                    }
                });

                loadingDialog.show();
                progressDialog = loadingDialog;
            }
        });
    }

    public static void dismissLoadingDialog()
    {
        if(progressDialog != null) {
            // cancel() also fires the cancel and dismiss listeners, which flag the running tasks.
            progressDialog.cancel();
        }

        progressDialog = null;
    }

    /**
     * Toggles the like on currentView's photo. In the "-999" album, dislikedIds tracks the state;
     * in any other album, entity.tags does. Each path updates the back-button icon and likedKeys,
     * then reloads data.
     */
    public static void togleLike(AlbumEntry entity) {

        if(currentView == null || entity == null || NasemsUtils.isBlank(currentView.fileSuffix))
        {
            NasemsUtils.showToast("Chyba");
            return;
        }

        NasemsUtils.logDebug("LikeImage = " + currentView.fileSuffix);

        if (NasemsUtils.compare(entity.id,"-999"))
        {

            if (dislikedIds.contains(currentView.fileSuffix)) {
                // In the "-999" mode toggleEntityLike gets false in both directions; only the
                // icon, dislikedIds and likedKeys change differently.
                PhotoRecord.toggleEntityLike(currentView.fileSuffix, false);

                if (NasemsUtils.backButton != null) NasemsUtils.backButton.setImageResource(R.drawable.likefull2);

                dislikedIds.remove(currentView.fileSuffix);
                NasemsUtils.logDebug("disliked remove");
                // likedKeys is updated with the bare photo id here, the form isLocallyAvailable reads.
                SessionRegistry.likedKeys.add(currentView.fileSuffix);
            } else {
                PhotoRecord.toggleEntityLike(currentView.fileSuffix, false);

                if (NasemsUtils.backButton != null) NasemsUtils.backButton.setImageResource(R.drawable.likeempty2);

                dislikedIds.add(currentView.fileSuffix);
                NasemsUtils.logDebug("disliked add");
                SessionRegistry.likedKeys.remove(currentView.fileSuffix);
            }
        }
        else {

            NasemsUtils.logDebug("fotofs");

            if (!entity.tags.contains(currentView.fileSuffix)) {
                PhotoRecord.toggleEntityLike(currentView.fileSuffix, true);

                if (NasemsUtils.backButton != null) NasemsUtils.backButton.setImageResource(R.drawable.likefull2);

                entity.tags.add(currentView.fileSuffix);
                SessionRegistry.likedKeys.add(currentView.fileSuffix);
            } else {
                PhotoRecord.toggleEntityLike(currentView.fileSuffix, false);

                if (NasemsUtils.backButton != null) NasemsUtils.backButton.setImageResource(R.drawable.likeempty2);

                entity.tags.remove(currentView.fileSuffix);
                NasemsUtils.logDebug("liked remove");
                SessionRegistry.likedKeys.remove(currentView.fileSuffix);
            }
        }

        NasemsUtils.reloadData();
    }

    /**
     * With a folder name, the index is looked up in the primaryItems of the selected child's
     * matching profile. Without one, it is looked up in the entity's photos. It returns "" when
     * the index is out of range or nothing matches.
     */
    public static String getSuffixId(int index, AlbumEntry entity, String folderName) {

        if(!NasemsUtils.isBlank(folderName)) {

            // The first profile that has a matching subtitle and a valid index wins; a match with
            // the index out of range is passed over.
            for (SavedState f : NasemsUtils.selectedChild.profiles) {
                if (NasemsUtils.compare(f.subtitle, folderName) && index >= 0 && index < f.primaryItems.size()) {
                    return f.primaryItems.get(index);
                }
            }

            return "";
        }
        else
        {
            if (entity == null || index < 0 || index >= entity.photos.size())
                return "";

            return entity.getPhotos().get(index);
        }
    }

    public static void saveCurrentToGallery() {

        if(currentView == null)
        {
            NasemsUtils.showToast("Chyba");
            return;
        }

        // The check and the message are done by saveToGallery.
        saveToGallery(currentView, true);
    }

    // Uložit do galerie
     public static void saveToGallery(MyImageView view, boolean showMessage) {

            // The same full-image check as for sharing. Failures are only logged, with no toast.
            if(view.enabled != false || view.selected != false || view.cacheEnabled != false) {
                NasemsUtils.logDebug("image.Thumb=" + view.enabled);
                NasemsUtils.logDebug("image.NeedRefresh=" + view.selected);
                NasemsUtils.logDebug("image.NoImage=" + view.cacheEnabled);

                if (showMessage)
                    NasemsUtils.showToast("Fotografie ještě nebyla načtena v plném rozlišení");

                return;
            }

            Bitmap bitmapa = null;
            try{
              bitmapa = ((BitmapDrawable)view.getDrawable()).getBitmap();
                MediaStore.Images.Media.insertImage(NasemsUtils.currentActivity.getContentResolver(), bitmapa , view.fileSuffix, "");
                if (showMessage) NasemsUtils.showToast("Fotografie uložena do zařízení");
            }catch (Exception e)
            {
                NasemsUtils.logDebug("erorr = " + e.getMessage());
                NasemsUtils.logDebug("Chyba při ukládání souboru");
            }
        }

        /**
         * Builds the set of "<folder>-<id>" keys from every album's thumbnail and photos and every
         * profile's primaryItems, across all SessionRegistry.states. Top-level files whose key is
         * not in the set are deleted. A thumbnail and its full image share one key, so they are
         * kept or removed together.
         */
        public static void removeUnusedCacheFiles(Context context, File cacheDir)
        {
            if(cacheDir == null) return;

            if(!cacheDir.exists()) return;

            NasemsUtils.logDebug("ClearCacheRemoved");

            final File[] files = cacheDir.listFiles();
            if(files == null) return;


            Set<String> liked = new HashSet<>();

            for (SavedState2 folders : SessionRegistry.states) {
                for (AlbumEntry v : folders.records) {
                    if (!NasemsUtils.isBlank(v.thumbnail))
                        liked.add(folders.name + "-" + v.thumbnail);

                    for (String l : v.photos)
                        liked.add(folders.name + "-" + l);
                }

                for (SavedState z : folders.profiles) {
                    for (String l : z.primaryItems)
                        liked.add(folders.name + "-" + l);
                }
            }

            for (File f: files) {
                if(f == null ) continue;

                // Subdirectories such as images/ are not files and are skipped.
                if(!f.isFile()) continue;

                String fs = StripCacheFileSuffix(f.getName());

                if(fs != null) {
                    if (liked.contains(fs) == false) {
                        NasemsUtils.logDebug("smazat = " + fs);
                        f.delete();
                        continue;
                    }
                }
            }
        }

}
