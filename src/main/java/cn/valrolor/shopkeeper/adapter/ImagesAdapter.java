/*
 * Holds the paths of images chosen for upload and shows them as thumbnails, with one extra empty
 * slot at the end while fewer than maxImages are held. Every change to the paths goes through
 * notifyDataSetChanged. That method first destroys every thumbnail handed out so far, then redraws
 * and fires the Callbacks hook. Tapping a thumbnail asks for confirmation and then removes that
 * path; the empty slot offers no delete.
 */
package cn.valrolor.shopkeeper.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.view.ImageThumbView;
import cn.valrolor.shopkeeper.view.ImageThumbView_;

import java.util.ArrayList;

/**
 * 上传图片的所有图片
 * 
 */
public class ImagesAdapter extends BaseAdapter {
	public static final int DEFAULT_MAX_IMAGES = 6;

	Context context;

	/**
	 * Paths in display order; entries starting with http are treated as remote images, and all
	 * others as local ones.
	 */
	private ArrayList<String> mUploadImagePaths = new ArrayList<String>();
	/**
	 * Every thumbnail view handed out by getView since the last notifyDataSetChanged.
	 */
	private ArrayList<ImageThumbView> mImageThumbViews = new ArrayList<ImageThumbView>();

	private int maxImages = DEFAULT_MAX_IMAGES;

	public int getMaxImages() {
		return maxImages;
	}

	/**
	 * Lowering the limit below the number of held paths drops none of them. getCount just shows
	 * the first maxImages; for example, 8 paths with a limit of 6 show 6.
	 */
	public void setMaxImages(int maxImages) {
		this.maxImages = maxImages;
		notifyDataSetChanged();
	}

	public void destroy() {
		mUploadImagePaths.clear();
		notifyDataSetChanged();
	}

	/**
	 * position must lie within the held paths, or ArrayList throws.
	 */
	public void removeItem(int position) {
		mUploadImagePaths.remove(position);
		notifyDataSetChanged();
	}

	public void addItem(int position, String item) {
		mUploadImagePaths.add(position, item);
		notifyDataSetChanged();
	}

	public boolean containsPath(String file_path) {
		return mUploadImagePaths.contains(file_path);
	}

	/**
	 * 自定义逻辑事件的回调处理接口
	 */
	public static interface Callbacks {
		/**
		 * 当系统调用notifyDatasetChanged时需要调用的代码段
		 */
		public void onDataSetChanged();
	}

	/** 空回调实现 */
	public static final Callbacks dummyCallbacks = new Callbacks() {
		@Override
		public void onDataSetChanged() {
		}
	};

	/**
	 * setCallbacks swaps null for the empty implementation, so notifyDataSetChanged can call the
	 * hook without a check.
	 */
	Callbacks mCallbacks = dummyCallbacks;

	/**
	 * 设置回调实现
	 */
	public void setCallbacks(Callbacks callbacks) {
		if (callbacks != null) {
			mCallbacks = callbacks;
		} else {
			mCallbacks = dummyCallbacks;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Thumbnails are destroyed before the redraw; getView then records the views it hands out
		// again.
		for (ImageThumbView v : mImageThumbViews) {
			v.destroy();
		}
		mImageThumbViews.clear();
		super.notifyDataSetChanged();
		// The hook runs after the redraw request, on every path change and on setMaxImages.
		mCallbacks.onDataSetChanged();
	}

	public int getImageCount() {
		return mUploadImagePaths.size();
	}

	@Override
	public int getCount() {
		// Two paths with a limit of 6 give 3 slots, the last one empty for adding. Six or more
		// paths give exactly 6 slots and no empty one.
		return mUploadImagePaths.size() < maxImages ? mUploadImagePaths.size() + 1
				: maxImages;
	}

	@Override
	public String getItem(int position) {
		// Positions past the held paths, such as the trailing add slot, return an empty string
		// instead of throwing.
		return position >= mUploadImagePaths.size() ? "" : mUploadImagePaths
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageThumbView view;
		if (convertView == null) {
			view = ImageThumbView_.build(context);
		} else {
			view = (ImageThumbView) convertView;
		}
		// A recycled view may already be tracked, so it is added only once.
		if (!mImageThumbViews.contains(view)) {
			mImageThumbViews.add(view);
		}
		String item = getItem(position);
		// Items starting with http are bound as remote images. Everything else, including the
		// empty add slot, goes through bind.
		if (item != null && item.startsWith("http")) {
			view.bindRemote(getItem(position), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertBeforeDeleteImage(position);
				}
			});
		} else {
			view.bind(getItem(position), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertBeforeDeleteImage(position);
				}
			});
		}
		return view;
	}

	public void alertBeforeDeleteImage(final int position) {
		// The empty add slot has nothing to delete, so no dialog is shown for it. On OK the path
		// at that position is removed, which redraws the list and fires the hook.
		if (!TextUtils.isEmpty(getItem(position))) {
			new AlertDialog.Builder(context).setTitle(R.string.delete_image)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeItem(position);
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
		}
	}

}
