/*
 * Writes a base saved state and then an int into a Parcel, reads it back through
 * SavedState.CREATOR, and checks that openState is 1 after one round trip and again after a
 * second.
 */
package com.jalrovan.maha;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.view.AbsSavedState;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
	@Test
	public void openStateSurvivesTheParcel() {
		Parcel out = Parcel.obtain();
		new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(out, 0);
		out.writeInt(1);
		// Rewinding to 0 is needed before reading, or the read would start past the written data.
		out.setDataPosition(0);
		SavedState state = (SavedState) SavedState.CREATOR.createFromParcel(out);
		assertEquals(1, state.openState);

		Parcel again = Parcel.obtain();
		state.writeToParcel(again, 0);
		again.setDataPosition(0);
		assertEquals(1, ((SavedState) SavedState.CREATOR.createFromParcel(again)).openState);
	}
}
