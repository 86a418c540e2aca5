/*
 * Wraps an ad's WebView and a small close button in one RelativeLayout that is inserted into the
 * host activity's content view. The constructor runs init, which builds the web view, the close
 * button and an AdLoader bound to this view. setLayout must come later: it reads the layout
 * options, picks layout params that match the activity's root content child, adds this view to
 * that parent and hides it. The close button, once visible, hides the ad, reports onAdClosed with
 * the loader's event response to CoronaAds.adlistener and blanks the page through reset, while
 * destroy tears down the web view and removes all children.
 */
package com.quatadex.coronaads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class CoronaAdView extends RelativeLayout  {
	
	/**
	 * The activity's first content child, found in setLayout; this view is added to it there.
	 */
	ViewGroup mainview ;	
	/**
	 * Static, so every instance shares the context and activity passed to the most recently
	 * constructed one.
	 */
	static Context mContext;
	static Activity mActivity;
	
	Adwebview adwebview ;
	AdCloseView adCloseview; 
	/**
	 * Shared counter for web view ids, starting at 1234 and bumped by each init.
	 */
	static int webid = 1234;
	AdLoader loader;
	/**
	 * Position name from the layout options: top, bottom, center or random; any other value leaves
	 * a banner with plain wrap-content params and no placement rule.
	 */
	String adPlacement = "";
	String placement;
	String adtype ;
	boolean fullscreen;
	boolean showclose;

	/**
	 * Starts INVISIBLE and ignores clicks while not VISIBLE, so taps before it is shown do
	 * nothing.
	 */
	public class AdCloseView extends ImageView {	
		Context ctx;
		CoronaAdView adView;
		
		public AdCloseView(Context context, final CoronaAdView MainadView ) {
			super(context);
			this.ctx = context;
			// The image comes from a base64 string decoded into a bitmap by Utils.
			Drawable closedrawable = new BitmapDrawable(getResources(), Utils.decodeBase64(Utils.closeimagestr));
			setBackgroundDrawable(closedrawable);
			setVisibility(View.INVISIBLE);
			adView = MainadView;
			this.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					if(v.getVisibility()==View.VISIBLE){
						// Order matters: the whole ad view is hidden, the listener is told if one
						// is set, and only then is the page blanked through reset.
						adView.setVisibility(View.GONE);
						if(CoronaAds.adlistener!=null){
							// loader is the enclosing view's field, read at click time; init sets
							// it after creating this button.
							CoronaAds.adlistener.onAdClosed(loader.getAdEventResponse());
						}
						adView.reset();
					}					
				}
			});
		}
	}
	
	public class Adwebview extends WebView{	
		public Adwebview(Context context) {
			super(context);			
		}		
	}
	
	
	/**
	 * The static context and activity are stored before init because init builds the web view from
	 * mActivity and reads the application flags from mContext.
	 */
	public CoronaAdView(Context context, Activity act, String placement) {
		super(context);
		mContext = context;
		mActivity = act;
		this.placement = placement;
		init();
	}

    public void init()
    {      
    	adwebview = new Adwebview(mActivity);      
        // Remote debugging of the app's web views only in a debuggable build.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
            adwebview.setWebContentsDebuggingEnabled(true);
        }       
        // Takes the current counter value and then increments it, so the first view gets 1234 and
        // a second CoronaAdView gets 1235.
        adwebview.setId(webid++);      
        addView(adwebview);
  
        adwebview.getSettings().setJavaScriptEnabled(true);
        adwebview.getSettings().setLoadsImagesAutomatically(true);    
        adCloseview = new AdCloseView( mContext, this );
	    // The button is 25 dp square, so with density 2.0 it is 50 by 50 pixels; no rule is added,
	    // so RelativeLayout puts it at the top-left corner.
	    RelativeLayout.LayoutParams closeparams = new RelativeLayout.LayoutParams((int)(25*Utils.metrics.density), (int)(25*Utils.metrics.density));
        adCloseview.setLayoutParams(closeparams);
        addView( adCloseview );
    	
    	loader = new AdLoader(mContext, this);   
    	setBackgroundColor(Color.TRANSPARENT);
    }
    
    /**
     * Clears history and cache and loads about:blank so the next ad starts from an empty page;
     * once destroy has nulled the web view this does nothing.
     */
    public void reset() {
    	if(adwebview != null) {
    		adwebview.clearHistory();
    		adwebview.clearCache(true);
    		adwebview.loadUrl("about:blank");
    		adwebview.freeMemory();
    	}
    }
    
    /**
     * reset must run while the web view still exists; afterwards adwebview is null, so later reset
     * calls are no-ops and getAdWebView returns null.
     */
    public void destroy() {
    	
    	reset();
    	adwebview.destroy();
    	adwebview = null;
    	
    	removeAllViews();
    }
	
    /**
     * Sizes this view for the ad type, positions it for the placement, attaches it to the
     * activity's content root and leaves it INVISIBLE.
     */
    public void setLayout(PrepareAdOptions layoutOptions) {
    	adPlacement = layoutOptions.getAdPosition();
    	adtype = layoutOptions.getAdType();
    	fullscreen = layoutOptions.getIsFullScreen();
    	// The layout-params class must match the parent's type, so the three branches below cover
    	// RelativeLayout, LinearLayout and FrameLayout; a root of any other type keeps whatever
    	// params this view already had.
    	ViewGroup contentParent = (ViewGroup)mActivity.getWindow().getDecorView().findViewById(android.R.id.content);    	 
       	mainview = (ViewGroup)contentParent.getChildAt(0);
    	    	
    	if(mainview instanceof RelativeLayout)
    	{
    	    RelativeLayout.LayoutParams params; 
			// Interstitials fill the parent; banners wrap their content and are positioned by
			// adPlacement.
			if(adtype.equals("INTERSTITIAL_AD")) {
				params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
			}
			else {
	    	    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	    
				if( adPlacement.equals("top") ) {
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					
					// Outside full-screen mode the top banner is pushed down by the status bar
					// height so it is not drawn under the bar.
					if(!CoronaAds.isFullScreen()) { 
						params.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
					}
				}
				else if ( adPlacement.equals("bottom") ) {
					params.addRule(RelativeLayout.CENTER_HORIZONTAL); 
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				else if ( adPlacement.equals("center") ) {
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
				}
				else if ( adPlacement.equals("random") ){
					// Random placement shifts the view with a translation Y rather than a layout
					// rule.
					int yPos = getRandomCenterY();
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					setY(yPos);
				}
			}
			setLayoutParams(params); 
    	}    	
    	
    	else if(mainview instanceof LinearLayout) {
			LinearLayout.LayoutParams params;
			if(adtype.equals("INTERSTITIAL_AD")) {
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);			
			}
			else {
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
	    	    if( adPlacement.equals("top") ){
	    	    	params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					if(!CoronaAds.isFullScreen()) {
	    	    	    params.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
	    	    	}
	    	    }
	    	    else if ( adPlacement.equals("bottom") )
	    	    {
	    	    	params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	    	    }
	    	    else if ( adPlacement.equals("center") )
	    	    {
	    	    	params.gravity = Gravity.CENTER;
	    	    }
	    	    else if ( adPlacement.equals("random") ) {
	    	    	int yPos = getRandomCenterY();
	    	    	params.gravity = Gravity.CENTER_HORIZONTAL;
	    	    	setY(yPos);
	    	    }
			}
			setLayoutParams(params);
    	}    	
    	else if(mainview instanceof FrameLayout) {
    	    FrameLayout.LayoutParams params; 
			if(adtype.equals("INTERSTITIAL_AD")) {
				params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			else {
	    	    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);   	    
	    	    if( adPlacement.equals("top") ){
	    	    	params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					if(!CoronaAds.isFullScreen()) {
	    	    	    params.setMargins(0, Utils.getStatusBarHeight(), 0, 0);
	    	    	}
	    	    }
	    	    else if ( adPlacement.equals("bottom") ){
	    	    	params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	    	    }
	    	    else if ( adPlacement.equals("center") ){
	    	    	params.gravity = Gravity.CENTER;
	    	    }
	    	    else if ( adPlacement.equals("random") ) {
	    	    	int yPos = getRandomCenterY();
	    	    	params.gravity = Gravity.CENTER_HORIZONTAL;
	    	    	setY(yPos);
	    	    }
			}
			setLayoutParams(params);	    	
    	}
    	
    	// The web view's params are always RelativeLayout params because its parent is this
    	// RelativeLayout; banners also get a transparent background behind the ad content.
    	if(adtype.equals("INTERSTITIAL_AD")) {
			RelativeLayout.LayoutParams webparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			adwebview.setLayoutParams(webparams);
		}
		else
		{
			RelativeLayout.LayoutParams webparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			adwebview.setLayoutParams(webparams);
			adwebview.setBackgroundColor(Color.TRANSPARENT);
		}

  	    // Call setLayout once per view: addView throws IllegalStateException if this view already
  	    // has a parent.
  	    mainview.addView(this);
  	    setVisibility(View.INVISIBLE);
    }

	/**
	 * Returns a pixel value in the range from 0 up to heightPixels minus 50: on a 1920-pixel-tall
	 * screen the span is 1870, so yPos runs from 0 to 1869.
	 */
	private int getRandomCenterY() {
		int minPadding = 25;
		int maxPadding = Utils.metrics.heightPixels - 25;
		int yPos = (int)(Math.random() * (maxPadding - minPadding));
		return yPos;
	}

	public Adwebview getAdWebView() {
		return adwebview;
	}

	public AdCloseView getAdCloseView() {
		return adCloseview;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public String getPlacementId() {
		return placement;
	}

	/**
	 * Forwards to the loader only; getPlacementId still returns the value given to the
	 * constructor.
	 */
	public void setPlacement(String placementId) {
		if(loader != null) loader.setPlacement(placementId);
	}

	/**
	 * Stored flag; within this class only the getter reads it.
	 */
	public boolean getShowClose() {
		return showclose;
	}

	public void setShowClose(boolean isclose) {
		showclose = isclose;
	}
}
