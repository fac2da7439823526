/*
 * Adds lifecycle wiring to PendingSubmissionFragment. onCreate creates the preference objects,
 * reads the fragment arguments, fetches the shared helper instances and refreshes the order
 * details. onViewCreated then triggers onViewChanged, which binds the view fields, attaches click
 * handlers and calls afterViews. Overrides post showData, show and finishActivity to the UI thread
 * and move getLastOrderPrice, confirmOrder, submit and submitOrder onto a background executor.
 * FragmentBuilder_ packs five arguments into a Bundle that injectFragmentArguments_ unpacks under
 * the same keys, and onDestroyView clears the bound views again.
 */
package cn.valrolor.shopkeeper.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.valrolor.shopkeeper.MainApplication_;
import cn.valrolor.shopkeeper.R;
import cn.valrolor.shopkeeper.adapter.ImagesAdapter_;
import cn.valrolor.shopkeeper.cache.NewOrderIndex_;
import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.util.LimitTimeUtils_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.pridevel.view.FullHeightListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Implements BeanHolder through a per-fragment class-to-bean map, HasViews so the notifier can
 * look up views inside contentView_, and OnViewChangedListener to receive the binding callback.
 */
public final class PendingSubmissionFragment_ extends PendingSubmissionFragment implements BeanHolder, HasViews, OnViewChangedListener {

	/**
	 * Bundle keys shared by the builder setters and injectFragmentArguments_; if one side is
	 * changed without the other, that argument silently stays at its field default.
	 */
	public static final String ARG_ORDER_CODE_ARG = "argOrderCode";
	public static final String EXTRA_ADD_ORDER_FLG_ARG = "extraAddOrderFlg";
	public static final String ARG_TOTAL_COUNT_ARG = "argTotalCount";
	public static final String PIC_PATH_LIST_ARG = "picPathList";
	public static final String ARG_IS_FIX_ORDER_ARG = "argIsFixOrder";
	/**
	 * Root view kept from onCreateView; it is null before that call and after onDestroyView, and
	 * internalFindViewById then returns null.
	 */
	private View contentView_;
	/**
	 * Per-fragment notifier that onCreate makes current while listeners register, and that
	 * onViewCreated fires once the view exists.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> beans_ = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Makes this fragment's notifier the current one so that registerOnViewChangedListener in
		// init_ attaches to it, then restores the previous notifier after the parent's onCreate.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		// init_ runs before the parent's onCreate, so arguments, preferences and helpers are
		// already assigned when the parent code executes.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	/**
	 * Searches only inside the content view, and the result is cast to whatever type the caller
	 * assigns it to.
	 */
	public <T extends View> T internalFindViewById(int id) {
		View view = contentView_;
		if (view == null) {
			return null;
		}
		return (T) view.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view built by the parent's onCreateView wins, and fragment_pending_submission is
		// inflated only when the parent returns null.
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.fragment_pending_submission, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		// The fragment instance can outlive its view, so the fields bound in onViewChanged are
		// cleared to stop the old hierarchy staying reachable; the next onViewCreated binds them
		// again.
		super.onDestroyView();
		contentView_ = null;
		mTopbar = null;
		mSubmitArea = null;
		mAmountLayoutView = null;
		mAmountTextView = null;
		mAmountPaidLayoutView = null;
		mAmountPaidTextView = null;
		mReceivablesTextView = null;
		mSubmitSuccessLayout = null;
		mSubmitPrompt = null;
		mSubmitOrderCode = null;
		mOrderDetailLayout = null;
		mMemoExtLayout = null;
		mExpectDateLayout = null;
		mExpectDateText = null;
		mGoPayHintText = null;
		mGoPayButton = null;
		mSuccessButton = null;
		mFullListView = null;
		mAvailableOrderDetailLayout = null;
		mNotAvailableFullListView = null;
		invoice = null;
		memo = null;
		selected_layout = null;
		rl_campaigns = null;
		tv_campaigns = null;
		amount_view_layout = null;
		text_image_count = null;
		gridview_images = null;
		sv = null;
		tv_up = null;
		tv_down = null;
		express_price_layout = null;
		express_price_view = null;
		ht_qty_view = null;
		add_order_price_layout = null;
		add_order_price_view = null;
	}

	/**
	 * refreshSubmitOrderDetails is called last, after the arguments and every helper instance are
	 * assigned. The images adapter receives both the activity and this fragment.
	 */
	private void init_(Bundle savedInstanceState) {
		mAppPref = new AppPref_(getActivity());
		mInterfacePref = new InterfacePref_(getActivity());
		mSettingPref = new SettingPref_(getActivity());
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		injectFragmentArguments_();
		mApp = MainApplication_.getInstance();
		mLimitTimeUtils = LimitTimeUtils_.getInstance_(getActivity());
		mOrderIndex = NewOrderIndex_.getInstance_(getActivity());
		mSQLiteHelper = SQLiteHelper_.getInstance_(getActivity());
		mWebClientHelper = WebClientHelper_.getInstance_(getActivity());
		mImagesAdapter = ImagesAdapter_.getInstance_(getActivity(), this);
		refreshSubmitOrderDetails();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fires onViewChanged on the listeners registered during onCreate, which now find their
		// views inside contentView_.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	@Override
	public <T> T getBean(Class<T> clazz) {
		return (T) beans_.get(clazz);
	}

	@Override
	public <T> void putBean(Class<T> clazz, T bean) {
		beans_.put(clazz, bean);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// A lookup yields null when the layout lacks that id, which is why each listener below is
		// attached only behind a null check.
		mTopbar = hasViews.internalFindViewById(R.id.topbar);
		mSubmitArea = hasViews.internalFindViewById(R.id.submit_area);
		mAmountLayoutView = hasViews.internalFindViewById(R.id.amount_layout);
		mAmountTextView = hasViews.internalFindViewById(R.id.amount);
		mAmountPaidLayoutView = hasViews.internalFindViewById(R.id.ll_amount_paid);
		mAmountPaidTextView = hasViews.internalFindViewById(R.id.amount_paid);
		mReceivablesTextView = hasViews.internalFindViewById(R.id.receivables);
		mSubmitSuccessLayout = hasViews.internalFindViewById(R.id.submit_success_layout);
		mSubmitPrompt = hasViews.internalFindViewById(R.id.submit_prompt);
		mSubmitOrderCode = hasViews.internalFindViewById(R.id.submit_order_code);
		mOrderDetailLayout = hasViews.internalFindViewById(R.id.order_detail_layout);
		mMemoExtLayout = hasViews.internalFindViewById(R.id.layout_order_memo_ext);
		mExpectDateLayout = hasViews.internalFindViewById(R.id.expect_date_layout);
		mExpectDateText = hasViews.internalFindViewById(R.id.expect_date);
		mGoPayHintText = hasViews.internalFindViewById(R.id.submit_order_go_pay_hint);
		mGoPayButton = hasViews.internalFindViewById(R.id.submit_success_to_pay);
		mSuccessButton = hasViews.internalFindViewById(R.id.submit_success);
		mFullListView = hasViews.internalFindViewById(R.id.fullheight_listview);
		mAvailableOrderDetailLayout = hasViews.internalFindViewById(R.id.not_available_order_detail_layout);
		mNotAvailableFullListView = hasViews.internalFindViewById(R.id.not_available_fullheight_listview);
		invoice = hasViews.internalFindViewById(R.id.invoice);
		memo = hasViews.internalFindViewById(R.id.memo);
		selected_layout = hasViews.internalFindViewById(R.id.selected_layout);
		rl_campaigns = hasViews.internalFindViewById(R.id.rl_campaigns);
		tv_campaigns = hasViews.internalFindViewById(R.id.tv_campaigns);
		amount_view_layout = hasViews.internalFindViewById(R.id.amount_view_layout);
		text_image_count = hasViews.internalFindViewById(R.id.text_image_count);
		gridview_images = hasViews.internalFindViewById(R.id.gridview_images);
		sv = hasViews.internalFindViewById(R.id.sv);
		tv_up = hasViews.internalFindViewById(R.id.tv_up);
		tv_down = hasViews.internalFindViewById(R.id.tv_down);
		express_price_layout = hasViews.internalFindViewById(R.id.express_price_layout);
		express_price_view = hasViews.internalFindViewById(R.id.express_price_view);
		ht_qty_view = hasViews.internalFindViewById(R.id.ht_qty_view);
		add_order_price_layout = hasViews.internalFindViewById(R.id.add_order_price_layout);
		add_order_price_view = hasViews.internalFindViewById(R.id.add_order_price_view);
		// The selected button is kept only in this local variable, just long enough to hook its
		// click to preSubmit.
		View view_selected_button = hasViews.internalFindViewById(R.id.selected_button);
		if (rl_campaigns != null) {
			rl_campaigns.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PendingSubmissionFragment_.this.camClick();
				}
			});
		}
		if (mSuccessButton != null) {
			mSuccessButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PendingSubmissionFragment_.this.submitSuccess(view);
				}
			});
		}
		if (mGoPayButton != null) {
			mGoPayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PendingSubmissionFragment_.this.submitSuccessToPay(view);
				}
			});
		}
		if (view_selected_button != null) {
			view_selected_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PendingSubmissionFragment_.this.preSubmit(view);
				}
			});
		}
		if (mExpectDateText != null) {
			mExpectDateText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PendingSubmissionFragment_.this.setExpectDate();
				}
			});
		}
		if (invoice != null) {
			invoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PendingSubmissionFragment_.this.setInvoice();
				}
			});
		}
		if (memo != null) {
			memo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PendingSubmissionFragment_.this.memoClick();
				}
			});
		}
		// Grid item clicks pass only the tapped position on to onImageItemClicked.
		if (gridview_images != null) {
			gridview_images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					PendingSubmissionFragment_.this.onImageItemClicked(position);
				}
			});
		}
		// afterViews runs only after all fields are bound and the listeners attached, so it can
		// rely on them.
		afterViews();
	}

	/**
	 * Assigns only the keys that are present, so an absent key leaves its field at the declared
	 * default. A string, list or Boolean key stored with a null value still overwrites its field
	 * with null.
	 */
	private void injectFragmentArguments_() {
		Bundle args_ = getArguments();
		if (args_ != null) {
			if (args_.containsKey(ARG_ORDER_CODE_ARG)) {
				argOrderCode = args_.getString(ARG_ORDER_CODE_ARG);
			}
			if (args_.containsKey(EXTRA_ADD_ORDER_FLG_ARG)) {
				// This flag travels as a Serializable Boolean, so it can come back null, unlike
				// argIsFixOrder, which getBoolean reads as a primitive.
				extraAddOrderFlg = (Boolean) args_.getSerializable(EXTRA_ADD_ORDER_FLG_ARG);
			}
			if (args_.containsKey(ARG_TOTAL_COUNT_ARG)) {
				argTotalCount = args_.getString(ARG_TOTAL_COUNT_ARG);
			}
			if (args_.containsKey(PIC_PATH_LIST_ARG)) {
				picPathList = args_.getStringArrayList(PIC_PATH_LIST_ARG);
			}
			if (args_.containsKey(ARG_IS_FIX_ORDER_ARG)) {
				argIsFixOrder = args_.getBoolean(ARG_IS_FIX_ORDER_ARG);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The parent's handler runs first. Request code 241 passes only the data to
		// getUploadImagePath, 242 passes both result code and data to getCameraData, and any other
		// code does nothing more here.
		switch (requestCode) {
		case 241:
			getUploadImagePath(data);
			break;
		case 242:
			getCameraData(resultCode, data);
			break;
		default:
			break;
		}
	}

	@Override
	protected void showData() {
		// Posts the parent's showData to the UI thread with no delay, so this method may be called
		// from any thread, including the background tasks below.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PendingSubmissionFragment_.super.showData();
			}
		}, 0L);
	}

	@Override
	protected void show(final String res_code, final String type, final String msg, final boolean is_Payed) {
		// The parameters are final so the posted Runnable can capture them and hand them unchanged
		// to the parent's show on the UI thread.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PendingSubmissionFragment_.super.show(res_code, type, msg, is_Payed);
			}
		}, 0L);
	}

	@Override
	protected void finishActivity() {
		// Like showData, the parent's finishActivity is posted to the UI thread instead of running
		// on the calling thread.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PendingSubmissionFragment_.super.finishActivity();
			}
		}, 0L);
	}

	@Override
	protected void getLastOrderPrice() {
		// Returns at once while the parent's getLastOrderPrice runs on a worker thread. Any
		// Throwable is handed to the default uncaught exception handler instead of being swallowed
		// by the executor.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					PendingSubmissionFragment_.super.getLastOrderPrice();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	protected void confirmOrder() {
		// The parent's confirmOrder runs on a worker thread the same way, with failures passed to
		// the default uncaught exception handler.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					PendingSubmissionFragment_.super.confirmOrder();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	protected void submit(final View v) {
		// The view argument is captured and passed through unchanged. Because the parent's submit
		// runs off the UI thread, any view work it does belongs behind the UI-thread wrappers
		// above.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					PendingSubmissionFragment_.super.submit(v);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	protected void submitOrder(final View v) {
		// The parent's submitOrder is moved to a worker thread in the same way, with the view
		// passed through and failures rethrown to the default handler.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					PendingSubmissionFragment_.super.submitOrder(v);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	/**
	 * Each setter stores one value under its key and returns the builder for chaining, and build
	 * attaches the collected Bundle. For example,
	 * builder().argTotalCount("3").argIsFixOrder(true).build() gives a fragment whose
	 * argTotalCount becomes "3" and argIsFixOrder true during onCreate, with the other three
	 * fields left at their defaults.
	 */
	public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, PendingSubmissionFragment> {

		@Override
		public PendingSubmissionFragment build() {
			// The declared return type is the parent, but the object is this subclass, so the
			// lifecycle wiring above applies.
			PendingSubmissionFragment_ fragment_ = new PendingSubmissionFragment_();
			fragment_.setArguments(args);
			return fragment_;
		}

		public FragmentBuilder_ argOrderCode(String argOrderCode) {
			args.putString(ARG_ORDER_CODE_ARG, argOrderCode);
			return this;
		}

		public FragmentBuilder_ extraAddOrderFlg(Boolean extraAddOrderFlg) {
			args.putSerializable(EXTRA_ADD_ORDER_FLG_ARG, extraAddOrderFlg);
			return this;
		}

		public FragmentBuilder_ argTotalCount(String argTotalCount) {
			args.putString(ARG_TOTAL_COUNT_ARG, argTotalCount);
			return this;
		}

		public FragmentBuilder_ picPathList(ArrayList<String> picPathList) {
			args.putStringArrayList(PIC_PATH_LIST_ARG, picPathList);
			return this;
		}

		public FragmentBuilder_ argIsFixOrder(boolean argIsFixOrder) {
			args.putBoolean(ARG_IS_FIX_ORDER_ARG, argIsFixOrder);
			return this;
		}

	}

}
