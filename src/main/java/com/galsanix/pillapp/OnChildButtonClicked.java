/*
 * Callback interface that passes a selected parent id, child id and edit view to its implementer.
 */
package com.galsanix.pillapp;

import android.view.View;

public interface OnChildButtonClicked {

	void onChildIdSelected(long medParentId, long medChildId, View editView);
	
}
