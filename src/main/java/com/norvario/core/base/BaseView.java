package com.norvario.core.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A view that fills itself from a layout: subclasses inflate their content in {@link #inflate()},
 * which runs from the constructor (or later through {@link #initView()} when the view is built
 * with {@code autoInflate} false, so that the subclass can set its fields first).
 */
public abstract class BaseView extends FrameLayout {

    /** The activity the view is shown in. */
    public CoordinatorActivity mAct;
    public Context mContext;

    public BaseView(Context context) {
        this(context, true);
    }

    public BaseView(Context context, boolean autoInflate) {
        super(context);
        setup(context);
        if (autoInflate) {
            initView();
        }
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
        initView();
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
        initView();
    }

    private void setup(Context context) {
        mContext = context;
        // Views inflated from a layout may get a themed wrapper around the activity
        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof CoordinatorActivity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (c instanceof CoordinatorActivity) {
            mAct = (CoordinatorActivity) c;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under a scrolling parent the height is unbounded: its size hint is dropped, so that a list inside lays out every row
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Fills the view from its layout. */
    protected void initView() {
        inflate();
    }

    /** Inflates the view's content, usually through {@link #inflate(Context, int, ViewGroup)} into this view. */
    protected abstract void inflate();

    /** Inflates {@code resource} into {@code root} (View.inflate). */
    public static View inflate(Context context, int resource, ViewGroup root) {
        return View.inflate(context, resource, root);
    }
}
