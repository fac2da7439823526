/*
 * Shows one returned item's details: bind copies fields from a JSON record into text views and
 * rebuilds a row of image thumbnails from a semicolon-separated list of file names. Each name
 * becomes a URL built from the server, enterprise and account values in InterfacePref_, and
 * tapping a thumbnail opens that URL in ViewImageActivity_. This class never assigns its view and
 * preference fields itself, so bind needs them set beforehand.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.ViewImageActivity_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;

import org.json.JSONObject;

public class ReturnOrderDetailDialogView extends RelativeLayout
{

	TextView mTitleView;
	
	TextView mRefundReasonView;

	TextView mRefundReplyView;
	
	TextView mNumView;
	
	TextView mMemoView;

	LinearLayout mImagesViewGroup;
	
	AppPref_ mAppPref;
	
	InterfacePref_ mInterfacePref;


	JSONObject detail = new JSONObject();

	public ReturnOrderDetailDialogView(Context context)
	{
		super(context);
	}

	public ReturnOrderDetailDialogView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Calls destroy on every ImageThumbView child before removing all children, so thumbnails from
	 * a previous bind are released; bindImages relies on this to clear the row before adding new
	 * ones.
	 */
	public void destroy()
	{
		for (int i = 0; i < mImagesViewGroup.getChildCount(); i++)
		{
			if (mImagesViewGroup.getChildAt(i) instanceof ImageThumbView)
			{
				((ImageThumbView) mImagesViewGroup.getChildAt(i)).destroy();
			}
		}
		
		mImagesViewGroup.removeAllViews();
	}
	
	public void bind(JSONObject data)
	{
		this.detail = data;

		mTitleView.setText(detail.optString("material_name"));
		
		// optString on a JSON null yields the text "null", so isNull is checked first to show an
		// empty field instead; memo below does the same.
		mRefundReasonView.setText(data.isNull("refund_reason") ? "" : detail.optString("refund_reason"));
		
		mNumView.setText(getContext().getString(R.string.return_order_detail_num, detail.optDouble("fix_num")) + detail.optString("unit"));
		
		mMemoView.setText(data.isNull("memo") ? "" : detail.optString("memo"));
		
		mRefundReplyView.setText(getResources().getString(R.string.return_order_refund_reply, detail.optString("refund_reply")));
		// The reply text is always set, but the view is shown only when refund_reply is present,
		// not JSON null and not empty.
		mRefundReplyView.setVisibility(detail.isNull("refund_reply") || TextUtils.isEmpty(detail.optString("refund_reply")) ? View.GONE : View.VISIBLE);

		bindImages(detail.optString("imgs"));
	}

	private void bindImages(String images)
	{
		String[] imgsarray;
		
		// An empty or missing imgs value gives an empty array, so the loop below never runs and
		// the row is just cleared.
		if (TextUtils.isEmpty(images))
			imgsarray = new String[0];
		else
			imgsarray = images.split(";");
		
		destroy();
		
		for (int i = 0; i < imgsarray.length; i++)
		{
			final String imageName = imgsarray[i];
			Log.e("picture:", "url:" + imageName);
			
			// Split keeps empty pieces between separators, e.g. "a.jpg;;b.jpg" gives three
			// entries; blanks and the literal "null" are skipped, leaving two thumbnails.
			if (TextUtils.isEmpty(imageName.trim()) || imageName.equals("null"))
			{
				continue;
			}
			String url = "http://"+mInterfacePref.serverUrl().get() + "/upload/images/" + mInterfacePref.enterpriseID().get() + "/" + mInterfacePref.accountID().get() + "/" + imageName;
			View imageThumbView = ImageThumbView_.build(getContext()).bindRemote(url,null);
			imageThumbView.setBackgroundResource(R.drawable.no_material_image);
			mImagesViewGroup.addView(imageThumbView);
			// url is a new local on each pass, so every thumbnail's listener opens its own image.
			imageThumbView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ViewImageActivity_.intent(getContext()).extraImageUrl(url).start();
				}
			});
		}
	}
	

}
