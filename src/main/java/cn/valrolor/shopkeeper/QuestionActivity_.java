/*
 * Adds view binding, bean and extra injection, threading wrappers and an intent builder on top of
 * QuestionActivity, using the AndroidAnnotations runtime. During onCreate, init_ restores adapters
 * kept across a configuration change, looks up the helper singletons, reads intent extras and then
 * calls afterInject, all before the layout exists. Setting the layout fires the notifier, which
 * makes onViewChanged find the views, attach click handlers and call afterViews. The overridden
 * load and send methods are moved onto a background executor, and showQuestion is posted back to
 * the UI thread.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.adapter.AnswerListAdapter;
import cn.valrolor.shopkeeper.adapter.ImagesAdapter;
import cn.valrolor.shopkeeper.adapter.ImagesAdapter_;
import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.database.bean.QuestionInfo;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.android.view.EnhencedEditText;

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

public final class QuestionActivity_
  extends QuestionActivity
  implements BeanHolder, HasViews, OnViewChangedListener
{

  /**
   * Each instance has its own notifier; onCreate installs it as the current one so that init_
   * registers this activity with it, not with a notifier shared by other screens.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Holds beans by class for getBean/putBean; a class with no bean put returns null from getBean.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The swap has to happen before init_ and be undone after super.onCreate; otherwise the
    // listener would be registered with whichever notifier was current before.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The layout is set only after afterInject has run, so injected fields are ready before
    // onViewChanged and afterViews touch the views.
    setContentView(R.layout.activity_question);
  }

  @SuppressWarnings({
      "hiding",
      "unchecked"
  })
  public<T extends View> T internalFindViewById(int id) {
    return ((T) findViewById(id));
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // This reads the superclass result directly because the getLastNonConfigurationInstance
    // override below unwraps the holder and would hide the adapters.
    NonConfigurationInstancesHolder nonConfig = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
    if (nonConfig!= null) {
      mAnswerListAdapter = nonConfig.mAnswerListAdapter;
      mImagesAdapter = nonConfig.mImagesAdapter;
      ((ImagesAdapter_) mImagesAdapter).rebind(this);
    }
    mApp = MainApplication_.getInstance();
    if (mImagesAdapter == null) {
      mImagesAdapter = ImagesAdapter_.getInstance_(this, null);
    }
    if (mImagesAdapter == null) {
      mImagesAdapter = ImagesAdapter_.getInstance_(this, null);
    }
    // Unlike the adapter fields, these helpers are looked up again on every creation rather than
    // carried through a configuration change.
    mWebClientHelper = WebClientHelper_.getInstance_(this);
    mSQLiteHelper = SQLiteHelper_.getInstance_(this);
    injectExtras_();
    afterInject();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Every setContentView variant notifies after the layout is set, so onViewChanged rebinds all
    // view fields whenever the content is replaced.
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

  public static QuestionActivity_.IntentBuilder_ intent(Context context) {
    return new QuestionActivity_.IntentBuilder_(context);
  }

  public static QuestionActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new QuestionActivity_.IntentBuilder_(fragment);
  }

  public static QuestionActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
    return new QuestionActivity_.IntentBuilder_(supportFragment);
  }

  /**
   * The unchecked cast trusts that putBean stored an object of the requested class under that key.
   */
  public <T>T getBean(Class<T> clazz) {
    return ((T) beans_.get(clazz));
  }

  public <T>void putBean(Class<T> clazz, T bean) {
    beans_.put(clazz, bean);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Each lookup can return null if the layout lacks that id; the field is then null, and only
    // the click targets and grid below are checked before use.
    mTopbarView = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
    mTitleView = ((TextView) hasViews.internalFindViewById(R.id.textview_title));
    mTimeView = ((TextView) hasViews.internalFindViewById(R.id.textview_time));
    mStateView = ((TextView) hasViews.internalFindViewById(R.id.state));
    mAnswerListView = ((ListView) hasViews.internalFindViewById(R.id.answers));
    mImageCountView = ((TextView) hasViews.internalFindViewById(R.id.textview_image_count));
    mImageCount = ((TextView) hasViews.internalFindViewById(R.id.text_image_count));
    mAnswerView = ((EnhencedEditText) hasViews.internalFindViewById(R.id.edittext_answer));
    mBottomViewGroup = ((LinearLayout) hasViews.internalFindViewById(R.id.linearlayout_bottom));
    mImageButtonViewGroup = ((LinearLayout) hasViews.internalFindViewById(R.id.linearlayout_image_button));
    mImagesGridView = ((GridView) hasViews.internalFindViewById(R.id.gridview_images));
    View view_send_now = hasViews.internalFindViewById(R.id.imageview_send_now);
    View view_picture = hasViews.internalFindViewById(R.id.imageview_picture);
    if (view_send_now!= null) {
      view_send_now.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          QuestionActivity_.this.onSendQuestionClicked(view);
        }

      }
      );
    }
    if (view_picture!= null) {
      view_picture.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          QuestionActivity_.this.showImages();
        }

      }
      );
    }
    if (mImagesGridView!= null) {
      mImagesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          QuestionActivity_.this.onImageItemClicked(position);
        }

      }
      );
      mImagesGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {


        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
          QuestionActivity_.this.onImageItemLongClicked(position);
          // Returning true consumes the long press, so the ordinary item click does not also fire
          // for the same touch.
          return true;
        }

      }
      );
    }
    // afterViews runs last, after every view field is assigned and every listener is attached.
    afterViews();
  }

  @Override
  public Object getLastNonConfigurationInstance() {
    // Code that calls this sees only what the superclass retained; the adapters stored in the
    // holder stay internal.
    QuestionActivity_.NonConfigurationInstancesHolder holder = ((QuestionActivity_.NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
    if (holder!= null) {
      return holder.superNonConfigurationInstance;
    }
    return null;
  }

  @Override
  public QuestionActivity_.NonConfigurationInstancesHolder onRetainNonConfigurationInstance() {
    QuestionActivity_.NonConfigurationInstancesHolder holder = new QuestionActivity_.NonConfigurationInstancesHolder();
    holder.superNonConfigurationInstance = super.onRetainNonConfigurationInstance();
    // The adapters ride along with the superclass value, so they survive the activity being
    // recreated, for example on rotation, and are picked up again in init_.
    holder.mAnswerListAdapter = mAnswerListAdapter;
    holder.mImagesAdapter = mImagesAdapter;
    return holder;
  }

  private void injectExtras_() {
    // A field is overwritten only when its key is present, so a missing extra leaves the field at
    // its previous or default value.
    Bundle extras_ = this.getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey(EXTRA_QUESTION_ID_EXTRA)) {
        extraQuestionID = extras_.getLong(EXTRA_QUESTION_ID_EXTRA);
      }
      if (extras_.containsKey(RETURN_ORDER_FLG_EXTRA)) {
        returnOrderFlg = extras_.getBoolean(RETURN_ORDER_FLG_EXTRA);
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Re-reading the extras here keeps extraQuestionID and returnOrderFlg in step with the intent
    // now stored on the activity.
    injectExtras_();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // picked picture
      case 241:
        getUploadImagePath(data);
        break;
      // camera shot
      case 242:
        getCameraData(resultCode, data);
        break;
    }
  }

  @Override
  protected void showQuestion(final QuestionInfo question) {
    // A delay of 0 just posts the superclass call to the main thread, so background work can hand
    // over a question without touching views off the UI thread.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        QuestionActivity_.super.showQuestion(question);
      }

    }
    , 0);
  }

  @Override
  protected void readQuestion() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          // Any throwable goes to the default uncaught-exception handler instead of being dropped
          // silently inside the executor.
          QuestionActivity_.super.readQuestion();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
  protected void syncQuestion() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          QuestionActivity_.super.syncQuestion();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  @Override
  protected void sendQuestion(final View v) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          QuestionActivity_.super.sendQuestion(v);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    });
  }

  /**
   * These keys link the builder methods below with injectExtras_; changing one without the other
   * makes the extra go unread.
   */
  public final static String RETURN_ORDER_FLG_EXTRA = "returnOrderFlg";
  public final static String EXTRA_QUESTION_ID_EXTRA = "extraQuestionID";

  @SuppressWarnings("unused")
  public static class IntentBuilder_
      extends ActivityIntentBuilder<QuestionActivity_.IntentBuilder_> {

    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, QuestionActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), QuestionActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      super(fragment.getActivity(), QuestionActivity_.class);
      fragmentSupport_ = fragment;
    }

    /**
     * Starts from the support fragment if one was given, then from the platform fragment, then
     * from an Activity context. A plain Context falls back to startActivity, so in that case the
     * request code is ignored and no result comes back.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    /**
     * Stores the id as a long under EXTRA_QUESTION_ID_EXTRA, which injectExtras_ reads back with
     * getLong.
     */
    public QuestionActivity_.IntentBuilder_ extraQuestionID(long extraQuestionID) {
      return super.extra(EXTRA_QUESTION_ID_EXTRA, extraQuestionID);
    }

    public QuestionActivity_.IntentBuilder_ returnOrderFlg(boolean returnOrderFlg) {
      return super.extra(RETURN_ORDER_FLG_EXTRA, returnOrderFlg);
    }

  }

  /**
   * This wrapper is what the platform keeps across recreation: the superclass value plus both
   * adapters.
   */
  private static class NonConfigurationInstancesHolder {

    public Object superNonConfigurationInstance;
    public AnswerListAdapter mAnswerListAdapter;
    public ImagesAdapter mImagesAdapter;

  }

}
