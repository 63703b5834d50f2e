/*
 * Shows and edits the signed-in user's profile: name, surname, email, phone, an optional security
 * phone, an avatar and buttons driven by app config. onCreateView binds the views, applies SSO
 * restrictions, then fetches the My Profile config; its callback styles the password and register
 * buttons, sets up the security section and adds one button per configured entry. onResume refills
 * the fields from the shared ProfileHelper profile. saveProfile compares each enabled field with
 * that profile, collects the differences in the changes list and sends them through
 * ProfileUpdateTask. Password change and avatar selection each run through their own dialog.
 */
package com.fenvaza.mallcomm.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.hbb20.CountryCodePicker;
import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Helpers.AppEnvironment;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.DisplayUtils;
import com.fenvaza.mallcomm.Helpers.ImageCapture;
import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.Helpers.PasswordUtils;
import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.Helpers.ProfileStore;
import com.fenvaza.mallcomm.Helpers.SegueType;
import com.fenvaza.mallcomm.Helpers.ThemeHelper;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.SearchCentreActivity;
import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.model.UserProfile;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;
import com.fenvaza.mallcomm.fragments.MallcommFragment;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.sso.ExternalLinkOpener;
import com.fenvaza.mallcomm.avatar.AvatarUploadTask;
import com.fenvaza.mallcomm.profile2.ProfileUpdateTask;
import com.fenvaza.mallcomm.views.AvatarView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProfileFragment extends MallcommFragment {

	/**
	 * The security phone field and its picker stay null until the config callback runs
	 * setupSecurityProfile with showSecurityFields true; the fill and save methods check for null,
	 * so they do nothing for that field until then.
	 */
	private EditText nameEditText, surnameEditText, phoneEditText,emailEditText, securityPhoneEditText;
    private String securityProfileTitle, securityProfileDetails;
    private Button passwordButton, registerButton;
    private View phoneUnderline;
    private TextView ssoErrorView;
    CountryCodePicker phoneCountryPicker, securityPhonePicker;
	private AvatarView avatarView;

    /**
     * Starts false and is set only from the "show_security_fields" config option, so the security
     * section stays hidden when the config call fails or leaves the option out.
     */
    private Boolean showSecurityFields = false;

	private ProfileHelper profileSession;
    LinearLayout profileLayoutContainer;

    /**
     * Reused by each save: saveProfile clears it, the addChange methods append to it, and the
     * whole list goes to ProfileUpdateTask.updateProfile.
     */
    private ArrayList<ProfileChange> changes = new ArrayList<>();

    /**
     * Compares the typed text with the password held in the shared profile. A null profile or null
     * input gives false, and any exception is printed and also gives false, so the old-password
     * check fails rather than crashing.
     */
    private boolean isCurrentPassword(String password) {
        try {
            UserProfile profile = profileSession.profile;
            if (profile != null && password != null) {
                if (password.equals(profileSession.profile.password))
                    return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a rounded, outlined background for the profile buttons; every caller here passes a 25
     * dp corner and a 1 dp border.
     */
    public static Drawable createRoundedBackground(float cornerInDp, int backgroundColour,
                                                   int outlineColour, float borderInDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(DisplayUtils.dpToPx(cornerInDp, MallcommApplication.getAppContext()));
        gd.setColor(backgroundColour);
        // Adding 0.5 before the int cast rounds the stroke width to the nearest pixel, for example
        // 2.6 px becomes 3 px and 2.4 px becomes 2 px. The corner radius stays a float, so it is
        // not rounded.
        gd.setStroke((int)(DisplayUtils.dpToPx(borderInDp, MallcommApplication.getAppContext()) + 0.5f), outlineColour);

        return gd;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Called directly, even though canShortRefresh returns false, so the text fields are
		// reloaded from the stored profile on every resume; any unsaved edits are replaced by the
		// stored values at that point.
		onShortRefresh();
        loadAvatar();
	}

	@Override
	public boolean canLongRefresh() {
		return false;
	}
    @Override
    public boolean isRefreshable() {
        return false;
    }

	@Override
	public boolean canShortRefresh() {
		return false;
	}

	@Override
	public String getScreenName() {
		return ApiPath.MY_PROFILE.getPath();
	}

	/**
	 * Asks for the old password and the new one twice, checks them in that order, and sends the
	 * change only when all three checks pass.
	 */
	public void showChangePasswordDialog() {
        final BaseActivity activity = getHostActivity();
        if (activity == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.pref_title_password);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View view = inflater.inflate(R.layout.password_change, null);
        builder.setView(view);

		// This listener is left empty on purpose; the real handler is attached to the button after
		// show() so the dialog does not close by itself when validation fails.
		builder.setPositiveButton(R.string.regUpdate1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		builder.setNegativeButton(R.string.cancel, (d, id) -> {
            d.cancel();
            d.dismiss();
        });

        final AlertDialog dialog = builder.create();
		dialog.show();
        // Overriding the positive button's click listener after show() replaces the builder's
        // auto-dismiss behaviour. Each failed check therefore sets an error, moves focus to that
        // field and returns with the dialog still open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            EditText oldPasswordEditText = view.findViewById(R.id.edit_old);
            EditText newPasswordEditText = view.findViewById(R.id.edit_new);
            EditText confirmNewPasswordEditText = view.findViewById(R.id.edit_retype);


            String oldPass = oldPasswordEditText.getText().toString();
            String newPass = newPasswordEditText.getText().toString();
            String newPassRetyped = confirmNewPasswordEditText.getText().toString();

            if (!isCurrentPassword(oldPass)) {
                oldPasswordEditText.setError(getString(R.string.error_incorrect_password));
                oldPasswordEditText.requestFocus();
                return;
            } else {
                oldPasswordEditText.setError(null);
            }

            // The strength rule lives in PasswordUtils.isStrongPassword; only the message text
            // comes from this screen.
            if(!PasswordUtils.isStrongPassword(newPass)) {
                newPasswordEditText.setError(getString(R.string.password_complexity));
                newPasswordEditText.requestFocus();
                return;
            } else {
                newPasswordEditText.setError(null);
            }

            // The retyped password is compared only after the strength check, so a weak password
            // is reported first even when the two entries differ.
            if (!newPass.equals(newPassRetyped)) {
                confirmNewPasswordEditText.setError(getString(R.string.password_does_not_match));
                confirmNewPasswordEditText.requestFocus();
                return;
            } else {
                confirmNewPasswordEditText.setError(null);
            }

            // The update runs asynchronously. Success shows a separate result dialog, and failure
            // shows the task's own message with a failure fallback. An exception while starting
            // the request is reported, not shown to the user.
            try {
                ProfileUpdateTask.updatePassword(activity, oldPass, newPass, result -> {
                    if (result.isSuccess()) {
                        showPasswordChangeResult(true);
                    } else {
                        result.showMessageDialog(activity, getString(R.string.password_changed_failure));
                    }
                });
            } catch (Exception e) {
                MallcommApplication.reportException(e);
            }

            // The dialog closes as soon as the request is started, without waiting for the result,
            // which arrives later in its own dialog.
            dialog.cancel();
            dialog.dismiss();
        });
	}

    public void clearAvatar() {
        avatarView.clear();
    }

	public void showPasswordChangeResult(boolean success) {
        final BaseActivity activity = getHostActivity();
        if (activity == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(success ? R.string.password_changed_success : R.string.password_changed_failure);

		builder.setPositiveButton(R.string.ok, (d, id) -> {
                d.cancel();
                d.dismiss();
            });

        AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Does anything only when the config enabled security fields. It shows the section, sets the
     * title and details text from the config "lang" block, links the picker to its number field,
     * and fills in the stored security phone.
     */
    public void setupSecurityProfile(View view) {
        if (showSecurityFields) {
            view.findViewById(R.id.security_profile_layout).setVisibility(View.VISIBLE);
            TextView securityProfileTitleTextView = view.findViewById(R.id.securityProfileTitle);
            TextView securityProfileDetailsTextView = view.findViewById(R.id.securityProfileText);
            securityProfileTitleTextView.setText(securityProfileTitle);
            securityProfileDetailsTextView.setText(securityProfileDetails);
            securityPhoneEditText = view.findViewById(R.id.securityPhoneEditText);
            securityPhoneEditText.setHintTextColor(MallcommApplication.getColorResource(R.color.colorGrey));

            securityPhonePicker = view.findViewById(R.id.ccp3);
            securityPhonePicker.registerCarrierNumberEditText(securityPhoneEditText);

            fillSecurityPhone();

            // Shows a tick or a cross, one text line high, at the end of the number field as its
            // validity changes. setCompoundDrawables requires bounds, so they are set first. On
            // API levels below 17 nothing is drawn.
            securityPhonePicker.setPhoneNumberValidityChangeListener(isValidNumber -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isValidNumber) {
                        Drawable tick = getResources().getDrawable(R.drawable.tickv2);
                        int lineHeight = Math.round(securityPhoneEditText.getLineHeight());
                        tick.setBounds(0, 0, lineHeight, lineHeight);
                        securityPhoneEditText.setCompoundDrawables(null, null, tick, null);
                    } else {
                        Drawable cross = getResources().getDrawable(R.drawable.crossv2);
                        int lineHeight = Math.round(securityPhoneEditText.getLineHeight());
                        cross.setBounds(0, 0, lineHeight, lineHeight);
                        securityPhoneEditText.setCompoundDrawables(null, null, cross, null);
                    }
                }
            });
        }
    }

	@Override
	public String getSubtitle() {
		return MallcommApplication.getStringResource(R.string.fragment_title_my_profile);
	}

	/**
	 * Reloads each field from profileSession.profile. The phone fillers leave the pickers
	 * unchanged when the stored number is null or empty.
	 */
	@Override
	public void onShortRefresh() {
        fillFirstName();
        fillLastName();
        fillPhone();
        fillEmail();
        fillSecurityPhone();
	}

	/**
	 * Builds the change list from every field that is present, enabled and different from the
	 * stored profile. With no changes it just navigates back; otherwise it goes back only after
	 * the server accepts the update, and shows the result dialog on failure.
	 */
	public void saveProfile() {
        changes.clear();
        addChangeIfModified(nameEditText, profileSession.profile.firstName, ProfileUpdateTask.ProfileField.FIRSTNAME);
        addChangeIfModified(surnameEditText, profileSession.profile.lastName, ProfileUpdateTask.ProfileField.LASTNAME);
        addChangeIfModified(emailEditText, profileSession.profile.email, ProfileUpdateTask.ProfileField.EMAIL);
        addPhoneChangeIfModified(phoneCountryPicker, profileSession.profile.phone, ProfileUpdateTask.ProfileField.PHONE);
        addPhoneChangeIfModified(securityPhonePicker, profileSession.profile.securityPhone, ProfileUpdateTask.ProfileField.SECURITYPHONE);
        // A null host activity skips the update silently, so nothing is saved and the screen stays
        // open.
        if(changes.size() > 0) {
            final BaseActivity activity = this.getHostActivity();
            if (activity != null) {
                ProfileUpdateTask.updateProfile(activity, changes, result -> {
                    if (result.isSuccess()) {
                        activity.onBackPressed();
                    } else {
                        result.showDialog(activity);
                    }
                });
            }
        } else {
            ComponentActivity activity = this.getHostActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        }
	}
	
	/**
	 * Skips null views and disabled views, so SSO-locked fields are never sent. The old value is
	 * kept with the new one; for example, stored "Ann" and typed "Anne" add the change (old "Ann",
	 * new "Anne", FIRSTNAME).
	 */
	public void addChangeIfModified(EditText currView, String currStored, ProfileUpdateTask.ProfileField field) {
	    if (currView == null)
	        return;
        if (!currView.isEnabled())
            return;
        // A stored null never equals the typed text, so a field whose stored value is null is
        // always added, even when it is empty.
        if (!currView.getText().toString().equals(currStored)) {
            changes.add(new ProfileChange(currStored, currView.getText().toString(), field));
        }
    }

    /**
     * Compares the picker's formatted full number, which includes the country code, with the
     * stored string, rather than the raw digits in the linked EditText.
     */
    public void addPhoneChangeIfModified(CountryCodePicker phoneView, String currStored, ProfileUpdateTask.ProfileField field) {
	    if (phoneView == null)
	        return;
        if (!phoneView.isEnabled())
            return;
        // A null number is treated as empty. A stored null still differs from "", so a null stored
        // phone is always added as a change with new value "".
        String shownNumber = phoneView.getFormattedFullNumber();
        if (shownNumber == null)
            shownNumber = "";

        if (!shownNumber.equals(currStored)) {
            changes.add(new ProfileChange(currStored, shownNumber, field));
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mylayout = inflater.inflate(R.layout.fragment_my_profile, container, false);
		// The shared ProfileHelper holds the profile that the fill, save and password-check
		// methods all read.
		profileSession = ProfileHelper.getInstance();

		nameEditText = mylayout.findViewById(R.id.nameEditText);
		surnameEditText = mylayout.findViewById(R.id.surnameEditText);
        phoneEditText = mylayout.findViewById(R.id.phoneEditText);
        phoneEditText.setHintTextColor(MallcommApplication.getColorResource(R.color.colorGrey));

        phoneCountryPicker = mylayout.findViewById(R.id.ccp2);
        // Linking the number field lets the picker read its digits, so getFormattedFullNumber and
        // the validity listener see what the user types.
        phoneCountryPicker.registerCarrierNumberEditText(phoneEditText);

        phoneUnderline = mylayout.findViewById(R.id.phoneUnderline);
		emailEditText = mylayout.findViewById(R.id.emailEditText);
        ssoErrorView = mylayout.findViewById(R.id.sso_error_view);
        passwordButton = mylayout.findViewById(R.id.passwordButton);
        passwordButton.setText(R.string.pref_title_password);
        registerButton = mylayout.findViewById(R.id.registerForAnotherStore);
        registerButton.setText(R.string.pref_title_register_for_another_store);
        if (ThemeHelper.useFullWidthButtons()) {
            registerButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            passwordButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // Must run before the listeners below, because each of them is attached only when its view
        // is still enabled after the SSO checks.
        applySsoRestrictions();

        if (phoneCountryPicker.isEnabled()) {
            phoneCountryPicker.setPhoneNumberValidityChangeListener(isValidNumber -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isValidNumber) {
                        Drawable tick = getResources().getDrawable(R.drawable.tickv2);
                        int lineHeight = Math.round(phoneEditText.getLineHeight());
                        tick.setBounds(0, 0, lineHeight, lineHeight);
                        phoneEditText.setCompoundDrawables(null, null, tick, null);
                    } else {
                        Drawable cross = getResources().getDrawable(R.drawable.crossv2);
                        int lineHeight = Math.round(phoneEditText.getLineHeight());
                        cross.setBounds(0, 0, lineHeight, lineHeight);
                        phoneEditText.setCompoundDrawables(null, null, cross, null);
                    }
                }});
        }

        if (passwordButton.isEnabled())
		    passwordButton.setOnClickListener(v -> showChangePasswordDialog());

        if (registerButton.isEnabled()) {
            registerButton.setOnClickListener(v -> {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    SearchCentreActivity.start(activity);
                }
            });

            // Even when registration is allowed, the button is hidden unless the stored profile
            // has both an email and a password.
            if (!ProfileStore.getInstance().hasEmail() || !ProfileStore.getInstance().hasPassword()) {
                registerButton.setVisibility(View.GONE);
            }
        }

        avatarView = mylayout.findViewById(R.id.profile_image);
        avatarView.setOnClickListener(v -> showAvatarOptions());
        // Hide buttons until we know if app config tells us to show them
        if (passwordButton.getVisibility() != View.GONE)
            passwordButton.setVisibility(View.INVISIBLE);
        if (registerButton.getVisibility() != View.GONE)
            registerButton.setVisibility(View.INVISIBLE);

        // Everything in this callback runs after the view has been returned. If the call fails or
        // has no JSON, only the final step runs: the hidden buttons become visible with their
        // layout styling.
        ApiCalls.AppConfigApi.getMyProfileConfig().startWith(result -> {
            int defaultButtonBackground = MallcommApplication.getColorResource(R.color.profileButtonBackgroundColour);
            int defaultButtonOutline = MallcommApplication.getColorResource(R.color.profileButtonForegroundColour);
            // Text uses the same default colour as the outline, so a config that sets neither
            // shows an outlined button with matching text.
            int defaultButtonTextColour = defaultButtonOutline;

            profileLayoutContainer = mylayout.findViewById(R.id.profile_layout_container);

            if (result.isSuccess() && result.getJson() != null) {
                JSONObject json = result.getJson();

                if (json.has("options")) {
                    JSONObject options = JsonHelper.getJsonObjectOrNull(json, "options");
                    if (options != null) {
                        // Must be set before setupSecurityProfile below, which reads it to decide
                        // whether the security section appears.
                        showSecurityFields = JsonHelper.getBoolean(options, "show_security_fields");

                        JSONObject changeYourPassword = JsonHelper.getJsonObjectOrNull(options, "change_your_password");
                        // Config colours are applied only to enabled buttons; each colour missing
                        // from the config falls back to the matching default above.
                        if (changeYourPassword != null && passwordButton.isEnabled()) {
                            int passwordBackgroundColour = JsonHelper.getColorOr(changeYourPassword, "background_colour", defaultButtonBackground);
                            int passwordButtonOutlineColour = JsonHelper.getColorOr(changeYourPassword, "outline_colour", defaultButtonOutline);
                            int passwordButtonForegroundColour = JsonHelper.getColorOr(changeYourPassword, "text_colour", defaultButtonTextColour);
                            passwordButton.setBackgroundDrawable(createRoundedBackground(25.0f, passwordBackgroundColour, passwordButtonOutlineColour, 1.0f));
                            passwordButton.setTextColor(passwordButtonForegroundColour);
                        }
                        JSONObject registerAnotherStore = JsonHelper.getJsonObjectOrNull(options, "register_for_another_store");
                        if (registerAnotherStore != null && registerButton.isEnabled()) {
                            int registerButtonBackgroundColour = JsonHelper.getColorOr(registerAnotherStore, "background_colour", defaultButtonBackground);
                            int registerButtonOutlineColour = JsonHelper.getColorOr(registerAnotherStore, "outline_colour", defaultButtonOutline);
                            int registerButtonForegroundColour = JsonHelper.getColorOr(registerAnotherStore, "text_colour", defaultButtonTextColour);
                            registerButton.setBackgroundDrawable(createRoundedBackground(25.0f, registerButtonBackgroundColour, registerButtonOutlineColour, 1.0f));
                            registerButton.setTextColor(registerButtonForegroundColour);
                        }
                    }
                }

                JSONObject lang = JsonHelper.getJsonObjectOrNull(json, "lang");
                if (lang != null) {
                    securityProfileTitle = JsonHelper.getStringFirst(lang, "security_profile_title");
                    securityProfileDetails = JsonHelper.getStringFirst(lang, "security_profile_details");
                }

                // Runs even when "options" or "lang" is missing; in that case showSecurityFields
                // keeps its last value and the title and details may stay null.
                setupSecurityProfile(mylayout);

                // Each array entry becomes one extra button row in profileLayoutContainer, in
                // array order. Entries that are not objects are skipped.
                JSONArray buttonInformation = JsonHelper.getJsonArray(json, "buttons");
                if (buttonInformation != null) {
                    for (int i = 0; i < buttonInformation.length(); i++) {
                        JSONObject button = JsonHelper.getJsonObjectAt(buttonInformation, i);
                        if (button != null) {
                            String buttonLabel = JsonHelper.getStringFirst(button, "label");
                            String buttonURL = JsonHelper.getStringFirst(button, "url");
                            String buttonActionType = JsonHelper.getStringFirst(button, "action_type");
                            int backgroundColour = JsonHelper.getColorOr(button, "background_colour", defaultButtonBackground);
                            int outlineColour = JsonHelper.getColorOr(button, "outline_colour", defaultButtonOutline);
                            int textColour = JsonHelper.getColorOr(button, "text_colour", defaultButtonTextColour);

                            // Buttons without a URL fall back to a known page for their action type
                            if (buttonURL.isEmpty()) {
                                // Only the "DELETE_ME" action type has a fallback; for any other
                                // type an empty URL stays empty.
                                switch(buttonActionType) {
                                    case "DELETE_ME":
                                        buttonURL = AppEnvironment.getInstance().getEnvironment().buildUrl("delete-my-profile");
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Inflated with the container as parent for layout params but not
                            // attached, then added explicitly, so each entry adds exactly one row.
                            LinearLayout rowLayout = (LinearLayout) inflater.inflate(R.layout.button_my_profile, profileLayoutContainer, false);
                            profileLayoutContainer.addView(rowLayout);
                            Button profileButton = rowLayout.findViewById(R.id.profileButton);

                            // Each button is wrapped as a plugin-type Category with id -1 and view
                            // permission granted, so a click opens it through the app's usual
                            // category navigation.
                            Category myProfileCategory = new Category();
                            myProfileCategory.name = buttonLabel;
                            myProfileCategory.url = buttonURL;
                            myProfileCategory.type = SegueType.segue_plugin.toString();
                            myProfileCategory.id = -1;
                            myProfileCategory.permissionToView = true;
                            if (ThemeHelper.useFullWidthButtons()) {
                                profileButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            }
                            profileButton.setText(myProfileCategory.name);
                            profileButton.setTextColor(textColour);
                            profileButton.setGravity(Gravity.CENTER);
                            profileButton.setBackgroundDrawable(createRoundedBackground(25.0f, backgroundColour, outlineColour, 1.0f));
                            profileButton.setOnClickListener(v -> AppHelper.openCategory(v.getContext(), null, myProfileCategory, new NavigationTarget()));

                        }
                    }
                }
            }

            // Reveals the buttons hidden before the request, whether or not it succeeded.
            if (passwordButton.getVisibility() != View.GONE) {
                passwordButton.setVisibility(View.VISIBLE);
            }
            if (registerButton.getVisibility() != View.GONE) {
                registerButton.setVisibility(View.VISIBLE);
            }
        });

        return mylayout;
	}

    /**
     * Goes through MainActivity.getInstance() rather than the host activity, and does nothing if
     * it is null. A captured image is passed to AvatarUploadTask.setAvatar; a null path shows the
     * image-not-found message, and a failure shows the capture-failed message.
     */
    public void launchCamera() {
        BaseActivity activity = MainActivity.getInstance();
        if(activity != null) {
            // The image is compressed to PNG at quality 100; the 512 argument goes to
            // captureCompressedImage as given.
            activity.captureCompressedImage(Bitmap.CompressFormat.PNG, 100, 512, new ImageCapture.ImageCaptureListener() {
                @Override
                public void onCaptureFailed() {
                    MainActivity.getInstance().showCaptureFailed();
                }
                @Override
                public void onImageCaptured(String path) {
                    if(path != null) {
                        AvatarUploadTask.setAvatar(MainActivity.getInstance(), path);
                    } else {
                        MainActivity.getInstance().showImageNotFound();
                    }
                }
            });
        }
    }

    /**
     * Same flow as launchCamera, but the image is picked from the gallery with the same
     * compression settings.
     */
    public void launchGallery() {
        BaseActivity activity = MainActivity.getInstance();
        if(activity != null) {
            activity.pickCompressedImage(Bitmap.CompressFormat.PNG, 100, 512, new ImageCapture.ImageCaptureListener() {
                @Override
                public void onCaptureFailed() {
                    MainActivity.getInstance().showCaptureFailed();
                }
                @Override
                public void onImageCaptured(String path) {
                    if(path != null) {
                        AvatarUploadTask.setAvatar(MainActivity.getInstance(), path);
                    } else {
                        MainActivity.getInstance().showImageNotFound();
                    }
                }
            });
        }
    }

    public void loadAvatar() {
        avatarView.load();
    }

    public void fillEmail() {
        if (emailEditText != null) {
            emailEditText.setText(profileSession.profile.email);
        }
    }

    public void fillFirstName() {
        if (nameEditText != null) {
            nameEditText.setText(profileSession.profile.firstName);
        }
    }

    public void fillLastName() {
        if (surnameEditText != null) {
            surnameEditText.setText(profileSession.profile.lastName);
        }
    }

    /**
     * An empty or null stored phone leaves the picker as it is rather than clearing it.
     */
    public void fillPhone() {
        if (phoneCountryPicker != null) {
            if (profileSession.profile.phone != null && !profileSession.profile.phone.isEmpty()) {
                phoneCountryPicker.setFullNumber(profileSession.profile.phone);
            }
        }
    }

    public void fillSecurityPhone() {
        if (securityPhonePicker != null) {
            if (profileSession.profile.securityPhone != null && !profileSession.profile.securityPhone.isEmpty()) {
                securityPhonePicker.setFullNumber(profileSession.profile.securityPhone);
            }
        }
    }

    /**
     * Applies only to SSO users. A locked profile disables the name, surname, email and phone
     * inputs, so saveProfile skips them, and shows an explanatory message. The password button is
     * always hidden and disabled for SSO users, and the register button is hidden only when
     * registration is locked.
     */
    public void applySsoRestrictions() {
        if (ExternalLinkOpener.getInstance().isSsoUser()) {
            if (ExternalLinkOpener.getInstance().isProfileLocked()) {
                nameEditText.setEnabled(false);
                surnameEditText.setEnabled(false);
                emailEditText.setEnabled(false);
                phoneEditText.setEnabled(false);
                phoneCountryPicker.setEnabled(false);
                phoneCountryPicker.setCcpClickable(false);
                // Greys out the picker content and underline to match the disabled text fields.
                phoneCountryPicker.setContentColor(Color.argb(97, 0, 0, 0)); // about 38% opacity
                phoneUnderline.setBackgroundColor(Color.argb(97, 0, 0, 0));
                ssoErrorView.setText(MallcommApplication.getStringResource(R.string.sso_my_profile_update_not_allowed_message));
            }
            passwordButton.setVisibility(View.GONE);
            passwordButton.setEnabled(false);

            if (ExternalLinkOpener.getInstance().isRegistrationLocked()) {
                registerButton.setVisibility(View.GONE);
                registerButton.setEnabled(false);
            }
        }
    }

    /**
     * Offers remove, take photo and choose from gallery in a custom dialog. The remove option is
     * visible and wired only when a local avatar file exists.
     */
    public void showAvatarOptions() {
        final Activity activity = MainActivity.getInstance();
        if (activity == null)
            return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_avatar_dialog, null);

        builder.setView(view);
        TextView removeImage, takePhoto, choose;

        removeImage = view.findViewById(R.id.removeImageTextView);
        takePhoto = view.findViewById(R.id.takePhotoTextView);
        choose = view.findViewById(R.id.chooseTextView);

        AlertDialog dialog = builder.create();

        if (ProfileHelper.getInstance().getAvatarFile() != null) {
            removeImage.setVisibility(View.VISIBLE);
            removeImage.setOnClickListener(v -> {
                // Clears the shown image first, then deletes the local file if it still exists,
                // then calls AvatarUploadTask.clearAvatar; the delete result is not checked.
                avatarView.clear();
                File avatarFile = ProfileHelper.getInstance().getAvatarFile();
                if (avatarFile != null) {
                    avatarFile.delete();
                }

                AvatarUploadTask.clearAvatar(getContext());

                dialog.dismiss();
            });
        }

        // Each choice closes the dialog before starting capture, so the dialog is gone when the
        // picker or camera returns.
        choose.setOnClickListener(v -> {
            dialog.dismiss();
            launchGallery();
        });

        takePhoto.setOnClickListener(v -> {
            dialog.dismiss();
            Logger.debug("CAMERA", "open camera");
            launchCamera();
        });

        dialog.setCancelable(true);
        dialog.show();
    }
}
