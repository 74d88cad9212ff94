/*
 * Dialog button handler that opens the detail view of the adapter's pending survey through the
 * adapter's list fragment, without a server sync first.
 */
package com.mitenix.asking.fragment;

import android.content.DialogInterface;

class EditConfirmListener implements DialogInterface.OnClickListener {
	final SurveyListAdapter adapter;
	EditConfirmListener(SurveyListAdapter adapter)
	{
		this.adapter = adapter;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {										
		//note: proceeding with offline version.
		adapter.listFragment.openSurveyDetail(this.adapter.fragment.pendingSurvey);
	}
};
