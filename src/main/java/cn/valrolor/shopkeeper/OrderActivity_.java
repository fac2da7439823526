/*
 * Subclass that ties OrderActivity to the AndroidAnnotations runtime and is the class actually
 * started. onCreate fills the preferences, singleton beans and intent extras and calls
 * afterInject, all before super.onCreate. setContentView then notifies the view-changed listener,
 * which starts afterViews. It also sets the thread each method runs on. afterViews and
 * syncMaterials run as background tasks, makeIndex asserts it is on a background thread, and the
 * methods that touch fragments or dialogs are posted to the UI thread. IntentBuilder_ writes the
 * same extra keys that injectExtras_ reads.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.database.bean.DailyOrderDetailInfo;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.HelpPref_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderActivity_
		extends OrderActivity
		implements BeanHolder, HasViews, OnViewChangedListener {

	/**
	 * These keys are shared by injectExtras_ and IntentBuilder_, so renaming one side breaks
	 * passing the order code, the flag or the picture list.
	 */
	public static final String EXTRA_ORDER_CODE_EXTRA = "extraOrderCode";
	public static final String EXTRA_ADD_ORDER_FLG_EXTRA = "extraAddOrderFlg";
	public static final String PIC_PATH_LIST_EXTRA = "picPathList";
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	/**
	 * Per-activity bean store for BeanHolder; getBean returns null for a class that was never put.
	 */
	private final Map<Class<?>, Object> beans_ = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This instance's notifier is made current while init_ runs, so
		// registerOnViewChangedListener(this) attaches to it; the previous notifier is restored
		// afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Setting the layout notifies onViewChanged, which starts afterViews, so the sync begins
		// only once the container view exists.
		setContentView(R.layout.activity_order);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	/**
	 * The order matters: the fields must be set and the extras read before afterInject, and
	 * afterInject registers the activity with the application.
	 */
	private void init_(Bundle savedInstanceState) {
		mAppPref = new AppPref_(this);
		mHelpPref = new HelpPref_(this);
		mApp = MainApplication_.getInstance();
		mOrderIndex = cn.valrolor.shopkeeper.cache.NewOrderIndex_.getInstance_(this);
		mSQLiteHelper = cn.valrolor.shopkeeper.database.SQLiteHelper_.getInstance_(this);
		mWebClientHelper = cn.valrolor.shopkeeper.util.WebClientHelper_.getInstance_(this);
		injectExtras_();
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		afterInject();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Each setContentView overload fires the notifier, so afterViews runs whichever overload
		// is used.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static OrderActivity_.IntentBuilder_ intent(Context context) {
		return new OrderActivity_.IntentBuilder_(context);
	}

	public static OrderActivity_.IntentBuilder_ intent(Fragment fragment) {
		return new OrderActivity_.IntentBuilder_(fragment);
	}

	public static OrderActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
		return new OrderActivity_.IntentBuilder_(fragment);
	}

	@Override
	public <T> T getBean(Class<T> clazz) {
		return (T) beans_.get(clazz);
	}

	@Override
	public <T> void putBean(Class<T> clazz, T bean) {
		beans_.put(clazz, bean);
	}

	private void injectExtras_() {
		Bundle extras_ = getIntent().getExtras();
		// A missing bundle or key leaves the field defaults: an empty order code, false, and a
		// null picture list.
		if (extras_ != null) {
			if (extras_.containsKey(EXTRA_ORDER_CODE_EXTRA)) {
				extraOrderCode = extras_.getString(EXTRA_ORDER_CODE_EXTRA);
			}
			if (extras_.containsKey(EXTRA_ADD_ORDER_FLG_EXTRA)) {
				// The flag is read as a Serializable because the builder stores it as a Boolean
				// object.
				extraAddOrderFlg = ((Boolean) extras_.getSerializable(EXTRA_ADD_ORDER_FLG_EXTRA));
			}
			if (extras_.containsKey(PIC_PATH_LIST_EXTRA)) {
				picPathList = extras_.getStringArrayList(PIC_PATH_LIST_EXTRA);
			}
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		super.setIntent(newIntent);
		// A replaced intent re-reads the extras, but the fragments already built keep the old
		// values.
		injectExtras_();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 65535 triggers the data refresh and 999 hands the result to
		// onDecoderReturn; any other code is ignored.
		switch (requestCode) {
			case 65535:
				onActivityResult();
				break;
			case 999:
				onDecoderReturn(data);
				break;
			default:
				break;
		}
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		afterViews();
	}

	@Override
	protected void showRemovedMaterials(final String msg, final ArrayList<DailyOrderDetailInfo> removedMaterials) {
		// The dialog is posted to the main thread because makeIndex calls this from a background
		// thread.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				OrderActivity_.super.showRemovedMaterials(msg, removedMaterials);
			}
		}, 0L);
	}

	@Override
	protected void setViews() {
		// setViews builds dialogs and commits fragment transactions, so it is posted to the main
		// thread.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				OrderActivity_.super.setViews();
			}
		}, 0L);
	}

	@Override
	public void previewOrder(final String argTotalCount, final boolean isFixOrder) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				OrderActivity_.super.previewOrder(argTotalCount, isFixOrder);
			}
		}, 0L);
	}

	@Override
	protected void afterViews() {
		// Starts the sync decision, including the possible network calls, off the main thread.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					OrderActivity_.super.afterViews();
				} catch (Throwable e) {
					// Passes any failure to the default uncaught-exception handler, so background
					// errors are not silently lost.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void syncMaterials(final OrderActivity.SyncMaterialsCallback callback) {
		// Network requests and database writes in syncMaterials run on a background executor task.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					OrderActivity_.super.syncMaterials(callback);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	protected void makeIndex(final OrderActivity.SyncMaterialsCallback callback) {
		// Throws if called on the main thread; every call here comes from the afterViews or
		// syncMaterials tasks.
		BackgroundExecutor.checkBgThread();
		super.makeIndex(callback);
	}

	/**
	 * Builds the launch intent for this activity with the extras typed as injectExtras_ expects
	 * them.
	 */
	public static class IntentBuilder_
			extends ActivityIntentBuilder<OrderActivity_.IntentBuilder_> {

		private Fragment fragment;
		private androidx.fragment.app.Fragment fragmentSupport;

		public IntentBuilder_(Context context) {
			super(context, OrderActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			super(fragment.getActivity(), OrderActivity_.class);
			this.fragment = fragment;
		}

		public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
			super(fragment.getActivity(), OrderActivity_.class);
			this.fragmentSupport = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// The result is routed through the support fragment first, then the platform fragment,
			// then the activity context, so onActivityResult reaches whichever one started this
			// screen.
			if (fragmentSupport != null) {
				fragmentSupport.startActivityForResult(intent, requestCode);
			} else {
				if (fragment != null) {
					fragment.startActivityForResult(intent, requestCode, lastOptions);
				} else {
					if (context instanceof Activity) {
						ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
					} else {
						// A context that is not an activity cannot receive results, so the request
						// code is dropped and the activity is simply started.
						context.startActivity(intent, lastOptions);
					}
				}
			}
			return new PostActivityStarter(context);
		}

		public OrderActivity_.IntentBuilder_ extraOrderCode(String extraOrderCode) {
			return super.extra(EXTRA_ORDER_CODE_EXTRA, extraOrderCode);
		}

		public OrderActivity_.IntentBuilder_ extraAddOrderFlg(Boolean extraAddOrderFlg) {
			return super.extra(EXTRA_ADD_ORDER_FLG_EXTRA, extraAddOrderFlg);
		}

		public OrderActivity_.IntentBuilder_ picPathList(ArrayList<String> picPathList) {
			return super.extra(PIC_PATH_LIST_EXTRA, picPathList);
		}
	}

}
