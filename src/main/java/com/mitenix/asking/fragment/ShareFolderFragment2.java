/*
 * Runs the sharing settings screen for one shared survey folder as a list of three sections: an
 * invite row, one row per member, and an unshare or leave action. onActivityCreated reads the
 * arguments passed to newInstance, registers a local broadcast receiver and builds the
 * SectionedAdapter. The receiver either reloads members from the server or, after a contact pick
 * that this screen started, asks which rights to grant. Server calls are ServerTask subclasses
 * that share the progress fields and currentTask. The rights field decides which rows and actions
 * appear, with 0x10000 as the owner bit.
 */
package com.mitenix.asking.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.App;
import com.mitenix.asking.ImageUtils;
import com.mitenix.asking.MemberType;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.StoragePaths;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ShareFolderFragment2 extends Fragment {
	/**
	 * Read from the "type" argument. getSectionCount returns 3 only for SharePageTypeDefault, so
	 * the invite variant, or a missing type, gives an empty list.
	 */
	public enum SharePageType {
		SharePageTypeDefault,
		SharePageTypeInvite
	}

	/**
	 * Argument map from newInstance. The keys folder_id, rights, phonearray and type are read from
	 * it.
	 */
	private Map bundleItem;
	/**
	 * Always stored as a Long, whatever Number type the argument held, and used as the folder id
	 * in every server call here.
	 */
	private Number folderId;
	/**
	 * The current user's rights on the folder: bit 0x10000 means owner, bit 2 means edit and bit 1
	 * means read. updateActionLabels replaces it with the user's entry from members when one is
	 * found, and otherwise keeps the argument value. It is unboxed with longValue() while rows and
	 * labels are built, so it has to come from the arguments or the member list.
	 */
	private Number rights;
    /**
     * Member maps carrying mphone and rights keys. They start as the phonearray argument and are
     * replaced by the mphones list of each successful member reload.
     */
    private ArrayList<Map> members;
    private SharePageType pageType;
    /**
     * Registered in onActivityCreated and unregistered in onDestroyView.
     */
    private BroadcastReceiver receiver;
	private SectionedAdapter shareAdapter;
	private ListView listView;
	/**
	 * Labels for section 2, created in onCreateView and refilled with exactly one entry by
	 * updateActionLabels. Section 0 also shows only while this list is non-empty.
	 */
	private ArrayList<String> actionLabels;
	/**
	 * The contact returned by the picker, holding only mphone and name. It is passed to
	 * updateMemberRights once a right is chosen.
	 */
	private Map selectedMember;
	/**
	 * Set together with progressDialog in showProgress and cleared together in dismissProgress.
	 * progressDialog is the field both methods test.
	 */
	private ProgressDialogFragment progressFragment;
	private ProgressDialog progressDialog;
	/**
	 * Replaced by each new server call, so it only refers to the most recently started task.
	 */
	private ServerTask currentTask;

	/**
	 * The map goes into the arguments as a Serializable and is cast back to HashMap in
	 * onActivityCreated, so callers must pass a HashMap.
	 */
	public static ShareFolderFragment2 newInstance(Map map) {
		ShareFolderFragment2 fragment = new ShareFolderFragment2();
		Bundle args = new Bundle();
		args.putSerializable("bundle_item", (Serializable) map);
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * The receiver is registered again each time onActivityCreated runs, so unregistering here
     * pairs each view with its own receiver.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

	@Override
	public void onResume() {
		super.onResume();
		// The title is set again on every resume because other fragments in the same container may
		// change it.
		setActionBarTitle();

		// Hides the host's tab strip while this screen is showing. The host layout must contain
		// R.id.tab_layout, or findViewById returns null.
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		if (activity != null) {
			TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.tab_layout);
			tabLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs after onCreateView, which has already set listView and actionLabels. The adapter and
	 * the labels built here rely on both.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets onCreateOptionsMenu run, and that method clears every menu item.
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		if (args != null) {
			bundleItem = (HashMap)args.getSerializable("bundle_item");
			if (bundleItem.containsKey("folder_id")) {
				// For example, an Integer 42 under folder_id is stored as the Long 42.
				folderId = ((Number)bundleItem.get("folder_id")).longValue();
			}
			if (bundleItem.containsKey("rights")) {
				rights = (Number)bundleItem.get("rights");
			}
            if (bundleItem.containsKey("phonearray")) {
                members = (ArrayList<Map>)bundleItem.get("phonearray");
            }
			if (bundleItem.containsKey("type")) {
				// The stored value must be a SharePageType constant itself, not a string or an
				// ordinal.
				pageType = (SharePageType) bundleItem.get("type");
			}
		}

		// Captured so the receiver can compare the pick's source tag with this class's simple
		// name.
		final Fragment fragment = this;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				// Only the two actions added to the filter below reach this method, so action is
				// one of them.
				if (action.equals(ContactBrowserFragment.pickFinishedAction)){
					Bundle extras = intent.getExtras();
					if (extras != null) {
						// only handle picks that were started by this fragment
						String sourceCheck = extras.getString(ContactBrowserFragment.sourceCheckExtra);
						if (sourceCheck != null && sourceCheck.equals(fragment.getClass().getSimpleName())) {
							// Kept so that the click handler in showRightsDialog knows which
							// contact to invite.
							selectedMember = new HashMap();
							selectedMember.put("mphone", extras.getString("mphone"));
							selectedMember.put("name", extras.getString("name"));
							showRightsDialog();
						}
					}
				} else if (action.equals("DID_UPDATE_SHARE_FOLDER_STATUS")) {
					// Another screen reports a share status change, so members and labels are
					// fetched again from the server.
					loadMembers(folderId);
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(ContactBrowserFragment.pickFinishedAction);
		filter.addAction("DID_UPDATE_SHARE_FOLDER_STATUS");
		// LocalBroadcastManager only delivers broadcasts sent within this app's process.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);

        // Section 0 holds the invite row, section 1 the members, section 2 the unshare or leave
        // action. Row counts come from getRowCountInSection.
        shareAdapter = new SectionedAdapter(getContext(), listView) {
			// Sets only the text and color of text rows. Section 1 returns without touching the
			// view.
			private void bindTitleRow(View view, int section, int row) {
                TextView titleView = (TextView)view.findViewById(R.id.text_view_title);
				int color;
				if (0 == section) {
					titleView.setText(getString(R.string.invite_people_to_collaborate));
					color = getResources().getColor(R.color.default_button);
				} else if (2 == section) {
					titleView.setText(actionLabels.get(row));
					color = Color.RED;
				} else {
					return;
				}
				titleView.setTextColor(color);
			}

			// Picks the name to show for a contact map: a nickname wins, then first and last name
			// in an order set by comparing AppUtils.getPrimaryColorId with
			// ContactBrowserFragment.currentViewMode. For FIRST_NAME "Ann" and LAST_NAME "Lee",
			// the result is "Ann Lee" when the two differ and "Lee Ann" when they are equal. It
			// returns null when no name key is present.
			private String displayName(HashMap hashMap) {
				int primaryColorId = AppUtils.getPrimaryColorId(getContext());
				boolean isFirstLast = (primaryColorId != ContactBrowserFragment.currentViewMode) ? true : false;

				String firstName = (hashMap.containsKey("FIRST_NAME")) ? (String)hashMap.get("FIRST_NAME") : null;
				String lastName = (hashMap.containsKey("LAST_NAME")) ? (String)hashMap.get("LAST_NAME") : null;
				String nickName = (hashMap.containsKey("nickname")) ? (String)hashMap.get("nickname") : null;
				String mphone = (hashMap.containsKey("mphone")) ? (String)hashMap.get("mphone") : null;
				String displayName = null;

				if (nickName != null) {
					displayName = nickName;
				} else {
					if (isFirstLast) {
						if (firstName != null) {
							if (lastName != null) {
								displayName = (firstName + " " + lastName);
							} else {
								displayName = firstName;
							}
						} else if (lastName != null) {
							displayName = lastName;
						}
					} else {
						if (lastName != null) {
							if (firstName != null) {
								displayName = (lastName + " " + firstName);
							} else {
								displayName = lastName;
							}
						} else if (firstName != null) {
							displayName = firstName;
						}
					}
				}

				return displayName;
			}

			// Fills a member row from members.get(row). The row also reads the rights field for
			// the arrow, so that field must be set.
			private void bindContactRow(View view, int section, int row) {
				TextView textViewTitle = (TextView) view.findViewById(android.R.id.text1);
				TextView textViewSubtitle = (TextView) view.findViewById(android.R.id.text2);
				Button button = (Button) view.findViewById(R.id.button1);
				// Rows are reused, so the button and the arrow are hidden first. The arrow is only
				// switched back on at the end when the condition holds.
				button.setVisibility(View.GONE);
				ImageView photoView = (ImageView) view.findViewById(android.R.id.icon);
				ImageView rightImageView = (ImageView)view.findViewById(R.id.right_image);
				rightImageView.setVisibility(View.GONE);

				String phone = (String)members.get(row).get("mphone");
				Number memberRights = (Number)members.get(row).get("rights");

				boolean registered = false;
				boolean isMyself = false;

				// An empty phone skips the lookup, the labels and the photo, and leaves registered
				// and isMyself false.
				if (phone.length() > 0) {
					HashMap hashMap = new HashMap();
					hashMap.put("mphone", phone);

					int accountId = AppUtils.getAccentColorId(ShareFolderFragment2.this.getActivity());
					// The name, photo and REGISTERED keys read below come from hashMap after this
					// call.
					App.contactStore.fillContactInfo(hashMap, accountId, phone);

					// This is the mphone value left in the map after the lookup. The own-row check
					// below compares it, not the raw member phone.
					String contactID = (hashMap.containsKey("mphone")) ? (String)hashMap.get("mphone") : null;

                    String displayName = displayName(hashMap);
					textViewTitle.setText(displayName);

					String friendlyRight = rightsLabel(memberRights);

					SharedPreferences prefs = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
					String myUserMphone = prefs.getString("mphone", null);
					String myDisplayName = prefs.getString("displayname", null);
					// A row counts as the user's own when its phone matches the "mphone"
					// preference. The stored display name then replaces the contact name if one is
					// saved.
					if (contactID != null && contactID.equals(myUserMphone)) {
						isMyself = true;
						if (myDisplayName != null) {
							displayName = myDisplayName;
						}

						// mark own row with "(me)" in the accent color
						int accentColorValue = ContextCompat.getColor(ShareFolderFragment2.this.getContext(), R.color.default_button) & 0xffffff;
						// Masking off the alpha leaves 24 bits, so %06X always gives six digits.
						// For example, 0xFF3366CC becomes 0x3366CC and then "#3366CC".
						String accentColor = String.format("#%06X", accentColorValue);

						// Html.fromHtml renders the "(me)" suffix in that color after the name.
						textViewTitle.setText(Html.fromHtml(String.format("%s <a><font color='%s'>(%s)</a>", displayName, accentColor, getString(R.string.me))));
					}
					textViewSubtitle.setText(friendlyRight);

					if (hashMap.containsKey("contactphoto")) {
						Bitmap bitmap = (Bitmap)hashMap.get("contactphoto");
						// A radius of half the height turns a square photo into a circle.
						Bitmap roundCorner = ImageUtils.roundCorners(bitmap, bitmap.getHeight() / 2);
						photoView.setImageBitmap(roundCorner);
					} else {
						boolean loadDefaultImage = true;
						if (isMyself) {
							// The user's own photo is loaded from a saved file name under the
							// contact photo directory. It is used only if that path exists and is
							// not a directory; otherwise the default image is drawn.
							String contactPhotoSavePath = prefs.getString("mycontactphotosavepath", null);
							if (contactPhotoSavePath != null) {
								String fileName = StoragePaths.getContactPhotoDir(App.context) + File.separator + contactPhotoSavePath;
								if (fileName != null) {
									File photoFile = new File(fileName);
									if (photoFile.exists()) {
										if (!photoFile.isDirectory()) {
											loadDefaultImage = false;
											Bitmap roundCorner = BitmapFactory.decodeFile(fileName);
											Bitmap bitmap = ImageUtils.roundCorners(roundCorner, roundCorner.getHeight() / 2);
											photoView.setImageBitmap(bitmap);
										}
									}
								}
							}
						}

						if (loadDefaultImage) {
							// Used for contacts without a photo, and for the own row when no saved
							// photo file is found.
							Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.nonhead);
							Bitmap roundCorner = ImageUtils.roundCorners(defaultImage, defaultImage.getHeight() / 2);
							photoView.setImageBitmap(roundCorner);
						}
					}

					if (hashMap.containsKey("REGISTERED")) {
						String registeredNumber = (String) hashMap.get("REGISTERED");
						// Only the string "1" under REGISTERED marks a contact as registered. A
						// missing key or any other value leaves registered false.
						if (registeredNumber.equals("1")) {
							registered = true;
						}
					}
				}

				// 0x10000 is the owner bit of the folder rights
				boolean isFolderOwner = (0 != (rights.longValue() & 0x10000L)) ? true : false;

				// The arrow appears on other members' rows when the contact is unregistered or the
				// user owns the folder. It never appears on the own row. The arrow is only a
				// visual hint, and onItemClicked does not check it.
				if ((!registered || isFolderOwner) && !isMyself) {
					rightImageView.setVisibility(View.VISIBLE);
					Drawable drawable = AppUtils.getArrowDrawable(getActivity());
					rightImageView.setImageDrawable(drawable);
				}
			}

			// Any page type other than SharePageTypeDefault gives zero sections and so an empty
			// list.
			@Override
			public int getSectionCount() {
				int result = 0;
				if (SharePageType.SharePageTypeDefault == pageType) {
					result = 3;
				}
				return result;
			}

			@Override
			public int getRowCountInSection(int section) {
				int result = 0;
				if (0 == section) {
                    // The invite row appears only for folder owners, and only after
                    // updateActionLabels has filled actionLabels.
                    if ( (actionLabels.size() > 0) && (0 != (rights.longValue() & 0x10000L)) ) {
                        result = 1;
                    }
                } else if (1 == section) {
					// Before any member data arrives, members can be null, and the section then
					// has no rows.
					if (members == null) {
						return 0;
					}
					result = members.size();
				} else if (2 == section) {
					result = actionLabels.size();
				}
				return result;
			}

			// convertView is never reused. An empty section gets a blank spacer and a filled one
			// gets a header whose text is cleared, so no section shows a title.
			@Override
			public View getSectionHeaderView(View convertView, ViewGroup parent, int section, boolean expanded) {
				View view = convertView;

				int sectionRowCount = getRowCountInSection(section);
				if (0 == sectionRowCount) {
					view = getLayoutInflater(null).inflate(R.layout.section_blank_2, parent, false);
				} else {
					view = getLayoutInflater((Bundle)null).inflate(R.layout.section_header, parent, false);
				}

				TextView headerTextView = (TextView)view.findViewById(android.R.id.text1);
				if (headerTextView != null) {
					headerTextView.setText("");
				}

				return view;
			}

			@Override
			public View getItemView(View convertView, ViewGroup parent, int section, int row, Map item) {
				View view = convertView;
				if (0 == section || 2 == section) {
					// convertView is reused only when its tag names the same layout, so text rows
					// and contact rows are never mixed up when recycled.
					if (view == null || !((String) view.getTag()).equals("list_item_text")) {
						view = getLayoutInflater(null).inflate(R.layout.list_item_text, parent, false);
					}

					bindTitleRow(view, section, row);
				} else {
					if (view == null || !((String) view.getTag()).equals("list_item_contact")) {
						view = getLayoutInflater(null).inflate(R.layout.list_item_contact, parent, false);
					}

					bindContactRow(view, section, row);
				}
				return view;
			}

			// Text rows are dispatched by comparing their shown text with string resources. Any
			// change to the labels in bindTitleRow or updateActionLabels must keep these
			// comparisons matching. A click on a view that is not a TextView does nothing.
			@Override
			public void onItemClicked(View view, int section, int row, Map item) {
				if (0 == section || 2 == section) {
					if (view instanceof TextView) {
						String text = ((TextView)view).getText().toString();
						if (text.equals(getString(R.string.invite_people_to_collaborate))) {
							// The membership check runs before the picker opens.
							checkMemberTypeThenInvite();
						} else if (text.equals(getString(R.string.leave_shared_folder))) {
							// popup confirm first
							AlertDialog.Builder builder = new AlertDialog.Builder(ShareFolderFragment2.this.getActivity());

							// The leave request is sent only from the positive button. Cancel just
							// closes the dialog.
							builder.setTitle(getString(R.string.notice));
							builder.setMessage(getString(R.string.do_you_want_to_leave_folder));
							builder.setNegativeButton(getString(R.string.cancel), null);
							builder.setPositiveButton(getString(R.string.leave), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									leaveShareFolder(folderId);
								}
							});

							builder.show();
						} else if (text.equals(getString(R.string.unshare))) {
							// popup confirm first
							AlertDialog.Builder builder = new AlertDialog.Builder(ShareFolderFragment2.this.getActivity());

							// The unshare request is sent only after the user confirms.
							builder.setTitle(getString(R.string.notice));
							builder.setMessage(getString(R.string.do_you_want_to_unshare_folder));
							builder.setNegativeButton(getString(R.string.cancel), null);
							builder.setPositiveButton(getString(R.string.unshare), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									unshareFolder(folderId);
								}
							});

							builder.show();
						}
					}
				} else if (1 == section) {
					// The own-row check uses the raw member phone here, while bindContactRow
					// compares the phone after the lookup.
					SharedPreferences prefs = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
					String myUserMphone = prefs.getString("mphone", null);

					String phone = (String)members.get(row).get("mphone");
					Number rights = (Number)members.get(row).get("rights");

					HashMap hashMap = new HashMap();
					hashMap.put("mphone", phone);

					int accountId = AppUtils.getAccentColorId(ShareFolderFragment2.this.getActivity());
					App.contactStore.fillContactInfo(hashMap, accountId, phone);

					String displayName = displayName(hashMap);

					// own row cannot be edited
					if (phone.equals(myUserMphone)) {
						// Nothing opens for the user's own row, even though the lookup above has
						// already run.
						return;
					}

					// Opens ShareFolderFragment on the current container for this member. It
					// passes the member's rights and this screen's folder rights under the keys
					// ShareFolderFragment defines.
					FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
					HashMap bundleItem = new HashMap();
					bundleItem.put("folder_id", folderId);
					bundleItem.put(ShareFolderFragment.userRightsKey, rights);
					// ShareFolderFragment2.this is needed because the local variable named rights
					// hides the field.
					bundleItem.put(ShareFolderFragment.ownerRightsKey, ShareFolderFragment2.this.rights);
					bundleItem.put("mphone", phone);
					bundleItem.put("name", displayName);

					ShareFolderFragment fragment = ShareFolderFragment.newInstance(bundleItem);
					transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment, null);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			}
		};

		// Labels must be built before the first reload, since the row counts of sections 0 and 2
		// depend on them.
		updateActionLabels();
		shareAdapter.reloadSections();

		listView.setAdapter(shareAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps its fields across configuration changes, but
		// onActivityCreated still re-reads the arguments and rebuilds the adapter and receiver.
		setRetainInstance(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes every item, so this screen shows no options of its own or from the host.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_share_folder_management, container, false);
		listView = (ListView)rootView.findViewById(R.id.listview);
		// Created with each new view, so labels from an earlier view are dropped and rebuilt by
		// updateActionLabels.
		actionLabels = new ArrayList<String>();

		// Inflate the layout for this fragment
		return rootView;
	}

	// finds the current user's rights among the members and stores them for the folder
    public static Number findMemberRights(ArrayList<Map> members, Number folderId) {
        // Scans members for the first entry whose mphone equals the stored "mphone" preference.
        // When that entry has rights, they are also written to SurveyDatabase2 as the folder's
        // "rights" value. It returns null for a null list, for no match, or for a match without
        // rights.
        SharedPreferences prefs = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String myUserMphone = prefs.getString("mphone", null);

        Number rights = null;

        if (members == null) {
            return null;
        }

        for (Map member : members) {
            if (!myUserMphone.equals((String) member.get("mphone"))) {
                continue;
            }
            rights = (Number) member.get("rights");
            if (rights != null) {
                SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey).putShareFolderValue(folderId.longValue(), "rights", rights.longValue());
            }
            // Stops at the first matching entry, so duplicate entries for the user after it are
            // ignored.
            break;
        }

        return rights;
    }

	/**
	 * Only the progressDialog field is tested, so calling this with no dialog showing does
	 * nothing. Clearing both fields lets the next showProgress create a new dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressFragment.dismiss();
			progressFragment = null;
			progressDialog = null;
		}
	}

	// progress dialog
	private void showProgress(String title) {
		// Only one dialog at a time: a call while one is showing keeps the first title and does
		// nothing else.
		if (progressDialog != null) {
			return;
		}

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(title);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);

		progressFragment = new ProgressDialogFragment();
		// The dialog is hosted in a ProgressDialogFragment in the child fragment manager under the
		// tag "prgs_dlg". Since it is not cancelable, only dismissProgress closes it.
		progressFragment.dialog = progressDialog;
		progressFragment.setCancelable(false);
		progressFragment.show(getChildFragmentManager(), "prgs_dlg");
	}

	private void popBackStack() {
		// Pops the top entry of the host's current fragment manager, which is not necessarily this
		// fragment.
		MyTabsActivity activity = (MyTabsActivity)getActivity();
		activity.currentFragmentManager().popBackStack();
	}

	/**
	 * Picks one label from the highest set bit: owner (0x10000), then edit (2), then read (1). For
	 * example, 3 gives can edit, 0x10001 gives owner, and 0 or null gives unknown.
	 */
	private String rightsLabel(Number rights) {
		String friendlyRight = "";

		if (rights != null) {
			if (0 != (rights.longValue() & 0x10000L)) {
				friendlyRight += getString(R.string.owner);
			} else if (0 != (rights.longValue() & 2L)) {
				friendlyRight += getString(R.string.can_edit);
			} else if (0 != (rights.longValue() & 1L)) {
				friendlyRight += getString(R.string.read_only);
			}
		}
		if (friendlyRight.length() == 0) {
			friendlyRight += getString(R.string.unknown);
		}

		return friendlyRight;
	}

	/**
	 * Asks the server for the user's membership type before opening the picker. Free members get
	 * an alert. Pro members may invite while fewer than three members are listed, and Prime
	 * members always may. Any other type, or a missing "member" value, only closes the progress
	 * dialog.
	 */
	private void checkMemberTypeThenInvite() {
		showProgress(getString(R.string.please_wait));
		currentTask = new ServerTask(TaskType.SFSSTaskType_getmymember, null, false, getActivity(), this) {
			@Override
			public void onError(TaskResult result, Context context, Fragment fragment) {
				dismissProgress();
			}

			@Override
			public void onSuccess(Map<java.lang.String, java.lang.Object> result, Context context, Fragment fragment) {
				dismissProgress();
				if (result != null) {
					String message = null;
					boolean canSend = false;

					Number type = (Number)result.get("member");
					if (type != null) {
						if (MemberType.MemberTypeFree.intValue() == type.intValue()) {
							// not enable
							message = getString(R.string.free_member_cannot_use_the_feature);
						} else if (MemberType.MemberTypePro.intValue() == type.intValue()) {
							// only allow 3 members
							if (members != null && members.size() >= 3) {
								// The limit counts every listed member, including the user's own
								// entry. For example, a Pro user with three listed members gets
								// the message with 3 filled in.
								message = String.format(getString(R.string.message_collaborators_limit_in_pro_member), 3);
							} else {
								canSend = true;
							}
						} else if (MemberType.MemberTypePrime.intValue() == type.intValue()) {
							canSend = true;
						}
					}

					if (canSend) {
						showCollaboratorPicker();
					} else {
						if (message != null) {
							AppUtils.showAlert(message, ShareFolderFragment2.this.getActivity());
						}
					}
				}
			}
		};
		currentTask.execute();
	}

	private void showCollaboratorPicker() {
		// Only owners reach the picker; everyone else gets an alert.
		if (0 != (rights.longValue() & 0x10000L)) {
			// prepare filter phones
			ArrayList phones = new ArrayList();
			// The phones of current members are handed to the picker under filterPhonesExtra.
			// Entries without an mphone are skipped.
			for (Map hashMap : (members != null) ? members : new ArrayList<Map>()) {
				String mphone = (String) hashMap.get("mphone");
				if (mphone != null) {
					phones.add(mphone);
				}
			}

			HashMap bundleItem = new HashMap();
			bundleItem.put(ContactBrowserFragment.filterPhonesExtra, phones);
			bundleItem.put(ContactBrowserFragment.pickerUseExtra, (long) 1);
			// The receiver compares this tag on return, so only picks started here lead to
			// showRightsDialog.
			bundleItem.put(ContactBrowserFragment.sourceCheckExtra, this.getClass().getSimpleName());

			FragmentTransaction transaction = ((MyTabsActivity)getActivity()).currentFragmentManager().beginTransaction();
			ContactBrowserFragment fragment = ContactBrowserFragment.newInstance(bundleItem);
			transaction.add(((MyTabsActivity)this.getActivity()).currentContainerId(), fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		} else {
			AppUtils.showAlert(getString(R.string.no_owner_rights_on_share_folder), getActivity());
		}
	}

	/**
	 * With a null id, it returns before any dialog or request. On failure it only closes the
	 * progress dialog, so the list keeps its old members.
	 */
	private void loadMembers(final Number folderId) {
		if (folderId == null) {
			return;
		}

		showProgress(getString(R.string.please_wait));

		HashMap params = new HashMap();
		// The id is sent as a long, while the leave, unshare and rights requests put folderId in
		// as is.
		params.put("folder_id", folderId.longValue());

		currentTask = new ServerTask(TaskType.SFSSTaskType_listuseronsharefolder, params, false, getActivity(), this) {
			@Override
			public void onError(TaskResult result, Context context, Fragment fragment) {
				dismissProgress();
			}

			@Override
			public void onSuccess(Map<String, Object> results, Context context, Fragment fragment) {
				dismissProgress();
				if (results != null) {
					// If the response has no mphones key, members becomes null and the member
					// section shows no rows.
					ShareFolderFragment2.this.members = (ArrayList<Map>)results.get("mphones");
					if (SharePageType.SharePageTypeDefault == pageType) {
						updateActionLabels();
						shareAdapter.reloadSections();
					}
				}
			}
		};
		currentTask.execute();
	}

	private void setActionBarTitle() {
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		if (activity != null) {
			activity.getSupportActionBar().setTitle(getResources().getString(R.string.shared_folder_settings));
		}
	}

	/**
	 * Other screens learn of the change through the FINISH_UPDATE_SHARE_FOLDER_RIGHTS broadcast,
	 * and then this screen is popped.
	 */
	private void notifyShareUpdated() {
		// send notification that the share folder rights changed
		AppUtils.sendLocalBroadcast(getActivity(), "FINISH_UPDATE_SHARE_FOLDER_RIGHTS");

		popBackStack();
	}

	/**
	 * On success, the broadcast goes out and the screen closes. On failure, only the progress
	 * dialog closes.
	 */
	private void leaveShareFolder(final Number folderId) {
		showProgress(getString(R.string.please_wait));

		HashMap params = new HashMap();
		params.put("folder_id", folderId);

		currentTask = new ServerTask(TaskType.SFSSTaskType_leavesharefolder, params, false, getActivity(), this) {
			@Override
			public void onError(TaskResult result, Context context, Fragment fragment) {
				dismissProgress();
			}

			@Override
			public void onSuccess(Map<java.lang.String, java.lang.Object> result, Context context, Fragment fragment) {
				dismissProgress();
				notifyShareUpdated();
			}
		};
		currentTask.execute();
	}

	/**
	 * Same flow as leaving, but it sends the unshare task type.
	 */
	private void unshareFolder(final Number folderId) {
		showProgress(getString(R.string.please_wait));

		HashMap params = new HashMap();
		params.put("folder_id", folderId);

		currentTask = new ServerTask(TaskType.SFSSTaskType_unsharesurveyfolder, params, false, getActivity(), this) {
			@Override
			public void onError(TaskResult result, Context context, Fragment fragment) {
				dismissProgress();
			}

			@Override
			public void onSuccess(Map<java.lang.String, java.lang.Object> result, Context context, Fragment fragment) {
				dismissProgress();
				notifyShareUpdated();
			}
		};
		currentTask.execute();
	}

	/**
	 * The folder id, phone and rights are wrapped under "invite_user_to_share_folder_dictionary"
	 * in an invite request. On success it asks whether to send a reminder. The member list is not
	 * reloaded here.
	 */
	private void updateMemberRights(final Number folderId, Map member, Number rights) {
		showProgress(getString(R.string.please_wait));

		HashMap pairDict = new HashMap();
		HashMap hashMap = new HashMap();
		hashMap.put("folder_id", folderId.longValue());
		hashMap.put("mphone", member.get("mphone"));
		hashMap.put("rights", rights);
		pairDict.put("invite_user_to_share_folder_dictionary", hashMap);

		currentTask = new ServerTask(TaskType.SFSSTaskType_inviteusertosharefolder, pairDict, false, getActivity(), this) {
			@Override
			public void onError(TaskResult result, Context context, Fragment fragment) {
				dismissProgress();
			}

			@Override
			public void onSuccess(Map<java.lang.String, java.lang.Object> result, Context context, Fragment fragment) {
				dismissProgress();
				showInviteSentDialog();
			}
		};
		currentTask.execute();
	}

	/**
	 * The positive button builds a title and text from the stored display name and opens
	 * SendFriendFragment with them and a store link. Cancel does nothing.
	 */
	private void showInviteSentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ShareFolderFragment2.this.getActivity());

		builder.setTitle(getString(R.string.invitation_has_been_sent));
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.do_you_also_want_to_send_friend_reminder_to_join_share_folder));
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				SharedPreferences prefs = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
				String myDisplayName = prefs.getString("displayname", null);
				String title = String.format(getString(R.string.x_invite_you_to_share_a_survey_folder), myDisplayName);
				String text = String.format(getString(R.string.x_invite_you_to_share_a_survey_folder_please_install_asking_to_browse), myDisplayName);

				// chinese users get the local app store link
				String surveyUrl = "https://play.google.com/store/apps/details?id=com.mitenix.asking";
				// A language that contains "cn" or "CN", or the language "zh" with a country that
				// contains "cn" or "CN", gets the alternate link. Every other locale keeps the
				// default link.
				String language = Locale.getDefault().getLanguage();
				if (language.contains("cn") || language.contains("CN")) {
					surveyUrl = "http://sj.qq.com/myapp/detail.htm?apkName=com.mitenix.asking";
				} else if (language.equals("zh")) {
					String country = Locale.getDefault().getCountry();
					if (country.contains("cn") || country.contains("CN")) {
						surveyUrl = "http://sj.qq.com/myapp/detail.htm?apkName=com.mitenix.asking";
					}
				}

				HashMap bundleItem = new HashMap();
				bundleItem.put("SENDFRIEND_SURVEY_URL", surveyUrl);
				bundleItem.put("SENDFRIEND_TITLE", title);
				bundleItem.put("SENDFRIEND_DISPLAY_TEXT", text);
				bundleItem.put("SENDFRIEND_DESCRIPTION", text);

				FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
				Fragment fragment = SendFriendFragment.newInstance(bundleItem);
				transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});

		builder.show();
	}

	/**
	 * Clears the labels, refreshes the rights field from the member list when the user's entry is
	 * found, then adds unshare for owners or leave for others. For example, rights 0x10003 give
	 * unshare and rights 3 give leave.
	 */
	private void updateActionLabels() {
		actionLabels.clear();
		Number rights = findMemberRights(members, folderId);
		if (rights != null) {
			this.rights = rights;
		}

		if (0 != (this.rights.longValue() & 0x10000L)) {
			actionLabels.add(getString(R.string.unshare));
		} else {
			actionLabels.add(getString(R.string.leave_shared_folder));
		}
	}

	/**
	 * Offers edit or read-only for selectedMember. Choosing one pops the current back-stack entry
	 * and then sends the invite. Cancel pops nothing and sends nothing.
	 */
	private void showRightsDialog() {
		final String items[] = {
				getString(R.string.can_edit),
				getString(R.string.read_only)
		};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.list_item_text, items);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.select_rights));

		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				popBackStack();

				Number newRights = null;
				if (items[position].equals(getString(R.string.can_edit))) {
					// The value 3 sets both the edit and read bits, which rightsLabel shows as can
					// edit. The value 1 sets only the read bit.
					newRights = 3L;
				} else if (items[position].equals(getString(R.string.read_only))) {
					newRights = 1L;
				}

				if (newRights != null) {
					updateMemberRights(folderId, selectedMember, newRights);
				}
			}
		});
		builder.show();
	}
}
