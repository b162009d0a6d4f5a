/*
 * Listens for tab changes on one TabHost and slides the outgoing and incoming tab content
 * sideways. Moving to a higher tab index moves content to the left, and moving to a lower or equal
 * index moves it to the right. Between calls it remembers the last tab's index and view, and each
 * change builds new 240 ms accelerating translations through configureAnimation.
 */
package app.model;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

public class TabSwitchAnimator implements TabHost.OnTabChangeListener {
    /**
     * The constructor does not set this, so the first change compares against 0.
     */
    public int       previousTab;
    public TabHost   tabHost;
    public View      previousView;

    public TabSwitchAnimator( TabHost tabHost ) {
        this.tabHost = tabHost;
        previousView = tabHost.getCurrentView();
    };

    /**
     * Values are fractions of the parent's width: -1.0 to 0.0 starts one full width to the left
     * and ends in place.
     */
    public final Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation( Animation.RELATIVE_TO_PARENT
        		, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        		, Animation.RELATIVE_TO_PARENT, 0.0f );

        return configureAnimation( inFromLeft );
    }

    public final Animation inFromRightAnimation() {
        Animation inFromRight = new TranslateAnimation( Animation.RELATIVE_TO_PARENT
        		, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        		, Animation.RELATIVE_TO_PARENT, 0.0f );

        return configureAnimation( inFromRight );
    }

    public final Animation outToLeftAnimation() {
        Animation outToLeft = new TranslateAnimation( Animation.RELATIVE_TO_PARENT
        		, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT
        		, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f );

        return configureAnimation( outToLeft );
    }

    public final Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation( Animation.RELATIVE_TO_PARENT
        		, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT
        		, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f );

        return configureAnimation( outtoRight );
    }

    public final Animation configureAnimation( Animation animation ) {
        // Every slide lasts 240 ms and speeds up as it goes.
        animation.setDuration( 240 );
        animation.setInterpolator( new AccelerateInterpolator());
        return animation;
    }

    @Override
    public void onTabChanged( String tabId ) {
        View newView = tabHost.getCurrentView();

        // A change to the same index takes the else branch and slides to the right.
        if ( tabHost.getCurrentTab() > previousTab ) {
            previousView.setAnimation( outToLeftAnimation());
            newView.setAnimation( inFromRightAnimation());
        } else {
            previousView.setAnimation( outToRightAnimation());
            newView.setAnimation( inFromLeftAnimation());
        }
        // Kept for the next call, which needs the view now on screen as the outgoing one.
        previousView = newView;
        previousTab = tabHost.getCurrentTab();
    }
}
