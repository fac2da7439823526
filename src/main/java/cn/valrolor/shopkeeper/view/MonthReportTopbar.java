/*
 * Top bar for the monthly report screen, holding a tab strip and a back image that a subclass
 * binds after its layout is inflated. afterViews fixes the tab mode and setupTabLayout links the
 * tabs to a pager, so both need the views bound first. A back tap goes to the registered listener
 * if there is one, otherwise to the host activity's onBackPressed.
 */
package cn.valrolor.shopkeeper.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 *  月报表顶栏
 */
public class MonthReportTopbar extends RelativeLayout{

	public MonthReportTopbar(Context context) {
		super(context);
	}

	public MonthReportTopbar(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

    /**
     * Null until the layout is inflated and bound; afterViews and setupTabLayout both depend on
     * it.
     */
    TabLayout mTabLayout;
    
    ImageView mTopbarBack;
    
    /**
     * MODE_FIXED spreads every tab across the bar's width instead of letting the strip scroll.
     */
    protected void afterViews(){
    	mTabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    /**
     * Tabs are built from the pager adapter's page titles and stay in sync with swipes in both
     * directions.
     */
    public void setupTabLayout(ViewPager viewpager){
    	mTabLayout.setupWithViewPager(viewpager);
    }
    
    public ImageView getTopbarBack(){
    	return mTopbarBack;
    }
    
    /**
     * While null, onBack falls back to the host activity's default back handling.
     */
    private OnBackClickListener mOnBackClickListener = null;
    
	    protected void onBack(View v) {
	        if(mOnBackClickListener != null) mOnBackClickListener.onBackClick(v);
	        else{//默认逻辑
	            // The default only acts when the view's context is an activity; with any other
	            // context the tap does nothing.
	            if (getContext() instanceof Activity) {
	                ((Activity) getContext()).onBackPressed();
	            } else if(getContext() instanceof FragmentActivity){
	                ((FragmentActivity) getContext()).onBackPressed();
	            }
	        }
	    }
	
    public void setOnBackClick(OnBackClickListener listener){
        mOnBackClickListener = listener;
    }
    
    /**
     * Runs through the back view's click listener, so it takes the same listener-or-default path
     * as a real tap; exceptions are caught and dropped.
     */
    public void performBackClick(){
    	try {
			mTopbarBack.performClick();
		} catch (Exception e) {
			
		}
    }
    
    public interface OnBackClickListener{
        void onBackClick(View v);
    }

}
