/*
 * Shows one image page inside the FotoFS activity. newInstance stores the image URL, thumbnail
 * URL, a position number and a caption in the arguments. onCreate reads them back, and
 * onCreateView binds them onto the page's MyImageView and posts the first image load. refreshSlide
 * later reloads the selected page and updates the like button and caption view shared through
 * NasemsUtils. Pages also write FotoImageCache's static lastFotoId and currentView, so that state
 * is shared across all pages.
 */
package app.model;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import sms.nasems.FotoFS;
import sms.nasems.FotoImageCache;
import sms.nasems.MyImageView;
import sms.nasems.NasemsUtils;
import sms.nasems.R;

public class ScreenSlideFragment extends Fragment {

    public int pageIndex=0;
    public int position;
    public int initialPosition;
    public String imageUrl;
    public String thumbUrl;
    public String caption;
    public MyImageView imageView = null;

    public boolean highQuality;

    public SlideListener listener;

    /**
     * The values are stored under the keys param1 to param4, which onCreate reads, so both places
     * must change together. Arguments survive the fragment being recreated, unlike plain fields.
     */
    public static ScreenSlideFragment newInstance(String param1, String param2,int param3,String param4) {
        ScreenSlideFragment fragment = new ScreenSlideFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        args.putInt("param3", param3);
        args.putString("param4", param4);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reloads the full image only when this page's view is selected. It then sets the like icon by
     * whether the image is cached locally, and shows or hides the caption. It does nothing until
     * onCreateView has set imageView.
     */
    public void refreshSlide(int pageIndex1){
        pageIndex=pageIndex1;

        NasemsUtils.logDebug("CHECK REFRESH SCREEN SLIDE FRAFMENT ");
        if(imageView!=null) {
            imageView.pageIndex=0;

            // Records this page's image key as the last requested one in the cache's shared state
            // before loading.
            String key=FotoImageCache.lastFotoId= imageView.fileSuffix;

                if(imageView.selected)
                FotoImageCache.LoadImageFull(imageView, imageView.filePrefix, key, false, true,highQuality);
                else
                    NasemsUtils.logDebug("!needrefresh");
        // Any exception while updating the shared views is swallowed, for example when backButton
        // is still null, so a refresh never throws.
        try {

        if (FotoImageCache.isLocallyAvailable("", imageView.fileSuffix)) {
            NasemsUtils.backButton.setImageResource(R.drawable.likefull2);
        } else {
            NasemsUtils.backButton.setImageResource(R.drawable.likeempty2);
        }

        if(NasemsUtils.statusView!=null){
            if(!imageView.caption.isEmpty()){

                if(NasemsUtils.attemptCount<3)
                    NasemsUtils.statusView.setMaxLines(3);
                else
                    NasemsUtils.statusView.setMaxLines(2);

                NasemsUtils.statusView.setVisibility(View.VISIBLE);
                NasemsUtils.statusView.setText(imageView.caption);
                NasemsUtils.statusView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // show the full caption when the text view cuts it off
                        if(NasemsUtils.isEllipsized(NasemsUtils.statusView))
                        new AlertDialog.Builder(NasemsUtils.currentActivity)
                        .setMessage(imageView.caption)
                        .setPositiveButton("OK", null)
                        .show();
                    }
                });
            }else{
                // INVISIBLE rather than GONE keeps the caption's space in the layout.
                NasemsUtils.statusView.setVisibility(View.INVISIBLE);
            }
        }

        }catch (Exception e){}
        }

    }


    /**
     * The fragment framework needs an empty public constructor to recreate the fragment.
     */
    public ScreenSlideFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener so the detached fragment keeps no reference to it.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are missing only when the fragment was built without newInstance. The strings
        // then stay null and position stays 0.
        if (getArguments() != null) {
            imageUrl = getArguments().getString("param1");
            thumbUrl = getArguments().getString("param2");
            position = getArguments().getInt("param3");
            caption = getArguments().getString("param4");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NasemsUtils.logDebug("screen slide create");

        final String url = imageUrl;
        final String thumb = thumbUrl;
        // Keeps the position as it was passed. It is handed to the image view as its mode.
        initialPosition=position;
        final String desc = caption;
        final ViewGroup slide = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
        final MyImageView slideImage = slide.findViewById(R.id.imageView2);
        imageView = slideImage;
        // The pager covers FotoFS's frame, so a tap on the photo, which its zoom attacher hands on
        // as the photo's click, toggles the controls.
        slideImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FotoFS) getActivity()).toggleControls();
            }
        });
        // Marks the view as selected so that refreshSlide will load its full image.
        imageView.selected=true;


        imageView.progressBar = (ProgressBar) slide.findViewById(R.id.progressBar2);
        Drawable indeterminateDrawable;
        indeterminateDrawable= NasemsUtils.getDrawableById(R.drawable.progressfoto);

        // Copies the old spinner drawable's bounds onto its replacement, so the new drawable draws
        // at the same size.
        Rect bounds = imageView.progressBar.getIndeterminateDrawable().getBounds();
        imageView.progressBar.setIndeterminateDrawable(indeterminateDrawable);
        imageView.progressBar.getIndeterminateDrawable().setBounds(bounds);


        // The cache and refreshSlide read these keys back from the view later: fileSuffix is used
        // as the image key, and filePrefix as the thumbnail.
        imageView.fileSuffix=url;
        imageView.filePrefix=thumb;
        imageView.mode=initialPosition;
        imageView.caption=desc;

        // Only the first page created becomes currentView. Later pages leave it as it is.
        if(FotoImageCache.currentView==null)
            FotoImageCache.currentView=imageView;

        NasemsUtils.logDebug("create slide load = " + url);
        // Posting the load defers it until after onCreateView has returned the inflated page.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (slideImage == null) {
                    return;
                }
                // A page that is both off screen and not cached gets the load with the last
                // argument false. Otherwise the page is recorded as lastFotoId and the last
                // argument is true. Example: a visible page, or a cached page off screen, takes
                // the second branch.
                if (!NasemsUtils.isVisibleOnScreen(slideImage)&&!slideImage.isCached()) {
                    FotoImageCache.LoadImageExecute(slideImage, thumb, url, false, true, highQuality,false);
                } else {
                   String key=FotoImageCache.lastFotoId=url;
                    FotoImageCache.LoadImageExecute(slideImage, thumb, key, false, true, highQuality, true);
                }
            }
        });

        return slide;
    }


    /**
     * An empty callback type. The listener field holds one, but the type declares no methods.
     */
    public interface SlideListener {

    }
}
