package sms.nasems;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;

import androidx.appcompat.widget.AppCompatImageView;

import loader.ViewAnimator;

public class MyImageView extends AppCompatImageView {

    public int pageIndex=0;
    public String fileSuffix="";
    public String filePrefix="";
    public String caption="";
    public boolean selected;
    public int cornerStyle = 0;
    public float cornerRadius = 0f;
    public boolean hidden;
    public int counter;
    public ViewAnimator imageLoader = null;
    public ProgressBar progressBar;
    public ImageView checkIcon = null;
    public Path clipPath;
    public RectF clipBounds;
    public boolean pending=false;
    public int mode;
    public boolean loaded;
    public boolean enabled;
    public ImageView placeholderView=null;

    public boolean visible;
    public boolean cacheEnabled=true;
    public MyImageView(Context context) {
        this(context, null, 0);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPath();
    }

    public boolean isCached(){

        if(NasemsUtils.isBlank(this.fileSuffix) || NasemsUtils.isBlank(this.filePrefix)) return true;
        File inputFile = new File(NasemsUtils.currentActivity.getCacheDir(), this.filePrefix+"-"+this.fileSuffix + ".dat");
        return inputFile.exists();

    }

    public void fadeOutProgress(){

        if(NasemsUtils.currentActivity==null) return;

        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(progressBar!=null && progressBar.getVisibility()==VISIBLE) {
                    NasemsUtils.logDebug("hide bar");
                    progressBar.setAlpha(1f);
                    progressBar.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });

                }

            }
        });
    }

    public void fadeOutCheck(){

        if(NasemsUtils.currentActivity==null) return;

        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(checkIcon!=null && checkIcon.getVisibility()==VISIBLE) {

                    checkIcon.setAlpha(1f);
                    checkIcon.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            checkIcon.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });
    }

    public void fadeInProgress(){

        if(NasemsUtils.currentActivity==null) return;

        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(checkIcon!=null) checkIcon.setVisibility(INVISIBLE);
                if(progressBar !=null) {
                    progressBar.setVisibility(VISIBLE);
                    progressBar.setAlpha(0f);
                    progressBar.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
                }
            }
        });


    }

    public void fadeInCheck(){
        if(NasemsUtils.currentActivity==null) return;
        NasemsUtils.logDebug("show checkbox");
        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NasemsUtils.logDebug("show checkbox run");
                if(progressBar !=null) progressBar.setVisibility(INVISIBLE);

                if(checkIcon==null) {
                    NasemsUtils.logDebug("show checkbox null");
                    return;
                }


                checkIcon.setVisibility(VISIBLE);
                checkIcon.setAlpha(0f);
                checkIcon.animate().alpha(1f)
                        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);



            }
        });
    }

    public void hideProgressBar(int effect){
        if(progressBar==null) return;

        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressBar!=null) progressBar.setVisibility(GONE);
            }
        });

    }

    public final void initPath(){

        this.clipPath = new Path();

    }

    @Override
    public void onDraw(Canvas canvas) {



        if(cornerStyle>0){

            float[] radArr= new float[8];

            float rad= cornerRadius>0?cornerRadius:NasemsUtils.dpToPx(5f);
            // style 2 rounds only the top corners, style 1 rounds all of them
            if(cornerStyle==2 || cornerStyle==1) radArr = new float[]{rad,rad,rad,rad,0f,0f,0f,0f};
            if(cornerStyle==1) radArr = new float[]{rad,rad,rad,rad,rad,rad,rad,rad};

            this.clipBounds = new RectF(0, 0, getWidth(), getHeight());

            clipPath.addRoundRect(new RectF(0f, 0f, getWidth(), getHeight()), radArr, Path.Direction.CW);

            canvas.clipPath(clipPath);



        }

        super.onDraw(canvas);




    }

    }
