/*
 * Wires the SoftKeyboard keypad to its layout. The constructors register this object with a
 * private OnViewChangedNotifier. onFinishInflate inflates R.layout.softkeybord into the view once
 * and fires that notifier, and onViewChanged finds each key and routes its clicks to onItemClick.
 * Only after all listeners are attached does it call AfterViews, so the touch blocker is installed
 * once the layout exists. The build factories run onFinishInflate at once for keypads created in
 * code; when the view comes from XML, the framework calls onFinishInflate itself.
 */
package cn.valrolor.shopkeeper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.valrolor.shopkeeper.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SoftKeyboard_
    extends SoftKeyboard
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards inflation: without it a second onFinishInflate would add a second copy of the keypad
     * layout and rebind every key.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SoftKeyboard_(Context context) {
        super(context);
        init_();
    }

    public SoftKeyboard_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * Creates a keypad in code and inflates it before returning, so its keys already respond to
     * clicks.
     */
    public static SoftKeyboard build(Context context) {
        SoftKeyboard_ instance = new SoftKeyboard_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The layout is inflated into this view, with the keypad itself as the parent, and only
        // then is the notifier told that views exist.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.softkeybord, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * replaceNotifier temporarily makes this view's notifier current so
     * registerOnViewChangedListener attaches this object to onViewChangedNotifier_. Putting the
     * previous notifier back afterwards keeps nested or later views from registering here.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Unchecked cast; a caller asking for the wrong subtype gets a ClassCastException on
     * assignment, not here.
     */
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Same as the one-argument factory but passes the attribute set to the superclass constructor.
     */
    public static SoftKeyboard build(Context context, AttributeSet attrs) {
        SoftKeyboard_ instance = new SoftKeyboard_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Looks up all fourteen keys: ten digits, dot, delete, clear and OK. Each one gets the same
     * handler, because onItemClick tells them apart by the clicked view's id. An id added here
     * therefore needs a matching case in that switch, or its press only resets the text's
     * clear-on-first-press state and rewrites the field unchanged.
     */
    public void onViewChanged(HasViews hasViews) {
        View view1 = hasViews.internalFindViewById(R.id.softkeybord_1);
        View view2 = hasViews.internalFindViewById(R.id.softkeybord_2);
        View view3 = hasViews.internalFindViewById(R.id.softkeybord_3);
        View view4 = hasViews.internalFindViewById(R.id.softkeybord_4);
        View view5 = hasViews.internalFindViewById(R.id.softkeybord_5);
        View view6 = hasViews.internalFindViewById(R.id.softkeybord_6);
        View view7 = hasViews.internalFindViewById(R.id.softkeybord_7);
        View view8 = hasViews.internalFindViewById(R.id.softkeybord_8);
        View view9 = hasViews.internalFindViewById(R.id.softkeybord_9);
        View view0 = hasViews.internalFindViewById(R.id.softkeybord_zero);
        View viewdot = hasViews.internalFindViewById(R.id.softkeybord_dot);
        View viewdelete = hasViews.internalFindViewById(R.id.softkeybord_delete);
        View viewclear = hasViews.internalFindViewById(R.id.softkeyboard_clear);
        View viewok = hasViews.internalFindViewById(R.id.softkeyboard_ok);
        // Each key is checked for null, so a layout lacking a key simply leaves it unbound instead
        // of crashing.
        if (view1!= null) {
            view1.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SoftKeyboard_.this.onItemClick(view);
                }

            }
            );
        }
        if (view2!= null) {
            view2.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SoftKeyboard_.this.onItemClick(view);
                }

            }
            );
        }
        if (view3!= null) {
            view3.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SoftKeyboard_.this.onItemClick(view);
                }

            }
            );
        }
        if (view4!= null) {
            view4.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SoftKeyboard_.this.onItemClick(view);
                }

            }
            );
        }
        if (view5!= null) {
            view5.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SoftKeyboard_.this.onItemClick(view);
                }

            }
            );
        }
        if (view6!= null) {
            view6.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SoftKeyboard_.this.onItemClick(view);
                }

            }
            );
        }
        if (view7!= null) {
            view7.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SoftKeyboard_.this.onItemClick(view);
                }

            }
            );
        }
        if (view8!= null) {
            view8.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SoftKeyboard_.this.onItemClick(view);
                }

            }
            );
        }
        if (view9!= null) {
            view9.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SoftKeyboard_.this.onItemClick(view);
                }

            }
            );
        }
        if (view0!= null) {
            view0.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SoftKeyboard_.this.onItemClick(view);
                }

            }
            );
        }
        if (viewdot!= null) {
            viewdot.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SoftKeyboard_.this.onItemClick(view);
                }

            }
            );
        }
        if (viewdelete!= null) {
            viewdelete.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SoftKeyboard_.this.onItemClick(view);
                }

            }
            );
        }
        if (viewclear!= null) {
            viewclear.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SoftKeyboard_.this.onItemClick(view);
                }

            }
            );
        }
        // The OK key goes through the same handler, which hides the keypad after keeping the text.
        if (viewok!= null) {
            viewok.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    SoftKeyboard_.this.onItemClick(view);
                }

            }
            );
        }
        // Runs last, after every key listener is set, because AfterViews looks up
        // softkeyboard_view in the inflated layout.
        AfterViews();
    }

}
