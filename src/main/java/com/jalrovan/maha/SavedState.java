package com.jalrovan.maha;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SavedState extends View.BaseSavedState
{
	int openState;

	private SavedState(Parcel in)
	{
		super(in);
		openState = in.readInt();
	}

	/**
	 * The marker is ignored. It only makes this constructor distinct from the private one.
	 */
	SavedState(Parcel in, byte marker)
	{
		this(in);
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		// openState is written after the base state, matching the order the constructor reads it.
		out.writeInt(openState);
	}
	
	public static final Parcelable.Creator CREATOR = new SavedStateCreator();
}
