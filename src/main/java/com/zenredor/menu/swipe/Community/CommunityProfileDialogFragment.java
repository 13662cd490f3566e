/*
 * Shows one community's profile. It reads a Container from the fragment arguments, draws it at
 * once, then starts two requests: one for the joined container, which replaces the shared
 * container field and redraws, and one for mutual connections, which fills a horizontal list.
 * fillViews is the single drawing path, run again after the refresh, after a join and after a
 * leave. The footer toggle either makes this community the app's current one and returns toward
 * the swipe screen, or starts a join. Leaving runs from the settings dialog through leaveCommunity
 * and a confirmation to a delete request, then resets shared App.data state and pops the screen.
 */
package com.zenredor.menu.swipe.Community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.lists.ListExpandedFragment;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.TileDrawables;
import com.zenredor.util.UIUtils;
import com.zenredor.util.adapters.CommunityConnectionsAdapter;
import com.zenredor.util.communities.TileButtonListViewFragment;
import com.zenredor.util.communities.TileButtonMemberListFragment;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;
import com.zenredor.util.model.Community;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.Extension;
import com.zenredor.util.retrofit.models.User;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Though named a dialog, this is a fragment, and it closes by popping the fragment manager's back
 * stack in dismiss.
 */
public class CommunityProfileDialogFragment extends BaseFragmentNew {
	public static final String TAG = "CommunityProfileDialogFragment";

	private CommunityFilterDialogFragment parentDialog;
	/**
	 * Inside anonymous listeners `this` means the listener, so this field lets them pass the
	 * fragment itself, as the settings dialog constructor does.
	 */
	private CommunityProfileDialogFragment thisFragment = this;
	/**
	 * Starts as the "container" argument and is replaced by the getContainerJoined response.
	 * applyRoles, the join and leave requests and the member-list tile all read this field, not
	 * the community passed to fillViews.
	 */
	private Container container;
	private Context mContext;

	private TextView titleTv;
	private TextView ownerTv;
	private TextView ownerNameTv;
	private TextView ownerPositionTv;
	private TextView descriptionTitleTv;
	private TextView descriptionTv;
	private TextView mReferenceCodeTv;
	private TextView mReferenceCodeTitle;
	private TextView mReferenceCodeToggleButton;
	private ImageView communityIv;
	private ImageView ownerIv;
	/**
	 * Placeholder image shown in place of the reference code while it is hidden; it always has the
	 * opposite visibility to mReferenceCodeTv.
	 */
	private ImageView mReferenceCodeHidden;
	private ImageView closeBtn;
	/**
	 * Its checked state mirrors whether the user has joined the community, and it is disabled
	 * while a leave request runs.
	 */
	private ToggleButton swipebtn;
	private TextView mConnectionsTitleTv;
	private TextView mConnectionsCountTv;
	private RecyclerView mConnectionsLv;
	private ScrollView scrollView;
	private View mReferenceCodeLl;
	private View mReferenceCodeTextLl;
	private View afterLeaderSeparator;
	private View afterGridSeparator;
	private View bottomSeparator;
	private RelativeLayout mConnectionsRl;

	private GridLayout mTileButtonsGl;
	private LinearLayout mLeaderLl;
	private LinearLayout mCommunityImageLl;
	private FrameLayout loadingFl;
	private CommunityConnectionsAdapter mConnectionsAdapter;
	private View mCommunityCloseIbtnContainer;

	/**
	 * Looks up views, wires the connections list to its adapter and layout manager, sets fonts,
	 * and makes the community image open the settings dialog.
	 */
	@Override
	public void initResources(View view) {
		titleTv = view.findViewById(R.id.community_title_tv);
		loadingFl = view.findViewById(R.id.dialog_fragment_community_profile_loading_fl);
		ownerTv = view.findViewById(R.id.community_owner_label_tv);
		ownerNameTv = view.findViewById(R.id.community_owner_name_tv);
		ownerPositionTv = view.findViewById(R.id.community_owner_jobtitle_tv);
		descriptionTitleTv = view.findViewById(R.id.community_description_title_tv);
		descriptionTv = view.findViewById(R.id.community_description_tv);
		mReferenceCodeTitle = view.findViewById(R.id.community_reference_code_title);
		mReferenceCodeTv = view.findViewById(R.id.community_reference_code_tv);
		mReferenceCodeToggleButton = view.findViewById(R.id.community_reference_code_toggle);
		mConnectionsTitleTv = view.findViewById(R.id.community_profile_connections_label_tv);
		mConnectionsCountTv = view.findViewById(R.id.community_profile_connections_number_tv);
		afterGridSeparator = view.findViewById(R.id.community_aftergrid_separator);
		afterLeaderSeparator = view.findViewById(R.id.community_afterleader_separator);
		mTileButtonsGl = view.findViewById(R.id.community_tile_buttons_gl);
		mLeaderLl = view.findViewById(R.id.community_leader_ll);
		mCommunityImageLl = view.findViewById(R.id.community_image_layout_ll);
		mConnectionsRl = view.findViewById(R.id.community_profile_connections_rl);
		mConnectionsLv = view.findViewById(R.id.community_profile_connections_lv);
		mConnectionsAdapter = new CommunityConnectionsAdapter(getContext());
		// The connections section is shown only while the adapter has items. Only onChanged is
		// overridden, so this reacts to notifyDataSetChanged, as setFragment calls, but not to
		// item-range notifications.
		mConnectionsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				if (mConnectionsAdapter.getItemCount() > 0) {
					mConnectionsRl.setVisibility(View.VISIBLE);
				} else {
					mConnectionsRl.setVisibility(View.GONE);
				}
			}
		});
		mConnectionsLv.setAdapter(mConnectionsAdapter);

		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mConnectionsLv.setLayoutManager(linearLayoutManager);

		float dpiScale = getContext().getResources().getDisplayMetrics().density;
		communityIv = view.findViewById(R.id.community_icon_iv);
		ownerIv = view.findViewById(R.id.community_owner_iv);
		mReferenceCodeHidden = view.findViewById(R.id.community_reference_code_hidden);
		closeBtn = view.findViewById(R.id.community_close_ibtn);
		swipebtn = view.findViewById(R.id.community_swipe_btn);
		mReferenceCodeLl = view.findViewById(R.id.community_reference_code_ll);
		mReferenceCodeTextLl = view.findViewById(R.id.community_reference_code_text_ll);
		bottomSeparator = view.findViewById(R.id.bottom_separator);

		UIUtils.setListGlobalTint(scrollView);
		// Bold font goes to titles, labels and the footer button; regular font goes to names, body
		// text and the code itself.
		FontContainer.setFont(App.latoBold, titleTv, ownerTv, descriptionTitleTv, swipebtn, mReferenceCodeTitle, mReferenceCodeToggleButton, mConnectionsTitleTv, mConnectionsCountTv);
		FontContainer.setFont(App.latoRegular, ownerNameTv, ownerPositionTv, descriptionTv, mReferenceCodeTv);

		closeBtn.setImageDrawable(getContext().getResources().getDrawable(R.drawable.line_triangle_1));

		// The leave action picked in the settings dialog comes back through the listener to
		// leaveCommunity, which asks for confirmation before any request is sent.
		mCommunityImageLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CommunitySettingsDialogFragment.LeaveCommunityListener leaveCommunityListener = new CommunitySettingsDialogFragment.LeaveCommunityListener() {
					@Override
					public void clickedLeaveCommunity(Container container) {
						leaveCommunity(container);
					}
				};
				CommunitySettingsDialogFragment settingsDialogFragment = new CommunitySettingsDialogFragment(thisFragment, getContext(), container);
				settingsDialogFragment.setLeaveCommunityListener(leaveCommunityListener);
				settingsDialogFragment.show();
			}
		});
	}

	/**
	 * The close control's container, not only the icon inside it, takes the click that dismisses
	 * this screen.
	 */
	@Override
	protected void bindView(View view) {
		scrollView = view.findViewById(R.id.scrollView);
		mCommunityCloseIbtnContainer = view.findViewById(R.id.community_close_ibtn_container);
		mCommunityCloseIbtnContainer.setOnClickListener(this::onBackClick);
	}

	private void onBackClick(View view) {
		dismiss();
	}

	/**
	 * If the "container" argument is missing, nothing is drawn and no request is sent. The loading
	 * overlay is hidden when either call gets a response, successful or not, and when the
	 * connections call fails; a failed joined call only logs.
	 */
	@Override
	public void setFragment() {
		container = (Container) getArguments().getSerializable("container");

		if (container != null) {
			fillViews(container, false);

			Call<BaseModel<Container>> getContainerJoinedCall = RetrofitApi.getInstance().getApiInterface().getContainerJoined(container.getId());
			getContainerJoinedCall.enqueue(new Callback<BaseModel<Container>>() {
				@Override
				public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
					// Callbacks can arrive after the view is gone, so the overlay is touched only
					// while a view exists.
					if (getView() != null) {
						loadingFl.setVisibility(View.GONE);
					}
					if (!response.isSuccessful()) {
						return;
					}

					// Replacing the field means later reads of container see the server's version;
					// fillViews then redraws, and it skips drawing if the view has gone.
					container = response.body().data;
					fillViews(container, false);
				}

				@Override
				public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
					Log.e(TAG, String.valueOf(t.getMessage()));
				}
			});

			Call<BaseArrayModel<User>> getMutualConnectionsCall = RetrofitApi.getInstance().getApiInterface().getMutalConnections(container.getId());
			getMutualConnectionsCall.enqueue(new Callback<BaseArrayModel<User>>() {
				@Override
				public void onResponse(Call<BaseArrayModel<User>> call, Response<BaseArrayModel<User>> response) {
					if (getView() != null) {
						loadingFl.setVisibility(View.GONE);
					}

					if (!response.isSuccessful()) {
						Log.e(TAG, response.message());
						return;
					}

					// The list is cached in App.data before the adapter is filled. The count label
					// shows the size of this response, for example 3 users gives "3".
					App.data.setCommunityConnectionsDialogCache(response.body().data);
					mConnectionsAdapter.addItems(response.body().data);
					// This notify runs the observer registered in initResources, which shows the
					// section when at least one user came back.
					mConnectionsAdapter.notifyDataSetChanged();
					mConnectionsCountTv.setText(String.valueOf(response.body().data.size()));
				}

				@Override
				public void onFailure(Call<BaseArrayModel<User>> call, Throwable t) {
					if (getView() != null) {
						loadingFl.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Draws every section from community. hasLeft matters only for the membership loop: if the
	 * community's id is in the user's community ids, hasJoined becomes !hasLeft; otherwise
	 * hasJoined keeps the value received. Example: id 42 is listed, so a normal draw sets joined
	 * to true, while the post-leave draw passes true and sets it to false.
	 */
	private void fillViews(final Container community, boolean hasLeft) {
		if (getView() == null) {
			return;
		}
		titleTv.setText(community.getName());

		mConnectionsTitleTv.setText(App.data.getTranslation().communityDetailsConnectionsTitle);
		for (Integer containerId : App.data.getUserCommunities().getAllCommunitiesIds()) {
			if (containerId == community.getId()) {
				community.setHasJoined(!hasLeft);
				break;
			}
		}
		// ToggleButton shows textOn when checked (joined) and textOff when not; setChecked further
		// down applies these again.
		swipebtn.setTextOn(App.data.getTranslation().communityDetailsFooterButtonMeetMembers);
		swipebtn.setTextOff(App.data.getTranslation().communitiesCommunitiesJoinButtonJoin);
		UIUtils.setBackgroundDrawableGlobalTint(swipebtn);
		swipebtn.setTextColor(UIUtils.getCommunityProfileTextColorList());
		ownerTv.setText(App.data.getTranslation().communityDetailsLeaderHeader);
		// An owner id of 0 means there is no leader, so the label, the leader row and its
		// separator are hidden; otherwise getOwner() is read for name, "job title at company" and
		// a circular photo.
		if (community.getOwnerId() != 0) {
			ownerTv.setVisibility(View.VISIBLE);
			mLeaderLl.setVisibility(View.VISIBLE);
			afterLeaderSeparator.setVisibility(View.VISIBLE);
			ownerNameTv.setText(community.getOwner().getName());
			ownerPositionTv.setText(community.getOwner().getJobTitle() + " at " + community.getOwner().getCompanyName());
			GlideUtils.loadImage(ownerIv, community.getOwner().getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
		} else {
			ownerTv.setVisibility(View.GONE);
			mLeaderLl.setVisibility(View.GONE);
			afterLeaderSeparator.setVisibility(View.GONE);
		}

		// Set again on every draw; it opens the owner's profile popup with swipe buttons hidden
		// and a toolbar shown, sliding in from the bottom, and does nothing when there is no
		// owner.
		mLeaderLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (community.getOwnerId() != 0) {
					ThingPopupFragment thingPopupFragment = new ThingPopupFragment();
					Bundle bundle = new Bundle();
					bundle.putLong("USER_ID", community.getOwnerId());
					bundle.putBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", false);
					bundle.putBoolean("BUNDLE_SHOW_TOOLBAR", true);
					getMainFragmentActivity().addFragment(thingPopupFragment, bundle, ThingPopupFragment.class.getName(), "Bottom", "Bottom");
				}
			}
		});

		// applyRoles reads the container field, so it follows the latest stored container rather
		// than the community argument.
		applyRoles();

		// The code text's visibility is the toggle state: INVISIBLE means hidden, so a click shows
		// the code and its "hide" label; any other state hides it again and swaps in the
		// placeholder image.
		mReferenceCodeToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView button = (TextView)v;
				if (mReferenceCodeTv.getVisibility() == View.INVISIBLE) {
					button.setText(App.data.getTranslation().communityProfileReferenceCodeToggleHide);
					mReferenceCodeTv.setVisibility(View.VISIBLE);
					mReferenceCodeHidden.setVisibility(View.INVISIBLE);
				} else {
					button.setText(App.data.getTranslation().communityProfileReferenceCodeToggleShow);
					mReferenceCodeTv.setVisibility(View.INVISIBLE);
					mReferenceCodeHidden.setVisibility(View.VISIBLE);
				}
			}
		});

		mReferenceCodeTitle.setText(App.data.getTranslation().communityProfileReferenceCodeTitle);

		// Extension tiles appear only for a joined community with at least one extension;
		// otherwise the grid is emptied and hidden so tiles from an earlier draw do not remain.
		if ((community == null || community.getHasJoined()) && community.getExtensions() != null && !community.getExtensions().isEmpty()) {
			Log.d(TAG, "No");
			mTileButtonsGl.setVisibility(View.VISIBLE);
			afterGridSeparator.setVisibility(View.VISIBLE);
			initTileButtons(community.getExtensions());
			swipebtn.setText(App.data.getTranslation().communityDetailsFooterButtonJoin);
		} else {
			Log.d(TAG, "Yes");
			mTileButtonsGl.setVisibility(View.GONE);
			mTileButtonsGl.removeAllViews();
			afterGridSeparator.setVisibility(View.GONE);
			swipebtn.setText(App.data.getTranslation().communityDetailsFooterButtonSwipe);
		}


		descriptionTitleTv.setText(App.data.getTranslation().communityDetailsDescriptionHeader);

		// The placeholder is set first and replaced only by a description that is not blank; null,
		// empty and whitespace-only all keep the placeholder.
		descriptionTv.setText(App.data.getTranslation().communityDetailsDescriptionPlaceholder);
		if (community != null && StringUtils.isNotBlank(community.getDescription())) {
			descriptionTv.setText(community.getDescription());
		}

		if (community != null) {
			UIUtils.loadCommunityIcon(communityIv, community);
			// ToggleButton.setChecked also resets the visible text to textOn or textOff, so it
			// runs after the footer text chosen above.
			swipebtn.setChecked(community.getHasJoined());
			// INVISIBLE rather than GONE keeps the separator's space in the layout when not
			// joined.
			bottomSeparator.setVisibility(community.getHasJoined() ? View.VISIBLE : View.INVISIBLE);
		}

		// A joined community becomes the app's current one and the user is sent back toward
		// swiping; a community not yet joined goes to joinCommunity.
		swipebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (community.getHasJoined()) {
					try {
						// Matches from the previous community are cleared before switching, and
						// the broadcast tells listeners to clear the swipe list.
						App.data.getUserMatches().clear();
						App.data.setContainer(community);
						App.getInstance().getSignedInUser().setCurrentContainerId(community.getId());

						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST"));

						// These flags and MoreFragment's reload depend on those singletons; any
						// exception in this block is printed, and the steps after it are skipped.
						SwipeFragment.getInstance().communityFilterChanged = true;
						SwipeFragment.getInstance().cardStackChanged = true;
						MoreFragment.getInstance().getData();
						MenuFragment.setCurrentPage(0);

						// The three pops run in this order, after the menu page has been set to 0.
						getMainFragmentActivity().popBackStackImmediateToTransactionName(SwipeFragment.TAG, true);
						getMainFragmentActivity().popBackStackImmediateToTransactionName(MoreFragment.TAG, true);
						getMainFragmentActivity().popBackStackImmediateToTransactionName(MenuFragment.TAG, true);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					joinCommunity(community);
				}
			}
		});
	}

	/**
	 * Private and password communities (case-insensitive) need a code, so the code-entry screen
	 * opens with the id as a string, the type and the container. Any other type, including a null
	 * type, is joined at once.
	 */
	private void joinCommunity(final Container community) {
		Log.d(TAG, "joinCommunity");
		if (community == null) {
			return;
		}

		Log.d(TAG, "container.getType(): " + community.getType());

		if (community.getType() != null && (community.getType().equalsIgnoreCase("private") || community.getType().equalsIgnoreCase("password"))) {
			Bundle bundle = new Bundle();
			bundle.putString("communityId", String.valueOf(community.getId()));
			bundle.putString("communityType", community.getType());
			bundle.putSerializable("BUNDLE_CONTAINER", community);
			MainFragmentActivity.getInstance().addFragment(new CommunityEnterCodeFragment(), bundle, "FromSwipeView", "Bottom", "Bottom");
		} else {
			// The id for this request comes from the container field, not from the community
			// parameter.
			Call<BaseModel<Container>> putContainerJoinCall = RetrofitApi.getInstance().getApiInterface().putContainerJoin(container.getId());
			putContainerJoinCall.enqueue(new Callback<BaseModel<Container>>() {
				@Override
				public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
					if (!response.isSuccessful()) {
						if (getActivity() != null) {
							Toast.makeText(getActivity(), App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
						}
						return;
					}

					// On success the response container becomes the signed-in user's current
					// container and App.data's container, and listeners are told to refresh
					// communities and clear the swipe list.
					App.getInstance().getSignedInUser().setCurrentContainerId(response.body().data.getId());
					App.data.setContainer(response.body().data);

					LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("LOCALBROADCAST_COMMUNITY"));
					LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST"));

					community.setHasJoined(true);
					// Redrawing with the server's container turns the footer into its joined state
					// and shows the tiles if there are extensions.
					fillViews(response.body().data, false);
				}

				@Override
				public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/**
	 * Does nothing for null; otherwise leaving always goes through the confirmation dialog first.
	 */
	private void leaveCommunity(Container container) {
		if (container == null) {
			return;
		}
		leaveConfirmation(container);
	}

	/**
	 * The confirmation has no title, cannot be dismissed by tapping outside, and does nothing on
	 * cancel; the confirm button sends the leave request.
	 */
	private void leaveConfirmation(final Container community) {
		OldAlertDialogOptions options = new OldAlertDialogOptions();
		options.setCancelOnTouchOutside(false);
		options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
		options.setCustomTheme(R.layout.dialog_two_buttons_red_confirm);
		options.setStrings(null, App.data.getTranslation().communitiesConfirmUnjoinTitle, App.data.getTranslation().utilCancel, App.data.getTranslation().communitiesConfirmUnjoinConfirmButton);

		OldAlertDialog alertDialog = new OldAlertDialog(getContext(), options, new OldAlertDialog.AlertListener() {
			@Override
			public void onRightClicked() {
				// The button stays disabled while the leave request runs. An unsuccessful
				// response or a failed request enables it again; on success the screen is popped.
				if (swipebtn != null) swipebtn.setEnabled(false);

				// The request uses the container field's id.
				Call<BaseModel<Container>> deleteContainerLeaveCall = RetrofitApi.getInstance().getApiInterface().deleteContainerLeave(container.getId());
				deleteContainerLeaveCall.enqueue(new Callback<BaseModel<Container>>() {
					@Override
					public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
						if (!response.isSuccessful()) {
							if (swipebtn != null) swipebtn.setEnabled(true);
							if (getActivity() != null) {
								Toast.makeText(getActivity(), App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
							}
							return;
						}

						// After a successful leave there is no current community: the joined,
						// discover and match caches are cleared, an empty Container is stored and
						// the current container id is set to 0.
						App.data.getUserJoinedContainers().clear();
						App.data.getUserDiscoverContainers().clear();
						App.data.getUserMatches().clear();
						App.data.setContainer(new Container());
						App.getInstance().getSignedInUser().setCurrentContainerId(0);

						LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST"));
						LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("LOCALBROADCAST_COMMUNITY"));

						// Redraws with hasLeft true before popping; fillViews returns early if the
						// view is already gone, and the pop runs only while attached to an
						// activity.
						fillViews(response.body().data, true);
						if (getActivity() != null) {
							getMainFragmentActivity().popBackStack();
						}
					}

					@Override
					public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
						Log.e(TAG, String.valueOf(t.getMessage()));
						if (swipebtn != null) swipebtn.setEnabled(true);
						if (getActivity() != null) {
							Toast.makeText(getActivity(), App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
						}
					}
				});
			}

			@Override
			public void onLeftClicked() {

			}
		});
		alertDialog.applyOldAlertDialogOptions();
		alertDialog.show();
	}

	/**
	 * The title's "<number>" placeholder is replaced with how many more users unlock the
	 * community, for example 5 gives "...5..."; the right button opens the share picker.
	 */
	private void showSupportToUnlockDialog(final Community community) {
		OldAlertDialogOptions options = new OldAlertDialogOptions();
		options.setCancelOnTouchOutside(false);
		options.setCustomTheme(R.layout.dialog_two_buttons_themed_confirm);
		options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
		options.setStrings(App.data.getTranslation().communitiesSupportPopupTitle.replace("<number>", String.valueOf(community.getUserCountToUnlock())), App.data.getTranslation().communitiesSupportPopupMessage, App.data.getTranslation().communitiesSupportPopupNoButton, App.data.getTranslation().communitiesSupportPopupSupportButton);

		OldAlertDialog alertDialog = new OldAlertDialog(getContext(), options, new OldAlertDialog.AlertListener() {
			@Override
			public void onRightClicked() {
				showNativeSupportSharePickerDialog(community);
			}

			@Override
			public void onLeftClicked() {

			}
		});
		alertDialog.applyOldAlertDialogOptions();
		alertDialog.show();
	}

	/**
	 * The shared text is the translated message with "<name>" replaced, a newline, then the
	 * translated link prefix followed by the community id, sent as text/plain through a chooser.
	 */
	private void showNativeSupportSharePickerDialog(Community community) {
		String link = App.data.getTranslation().communitiesShareCommunityLink + community.getId();
		String title = App.data.getTranslation().communitiesShareSupportedCommunitySocialText.replace("<name>", community.getName());
		String shareBody = title + "\n" + link;
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareBody);
		getContext().startActivity(Intent.createChooser(intent, "Title"));
	}

	/**
	 * When attached, the soft keyboard is hidden before the back stack is popped; the pop runs
	 * even when detached.
	 */
	public void dismiss() {
		if (getActivity() != null) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			hideKeyboard();
		}

		getFragmentManager().popBackStack();
	}

	@Override
	public int getLayoutResource() {
		return R.layout.dialog_fragment_community_profile;
	}

	/**
	 * Only shows the reference code, never hides it: the signed-in user must own the container and
	 * its type must be "private", ignoring case. Example: owner id 7, user id 7 and type "PRIVATE"
	 * shows the code.
	 */
	public void applyRoles() {
		if (container.getOwner() != null && App.getInstance().getSignedInUser().getId() == container.getOwner().getId() && "private".equalsIgnoreCase(container.getType())) {
			mReferenceCodeLl.setVisibility(View.VISIBLE);
			mReferenceCodeTextLl.setVisibility(View.VISIBLE);
			mReferenceCodeTv.setText(container.ref_code);
		}
	}

	public CommunityFilterDialogFragment getParentDialog() {
		return parentDialog;
	}

	public void setParentDialog(CommunityFilterDialogFragment parentDialog) {
		this.parentDialog = parentDialog;
	}

	/**
	 * Rebuilds the tile grid: badge-scan settings are dropped, and every other extension becomes
	 * one tile whose click depends on its type and layout.
	 */
	private void initTileButtons(final List<Extension> data) {
		final List<Extension> results = data;

		try {
			mTileButtonsGl.removeAllViews();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Badge scan settings are not shown as tiles
		for (int i = 0; i < results.size(); i++) {
			if (results.get(i).getType().equalsIgnoreCase("setting") && results.get(i).getLayout().equalsIgnoreCase("badge_scan")) {
				// Stepping i back after remove makes the element that moved into index i get
				// checked too; for [a, badge, badge, b] both badges are removed. The removal
				// changes the list passed in.
				results.remove(i);
				i--;
			}
		}

		for (final Extension button : results) {
			// Stops adding tiles once the fragment is detached, since inflating needs a context.
			if (getContext() == null) return;

			// Inflated without a parent, so the tile's root layout attributes are not applied;
			// addView then gives it GridLayout's default layout params.
			LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_community_tile_button, null);

			ImageView imageIv = view.findViewById(R.id.tile_image_iv);
			TextView buttonTv = view.findViewById(R.id.tile_text_tv);

			// With no icon URL, a bundled drawable is looked up by the icon name; otherwise the
			// remote URL is loaded.
			if (TextUtils.isEmpty(button.getIconUrl())) {
				GlideUtils.loadImage(imageIv, TileDrawables.getInstance().getDrawableWithName(button.getIcon()), App.IMAGE_TRANSFORM_TYPE.NONE, true);
			} else {
				GlideUtils.loadImage(imageIv, button.getIconUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, true);
			}

			buttonTv.setText(button.getName());
			// Names of 11 or more characters drop to 11sp, so an 11-letter name shrinks while a
			// 10-letter one keeps the layout's size.
			if (buttonTv.getText().length() >= 11) {
				buttonTv.setTextSize(11f);
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A string switch compares with equals, so the type must be exactly "native"
					// or "web"; the layout and url checks below ignore case.
					switch (button.getType()) {
						case "native": {
							if (button.getLayout().equalsIgnoreCase("list")) {
								// "load_from_community" opens the member list for the container
								// field's id; any other list URL opens a list view loaded from
								// that URL.
								if (button.getUrl().equalsIgnoreCase("load_from_community")) {
									Bundle bundle = new Bundle();
									bundle.putInt("community_id", container.getId());

									final TileButtonMemberListFragment tileButtonMemberListFragment = new TileButtonMemberListFragment();
									getMainFragmentActivity().addFragment(tileButtonMemberListFragment, bundle, TAG, "Right", "Right");
								} else {
									Bundle bundle = new Bundle();
									bundle.putString("url", button.getUrl());

									final TileButtonListViewFragment tileButtonListViewFragment = new TileButtonListViewFragment();
									getMainFragmentActivity().addFragment(tileButtonListViewFragment, bundle, TAG, "Right", "Right");
								}
							} else {
								// Non-list native layouts open an expanded list whose community id
								// is the signed-in user's last swiped community, not this screen's
								// container.
								Bundle bundle = new Bundle();
								bundle.putString("layout", button.getLayout());
								bundle.putString("type", button.getType());
								bundle.putString("url", button.getUrl());
								bundle.putString("name", button.getName());
								bundle.putInt("community_id", App.getInstance().getSignedInUser().getLastCommunitySwipedId());

								ListExpandedFragment listExpandedFragment = new ListExpandedFragment();
								getMainFragmentActivity().addFragment(listExpandedFragment, bundle, TAG, "Right", "Right");
							}
						}
						break;
						case "web": {
							// Web tiles act only when the layout is "webview"; other layouts make
							// the click do nothing.
							if (button.getLayout().equalsIgnoreCase("webview")) {
								Utils.handleLinkClicks(button.getUrl(), button.getName(), TAG);
							}
						}
						break;
						default:
							break;
					}
				}
			});

			// Tiles are added in the order of the filtered list.
			mTileButtonsGl.addView(view);
		}
	}
}
