/*
 * Stores a view's openState int after the base view state in a Parcel and reads it back in that
 * same order.
 */
package com.jalrovan.maha;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SavedState extends View.BaseSavedState
{
	int openState;

	SavedState(Parcel in)
	{
		super(in);
		openState = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		out.writeInt(openState);
	}
	
	public static final Parcelable.Creator CREATOR = new SavedStateCreator();
}
