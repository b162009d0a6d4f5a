/*
 * Turns raw touches on a view into tap and four-direction swipe callbacks. onTouch hands each
 * event to a GestureDetector whose inner listener classifies flings by their dominant axis. The
 * listener then calls one of the empty hook methods, which subclasses override.
 */
package app.model;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import sms.nasems.NasemsUtils;

public class SwipeListener implements View.OnTouchListener{

    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes onTouch consume the down event, so the view keeps receiving the
            // rest of the gesture.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	
        	onTap();
        	
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            
        	// If either event is null, the fling is ignored and returns false, so the touch stays
        	// unconsumed.
        	if (e1 == null || e2 == null){
        		
                if (e1 == null) NasemsUtils.logDebug("e1 == null");
                if (e2 == null) NasemsUtils.logDebug("e2 == null");
        		
        		
        		try{

                    e2.getX();
                    e1.getX();
                    e2.getY();
                    e1.getY();
        			
        		}
        		catch (Exception e){}
        		
        		
        		return false;
        	}
        	
        	float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            // The dominant axis wins. Both distance and velocity must exceed 100 (px and px/s).
            // Example: dx=30, dy=150, vy=400 calls onSwipeDown.
            if (Math.abs(distanceY) > Math.abs(distanceX) && Math.abs(distanceY) > 100 && Math.abs(velocityY) > 100) {
            	
                if (distanceY > 0)
                	onSwipeDown();
                else
                	onSwipeUp();
                
                return true;
            }
            else if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 100 && Math.abs(velocityX) > 100) {
            	
                if (distanceX > 0)
                	onSwipeRight();
                else
                	onSwipeLeft();
               
                return true;
            }
            
            // Neither axis passed its thresholds, so the event is left unconsumed.
            return false;
        }
        
      

       

        
    }

    public final GestureDetector detector;

    public SwipeListener (Context context){
    	
        detector = new GestureDetector(context, new GestureListener());
    }
    
    /**
     * Empty hooks for subclasses. Each recognised swipe calls exactly one of these four, and each
     * single tap calls onTap.
     */
    public void onSwipeDown(){};
	
	public void onSwipeUp(){}; 
	
	public void onSwipeLeft(){}; 
	
	public void onSwipeRight(){};
	
	public void onTap(){};
    

    @Override
    public boolean onTouch(View view, MotionEvent event) {
    	
        return detector.onTouchEvent(event);
    }
}
