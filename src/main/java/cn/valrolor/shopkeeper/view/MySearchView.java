/*
 * Search bar with a text input, a clear icon, a scan icon and a back image, bound by a subclass
 * after inflation. Every text change passes through afterTextChange, which strips single quotes,
 * switches between the clear and scan icons, and forwards the text to the OnQueryTextListener, so
 * that listener has to be set before any text arrives. scan asks for camera permission through a
 * dialog, then starts the capture screen for a result under DECODE_REQUEST, so the hosting
 * activity receives the scan in onActivityResult.
 */
package cn.valrolor.shopkeeper.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.capture.CaptureActivity;

import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class MySearchView extends LinearLayout{

	EditText etInput;
	
	ImageView ivDelete;
	
	ImageView ivQRCode;
	
	ImageView mSearchBackImage;
	
	private OnQueryTextListener mOnQueryChangeListener;
	
	public void setOnQueryTextListener(OnQueryTextListener listener) {
		mOnQueryChangeListener = listener;
	}
	
	public MySearchView(Context context) {
        super(context);
    }

    public MySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
    /**
     * Quotes are removed by rewriting the field, which triggers this method again with the cleaned
     * text. For example, "a'b" becomes "ab" and returns, then the next pass shows the clear icon
     * and sends "ab". The cursor is moved to the end because setText leaves it at the start.
     */
    protected void afterTextChange(){
    	String content = etInput.getText().toString();
    	if (content.contains("'")){
    		content = content.replace("'", "");
    		etInput.setText(content);
    		etInput.setSelection(etInput.getText().length());
    		return;
    	}
    	// Only one icon shows at a time: clear while there is text, scan while the field is empty.
    	if (!TextUtils.isEmpty(etInput.getText())){
    		ivDelete.setVisibility(View.VISIBLE);
    		ivQRCode.setVisibility(View.GONE);
    	}else {
    		ivQRCode.setVisibility(View.VISIBLE);
    		ivDelete.setVisibility(View.GONE);
    	}
    	mOnQueryChangeListener.onQueryTextChange(etInput.getText().toString());
    }
    
    public interface OnQueryTextListener {

        boolean onQueryTextChange(String newText);
        
    }
    
    public ImageView getSearchBackImage(){
    	return mSearchBackImage;
    }
    
    public void setText(CharSequence text){
    	etInput.setText(text);
    }
    
	/**
	 * The listener receives an empty query, so any filtered results reset.
	 */
	protected void delete(){
		etInput.setText("");
		mOnQueryChangeListener.onQueryTextChange(etInput.getText().toString());
		ivDelete.setVisibility(View.GONE);
	}
	
	/**
	 * Without camera permission, an explanation dialog appears first and the system request is
	 * made only after OK; choosing no does nothing. With permission, the capture screen opens.
	 * Both paths cast the context to Activity.
	 */
	public void scan() {
        final String[] perms = new ArrayList<String>() {
            {
                add(Manifest.permission.CAMERA);
            }
        }.toArray(new String[0]);        
        try {
            if (!EasyPermissions.hasPermissions(getContext(), perms)) {
                // Not cancelable, so the user must choose one of the two buttons.
                new AlertDialog.Builder(getContext()).setMessage(R.string.need_camera).setPositiveButton(R.string.setting_privacy_policy_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EasyPermissions.requestPermissions(new PermissionRequest.Builder((Activity) getContext(), 999, perms).setRationale(R.string.need_camera).setPositiveButtonText(R.string.setting_privacy_policy_ok).setNegativeButtonText(R.string.setting_privacy_policy_no).build());
                    }
                }).setNegativeButton(R.string.setting_privacy_policy_no, null).setCancelable(false).show();
            } else {
                ((Activity) getContext()).startActivityForResult(new Intent(getContext(), CaptureActivity.class), DECODE_REQUEST);
            }
        } catch (Exception e) {
            // Any failure, such as a context that is not an Activity, is printed and the tap has
            // no effect.
            System.out.println("------" + e.getMessage());
            e.printStackTrace();
        }
    }
	
	
	public boolean requestFocusOnEditText(){
		return etInput.requestFocus();
	}
	
	/**
	 * The same number is also passed as the permission request code.
	 */
	public static final int DECODE_REQUEST = 999;

}
