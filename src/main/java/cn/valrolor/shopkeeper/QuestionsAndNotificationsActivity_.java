/*
 * Runs the questions-and-notifications screen by extending QuestionsAndNotificationsActivity with
 * field injection, view binding, retained state and thread hand-off. onCreate fills the
 * preferences, services and helpers before the superclass runs. Setting the layout then fires the
 * view-changed notifier, which calls onViewChanged to look up the list and the new-question view,
 * attach listeners and call afterViews. The question list adapter is carried across configuration
 * changes in a holder, next to whatever the superclass retains. Sync and delete work is pushed to
 * background tasks, and the sync-finished callback is pushed back to the UI thread.
 */
package cn.valrolor.shopkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.app.ActivityCompat;

import cn.valrolor.shopkeeper.database.SQLiteHelper_;
import cn.valrolor.shopkeeper.pref.AppPref_;
import cn.valrolor.shopkeeper.pref.PushPref_;
import cn.valrolor.shopkeeper.util.WebClientHelper_;
import cn.trinea.android.common.view.DropDownListView;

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

public final class QuestionsAndNotificationsActivity_
        extends QuestionsAndNotificationsActivity
        implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier: onCreate makes it the current one so that init_ registers this
     * activity on it, and every setContentView variant fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bean store for BeanHolder, keyed by class, so there is one bean per class and a later
     * putBean replaces the earlier one.
     */
    private final Map<Class<?> , Object > beans_ = new HashMap<Class<?> , Object >();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this instance's own only while injection and
        // super.onCreate run, so that registerOnViewChangedListener in init_ lands on this
        // activity's notifier. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored, but because this class overrides setContentView
        // the call still fires onViewChangedNotifier_, which runs onViewChanged and binds the
        // views.
        setContentView(R.layout.activity_questions_and_notifications);
    }

    @Override
    public < T extends View > T internalFindViewById(int id) {
        // Unchecked cast where the caller chooses T, so a mismatched type shows up as a
        // ClassCastException where the result is used.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        mAppPref = new AppPref_(this);
        mPushPref = new PushPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mNotificationManager = (((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)));
        // Reads through super so the whole holder comes back, because this class's own
        // getLastNonConfigurationInstance unwraps it and would hide the adapter. It is null on a
        // first launch, which leaves mQuestionListAdapter untouched.
        NonConfigurationInstancesHolder holder = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (holder!= null) {
            mQuestionListAdapter = holder.mQuestionListAdapter;
        }
        mApp = MainApplication_.getInstance();
        mWebClientHelper = WebClientHelper_.getInstance_(this);
        mSQLiteHelper = SQLiteHelper_.getInstance_(this);
        // Runs after every field above is set, but before super.onCreate and before any view
        // exists.
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // All three setContentView overloads notify, so the views are rebound whichever form is
        // used.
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

    public static QuestionsAndNotificationsActivity_.IntentBuilder_ intent(Context context) {
        return new QuestionsAndNotificationsActivity_.IntentBuilder_(context);
    }

    public static QuestionsAndNotificationsActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new QuestionsAndNotificationsActivity_.IntentBuilder_(fragment);
    }

    public static QuestionsAndNotificationsActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new QuestionsAndNotificationsActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public<T >T getBean(Class<T> beanClass) {
        // Returns null when no bean was put for that class, since HashMap.get gives null for a
        // missing key.
        return ((T) beans_.get(beanClass));
    }

    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both lookups are null-checked below, so a layout lacking either id simply gets no
        // listener for it.
        mDropDownListView = ((DropDownListView) hasViews.internalFindViewById(R.id.drop_down_list));
        View view = hasViews.internalFindViewById(R.id.textview_question_new);
        if (view!= null) {
            view.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuestionsAndNotificationsActivity_.this.toNewQuestion();
                }

            }
            );
        }
        if (mDropDownListView!= null) {
            mDropDownListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    QuestionsAndNotificationsActivity_.this.onQuestionListItemClicked(position);
                }

            }
            );
            mDropDownListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {


                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    QuestionsAndNotificationsActivity_.this.onQuestionListItemLongClicked(position);
                    // Returning true consumes the long press, so no ordinary item click follows
                    // it.
                    return true;
                }

            }
            );
        }
        // Runs once the list field and listeners are in place, so afterViews can use them when the
        // layout has those ids.
        afterViews();
    }

    // Hands back the superclass's own instance stored inside the holder.
    @Override
    public Object getLastNonConfigurationInstance() {
        NonConfigurationInstancesHolder holder = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (holder == null) {
            return null;
        }
        return holder.superNonConfigurationInstance;
    }

    @Override
    public NonConfigurationInstancesHolder onRetainNonConfigurationInstance() {
        QuestionsAndNotificationsActivity_.NonConfigurationInstancesHolder holder = new QuestionsAndNotificationsActivity_.NonConfigurationInstancesHolder();
        // The superclass's own retained object travels inside the holder so that
        // getLastNonConfigurationInstance can still hand it back unchanged.
        holder.superNonConfigurationInstance = super.onRetainNonConfigurationInstance();
        // init_ on the next instance picks this up after a configuration change and reuses the
        // same adapter object.
        holder.mQuestionListAdapter = mQuestionListAdapter;
        return holder;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 242 reloads the questions and 240 passes the result code to
        // onNewQuestionResult. Any other code is ignored here after super has seen it.
        switch (requestCode) {
            case 242:
                refreshQuestions();
                break;
            case 240:
                onNewQuestionResult(resultCode);
                break;
            default:
                break;
        }
    }

    @Override
    protected void syncQuestionsFinished() {
        // The superclass body is handed to UiThreadExecutor with no delay so it runs on the main
        // thread, even when a background task such as syncQuestions calls it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                QuestionsAndNotificationsActivity_.super.syncQuestionsFinished();
            }

        }
        , 0);
    }

    @Override
    protected void syncQuestions(final String latestDate) {
        // The superclass body runs as a background task and this call returns at once; latestDate
        // is captured as final for the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    QuestionsAndNotificationsActivity_.super.syncQuestions(latestDate);
                } catch (Throwable e) {
                    // A throwable from the task is passed to the default uncaught exception
                    // handler, so a failure is reported like an uncaught crash instead of staying
                    // inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void doDeleteQuestion(final long questionID) {
        // Same background hand-off as syncQuestions, with the question id captured for the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    QuestionsAndNotificationsActivity_.super.doDeleteQuestion(questionID);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<QuestionsAndNotificationsActivity_.IntentBuilder_>
    {

        private androidx.fragment.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, QuestionsAndNotificationsActivity_.class);
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment has to be attached when
            // the builder is made.
            super(fragment.getActivity(), QuestionsAndNotificationsActivity_.class);
            fragmentSupport_ = fragment;
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), QuestionsAndNotificationsActivity_.class);
            fragment_ = fragment;
        }

        /**
         * Picks the launcher in this order: support fragment, platform fragment, an Activity
         * context through ActivityCompat, and last a plain startActivity, which delivers no result
         * for requestCode.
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

    }

    /**
     * Retained-state pair of the question adapter and the superclass's own retained object, built
     * in onRetainNonConfigurationInstance and read back in init_.
     */
    private static class NonConfigurationInstancesHolder {

        public QuestionsAndNotificationsActivity.QuestionListAdapter mQuestionListAdapter;
        public Object superNonConfigurationInstance;

    }

}
