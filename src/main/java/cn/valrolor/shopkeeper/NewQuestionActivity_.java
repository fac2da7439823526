/*
 * Connects NewQuestionActivity to its annotations at run time. It injects the application, helper
 * beans and views, forwards clicks, item clicks and text changes to the annotated handlers, runs
 * sendQuestion on a background executor and routes activity results by request code. Startup goes
 * onCreate, then init_ (beans, then afterInject), then super.onCreate, then setContentView, then
 * onViewChanged (views, listeners, then afterViews). The ImagesAdapter is kept across
 * configuration changes in a holder returned from onRetainNonConfigurationInstance. IntentBuilder_
 * starts the activity from a context, a framework fragment or a support fragment.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.adapter.ImagesAdapter;
import cn.valrolor.shopkeeper.adapter.ImagesAdapter_;
import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
import cn.valrolor.shopkeeper.view.Topbar;

import com.android.view.EnhencedEditText;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewQuestionActivity_
        extends NewQuestionActivity
        implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier that calls onViewChanged whenever a layout is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bean store behind getBean and putBean, keyed by class, so there is one bean per class.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is global, so it is swapped in while init_ registers this activity as a
        // listener and then restored, keeping the registration tied to this instance only.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate, and the setContentView override below then
        // triggers onViewChanged.
        setContentView(R.layout.activity_new_question);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: asking for the wrong view type fails with ClassCastException at the
        // caller.
        return ((T)(findViewById(id)));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Calls the superclass method directly, because the override below unwraps the holder and
        // would hide the adapter.
        NonConfigurationInstancesHolder holder_ = ((NonConfigurationInstancesHolder)(super.getLastNonConfigurationInstance()));
        if (holder_!= null) {
            // After a configuration change the old adapter and its images are reused and rebound
            // to the new activity instance.
            mImagesAdapter = holder_.mImagesAdapter;
            ((ImagesAdapter_)mImagesAdapter).rebind(this);
        }
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        // A new adapter is created only when none was restored.
        if (mImagesAdapter == null) {
            mImagesAdapter = ImagesAdapter_.getInstance_(this, null);
        }
        if (mImagesAdapter == null) {
            mImagesAdapter = ImagesAdapter_.getInstance_(this, null);
        }
        // afterInject runs once every field is set, before super.onCreate.
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies, so views and listeners are bound again after any
        // layout change.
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

    public static NewQuestionActivity_.IntentBuilder_ intent(Context context) {
        return new NewQuestionActivity_.IntentBuilder_(context);
    }

    public static NewQuestionActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new NewQuestionActivity_.IntentBuilder_(fragment);
    }

    public static NewQuestionActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new NewQuestionActivity_.IntentBuilder_(supportFragment);
    }

    private static class NonConfigurationInstancesHolder {

        /**
         * Whatever the superclass retained, handed back unchanged through
         * getLastNonConfigurationInstance.
         */
        public Object superNonConfigurationInstance;
        public ImagesAdapter mImagesAdapter;

    }

    @Override
    public Object getLastNonConfigurationInstance() {
        // Unwraps the holder so callers see only what the superclass itself retained, or null when
        // nothing was retained.
        NonConfigurationInstancesHolder holder_ = ((NonConfigurationInstancesHolder)(super.getLastNonConfigurationInstance()));
        if (holder_ == null) {
            return null;
        }
        return holder_.superNonConfigurationInstance;
    }

    @Override
    public NonConfigurationInstancesHolder onRetainNonConfigurationInstance() {
        NonConfigurationInstancesHolder holder_ = new NonConfigurationInstancesHolder();
        holder_.superNonConfigurationInstance = super.onRetainNonConfigurationInstance();
        // Stores the adapter itself, images and all, for the next instance.
        holder_.mImagesAdapter = mImagesAdapter;
        return holder_;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cases must match UPLOAD_IMAGE_FILE_SELECT_CODE and UPLOAD_IMAGE_FILE_CAMERA_CODE;
        // other codes reach only the superclass. The picker handler gets no resultCode, so it
        // relies on the data being null when cancelled.
        switch (requestCode) {
            case(241):
                getUploadImagePath(data);
                break;
            case(242):
                getCameraData(resultCode, data);
                break;
        }
    }

    @Override
    protected void sendQuestion(final View view) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // Runs the body from NewQuestionActivity on the executor thread, not on the UI
                    // thread.
                    NewQuestionActivity_.super.sendQuestion(view);
                } catch (Throwable e) {
                    // Any Throwable goes to the thread's default uncaught handler rather than
                    // being dropped.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A view missing from the layout leaves its field null; a view of a different type fails
        // the cast.
        mTopbar = ((Topbar) hasViews.internalFindViewById(R.id.topbar));
        mObjectTextView = ((EditText) hasViews.internalFindViewById(R.id.edittext_object_text));
        mSubjectTextView = ((EnhencedEditText) hasViews.internalFindViewById(R.id.edittext_subject_text));
        mSubjectTextCount = ((TextView) hasViews.internalFindViewById(R.id.textview_subject_text_count));
        mGridView = ((GridView) hasViews.internalFindViewById(R.id.gridview));
        mImageCount = ((TextView) hasViews.internalFindViewById(R.id.textview_image_count));
        View view_question_new_send = hasViews.internalFindViewById(R.id.button_question_new_send);
        // Listeners are attached only when the view exists, so a layout without the button or the
        // grid just loses those handlers.
        if (view_question_new_send != null) {
            view_question_new_send.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NewQuestionActivity_.this.onSendQuestionClicked(view);
                }

            });
        }
        if (mGridView!= null) {
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    NewQuestionActivity_.this.onImageItemClicked(position);
                }

            });
            mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {


                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    NewQuestionActivity_.this.onImageItemLongClicked(position);
                    // Returning true consumes the long press, so the same gesture does not also
                    // fire an item click.
                    return true;
                }

            });
        }
        // The same view as mSubjectTextView is looked up again, because only the TextView
        // interface is needed to attach the watcher.
        TextView view_subject_text = ((TextView) hasViews.internalFindViewById(R.id.edittext_subject_text));
        if (view_subject_text != null) {
            view_subject_text.addTextChangedListener(new TextWatcher() {


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The count refreshes after each edit has been applied, so length() already
                    // includes the change.
                    NewQuestionActivity_.this.subjectTextCountChanged();
                }

            });
        }
        // afterViews runs last, so every view field and listener is in place when it sets up the
        // adapter.
        afterViews();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        // Returns null for a class that was never put.
        return ((T)(beans_.get(beanClass)));
    }

    @Override
    public <T> void putBean( Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<NewQuestionActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private androidx.fragment.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, NewQuestionActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), NewQuestionActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            super(fragment.getActivity(), NewQuestionActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment is tried first, then the framework fragment, then an Activity
            // context, so the result goes back to whichever started it.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity starts the screen without a request
                        // code, so no result comes back.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
