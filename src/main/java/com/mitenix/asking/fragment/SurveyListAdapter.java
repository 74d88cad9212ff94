/*
 * Sectioned list adapter for a SurveyListFragment: section 0 rows open shared-folder lists,
 * section 1 rows open folders of the current list type, and section 2 rows are individual surveys.
 * Row views are filled from each row's parameter map, and survey rows also swap the fragment's
 * pendingSurvey and previewMap for the current row map when the surveyid matches. A tap goes to
 * openItem, which pushes a nested SurveyListFragment for folder sections, or for a survey checks
 * version and download state, then either starts a full server sync with a progress dialog or,
 * offline, opens the stored copy directly or after a confirmation dialog handled by
 * EditConfirmListener.
 */
package com.mitenix.asking.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.ImageUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.ResultBundleKey;
import com.mitenix.asking.sync.SurveySync;

import java.io.File;
import java.util.Map;

class SurveyListAdapter extends SectionedAdapter {
	/**
	 * fragment supplies resources, inflater, tab titles, list type and listener; listFragment
	 * receives the progress dialog, the sync task and the opened detail view.
	 */
	final SurveyListFragment fragment;
	final SurveyListFragment listFragment;

	SurveyListAdapter(SurveyListFragment fragment, Context context,
			ListView listView, SurveyListFragment listFragment) {
		super(context, listView);
		this.fragment = fragment;
		this.listFragment = listFragment;
	}

	@Override
	public View getSectionHeaderView(View convertView, ViewGroup parent,
										int section, boolean isHeader) {
		View view;
		// Header rows show tabTitles[section], so tabTitles needs an entry for every section given
		// a header; other rows get a blank spacer.
		if (isHeader) {
			view = this.fragment.getLayoutInflater(null).inflate(R.layout.section_header, parent, false);
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			if (textView != null) {
				textView.setText(this.fragment.tabTitles[section]);
			}
		} else {
			view = this.fragment.getLayoutInflater(null).inflate(R.layout.section_blank, parent, false);
		}

		return view;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public View getItemView(View convertView, ViewGroup parent, int section,
			int row, Map parameters) {
		View view = convertView;

		// A recycled row view is reused and only its contents are refreshed below.
		if (view == null) {
			view = this.fragment.getLayoutInflater(null).inflate(R.layout.list_item_survey, parent, false);
		}

		// With no row map the view is returned unchanged, possibly still showing a recycled row.
		if (parameters != null) {
			ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
			TextView textView1 = (TextView) view.findViewById(android.R.id.text1);
			TextView textView2 = (TextView) view.findViewById(android.R.id.text2);
			if (section == 0 || section == 1) {
				String name = String.valueOf(parameters.get("name"));
				textView1.setText(name);

				Bitmap bitmap = null;
				// Only folder rows in SurveyMySurvey lists show a count, e.g. survey_count 3 gives
				// "3 " plus the surveys string, with the folder icon; every other folder row shows
				// the first tab title and the shared-folder icon.
				if (section == 1 && SurveyType.SurveyMySurvey == fragment.listType) {
					textView2.setText(Integer.valueOf(String.valueOf(parameters.get("survey_count"))) + " " + this.fragment.getResources().getString(R.string.surveys));
					bitmap = BitmapFactory.decodeResource(this.fragment.getResources(), R.drawable.survey_folder);
				} else {
					textView2.setText(fragment.tabTitles[0]);
					bitmap = BitmapFactory.decodeResource(this.fragment.getResources(), R.drawable.survey_sharefolder);
				}

				// round the corners of the icon
				bitmap = ImageUtils.roundCorners(bitmap, bitmap.getHeight() / 8);
				// The corner radius is one eighth of the bitmap height, e.g. 10 px for an 80 px
				// tall icon.
				imageView.setImageBitmap(bitmap);
			} else if (section == 2) {
				String surveyid = String.valueOf(parameters.get("surveyid"));
				// A missing title falls back to the not_edit string.
				String questionnairetitle = parameters.get("questionnairetitle") == null
						? null : String.valueOf(parameters.get("questionnairetitle"));
				if (questionnairetitle == null) {
					questionnairetitle = this.fragment.getResources().getString(R.string.not_edit);
				}
				textView1.setText(questionnairetitle);

				// When the row matches pendingSurvey or previewMap by surveyid, that reference is
				// replaced with this row's map, carrying over its EditType, so later actions
				// see current row data.
				if (fragment.pendingSurvey != null && fragment.pendingSurvey.containsKey("surveyid")) {
					String pendingSurveyId = (String)fragment.pendingSurvey.get("surveyid");
					if (pendingSurveyId.equals(surveyid)) {
						if (fragment.pendingSurvey.containsKey(OneSurveyFragment.EditType.BUNDLE_ID)) {
							parameters.put(OneSurveyFragment.EditType.BUNDLE_ID, fragment.pendingSurvey.get(OneSurveyFragment.EditType.BUNDLE_ID));
						}
						fragment.pendingSurvey = parameters;
					}
				}

				if (fragment.previewMap != null && fragment.previewMap.containsKey("surveyid")) {
					String previewId = (String)fragment.previewMap.get("surveyid");
					if (previewId.equals(surveyid)) {
						if (fragment.previewMap.containsKey(OneSurveyFragment.EditType.BUNDLE_ID)) {
							parameters.put(OneSurveyFragment.EditType.BUNDLE_ID, fragment.previewMap.get(OneSurveyFragment.EditType.BUNDLE_ID));
						}
						fragment.previewMap = parameters;
					}
				}


				Bitmap bitmap = null;

				// String.valueOf turns a missing logo into the text "null", so such a row looks
				// for a file of that name in the survey folder and, not finding it, gets the
				// default icon.
				String questionnairelogo = String.valueOf(parameters.get("questionnairelogo"));
				if (surveyid != null && questionnairelogo != null) {
					String fileName = AppUtils.getSurveyFolder(this.fragment.getActivity(), surveyid, this.fragment.listType) + File.separator + questionnairelogo;
					if (new File(fileName).exists()) {
						// The stored logo is decoded at a sample size aimed at about 80 by 80
						// pixels.
						bitmap = ImageUtils.decodeSampledBitmap(fileName, 80, 80);
					} else {
						bitmap = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.survey_docs);
					}
				}
				// Covers a decode that returned no bitmap.
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(this.fragment.getResources(), R.drawable.survey_docs);
				}

				// round the corners of the icon
				bitmap = ImageUtils.roundCorners(bitmap, bitmap.getHeight() / 8);
				imageView.setImageBitmap(bitmap);

				long status = parameters.get("status") == null ? 0 : Long.valueOf(String.valueOf(parameters.get("status")));
				ResultBundleKey resultKey = (ResultBundleKey) parameters.get(ResultBundleKey.BUNDLE_ID);

				// The second line names the draft, public or friend state; any other key leaves it
				// as the recycled view had it.
				if (resultKey == ResultBundleKey.DRAFT) {
					textView2.setText(this.fragment.getResources().getString(R.string.draft));
				} else if (resultKey == ResultBundleKey.PUBLIC) {
					textView2.setText(this.fragment.getResources().getString(R.string.public_survey));
				} else if (resultKey == ResultBundleKey.FRIEND) {
					textView2.setText(this.fragment.getResources().getString(R.string.friend_survey));
				}

				Boolean newReply = Boolean.valueOf(String.valueOf(parameters.get("new_reply")));
			}
		}

		return view;
	}

	@Override
	public boolean isEmpty() {
		// A zero-count adapter reports not empty, so the ListView's empty view stays hidden;
		// otherwise SectionedAdapter decides.
		if(getCount() == 0)
			return false;
		return super.isEmpty();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onItemClicked(View view, int section, int row, Map parameters) {
		openItem(section, parameters);
	}

	@SuppressWarnings({"rawtypes","unchecked"})
	public void openItem(int section, Map parameters) {
		// add new Fragments to the current container.
		FragmentManager fragmentManager = ((MyTabsActivity) this.fragment.getActivity()).currentFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Every opened item is tagged EDIT by writing into the caller's row map, which is then
		// handed on as the nested fragment's arguments.
		parameters.put(OneSurveyFragment.EditType.BUNDLE_ID, OneSurveyFragment.EditType.EDIT);
        // Section 0 opens a nested list typed as shared-folder surveys; section 1 opens one with
        // this list's own type.
        if (section == 0) {
			parameters.put(SurveyType.BUNDLE_ID, SurveyType.SurveyShareFolderSurvey);
			transaction.add(((MyTabsActivity)this.fragment.getActivity()).currentContainerId(), SurveyListFragment.newInstance(parameters, this.fragment.listener));
			transaction.addToBackStack(null);
			transaction.commit();
		} else if (section == 1) {
			parameters.put(SurveyType.BUNDLE_ID, this.fragment.listType);

			int survey_count = Integer.valueOf(String.valueOf(parameters.get("survey_count")));
			Long folder_id = Long.valueOf(String.valueOf(parameters.get("folder_id")));

			transaction.add(((MyTabsActivity)this.fragment.getActivity()).currentContainerId(), SurveyListFragment.newInstance(parameters, this.fragment.listener));
			transaction.addToBackStack(null);
			transaction.commit();
		} else if (section == 2) {
			// add SurveyActivity
			parameters.put(SurveyType.BUNDLE_ID, this.fragment.listType);

			// pendingSurvey and syncSurveyId are what getItemView keeps current and what
			// EditConfirmListener later opens.
			this.fragment.pendingSurvey = parameters;

			this.fragment.syncSurveyId = (String) this.fragment.pendingSurvey.get("surveyid");

			// check old version.
			SurveyDatabase2 database = SurveyDatabase2.getInstance(this.fragment.listType);
			// A survey flagged as needing a newer app version stops here with an alert.
			boolean outdated = SurveyListFragment.isSurveyOutdated(this.fragment.syncSurveyId, null, database);
			if (outdated) {
				AppUtils.showAlert(App.context.getResources().getString(R.string.please_upgrade_to_newest_version), this.fragment.getActivity());
				return;
			}

			// Check whether it is downloading now.
			Long shown = database.getSurveyLong(this.fragment.syncSurveyId, "load_fail", true);
			boolean inProgress = false;
			if (shown == null || shown == 0) {
				inProgress = false;
			} else {
				inProgress = true;
			}
			if (inProgress) {
				if (App.syncing) {
					AppUtils.showAlert(App.context.getResources().getString(R.string.syncing_now_please_wait), this.fragment.getActivity());
				}
				return;
			}

			// Without a status entry the tap has no further effect.
			Number statusNumber = (Number)this.fragment.pendingSurvey.get("status");
			if (statusNumber != null) {
				// Online, syncEvent is set by the first matching test in the order complete,
				// public, friend; if none matches, the previous event stays.
				if (AppUtils.isNetworkAvailable(this.fragment.getActivity())) {
					if (SurveyListFragment.isSyncComplete(statusNumber.longValue())) {
						this.fragment.syncEvent = SurveyListFragment.SyncEvent.SyncSurveyEventSelectDraft;
					} else if (SurveyListFragment.isPublicStatus(statusNumber.longValue())) {
						this.fragment.syncEvent = SurveyListFragment.SyncEvent.SyncSurveyEventSelectPaid;
					} else if (SurveyListFragment.hasFriendStatus(statusNumber.longValue())) {
						this.fragment.syncEvent = SurveyListFragment.SyncEvent.SyncSurveyEventSelectFree;
					}

					// show progress bar.
					this.listFragment.showProgress(this.fragment.getResources().getString(R.string.syncing_with_server));

					// sync the survey with the server
					this.listFragment.syncTask = new SurveySync(
							this.listFragment,
							this.fragment.getActivity(),
							this.listFragment, String.valueOf(parameters.get("surveyid")), null,
							this.fragment.listType, this.fragment.progressDialog);
					// fullSync has to be set before startSync for the sync to run in full mode.
					this.listFragment.syncTask.fullSync = true;
					this.listFragment.syncTask.startSync();
				} else {
					// No internet connection!
					if (SurveyListFragment.isSyncComplete(statusNumber.longValue())) {
						if (SurveyType.SurveyMySurvey == this.listFragment.listType) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
							builder.setTitle(this.fragment.getString(R.string.notice));
							builder.setMessage(this.fragment.getString(R.string.error_connection_still_want_to_edit));
							builder.setNegativeButton(this.fragment.getString(R.string.cancel), null);
							builder.setPositiveButton(this.fragment.getString(R.string.ok), new EditConfirmListener(this));
							builder.show();
						} else {
							AppUtils.showAlert(this.fragment.getString(R.string.please_turn_on_network_before_editing_share_survey), this.fragment.getActivity());
						}
					} else {
						// remove new_reply
						String tableFlag = "new_reply";
						// Offline with an incomplete sync, the new_reply flag is cleared before
						// the stored copy is opened directly.
						Long newReply = database.getSurveyLong(this.fragment.syncSurveyId, tableFlag, true);
						if (newReply != null) {
							database.deleteSurveyData(this.fragment.syncSurveyId, tableFlag, true);
						}
						this.listFragment.openSurveyDetail(this.fragment.pendingSurvey);
					}
				}
			}
		}
	}
};
