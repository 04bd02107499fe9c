/*
 * Generic ArrayAdapter base that keeps the Context it was built with and one LayoutInflater made
 * from it, so subclasses can reuse the inflater.
 */
package com.daltalia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

public class MyArrayAdapter<T> extends ArrayAdapter<T>{
	private final Context mContext;
	private final LayoutInflater mLayoutInflater;
	
    public MyArrayAdapter(Context context) {
        // Passing 0 as the resource id gives the base adapter no row layout of its own.
        super(context, 0);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }
    
	@Override
	public Context getContext() {
		return mContext;
	}

	public LayoutInflater getFlater() {
		return mLayoutInflater;
	}

}
