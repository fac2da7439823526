/*
 * Creates one helper for the whole process on first request and returns that same instance on
 * every later call, bound to the application context. While constructing, getInstance_ detaches
 * the current view-change notifier and restores it afterwards, and init_ copies the context into
 * the inherited context field.
 */
package cn.valrolor.shopkeeper.database;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SQLiteHelper_
    extends SQLiteHelper
{

    private static SQLiteHelper_ instance_;
    private Context context_;
    private Object rootFragment_;

    private SQLiteHelper_(Context context) {
        super(context);
        context_ = context;
    }

    private SQLiteHelper_(Context context, Object rootFragment) {
        super(context);
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static SQLiteHelper_ getInstance_(Context context) {
        // Later calls skip this block, so the context passed on those calls is ignored.
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context keeps the shared instance from holding on to an Activity.
            instance_ = new SQLiteHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }

}
