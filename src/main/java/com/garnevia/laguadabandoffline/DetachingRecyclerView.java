/*
 * A RecyclerView that swaps its adapter for null whenever it is detached from a window. The true
 * flag makes swapAdapter remove and recycle the current item views. The constructors only pass
 * through to RecyclerView.
 */
package com.garnevia.laguadabandoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
