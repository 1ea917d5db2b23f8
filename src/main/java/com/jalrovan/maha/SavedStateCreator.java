/*
 * Rebuilds a SavedState through its Parcel constructor. newArray gives an array of nulls of the
 * size asked.
 */
package com.jalrovan.maha;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator<SavedState>
{
	@Override
	public SavedState createFromParcel(Parcel in)
	{
		return new SavedState(in);
	}

	@Override
	public SavedState[] newArray(int size)
	{
		return new SavedState[size];
	}
}
