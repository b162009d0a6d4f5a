/*
 * Shows one gallery's photos full screen in a swipeable pager, with overlay controls that appear
 * on page changes and taps and hide again after a delay. onCreate reads the album ID, start
 * position and board ID from intent extras, clears leftover download state in FotoImageCache, and
 * binds shared views held in NasemsUtils. It then calls setupPager, which builds currentGallery
 * from a board profile, a single album, or all albums merged when the album ID is "-999". The
 * adapter reads currentGallery and the static photoCount, so setupPager sets both before attaching
 * it. Back navigation returns to the board or album screen, depending on whether a board ID was
 * given.
 */
package sms.nasems;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.model.AlbumEntry;
import app.model.SavedState;
import app.model.ScreenSlideFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// fullscreen zobrazení fotek z albové i nástěnkové galerie
public class FotoFS extends FragmentActivity {

    // controls
    public View controlsView;


    /**
     * Holds whether the controls are meant to be shown; toggleControls reads it, and only
     * hideControls and showControls change it.
     */
    public boolean controlsVisible;


    public ViewPager pager;
    public FragmentStatePagerAdapter pagerAdapter;

    /**
     * Shared by every instance; setupPager sets it to the current gallery's photo count, and
     * PhotoPagerAdapter.getCount() returns it.
     */
    public static int photoCount = 1;
    /**
     * Holds -1, 0 or 1, set in onPageSelected by comparing the new position with
     * FotoImageCache.lastFotoPos; downloadNeighbour adds it to the last position to pick the photo
     * to fetch next.
     */
    public static int swipeDirection = 0;

    public View frameView;
    /**
     * Created in onCreate and enabled only as its last step, after the pager and buttons are set
     * up.
     */
    public RefreshReceiver loadState;

    // Runnables
    public final Handler hideHandler = new Handler();
    public final Runnable uiHideRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Hides the status and navigation bars; with the sticky immersive flag, an edge swipe
            // shows them only for a moment and keeps the layout stable.
            frameView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            |View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    public final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            controlsView.setVisibility(View.VISIBLE);
        }
    };

    public final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    // při dotyku odloží skrytí ovládacích prvků
    public final View.OnTouchListener delayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each touch restarts the 3-second countdown; returning false lets the touch continue
            // to other handlers.
            scheduleHideControls(3000);
            v.performClick();
            return false;
        }
    };

    public final void scheduleHideControls(int milis) {
        // Removing the pending hide first keeps at most one queued, so repeated calls push the
        // deadline back; a call with 2000 at t=0 and another at t=1500 hide the controls at
        // t=3500.
        hideHandler.removeCallbacks(hideControlsRunnable);
        hideHandler.postDelayed(hideControlsRunnable, milis);
    }

    public final void hideControls() {
        if (frameView != null)
            controlsView.setVisibility(View.INVISIBLE);
        controlsVisible = false;
    }

    @SuppressLint("InlinedApi")
    public void showControls() {
        if (frameView != null)
            controlsView.setVisibility(View.VISIBLE);
        controlsVisible = true;
    }

    public final void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }


    /**
     * A non-blank value selects board mode in setupPager, downloadNeighbour and returnToParent.
     */
    public String nastenkaId="";
    /**
     * An album ID, or "-999" to merge all albums of the selected child.
     */
    public String mainId="";

    /**
     * The start index, taken from the "PhotoOrder" extra; it stays 0 when the extra is missing or
     * not a number, because the parse exception is caught.
     */
    public int photoOrder=0;

    /**
     * Stays null until setupPager finds a source; the adapter's getItem dereferences it.
     */
    public AlbumEntry currentGallery = null;


    // vytvoříme a nastavíme pager, seznam fotek, texty
    public void setupPager()
    {
        boolean bAll = false;
        if (NasemsUtils.isSameNonEmptyText(mainId, "-999")) bAll = true;

        if (!bAll)
        {
            // Board mode takes the profile whose subtitle matches nastenkaId and adds an empty
            // preview for every photo, so previews stays as long as photos for getItem.
            if (!NasemsUtils.isBlank(nastenkaId)) {
                for (SavedState ns : NasemsUtils.selectedChild.profiles) {
                    if (NasemsUtils.isSameNonEmptyText(ns.subtitle,nastenkaId)) {
                        currentGallery = new AlbumEntry();
                        currentGallery.reversed = true;
                        for (String s : ns.primaryItems) {
                            currentGallery.photos.add(s);
                            currentGallery.previews.add("");
                        }
                        currentGallery.id = nastenkaId;
                        currentGallery.name = NasemsUtils.selectedChild.name;
                        break;
                    }
                }

                // When no profile matches, setupPager returns before any adapter is attached,
                // which leaves the pager empty.
                if (currentGallery == null)
                    return;
            }
            else
            {
                if (mainId.isEmpty())
                    return;
                currentGallery = null;
                // With no matching album ID, currentGallery stays null and the check after the
                // branches returns.
                for (AlbumEntry ent : NasemsUtils.selectedChild.records)
                {
                    if (NasemsUtils.isSameNonEmptyText(ent.id,mainId))
                    {
                        currentGallery = ent;
                        break;
                    }
                }
            }
        }
        else
        {
            currentGallery = new AlbumEntry();
            currentGallery.name = NasemsUtils.selectedChild.name;
            currentGallery.id = "-999";
            List<AlbumEntry> albums = new ArrayList<>();
            albums.addAll(NasemsUtils.selectedChild.records);
            try {
                // Sorts by getLatestDate, ascending when counterK is 1 and descending otherwise;
                // an exception during the sort is caught and the merge goes on.
                Collections.sort(albums, new Comparator<AlbumEntry>() {
                    @Override
                    public int compare(AlbumEntry o1, AlbumEntry o2) {
                        if (NasemsUtils.counterK == 1)
                        {
                            return o1.getLatestDate().compareTo(o2.getLatestDate());
                        }
                        else
                        {
                            return o2.getLatestDate().compareTo(o1.getLatestDate());
                        }
                    }
                });
            }
            catch (Exception e)
            {
            }

            for (AlbumEntry ent: albums)
            {
                List<String> a = new ArrayList<>();
                List<String> b = new ArrayList<>();

                // Photos in merged mode come from each album's tags; each tag takes the preview at
                // the index of its first match in photos, and the size check pads with "" when
                // none matches. For tags [x, y], photos [y] and previews [p], this gives a = [x,
                // y] and b = ["", p].
                for (String str: ent.tags){
                    a.add(str);
                    for (int i = 0; i < ent.photos.size(); i++)
                    {
                        String id = ent.photos.get(i);
                        if (NasemsUtils.isSameNonEmptyText(str,id))
                        {
                            b.add(ent.previews.get(i));
                            break;
                        }
                    }
                    if (b.size() < a.size())
                        b.add("");
                }
                // When photoSortOrder is 0, the photos within each album are reversed. The order of
                // the albums themselves is kept.
                if (NasemsUtils.photoSortOrder == 0)
                {
                    Collections.reverse(a);
                    Collections.reverse(b);
                }
                currentGallery.photos.addAll(a);
                currentGallery.previews.addAll(b);
            }

        }
        if (currentGallery == null)
            return;

        // downloadNeighbour looks up the album by this value.
        NasemsUtils.lastTitle = mainId;
        // Set before the adapter is created, because getCount returns this static value.
        photoCount = currentGallery.photos.size();

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager.setAdapter((PhotoPagerAdapter) pagerAdapter);
        // binduj callback změněna stránky
        ViewPager.SimpleOnPageChangeListener pcl = new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);



                // instantiateItem returns the fragment the adapter already holds for this
                // position, or creates one through getItem.
                ScreenSlideFragment f = (ScreenSlideFragment) pagerAdapter.instantiateItem(pager, position);
                swipeDirection = 0;
                // Going from position 4 to 5 gives 1, from 5 to 4 gives -1, and the same position
                // gives 0.
                if (position < FotoImageCache.lastFotoPos)
                    swipeDirection = -1;
                else if (position >  FotoImageCache.lastFotoPos)
                    swipeDirection = 1;

                FotoImageCache.lastFotoPos = position;
                FotoImageCache.lastNastenkaPos = position;

                if (f != null)
                {
                    // Board photos are always shown in high quality, here and in getItem.
                    if (!NasemsUtils.isBlank(nastenkaId))
                        f.highQuality = true;

                    FotoImageCache.currentView = f.imageView;
                    if (FotoImageCache.currentView != null)
                        FotoImageCache.currentView.pageIndex = 0;
                    showControls();
                    // A page change shows the controls and hides them again after 2 seconds.
                    scheduleHideControls(2000);

                    f.refreshSlide(swipeDirection);
                }
            }
        };

        // The preview text of the start photo is shown as a caption; in board mode every preview
        // is "", so the caption is hidden.
        String s = "";

        if (photoOrder < currentGallery.previews.size())
            s = currentGallery.getPreviews().get(photoOrder);

        if (photoOrder < currentGallery.photos.size() && FotoImageCache.isLocallyAvailable(mainId,currentGallery.getPhotos().get(photoOrder)))
            NasemsUtils.backButton.setImageResource(R.drawable.likefull2);
        else
            NasemsUtils.backButton.setImageResource(R.drawable.likeempty2);

        if (!s.isEmpty()) {
            // The caption gets 3 lines while attemptCount is below 3, otherwise 2.
            if (NasemsUtils.attemptCount < 3)
                NasemsUtils.statusView.setMaxLines(3);
            else
                NasemsUtils.statusView.setMaxLines(2);

            NasemsUtils.statusView.setText(s);
            NasemsUtils.statusView.setVisibility(View.VISIBLE);
            final String message = s;
            NasemsUtils.statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full text opens in a dialog only when the caption is cut off.
                    if (NasemsUtils.isEllipsized(NasemsUtils.statusView))
                    new AlertDialog.Builder(NasemsUtils.currentActivity)
                            .setMessage(message)
                            .setPositiveButton("OK",null)
                            .show();
                }
            });
        }
        else
        {
            NasemsUtils.statusView.setVisibility(View.INVISIBLE);
        }

        pager.setOnPageChangeListener(pcl);
        pager.setCurrentItem(photoOrder);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_foto_fs);
        // Clears any pause left by an earlier onPause so downloads run again.
        FotoImageCache.downloadPaused = false;
        NasemsUtils.currentActivity = this;

        // setupPager reads NasemsUtils.selectedChild, so the state is reloaded first.
        NasemsUtils.reloadState();

        // lastNastenkaPos stays -1 unless the PhotoOrder extra parses; lastFotoPos is set to
        // photoOrder further down.
        FotoImageCache.lastFotoPos = FotoImageCache.lastNastenkaPos = -1;

        if (!NasemsUtils.isNetworkAvailable())
            NasemsUtils.showToast("Nejste připojeni k internetu");

        // This drops queued downloads and cancels a running task left from an earlier screen
        // before new ones start. The photo opened becomes the current view, whatever tile the
        // like mode left there.
        FotoImageCache.currentView = null;
        FotoImageCache.downloadBuffer.clear();

        if (FotoImageCache.fotoDataTask != null)
        {
            FotoImageCache.fotoDataTask.cancel(true);
            FotoImageCache.fotoDataTask = null;
            FotoImageCache.downloadRunning = false;
        }

        loadState = new RefreshReceiver();
        // získat z intentu ID galerie a fotky z ní
        try {
            // A missing extra leaves the field null.
            mainId = getIntent().getStringExtra("MainID");

        } catch (Exception e) {
        }


        try {
            photoOrder = Integer.parseInt(getIntent().getStringExtra("PhotoOrder"));
            FotoImageCache.lastNastenkaPos = photoOrder;
            NasemsUtils.logDebug("FotoOrder intent =" + photoOrder);
        } catch (Exception e) {

        }

        try {
            nastenkaId = getIntent().getStringExtra("NastenkaID");
        } catch (Exception e) {
        }

        // With lastFotoPos equal to the start index, selecting the start page gives swipeDirection
        // 0.
        FotoImageCache.lastFotoPos = photoOrder;

        controlsVisible = true;
        controlsView = findViewById(R.id.fullscreen_content_controls);
        frameView = findViewById(R.id.fotofsframe);
        // A tap on the frame toggles the controls; returning false lets the touch go on to other
        // handlers.
        frameView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                FotoFS.super.onTouchEvent(event);

                toggleControls();

                v.performClick();

                return false;
            }
        });

        // setupPager writes to statusView and backButton, so these shared views are assigned
        // before it runs.
        NasemsUtils.statusView = findViewById(R.id.textView18);

        NasemsUtils.contentView = findViewById(R.id.textView20);
        NasemsUtils.backButton = findViewById(R.id.textView23);
        NasemsUtils.contentView2 = findViewById(R.id.textView21);
        NasemsUtils.styleTextWithColor(NasemsUtils.statusView,"#ffffff");


        pager = (ViewPager) findViewById(R.id.pager);
        // Needs pager and the shared views assigned above.
        setupPager();

        NasemsUtils.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                FotoImageCache.shareCurrentImage();
            }
        });

        // The like button is hidden in board mode or when no gallery was found; otherwise its icon
        // shows whether the start photo is locally available under the gallery ID.
        if (!NasemsUtils.isBlank(nastenkaId)||currentGallery == null)
        {
            NasemsUtils.backButton.setVisibility(View.GONE);
        }
        else
        {
            if (photoOrder < currentGallery.photos.size() && FotoImageCache.isLocallyAvailable(currentGallery.id,currentGallery.getPhotos().get(photoOrder)))
                NasemsUtils.backButton.setImageResource(R.drawable.likefull2);
            else
                NasemsUtils.backButton.setImageResource(R.drawable.likeempty2);

            NasemsUtils.backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FotoImageCache.togleLike(currentGallery);
                }
            });
        }

        NasemsUtils.contentView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // vybrat a stáhnout do galerie
                FotoImageCache.saveCurrentToGallery();
            }
        });

        loadState.enabled = true;
    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Starts the first 2-second countdown once the activity has finished creating.
        scheduleHideControls(2000);
    }


    @Override
    public void onBackPressed() {
        returnToParent();
    }

    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy fotofs");
        // Called with 0 from both onPause and onDestroy.
        NasemsUtils.startUpload(0);
        NasemsUtils.isMenuOpen = false;
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        NasemsUtils.startUpload(0);
        NasemsUtils.logDebug("on pause fotofs");

        // Stays true while the activity is in the background; onResume clears it.
        FotoImageCache.downloadPaused = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        FotoImageCache.downloadPaused = false;

    }

    // stáhnout vedlejší fotku na základě swipeDirection
    public void downloadNeighbour()
    {
        // enqueueDownload next photo in given direction
        NasemsUtils.logDebug("DownloadNextDirection");


        AlbumEntry cur = null;
        // Finds the album whose ID matches lastTitle; in board or merged mode cur stays null
        // unless an album ID matches.
        for (AlbumEntry ent: NasemsUtils.selectedChild.records)
        {
            if (NasemsUtils.isSameNonEmptyText(ent.id,NasemsUtils.lastTitle))
            {
                cur = ent;
                break;
            }
        }

        // The target index is the last position plus the swipe direction; from position 0 with
        // direction -1 it is -1 and nothing is fetched.
        if (swipeDirection + FotoImageCache.lastNastenkaPos >= 0)
        {
            String f = FotoImageCache.getSuffixId(swipeDirection + FotoImageCache.lastNastenkaPos,cur,nastenkaId);
            if (!NasemsUtils.isBlank(f))
                FotoImageCache.DownloadImageIfMissing(f,NasemsUtils.selectedChild.name,false,!NasemsUtils.isBlank(nastenkaId));
        }
    }

    /**
     * Serves one fragment per photo index; getCount returns photoCount, and
     * FragmentStatePagerAdapter removes off-screen fragments and keeps only their saved state.
     */
    public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return photoCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Indexes photos and previews by the same position, so previews needs at least as many
            // entries as photos.
            ScreenSlideFragment frag = ScreenSlideFragment.newInstance(currentGallery.getPhotos().get(position), NasemsUtils.selectedChild.name,position,currentGallery.getPreviews().get(position));
            if (!NasemsUtils.isBlank(nastenkaId))
                frag.highQuality = true;
            return frag;
        }
    }


    public void returnToParent()
    {
        Intent intent;

        // The shared views are set to null so later code finds null instead of this finishing
        // activity's views.
        NasemsUtils.statusView = null;
        NasemsUtils.contentView = null;
        NasemsUtils.contentView2 = null;
        NasemsUtils.backButton = null;

        // A board ID leads back to Nastenka, otherwise to FotoView with the album ID; finish then
        // removes this activity.
        if (!NasemsUtils.isBlank(nastenkaId)) {
            intent = new Intent(getApplicationContext(), Nastenka.class);
            intent.putExtra("NastenkaID", nastenkaId);
        }
        else {
            intent = new Intent(getApplicationContext(), FotoView.class);
            intent.putExtra("GalleryID",mainId);
        }
        NasemsUtils.clearViews();

        startActivity(intent);

        finish();

    }


}
