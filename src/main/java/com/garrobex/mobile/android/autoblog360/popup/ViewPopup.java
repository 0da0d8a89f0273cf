/*
 * Shows a caller-supplied PopupWindow just below an anchor view, aligned to the right edge of the
 * screen, and keeps an arrow image under the anchor. show() registers this object as the window's
 * dismiss listener and outside-touch interceptor, then calls positionPopup(), which can call
 * adjustSize() to resize the content holder and move the arrow. Each notification casts the
 * supplied window to IPopupFragmentCallbacks, so the window must implement that interface.
 * "Displaying" and "displayed" come before and after positioning, "hiding" comes before a dismiss,
 * and "hidden" comes from onDismiss() before the caller's listener runs. DropDownAnim is a nested
 * Animation that grows or shrinks a view's height.
 */
package com.garrobex.mobile.android.autoblog360.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.android.autoblog360.R;

public class ViewPopup implements PopupWindow.OnDismissListener
    {
	    protected Context   		  		mContext;
	    protected View      		  		mRootView;
	    protected PopupWindow              	mWindow;
	    protected WindowManager          	mWindowManager;
	    /**
	     * Never read or written here apart from its initial null; the window's background is set
	     * directly in show().
	     */
	    protected Drawable              	mBackground = null;

	    private OnPopupDismissListener      onPopupDismissListener;
	    private Display     		      	display;
	    
	    /**
	     * Taken from the content view in show(); positionPopup() and adjustSize() read its layout
	     * params as MarginLayoutParams.
	     */
	    private ImageView              	mArrowUp;
		/**
		 * Anchor from the last show() call; positionPopup() does nothing while it is null.
		 */
		private View                	  	mClickedAnchor;
	    private TextView 					mPopupHeader;

        private static final String 		TAG = "ViewPopup";
	                    
	    public ViewPopup(Context context, Display currentDisplay)
	    {
	        mContext = context;
	        
	        display = currentDisplay;
	        
	        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    }

	    
	    /**
	     * A null window throws before any field changes. The window's content view must contain
	     * R.id.arrow_up, and for resizing also R.id.popup_content_holder. width and height go
	     * unchanged to positionPopup(). dismissListener must be non-null, because onDismiss()
	     * calls it without a check.
	     */
	    public void show(View anchor, String popupHeader, PopupWindow contentPopupWnd, OnPopupDismissListener dismissListener, int width, int height, boolean doAnimation)
	    {
	        if(contentPopupWnd == null)
	        {
	        	throw new IllegalStateException("setContentView was not called with a view to display.");
	        }
		      
	        mWindow = contentPopupWnd;
	        
	        mWindow.setOnDismissListener(this);
	        mWindow.setTouchInterceptor(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                // An outside touch sends the hiding notification and then dismisses, which in
	                // turn triggers onDismiss(). Returning true consumes the touch, and any other
	                // event returns false so the window handles it as usual.
	                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
	                  	notifyPopupFragmentHiding();
	                  	mWindow.dismiss();

	                    return true;
	                }
	                return false;
	            }
	        });
	        
	        mRootView = mWindow.getContentView();

		    mClickedAnchor = anchor;
		    
	        onPopupDismissListener = dismissListener;
	    	
	        // The content wraps its children, and the window below does the same, so the visible
	        // size comes from the content holder that adjustSize() sets.
	        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        
		    mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		    
		    mWindow.setBackgroundDrawable(new BitmapDrawable());
		    
		    mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		    mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	        mWindow.setTouchable(true);
	        mWindow.setFocusable(true);
	        mWindow.setOutsideTouchable(true);	
	        	        
	        if(mPopupHeader != null)
	        {
	        	mPopupHeader.setText(popupHeader);
	        }
    
	        //Notify PopupFragments that they're being displayed
        	notifyPopupFragmentDisplaying();
	        
        	// Positioning sits between the two notifications, so receivers see "displaying" before
        	// the window is on screen and "displayed" after it.
        	positionPopup(width, height, doAnimation);
	        
	        //Notify PopupFragments that they've been displayed
        	notifyPopupFragmentDisplayed();
	    }

	    
	    /**
	     * The window's left edge is the display width minus w, clamped to 0 when w is wider than
	     * the screen, and its top is the anchor's bottom edge on screen. For example, with a
	     * display 1080 wide and w 400, xPos is 680. With the anchor at x 900 and 160 wide, the
	     * arrow offset is 20, so leftMargin is 900 - 680 + 20 = 240.
	     */
	    public void positionPopup(int w, int h, boolean doAnimation)
	    {
	    	int[] location = new int[2];
	    	
	        if(mClickedAnchor != null)
	        {
	            mClickedAnchor.getLocationOnScreen(location);

	            int width = display.getWidth();
	            
	            int xPos = 0;

	            if(width < w)
	            {
	                xPos = 0;
	            }
	            else
	            {
	                xPos = width - w;
	            }
	            
	            int yPos = location[1] + mClickedAnchor.getHeight();
	            
		        mWindow.showAtLocation(mClickedAnchor, Gravity.NO_GRAVITY, xPos, yPos);
		        
		        // Passes false so that w and h are used as raw pixels, not scaled by density.
		        if(doAnimation)
		        {
		            adjustSize(w, h, false);   
		        }
		        
		        //Adjust arrow
		        ViewGroup.MarginLayoutParams par = (ViewGroup.MarginLayoutParams) mArrowUp.getLayoutParams(); 
		        
		        //Bring the arrow underneath the button
		        int arrowOffset = (int) (mClickedAnchor.getWidth() * 0.125);
		        
		        // Converts the anchor's screen x into a position relative to the popup's left
		        // edge, then shifts it an eighth of the anchor's width inward.
		        par.leftMargin = (location[0] - xPos) + arrowOffset;
		       
	        }  
	    }
	    

		/**
		 * Runs on every dismissal, whether from an outside touch or from dismissPopup(), so
		 * "hidden" and the caller's callback fire each time.
		 */
		@Override
		public void onDismiss() 
	    {
	        //Notify PopupFragments that they've been hidden
	        notifyPopupFragmentHidden();

	        onPopupDismissListener.onPopupDismiss();
		}
	    
	    
		/**
		 * Does nothing when show() was never called or the window is already hidden, so "hiding"
		 * is sent only for a real dismissal.
		 */
		public void dismissPopup() 
	    {
	        //Notify PopupFragments that they're being hidden
	    	if(mWindow != null && mWindow.isShowing())
	    	{
	    		notifyPopupFragmentHiding();
		        mWindow.dismiss();
	    	}
		}
		
		
		/**
		 * Each notify method passes null as its argument.
		 */
		private void notifyPopupFragmentDisplaying() 
    	{
			((IPopupFragmentCallbacks)mWindow).onPopupFragmentDisplaying(null);
    	}

    	
		private void notifyPopupFragmentHiding() 
    	{
			((IPopupFragmentCallbacks)mWindow).onPopupFragmentHiding(null);
    	}

    	
    	private void notifyPopupFragmentDisplayed() 
    	{
    		((IPopupFragmentCallbacks)mWindow).onPopupFragmentDisplayed(null);
    	}

    	
    	private void notifyPopupFragmentHidden() 
    	{
    		((IPopupFragmentCallbacks)mWindow).onPopupFragmentHidden(null);
    	}

    	
    	/**
    	 * Returns true only for a non-null fragment whose class implements
    	 * IPopupFragmentCallbacks, and false otherwise.
    	 */
    	private boolean checkIfPopupFragmentWantsCallbacks(Fragment popupFragment)
    	{
    		boolean wants = false;
    		
    	    if(popupFragment != null  && popupFragment instanceof IPopupFragmentCallbacks)
    	    {
    		    wants = IPopupFragmentCallbacks.class.isAssignableFrom(popupFragment.getClass());
    	    }

    	    return wants;
    	}  
    	
    	
	    /**
	     * Each frame sets the view's layout height in proportion to the interpolated time. When
	     * down is true the height grows from 0 to targetHeight, otherwise it shrinks from
	     * targetHeight to 0. For example, with targetHeight 300 at time 0.5 the height is 150
	     * either way.
	     */
	    public class DropDownAnim extends Animation
	    {
	        int targetHeight;
	        View view;
	        boolean down;

	        public DropDownAnim(View view, int targetHeight, boolean down)
	        {
	            this.view = view;
	            
	            this.targetHeight = targetHeight;
	            	
	            this.down = down;
	        }

	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t)
	        {
	            int newHeight;
	            
	            if (down)
	            {
	                newHeight = (int) (targetHeight * interpolatedTime);
	            }
	            else 
	            {
	                newHeight = (int) (targetHeight * (1 - interpolatedTime));
	            }

	            view.getLayoutParams().height = newHeight;
	            view.requestLayout();
	        }

	        @Override
	        public void initialize(int width, int height, int parentWidth, int parentHeight)
	        {
	            super.initialize(width, height, parentWidth, parentHeight);
	        }

	        /**
	         * Returning true tells the animation framework that the view's bounds change during
	         * the animation.
	         */
	        @Override
	        public boolean willChangeBounds()
	        {
	            return true;
	        }
	    }
	    
	    
	    /**
	     * With respectDensity set, width and height are multiplied by the screen density, so 200
	     * at density 2 becomes 400 pixels; otherwise they are used as pixels.
	     */
	    public void adjustSize(int width, int height, boolean respectDensity)
	    {
	    	float scale = mContext.getResources().getDisplayMetrics().density;

	    	
	    	RelativeLayout holder = (RelativeLayout) mRootView.findViewById(R.id.popup_content_holder);
	        
	        ViewGroup.LayoutParams par = holder.getLayoutParams();
	        
	        int denHeight = (int) (height * scale);
	        int denWidth = (int)  (width * scale);
	                
	        if(!respectDensity)
	        {
		        denHeight = height;
		        denWidth = width;    	
	        }     
	        
	        //We change margin in case width is now bigger or smaller
	        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) mArrowUp.getLayoutParams(); 
	        
	        // Compares against the holder's current width before overwriting it. Growing from 300
	        // to 400 adds 60% of the 100 difference, so the margin gains 60. Shrinking from 300 to
	        // 250 sets the margin to 50. If the width is still WRAP_CONTENT (-2), any non-negative
	        // width counts as bigger.
	        if(denWidth > par.width)
	        {
	        	int diff =  (denWidth - par.width);
	        	
	        	param.leftMargin = param.leftMargin + (int)(diff*.60);
	        }
	        else if(denWidth < par.width)
	        {
	        	param.leftMargin = par.width - denWidth;
	        }
	           	

	        // The new size is assigned only after the arrow margin step, because that step needs
	        // the old width.
	        par.height = denHeight;
	        par.width = denWidth;
	        
	        holder.setLayoutParams(par);
	    }
	    
	    
	    /**
	     * Callback interface used by list popup to notify owner that it is dismissing. 
	     */
	    public interface OnPopupDismissListener 
	    {
	    	/**
	    	 * Called when the popup is dismissed. 
	    	 */
	    	public void onPopupDismiss( );
	    }
	    
	 }
