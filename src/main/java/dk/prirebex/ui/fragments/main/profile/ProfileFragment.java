/*
 * Renders the student ID card from the profile held by the main activity, then lays a blurred
 * snapshot over it and shows one of three things: the provider search sheet, the "used at" block,
 * or the avatar screen. After the first layout, a delayed task either renders an already verified
 * profile or checks the token and fetches the profile. The three image slots (institution logo,
 * avatar, organisation logo) report to syncLoad. The third report, made while online, starts
 * applyBlurEffect, which blurs on a worker thread and ends in checkProfileState. syncCount and
 * isBlurred are shared by these callbacks and reset in onDestroyView.
 */
package dk.prirebex.ui.fragments.main.profile;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import dk.prirebex.R;
import dk.prirebex.api.Api;
import dk.prirebex.api.TokenHolder;
import dk.prirebex.api.entities.application.UserVerificationState;
import dk.prirebex.api.entities.request.EmptyRequestParams;
import dk.prirebex.api.entities.request.GCMRegistrationTokenHolder;
import dk.prirebex.api.entities.response.Profile;
import dk.prirebex.application.PrirebexApplication;
import dk.prirebex.ui.fragments.BaseFragment;
import dk.prirebex.ui.guideoverlay.GuideOverlayDialog;
import dk.prirebex.ui.guideoverlay.GuideOverlayQRCode;
import dk.prirebex.ui.utils.BitmapProcessor;
import dk.prirebex.ui.utils.DateTimeUtils;
import dk.prirebex.ui.utils.DisplayUtils;
import dk.prirebex.ui.utils.GraphicUtils;
import dk.prirebex.ui.utils.imageloader.NoCacheImageLoader;
import dk.prirebex.ui.widget.views.ImageViewVerifed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProfileFragment extends BaseFragment implements ProfileSearchProviderFragment.OnSearchHideListener, View.OnClickListener {

    /**
     * Number of syncLoad reports needed before the card is blurred, one for each image slot that
     * initData handles.
     */
    private static final int REQUEST_FOR_SYNC_AMOUNT = 3;
    /**
     * Pixels taken off the screen width when an image wider than the screen is scaled down. For
     * example, on a 1080-px screen a 1200-px image becomes 1060 px wide.
     */
    private static final int UNIVERSITY_LOGO_PADDING = 20;
    private static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Passed together with the GCM registration token to GCMRegistrationTokenHolder in sendToken.
     */
    private final int OS = 1;

    Api mApi;
	private ImageView mUniversityLogo,
			mAvatar,
			mStudentOrganisations,
			mBlurredImage;
	/**
	 * When true, applyBlurEffect skips the blur and goes straight to onBlurredFinished. It is set
	 * from onCreate when a provider name is present, or after a finished blur. It is cleared in
	 * chechUserAuthorized and onDestroyView.
	 */
	private volatile boolean isBlurred = false;
	/**
	 * Only an exact match with REQUEST_FOR_SYNC_AMOUNT triggers the blur. A fourth report does
	 * nothing until onDestroyView resets the count.
	 */
	private volatile int syncCount= 0;
	ContextWrapper mContextWrapper;
	/**
	 * The last bitmap decoded from the stored avatar file. It is returned unchanged when reading
	 * fails, so it may be null or an earlier decode.
	 */
	private Bitmap SAVED_AVATAR;
	private TextView mName, 
	mBirthDay, 
	mValidateUntil,
	activatedBy,
	providerName,
	activatedDate,
	activatedTime,
	bottomBlockText,
	mSpecialityWithYear,
	mStudentInstitution,
	mStudentNumber;
	private ImageViewVerifed mVerifed;
	/**
	 * Provider name read once from the launching intent. A non-empty value makes the card open
	 * straight into the "used at" block.
	 */
	private String mBottomBlockName = null;
	/**
	 * Name of the file in the private "imageDir" directory that holds the offline copy of the
	 * avatar.
	 */
	private String AVATAR_NAME = "avatar.png";
	private View mContainerView,
				 mSearchContainer,
			     mBottomLayout;
	private ProfileSearchProviderFragment mSearchProviderFragment;

	public static ProfileFragment newInstance() {
		return new ProfileFragment();
	}
	
	@Override
	public void onClick(View v) {
		if(!TextUtils.isEmpty(PrirebexApplication.QRCode)) {
			Uri URI = Uri.parse(PrirebexApplication.QRCode);
			GuideOverlayQRCode.showQRCode(getActivity(), GuideOverlayQRCode.class.getName(), URI, R.layout.qr_code_overlay);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBottomBlockName = getActivity().getIntent().getStringExtra("bottom_name");
		// The extra is overwritten with "" so that later reads of the same intent, for example by
		// a recreated fragment, get an empty name.
		getActivity().getIntent().putExtra("bottom_name", "");
		// A provider name means the card counts as already blurred, so the snapshot and blur steps
		// are skipped.
		isBlurred = !TextUtils.isEmpty(mBottomBlockName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,  @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_stydent_id, container, false);
	}

	@Override
	protected void initComponents(View view) {
		mName = (TextView) view.findViewById(R.id.text_view_student_name);
		mValidateUntil = (TextView) view.findViewById(R.id.valid_until_data);
		mBirthDay = (TextView) view.findViewById(R.id.date_of_birth_data);
		mUniversityLogo = (ImageView) view.findViewById(R.id.image_view_univ_logo);
		mAvatar = (ImageView) view.findViewById(R.id.image_view_avatar);
		mBlurredImage = (ImageView) view.findViewById(R.id.blurred_image);
		// The overlay starts fully transparent. onBlurredFinished fades it to alpha 1 once a
		// blurred bitmap exists.
		ViewHelper.setAlpha(mBlurredImage, 0.0f);	
		activatedBy = (TextView) view.findViewById(R.id.text_student_verified_at);
		providerName = (TextView) view.findViewById(R.id.activated_provider_name);
		activatedDate = (TextView) view.findViewById(R.id.activated_date);
		activatedTime = (TextView) view.findViewById(R.id.activated_time);
		bottomBlockText = (TextView) view.findViewById(R.id.bottom_provider_block_text);
		mBottomLayout = view.findViewById(R.id.bottom_provider_block);
		mSearchContainer = view.findViewById(R.id.profile_search_container);
		// Parks the search container at screen height, below the visible area. showSearch animates
		// its y back to 0.
		ViewHelper.setY(mSearchContainer, DisplayUtils.getHeight(getActivity()));
		mVerifed = (ImageViewVerifed) view.findViewById(R.id.profile_verifed_by);
		mStudentOrganisations = (ImageView) view.findViewById(R.id.student_organisation_logo);
		mStudentNumber = (TextView) view.findViewById(R.id.student_number);
		mSpecialityWithYear = (TextView) view.findViewById(R.id.student_speciality_start_year);
		mStudentInstitution = (TextView) view.findViewById(R.id.student_institution);
		mContainerView = view.findViewById(R.id.fragment_id_student_profile_container);
		
		// Runs once, because the listener removes itself. It then waits another 300 ms before
		// loading any data.
		mContainerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mContainerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mContainerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The fragment may have lost its activity during the delay, in which case
						// nothing is loaded.
						if(getActivity() != null) {
							// A verified profile already on the activity is rendered directly.
							// Otherwise the token check and server fetch run.
							if(getMainActivity().getProfile()!= null && getMainActivity().getProfile().verified) {
								initData();
							} else {
								chechUserAuthorized();
							}
						}
					}
				}, 300);
			}
		});
		// A tap anywhere on the card opens the QR overlay through onClick.
		mContainerView.setOnClickListener(this);
	}

	@Override
	protected void initComponentsWithData() {}

	@Override
	public void onHide(String name) {
		// Called by the search sheet with the chosen provider name. The sheet is hidden and the
		// "used at" block shows that name with the current date and time.
		hideSearch();
		setUpUseBlock(name);
	}

	/**
	 * Each of the three image slots either starts a load with mImageLoadingListener or, when it
	 * has no URL, reports straight to syncLoad, so every slot produces a report for the count.
	 */
	private void initData() {
		Profile profile = getMainActivity().getProfile();
		if(profile != null) {
			if(profile.institutionLogo != null) {
				// The logo and organisation images are loaded with cacheImageOptions. The avatar
				// further down uses the loader's default options.
				NoCacheImageLoader.getInstance().displayImage(profile.institutionLogo, mUniversityLogo, PrirebexApplication.cacheImageOptions , mImageLoadingListener);
			} else {
				syncLoad();
			}
			if(profile.avatar != null) {
				NoCacheImageLoader.getInstance().displayImage(profile.avatar, mAvatar, mImageLoadingListener);
			} else {
				syncLoad();
			}
			// Joins the first name and last name with a line break. If only one is present it is
			// shown alone, and if both are empty the text is empty.
			StringBuilder nameToDisplay = new StringBuilder();
			if (!TextUtils.isEmpty(profile.firstName)) {
				nameToDisplay.append(profile.firstName);
			}

			if (!TextUtils.isEmpty(profile.lastName)) {
				if (!TextUtils.isEmpty(nameToDisplay)) {
					nameToDisplay.append("\n");
				}
				nameToDisplay.append(profile.lastName);
			}
			mName.setText(nameToDisplay.toString());
			
			String validateUntil = DateTimeUtils.formatDate(profile.verifiedUntil);
			String birthDay = DateTimeUtils.formatDate(profile.birthday);
			// If formatDate returns an empty result, the raw server string is shown instead. The
			// same fallback applies to the birthday.
			if(!TextUtils.isEmpty(validateUntil)) {
				mValidateUntil.setText(DateTimeUtils.formatDate(profile.verifiedUntil));
			} else {
				mValidateUntil.setText(profile.verifiedUntil);
			}
			if(!TextUtils.isEmpty(birthDay)) {
				mBirthDay.setText(DateTimeUtils.formatDate(profile.birthday));
			} else {
				mBirthDay.setText(profile.birthday);
			}
			if(!TextUtils.isEmpty(profile.studentNumber)) {
				mStudentNumber.setVisibility(View.VISIBLE);
				mStudentNumber.setText(profile.studentNumber);
			} else {
				mStudentNumber.setVisibility(View.GONE);
			}
			if(TextUtils.isEmpty(profile.speciality) && TextUtils.isEmpty(profile.studyStartYear)) {
				mSpecialityWithYear.setVisibility(View.GONE);
			} else {
				// Speciality and start year are joined with no separator. If only one is present,
				// it is shown by itself.
				if(!TextUtils.isEmpty(profile.speciality) &&  !TextUtils.isEmpty(profile.studyStartYear)) {
					mSpecialityWithYear.setText(profile.speciality + profile.studyStartYear);
				} else if(!TextUtils.isEmpty(profile.speciality)) {
					mSpecialityWithYear.setText(profile.speciality);
				} else {
					mSpecialityWithYear.setText(profile.studyStartYear);
				}
				mSpecialityWithYear.setVisibility(View.VISIBLE);
			}
			
			mStudentInstitution.setText(profile.studentIdText);
			
			// This slot is skipped on an empty string. The logo and avatar slots are skipped only
			// on null.
			if(!TextUtils.isEmpty(profile.studentOrganisations)) {
				NoCacheImageLoader.getInstance().displayImage(profile.studentOrganisations, mStudentOrganisations, PrirebexApplication.cacheImageOptions , mImageLoadingListener);
			} else {
				syncLoad();
			}
		}
	}

	/**
	 * Shared by all three loads. The avatar is told apart by its view id. Oversized non-avatar
	 * images are scaled to screen width minus UNIVERSITY_LOGO_PADDING.
	 */
	private SimpleImageLoadingListener mImageLoadingListener = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);

            if (view.getId() == R.id.image_view_avatar)
            {
                // When online, a fresh avatar is saved as the offline copy before any scaling, so
                // the stored file keeps the full-size image.
                if (isNetworkConnected())
                {
                    if (loadedImage != null)
                    {
                        saveAvatarToInternalStorage(loadedImage);
                        // For example, a 1200-px avatar on a 1080-px screen is replaced by a
                        // 1060-px-wide copy.
                        if (loadedImage.getWidth() > DisplayUtils.getWidth(getActivity()))
                        {
                            ((ImageView) view)
                                    .setImageBitmap(BitmapProcessor
                                            .getResizedBitmapByWidth(loadedImage, DisplayUtils.getWidth(getActivity()) - UNIVERSITY_LOGO_PADDING));
                        }
                    }
                    // The offline branch below makes no syncLoad report. It only swaps in the
                    // stored copy when the loaded image is wider than the screen.
                    syncLoad();
                } else if (loadedImage.getWidth() > DisplayUtils.getWidth(getActivity()))
                {
                    ((ImageView) view).setImageBitmap(getAvatarFromInternalStorage());
                }
            } else
            {
                if (loadedImage != null && loadedImage.getWidth() > DisplayUtils.getWidth(getActivity()))
                {
                    ((ImageView) view)
                            .setImageBitmap(BitmapProcessor
                                    .getResizedBitmapByWidth(loadedImage, DisplayUtils.getWidth(getActivity())-UNIVERSITY_LOGO_PADDING));
                }
                syncLoad();
            }
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			super.onLoadingCancelled(imageUri, view);
			// Cancelled loads still count, so the total can reach three.
			syncLoad();
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			super.onLoadingFailed(imageUri, view, failReason);
			// Only the avatar falls back to the stored copy of the user's photo.
			if (view.getId() == R.id.image_view_avatar) {
				((ImageView)view).setImageBitmap(getAvatarFromInternalStorage());
			}
			// A failure still counts toward the three reports.
			syncLoad();
		}
	};

	public void syncLoad() {
		syncCount++;
		Log.v(TAG, "Amount of loaded image = " + syncCount);
		// The blur happens only if a network is available when the third report arrives. Otherwise
		// later reports overshoot the count, and no blur follows until onDestroyView resets it.
		if (syncCount == REQUEST_FOR_SYNC_AMOUNT && isNetworkConnected()) {
			Log.v(TAG, "Data synced. Blur image");
			applyBlurEffect();
		}
	}

	/**
	 * Reads imageDir/avatar.png from app-private storage. A missing file raises
	 * FileNotFoundException, which is printed, and the previous SAVED_AVATAR is returned.
	 */
	private Bitmap getAvatarFromInternalStorage() {
        mContextWrapper = new ContextWrapper(PrirebexApplication.get().getApplicationContext());
        File directory = mContextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
        File avatarFile = new File(directory, AVATAR_NAME);

        try (FileInputStream in = new FileInputStream(avatarFile)) {
            SAVED_AVATAR = BitmapFactory.decodeStream(in);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return SAVED_AVATAR;
    }

	/**
	 * Overwrites the stored avatar with a PNG copy. Android ignores the quality value for lossless
	 * PNG. Returns false if opening or writing fails; the caller does not check the result.
	 */
	private boolean saveAvatarToInternalStorage(Bitmap bitmapImage){
        mContextWrapper = new ContextWrapper(PrirebexApplication.get().getApplicationContext());
        File directory = mContextWrapper.getDir("imageDir", Context.MODE_PRIVATE);
        File avatarFile = new File(directory, AVATAR_NAME);
        FileOutputStream fos = null;
        BufferedOutputStream bos;
        boolean success;
        try {
            fos = new FileOutputStream(avatarFile);
            bos = new BufferedOutputStream(fos);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
            success = true;
        } catch (FileNotFoundException e) {
            success = false;
        } catch (IOException e) {
            success = false;
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

	/**
	 * Returns true for a verified profile. A null profile, or an unverified one while attached,
	 * starts the verification flow and returns false. An unverified profile while detached falls
	 * through to true.
	 */
	private boolean checkUserActivation(Profile profile) {
		Log.d("Altoros", "Check activation");
		if(profile != null) {
			//user isn't verified yet
			if(!profile.verified && getActivity()!=null) {
				showActivateDialogOrVerificationFragment();
				return false;
			}
		} else {
			showActivateDialogOrVerificationFragment();
			return false;
		}
		return true;
	}
    /**
     * The "new_user" and "need_verify" extras act once each: each is cleared after being read, so
     * the next call falls through to the delayed dialog.
     */
    private void showActivateDialogOrVerificationFragment() {
        //go to verification fragment
    	if(getActivity().getIntent().getBooleanExtra("new_user", false)) {
			getActivity().getIntent().putExtra("new_user", false);
            ((ProfileParentFragment)getParentFragment()).changeFragmetn(ProfileVerificationFragment.newInstane(), true);
        } else if (getActivity().getIntent().getBooleanExtra("need_verify", false)) {
			getActivity().getIntent().putExtra("need_verify", false);
			((ProfileParentFragment)getParentFragment()).changeFragmetn(ProfileVerificationFragment.newInstane(), true);
		} else {
        	// Posts to the main looper to show the verification dialog 450 ms later. It is dropped
        	// if the fragment has lost its activity by then.
        	new Handler(getActivity().getMainLooper()){

        		@Override
        		public void handleMessage(Message msg) {
        			super.handleMessage(msg);
                	if(getActivity() != null) {
                		((ProfileParentFragment)getParentFragment()).showVerificationDialog();
                	}
        		}
        		
        	}.sendEmptyMessageDelayed(10001, 450);
        }
	}
    


	private void chechUserAuthorized() {
		// Cleared so the next applyBlurEffect takes a fresh snapshot instead of skipping.
		isBlurred = false;
		if(TextUtils.isEmpty(TokenHolder.getToken())) {
			// Without a token no profile is fetched. The blur leads to checkProfileState, where
			// the missing profile starts the verification flow.
			applyBlurEffect();
		} else {
			showProgress(getString(R.string.progress_loading_data));
			initProfile();
		}
	}

	/**
	 * On success the profile is stored in the activity and rendered. On error the user is marked
	 * ANONYMOUS and the verification flow starts. Either answer is dropped once the fragment has
	 * left its activity.
	 */
	private void initProfile() {
		Api.getInstance(getActivity()).getObject(
				Request.Method.GET,  "students.json",
				new EmptyRequestParams(),
				new Response.Listener<Profile>() {
					@Override
					public void onResponse(Profile profile) {
						hideProgress();
						if (profile != null && getActivity() != null) {
							Log.v(TAG, "Load profile from server. Start init data");
							getMainActivity().setProfile(profile);
							// initData starts the image loads, whose three reports lead to the
							// blur and checkProfileState.
							initData();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideProgress();
						if (getActivity() != null) {
							PrirebexApplication.setVerificationState(getActivity(), UserVerificationState.ANONYMOUS);
							showActivateDialogOrVerificationFragment();
						}
					}

				}, Profile.class);
	}

	/**
	 * If already blurred, goes straight to onBlurredFinished(null), which leaves the existing
	 * overlay as it is. Otherwise it snapshots the fragment view, blurs it with radius 15 on a new
	 * thread, and hands the result back on the UI thread.
	 */
	private void applyBlurEffect() {
		if(isBlurred) {
			Log.v(TAG, "Already blurred!");
			onBlurredFinished(null);
		} else {
			// The overlay is hidden during the snapshot so the old blur is not captured in the new
			// one.
			mBlurredImage.setVisibility(View.GONE);
			final Bitmap bitmap = GraphicUtils.loadBitmapFromView(getActivity(), getView());
			mBlurredImage.setVisibility(View.VISIBLE);
			
			new Thread(new Runnable() {
				public void run() {
					if(getActivity() != null) {
						// A null snapshot still finishes the flow, just without an overlay image.
						if(bitmap == null) {
							Log.d("Altoros", "blur: null image");
							getActivity().runOnUiThread(new Runnable() {								
								@Override
								public void run() {
									onBlurredFinished(null);
								}
							});
						} else {
							final Bitmap blurred = GraphicUtils.fastblur(getActivity(), bitmap, 15);
							Log.d("Altoros", "blur: " + blurred.getHeight() + "x" + blurred.getWidth());
							// The source is recycled once the blurred copy exists. Only the
							// blurred bitmap is kept.
							bitmap.recycle();
							// Checked again because the blur can outlast the fragment's
							// attachment. In that case the result is dropped and isBlurred stays
							// false.
							if(getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									isBlurred = true;
									onBlurredFinished(blurred);
								}
							});
							}
						}
					}
				}
			}).start();
		}
	}

	private void onBlurredFinished(Bitmap image) {
		mBlurredImage.setVisibility(View.VISIBLE);
		if(image!=null) {
			mBlurredImage.setBackgroundDrawable(new BitmapDrawable(image));
			// Fades the overlay from the transparent state set in initComponents to fully opaque.
			ViewPropertyAnimator.animate(mBlurredImage).alpha(1f).setDuration(DEFAULT_ANIMATION_DURATION);
		}
		// Always continues with the name taken from the intent, which is empty when the card was
		// opened normally.
		checkProfileState(mBottomBlockName);
	}
	
	public void checkProfileState(String name){
		Log.d("Altoros", "checkProfileState | name: "+name);
		if(getActivity() != null) {
			// checkUserActivation has side effects: when it returns false it has already started
			// the verification flow. An activated profile with no avatar gets its push token sent
			// and is switched to the avatar screen.
			if(checkUserActivation(getMainActivity().getProfile()) && TextUtils.isEmpty(getMainActivity().getProfile().avatar)) {
				sendToken();
				((ProfileParentFragment)getParentFragment()).changeFragmetn(ProfileAvatarFragment.newInstance(), true);
			} else if(!TextUtils.isEmpty(name)) {
				hideSearch();
				setUpUseBlock(name);
			} else {
				// With no provider name, the bottom block shows only its text and the search sheet
				// slides up.
				bottomBlockText.setVisibility(View.VISIBLE);
				providerName.setVisibility(View.INVISIBLE);
				activatedBy.setVisibility(View.INVISIBLE);
				activatedDate.setVisibility(View.INVISIBLE);
				activatedTime.setVisibility(View.INVISIBLE);
				showSearch();
			}
			// The guide overlay is offered, without forcing, only to a verified user who has an
			// avatar.
			if(getMainActivity().getProfile() != null && getMainActivity().getProfile().verified &&
					!TextUtils.isEmpty(getMainActivity().getProfile().avatar)) {
				showGuideOverlay(getActivity(), false);
			}
		}
	}
	
	public void sendToken() {
		// Posts the token only when one is held. Both the response and any error are ignored.
		if(!TextUtils.isEmpty(TokenHolder.getGCMRegistrationToken())) {
			Api.getInstance(getActivity()).getObject(
					Request.Method.POST, "mobile_token",
					new GCMRegistrationTokenHolder(TokenHolder.getGCMRegistrationToken(), OS),
					new Response.Listener<NetworkResponse>() {
						public void onResponse(NetworkResponse response) {						
	
						}
	
					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
						}
	
					}, NetworkResponse.class);

		}
	}

	/**
	 * The date and time shown are taken at the moment of the call, not from the server.
	 */
	public void setUpUseBlock(String name){
		providerName.setVisibility(View.VISIBLE);
		activatedBy.setVisibility(View.VISIBLE);
		activatedDate.setVisibility(View.VISIBLE);
		activatedTime.setVisibility(View.VISIBLE);
		mVerifed.setVisibility(View.VISIBLE);
		providerName.setText(name);
		activatedDate.setText(DateTimeUtils.getCurrentDate());
		activatedTime.setText(DateTimeUtils.getCurrentTime());
		bottomBlockText.setVisibility(View.GONE);
	}

	/**
	 * Static so other screens can show the same three-page guide. The forced flag is passed
	 * through to GuideOverlayDialog.
	 */
	public static void showGuideOverlay(FragmentActivity activity, boolean forced){
		GuideOverlayDialog.show(activity, GuideOverlayDialog.class.getName(), forced,
				R.layout.guide_overlay_user1,
				R.layout.guide_overlay_user2,
				R.layout.guide_overlay_user3);
	}

	private void showSearch(){
		// A single sheet instance is reused. It is added with its class-name tag the first time
		// and only shown after that. commitAllowingStateLoss lets this run even after state has
		// been saved.
		if(mSearchProviderFragment == null) {
			mSearchProviderFragment = ProfileSearchProviderFragment.newInstance();
		}
		if(!mSearchProviderFragment.isAdded()) {
			getChildFragmentManager().beginTransaction()
			.add(R.id.profile_search_container, mSearchProviderFragment, ProfileSearchProviderFragment.class.getName())
			.setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
			.commitAllowingStateLoss();
		} else {
			getChildFragmentManager().beginTransaction().show(mSearchProviderFragment).commitAllowingStateLoss();
		}
		mBottomLayout.setVisibility(View.GONE);
		mVerifed.setVisibility(View.INVISIBLE);
		// Slides the container from its parked position at screen height up to the top.
		ViewPropertyAnimator.animate(mSearchContainer).y(0f).setDuration(DEFAULT_ANIMATION_DURATION);	
	}
	
	@Override
    public void onDestroyView() {
	    super.onDestroyView();
	    // Reset so a recreated view counts three fresh reports and blurs again.
	    syncCount = 0;
	    isBlurred = false;
    }
    
	private void hideSearch(){
		// Does nothing unless the sheet was ever added. It restores the bottom block and removes
		// the blurred overlay, but the container stays at y 0.
		if(mSearchProviderFragment != null && mSearchProviderFragment.isAdded()) {
			getChildFragmentManager().beginTransaction().hide(mSearchProviderFragment).commitAllowingStateLoss();
			mBottomLayout.setVisibility(View.VISIBLE);
			mBlurredImage.setVisibility(View.GONE);
			mVerifed.setVisibility(View.VISIBLE);
		}
	}

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) PrirebexApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true whenever the system reports an active network, whatever that network's
        // state.
        return cm.getActiveNetworkInfo() != null;
    }
}
