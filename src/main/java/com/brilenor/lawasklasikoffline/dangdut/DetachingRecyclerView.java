/*
 * A RecyclerView that drops its adapter whenever it is detached from its window, so the adapter
 * and its views are released instead of staying attached to a view no longer shown.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the views currently laid out, so none stay bound
        // to old adapter data.
        swapAdapter(null, true);
    }
}
