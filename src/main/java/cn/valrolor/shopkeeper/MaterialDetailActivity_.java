/*
 * Subclass of MaterialDetailActivity that fills in its preferences, application and order-index
 * dependencies, intent extras and views, then wires the view listeners to the parent's handlers.
 * onCreate installs this instance's view-change notifier and runs init_, which fills dependencies
 * and extras and calls afterInject before super.onCreate runs. It then restores the previous
 * notifier and sets the layout. Setting the layout fires onViewChanged, which binds views,
 * attaches listeners and finally calls afterViews, so afterInject always runs before any view
 * field is set. IntentBuilder_ builds the launching intent with the material JSON, daily order
 * detail JSON and checked extras, and can start it from a Context, a framework Fragment or a
 * support Fragment.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.cache.NewOrderIndex_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.InterfacePref_;
import cn.valrolor.shopkeeper.pref.SettingPref_;
import cn.valrolor.shopkeeper.view.SoftKeyboard;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MaterialDetailActivity_
  extends MaterialDetailActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{
  public static final String CHECKED_EXTRA = "checked";
  public static final String DAILY_ORDER_DETAIL_JSON_EXTRA = "dailyOrderDetailJson";
  public static final String MATERIAL_JSON_EXTRA = "materialJson";
  /**
   * Receives the registration made in init_; each setContentView overload calls it so
   * onViewChanged runs after every layout change.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Holds objects stored through putBean, keyed by class; getBean returns null for a class never
   * stored.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();
  
  public void onCreate(Bundle bundle)
  {
    // The notifier must be swapped in before init_, because registerOnViewChangedListener in init_
    // registers with whichever notifier is current at that moment.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    init_(bundle);
    super.onCreate(bundle);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The layout is set after the previous notifier is restored; the call still reaches this
    // activity because the overridden setContentView notifies the instance's own notifier
    // directly.
    setContentView(R.layout.activity_material_detail);
  }
  
  public <T extends View> T internalFindViewById(int id)
  {
    // Lets onViewChanged look views up through the HasViews interface; returns null when the id is
    // not in the current layout.
    return findViewById(id);
  }
  
  private void init_(Bundle bundle)
  {
    this.mSettingPref = new SettingPref_(this);
    this.mInterfacePref = new InterfacePref_(this);
    this.mAppPref = new AppPref_(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    this.mApp = MainApplication_.getInstance();
    this.mOrderIndex = NewOrderIndex_.getInstance_(this);
    // Extras are read before afterInject so the parent's setup code can already use materialJson,
    // dailyOrderDetailJson and checked.
    injectExtras_();
    afterInject();
  }
  
  public void setContentView(int layoutResID)
  {
    super.setContentView(layoutResID);
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }
  
  public void setContentView(View view, ViewGroup.LayoutParams params)
  {
    super.setContentView(view, params);
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }
  
  public void setContentView(View view)
  {
    super.setContentView(view);
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }
  
  public static IntentBuilder_ intent(Context context)
  {
    return new IntentBuilder_(context);
  }
  
  public static IntentBuilder_ intent(Fragment fragment)
  {
    return new IntentBuilder_(fragment);
  }
  
  public static IntentBuilder_ intent(androidx.fragment.app.Fragment fragment)
  {
    return new IntentBuilder_(fragment);
  }
  
  public <T> T getBean(Class<T> key)
  {
    // Unchecked cast, so a value stored under a mismatched class only fails where the caller uses
    // it.
    return (T)this.beans_.get(key);
  }
  
  public <T> void putBean(Class<T> key, T value)
  {
    this.beans_.put(key, value);
  }
  
  /**
   * Every view lookup may return null if the layout lacks the id; each listener below is attached
   * only when its view was found, so a missing view silently loses its handler.
   */
  public void onViewChanged(HasViews views)
  {
    this.mNameView = ((TextView)views.internalFindViewById(R.id.material_detail_name));
    this.mStandardName = ((TextView)views.internalFindViewById(R.id.material_detail_standard_name));
    this.mProductionPlace = ((TextView)views.internalFindViewById(R.id.material_detail_production_place));
    this.mUnitComment = ((TextView)views.internalFindViewById(R.id.material_detail_unit_comment));
    this.mNumView = ((EditText)views.internalFindViewById(R.id.material_detail_edit_text_num));
    this.mMemoView = ((EditText)views.internalFindViewById(R.id.material_detail_edit_text_memo));
    this.mComment = ((WebView)views.internalFindViewById(R.id.material_detail_comment));
    this.checkBox = ((CheckBox)views.internalFindViewById(R.id.material_detail_checkbox));
    this.mMaterialImg = ((ImageView)views.internalFindViewById(R.id.material_detail_image));
    this.mUnitView = ((TextView)views.internalFindViewById(R.id.material_detail_unit));
    this.mMinNumView = ((TextView)views.internalFindViewById(R.id.textview_min_num));
    this.mRecommendNumView = ((TextView)views.internalFindViewById(R.id.textview_recommend_num));
    this.mStockLimitNumView = ((TextView)views.internalFindViewById(R.id.textview_stock_limit_num));
    this.mSoftKeyboard = ((SoftKeyboard)views.internalFindViewById(R.id.softkeyboard));
    View addView = views.internalFindViewById(R.id.material_detail_add);
    View lessView = views.internalFindViewById(R.id.material_detail_less);
    if (this.checkBox != null) {
      this.checkBox.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          MaterialDetailActivity_.this.checkBox();
        }
      });
    }
    if (addView != null) {
      addView.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          MaterialDetailActivity_.this.add();
        }
      });
    }
    if (lessView != null) {
      lessView.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          MaterialDetailActivity_.this.less();
        }
      });
    }
    if (this.mNumView != null)
    {
      // The touch handler's return value is passed straight back, so onNumTouch decides whether
      // the event is consumed and whether the EditText's own touch handling still runs.
      this.mNumView.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View view, MotionEvent event)
        {
          return MaterialDetailActivity_.this.onNumTouch(event, view);
        }
      });
      this.mNumView.setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
        public void onFocusChange(View view, boolean hasFocus)
        {
          MaterialDetailActivity_.this.focusChangeOnNumView(view, hasFocus);
        }
      });
    }
    // Looks up the same id as mNumView, so the text watcher sits on the same quantity field as the
    // touch and focus listeners.
    TextView numTextView = (TextView)views.internalFindViewById(R.id.material_detail_edit_text_num);
    if (numTextView != null) {
      numTextView.addTextChangedListener(new TextWatcher()
      {
        public void afterTextChanged(Editable editable)
        {
          // Fires after every edit, including text set from code, so afterNumChanged also runs
          // when the parent writes into the field.
          MaterialDetailActivity_.this.afterNumChanged(numTextView, editable);
        }
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      });
    }
    TextView memoTextView = (TextView)views.internalFindViewById(R.id.material_detail_edit_text_memo);
    if (memoTextView != null) {
      memoTextView.addTextChangedListener(new TextWatcher()
      {
        public void afterTextChanged(Editable editable)
        {
          MaterialDetailActivity_.this.afterMemoChanged(memoTextView, editable);
        }
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      });
    }
    // Called last, once all view fields and listeners are in place.
    afterViews();
  }
  
  private void injectExtras_()
  {
    // Each field is overwritten only when its key is present, so a missing extra keeps the field's
    // current value instead of resetting it.
    Bundle extras = getIntent().getExtras();
    if (extras != null)
    {
      if (extras.containsKey("materialJson")) {
        this.materialJson = extras.getString("materialJson");
      }
      if (extras.containsKey("dailyOrderDetailJson")) {
        this.dailyOrderDetailJson = extras.getString("dailyOrderDetailJson");
      }
      if (extras.containsKey("checked")) {
        this.checked = extras.getBoolean("checked");
      }
    }
  }
  
  /**
   * Replacing the intent re-reads the extras into the fields, but afterInject and afterViews are
   * not called again.
   */
  public void setIntent(Intent newIntent)
  {
    super.setIntent(newIntent);
    injectExtras_();
  }
  
  public static class IntentBuilder_
    extends ActivityIntentBuilder<IntentBuilder_>
  {
    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;
    
    public IntentBuilder_(Context context)
    {
      super(context, MaterialDetailActivity_.class);
    }
    
    /**
     * fragment.getActivity() is used as the context, so the fragment must be attached when the
     * builder is created.
     */
    public IntentBuilder_(Fragment fragment)
    {
      super(fragment.getActivity(), MaterialDetailActivity_.class);
      this.fragment_ = fragment;
    }
    
    public IntentBuilder_(androidx.fragment.app.Fragment fragment)
    {
      super(fragment.getActivity(), MaterialDetailActivity_.class);
      this.fragmentSupport_ = fragment;
    }
    
    /**
     * Launch target is chosen in this order: support fragment, then framework fragment, then an
     * Activity context; for a plain non-Activity Context the intent is started without a request
     * code, so no result comes back.
     */
    public PostActivityStarter startForResult(int requestCode)
    {
      if (this.fragmentSupport_ != null) {
        // The support fragment path passes no options bundle, unlike the other three paths.
        this.fragmentSupport_.startActivityForResult(this.intent, requestCode);
      } else if (this.fragment_ != null) {
        this.fragment_.startActivityForResult(this.intent, requestCode, this.lastOptions);
      } else if ((this.context instanceof Activity)) {
        ActivityCompat.startActivityForResult((Activity)this.context, this.intent, requestCode, this.lastOptions);
      } else {
        this.context.startActivity(this.intent, this.lastOptions);
      }
      return new PostActivityStarter(this.context);
    }
    
    /**
     * Stored under the same key that injectExtras_ reads back, matching MATERIAL_JSON_EXTRA.
     */
    public IntentBuilder_ materialJson(String materialJson)
    {
      return super.extra("materialJson", materialJson);
    }
    
    public IntentBuilder_ dailyOrderDetailJson(String dailyOrderDetailJson)
    {
      return super.extra("dailyOrderDetailJson", dailyOrderDetailJson);
    }
    
    public IntentBuilder_ checked(boolean checked)
    {
      return super.extra("checked", checked);
    }
  }
}
