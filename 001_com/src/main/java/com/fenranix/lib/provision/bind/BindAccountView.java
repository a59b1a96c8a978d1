/*
 * Builds a page where the user binds an account by entering an account name, entering a password
 * twice and ticking two agreement boxes, then sends the account, password and device udid through
 * ProvisionApi.bindAccount. The confirm button uses the inherited active flag to block repeat
 * taps, checks the form, shows a progress dialog and calls submitBind. submitBind may first ask
 * for READ_PHONE_STATE, and the grant or refusal comes back as a notification. The server reply is
 * handled by a listener named api_sdkuser_regbind_bind: on success it calls Session.login, shows a
 * toast and fires afterAccountBind half a second later. Listeners are kept in two lists so goBack
 * and onDetachedFromWindow can remove them.
 */
package com.fenranix.lib.provision.bind;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Relies on PageView for scrollView, pageWidth, fullWidth, the active flag and the title bar.
 * buildForm adds to scrollView while the constructor is still running, so scrollView has to exist
 * once super(context) returns.
 */
public class BindAccountView extends PageView {

    /**
     * Checked for emptiness by the confirm button and read by submitBind when the request is sent.
     */
    private EditText accountField;

    private EditText passwordField;

    private EditText confirmPasswordField;

    /**
     * Not a real CheckBox: an image that switches between tick_box and tick_in to match
     * memberServiceChecked.
     */
    private ImageView memberServiceBox;

    private ImageView privacyBox;

    /**
     * Changed only by the checkbox container's click listener. Both this flag and privacyChecked
     * must be true before the confirm button goes on.
     */
    private boolean memberServiceChecked;

    private boolean privacyChecked;

    /**
     * A vertical column 274 scaled units wide that holds every row of the form. It is added to
     * scrollView as the last step of buildForm.
     */
    private LinearLayout formLayout;

    /**
     * Bind-response listeners; these are removed in goBack and when the view leaves the window.
     */
    private List<BroadcastReceiver> bindReceivers = new ArrayList<BroadcastReceiver>();

    /**
     * Saved from the constructor, which also passes its negation to initBindView as backEnabled.
     */
    private boolean fromLogin;

    /**
     * Created on the thread that constructs the view, so posted work runs on that thread's looper.
     * This is normally the UI thread.
     */
    private Handler uiHandler = new Handler();

    /**
     * Holds the two permission-result listeners made in the constructor. They are removed with
     * BaseMethod.removeReceiver, not through the local broadcast manager used for bindReceivers.
     */
    List<BroadcastReceiver> notificationReceivers = new ArrayList<BroadcastReceiver>();

    /**
     * When true, close fires afterCancelMemberCenterBindAccount with null data.
     */
    private boolean cancelOnExit;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The permission listeners and the bind listener are removed on detach as well as in goBack.
        if (notificationReceivers.size() > 0) {
            for (BroadcastReceiver receiver : notificationReceivers) {
                BaseMethod.removeReceiver(receiver);
            }
        }
        // Bind listeners are unregistered directly from the local broadcast manager, unlike the
        // permission listeners above.
        for (BroadcastReceiver receiver : bindReceivers) {
            BaseMethod.getLocalBroadcastManager().unregisterReceiver(receiver);
        }
    }

    void submitBind() {
        // The udid is read only after READ_PHONE_STATE is granted. Otherwise a permission request
        // goes out under ProvisionApi.codeRegbindBind, and the answer comes back as the
        // regbindBindPermission or regbindBindReject notification registered in the constructor. The
        // context must be an Activity for the cast to hold.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) getContext(),
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    ProvisionApi.codeRegbindBind);
        } else {
            // The udid is fetched only on this branch, after the permission check has passed. Only
            // the account and the first password field are sent; the confirmation text is used
            // only for the match check on the button.
            String udid = BaseMethod.getUdid();
            ProvisionApi.bindAccount(accountField.getText().toString(),
                    passwordField.getText().toString(),
                    udid);
        }
    }

    /**
     * Order of setup: the two permission listeners are registered first, then the flags are
     * stored, and finally initBindView builds the form and registers the bind-reply listener.
     */
    public BindAccountView(Context context, boolean fromLogin, boolean cancelOnExit) {
        super(context);

        // On grant, submitBind runs again and now takes the granted branch to start the bind. The
        // progress dialog is hidden and active is cleared right after the request is sent.
        notificationReceivers.add(BaseMethod.listenNotification(ProvisionApi.regbindBindPermission, new ApiCallBack() {
            @Override
            public void run() {
                submitBind();
                active = false;
                BaseMethod.hideProgressDialog();
            }
        }));

        notificationReceivers.add(BaseMethod.listenNotification(ProvisionApi.regbindBindReject, new ApiCallBack() {
            @Override
            public void run() {
                // A refused permission ends the attempt. The busy flag and progress dialog are
                // reset so the confirm button works again, then an error dialog is shown.
                active = false;
                BaseMethod.hideProgressDialog();
                BaseMethod.newAlertDialog("錯誤",
                        "未授權讀取手機資訊，無法進行登入");
            }
        }));

        this.fromLogin = fromLogin;
        this.cancelOnExit = cancelOnExit;
        // A page opened from login gets backEnabled false; any other caller gets true.
        initBindView(!fromLogin);
    }

    /**
     * Each call builds one more form into scrollView, starts the slide-in animation and adds one
     * more reply listener to bindReceivers. goBack and detach then remove all of them.
     */
    public void initBindView(boolean backEnabled) {
        // The title image is sized 216 by 27 before being handed to the title bar.
        setTitleBar(backEnabled,
                createIcon(BaseMethod.getDrawable("blandid_title"), 216, 27), true);

        buildForm();

        Animation bindViewIn = AnimationUtils.loadAnimation(getContext(), BaseMethod.getAnim("in_from_right"));
        BaseMethod.applyAnimation(BindAccountView.this, bindViewIn, null);

        // register callback
        BroadcastReceiver bindReceiver = BaseMethod.listenNotification("api_sdkuser_regbind_bind", new ApiCallBack() {
            @Override
            public void run() {
                // The busy flag and dialog are reset before parsing, so every reply, success or
                // error, frees the confirm button again.
                active = false;
                BaseMethod.hideProgressDialog();
                JSONObject obj = ProvisionApi.parseResponse(getInfo());

                // There are three outcomes. An error value of "true" gives a generic failure
                // dialog. A status other than "0" shows the server's message. Anything else counts
                // as success. optString returns an empty string for a missing key, so a reply with
                // no status goes to the message branch. Only status "0" with no error "true"
                // reaches login.
                if (obj.optString("error") != null &&
                        obj.optString("error").equals("true")) {
                    BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
                } else if(obj.optString("status") != null &&
                        !obj.optString("status").equals("0")) {
                    Log.e("provistion", "bind status:" + obj.optString("status"));
                    BaseMethod.newAlertDialog("錯誤", obj.optString("message"));
                } else {
                    Log.w("provistion", "bind status:" + obj.optString("status"));
                    // The account name comes from info.account in the parsed reply. The raw info
                    // value from getInfo() is passed to Session.login unchanged.
                    Session.login(obj.optJSONObject("info").optString("account"),
                            Session.UserType.ICAN_USER,
                            getInfo().get("info"));

                    Toast.makeText(BindAccountView.this.getContext(), "綁定成功", Toast.LENGTH_LONG).show();

                    // afterAccountBind fires 500 ms after the toast on uiHandler's thread. It
                    // carries the same info value that was given to Session.login.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BaseMethod.fireNotification("afterAccountBind", getInfo().get("info"));
                        }
                    }, 500);
                }
            }
        });
        bindReceivers.add(bindReceiver);
    }

    /**
     * Only the bind listeners are removed here; the permission listeners stay until the view is
     * detached.
     */
    @Override
    public void goBack() {
        super.goBack();

        for(int i = 0; i < bindReceivers.size(); i++) {
            BaseMethod.getLocalBroadcastManager().unregisterReceiver(bindReceivers.get(i));
        }
    }

    /**
     * centerContent runs again after the base layout step so the padding uses the current
     * pageWidth.
     */
    @Override
    protected void applyLayoutParams() {
        super.applyLayoutParams();
        centerContent();
    }

    /**
     * The left padding is half the free width beside the 274-unit form, using integer division.
     * Example: with pageWidth 400 and getScaleSize(274) equal to 274, the padding is (400-274)/2 =
     * 63.
     */
    private void centerContent() {
        scrollView.setPadding((pageWidth - BaseMethod.getScaleSize(274)) / 2, 0, 0, 0);
    }

    /**
     * Stacks six rows into formLayout: account, password, password confirmation, member service
     * agreement, privacy agreement and the confirm button. All sizes go through
     * BaseMethod.getScaleSize. Each input EditText sits over a 274 by 35 background image inside
     * the same RelativeLayout.
     */
    private void buildForm() {
        // build form
        formLayout = new LinearLayout(getContext());
        formLayout.setOrientation(LinearLayout.VERTICAL);
        formLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(274), ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

        // center the form horizontally inside scrollView
        centerContent();

        // account section
        LinearLayout accountSec = new LinearLayout(getContext());
        accountSec.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        accountSec.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

        RelativeLayout accountIconContainer = new RelativeLayout(getContext());
        accountIconContainer.setLayoutParams(BaseMethod.initLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        ImageView accountIcon = new ImageView(getContext());
        accountIcon.setImageResource(BaseMethod.getDrawable("id_textin"));
        // The image is the field's visible frame. The transparent EditText added to the same
        // container is drawn on top of it.
        accountIcon.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35)));
        accountIconContainer.addView(accountIcon);
        accountSec.addView(accountIconContainer);

        // account input
        RelativeLayout accountInputContainer = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams accountInputContainerParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(220), ViewGroup.LayoutParams.WRAP_CONTENT);
        accountInputContainer.setLayoutParams(accountInputContainerParams);
        // The margin reads widths that were set just above, so the params must be set before this
        // line. Both terms are (274-220)/2 = 27, which gives 54 scaled units. The 220-wide input
        // therefore ends at the right edge of the 274-wide image.
        accountInputContainerParams.leftMargin = (BaseMethod.getScaleSize(274) - accountInputContainer.getLayoutParams().width) / 2
                + (accountIcon.getLayoutParams().width - accountInputContainer.getLayoutParams().width) / 2;

        accountField = new EditText(getContext());
        accountField.setSingleLine();
        // The background is transparent so the id_textin image behind it shows through.
        accountField.setBackgroundColor(Color.TRANSPARENT);
        accountField.setTextSize(14);
        accountField.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
        accountField.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams usernameFieldLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        accountField.setLayoutParams(usernameFieldLayoutParams);
        accountField.setHint("請輸入5-20個英文或數字");
        accountField.setHintTextColor(Color.WHITE);
        accountInputContainer.addView(accountField);
        accountIconContainer.addView(accountInputContainer);
        formLayout.addView(accountSec);

        // password section
        LinearLayout passwordSec = new LinearLayout(getContext());
        passwordSec.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        passwordSec.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

        RelativeLayout passwordIconContainer = new RelativeLayout(getContext());
        passwordIconContainer.setLayoutParams(BaseMethod.initLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        ImageView passwordIcon = new ImageView(getContext());
        passwordIcon.setImageResource(BaseMethod.getDrawable("pass_textin"));
        passwordIcon.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35)));
        passwordIconContainer.addView(passwordIcon);
        passwordSec.addView(passwordIconContainer);

        // password input
        RelativeLayout passwordInputContainer = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams passwordInputContainerParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(220), ViewGroup.LayoutParams.WRAP_CONTENT);
        passwordInputContainer.setLayoutParams(passwordInputContainerParams);
        // Same calculation as the account row: 27 + 27 = 54 units, so the input lines up with the
        // right edge of the image.
        passwordInputContainerParams.leftMargin = (BaseMethod.getScaleSize(274) - passwordInputContainer.getLayoutParams().width) / 2
                + (passwordIcon.getLayoutParams().width - passwordInputContainer.getLayoutParams().width) / 2;

        passwordField = new EditText(getContext());
        passwordField.setSingleLine();
        passwordField.setBackgroundColor(Color.TRANSPARENT);
        // The transformation method masks the typed characters. getText() still returns the real
        // text, which is what submitBind sends.
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField.setTextColor(Color.WHITE);
        passwordField.setTextSize(14);
        passwordField.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
        passwordField.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        passwordField.setHint("請輸入6-20個英文或數字字元");
        passwordField.setHintTextColor(Color.WHITE);
        passwordInputContainer.addView(passwordField);
        passwordIconContainer.addView(passwordInputContainer);
        formLayout.addView(passwordSec);

        // password confirmation section
        LinearLayout confirmPasswordSec = new LinearLayout(getContext());
        confirmPasswordSec.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        confirmPasswordSec.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

        RelativeLayout confirmPasswordIconContainer = new RelativeLayout(getContext());
        confirmPasswordIconContainer.setLayoutParams(BaseMethod.initLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        ImageView confirmPasswordIcon = new ImageView(getContext());
        confirmPasswordIcon.setImageResource(BaseMethod.getDrawable("recheck_pass"));
        confirmPasswordIcon.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35)));
        confirmPasswordIconContainer.addView(confirmPasswordIcon);
        confirmPasswordSec.addView(confirmPasswordIconContainer);

        // password confirmation field
        RelativeLayout confirmPasswordInputContainer = new RelativeLayout(getContext());
        // The confirmation input is narrower, at 190 units. The margin works out to (274-190)/2
        // twice, or 42 + 42 = 84, so it still ends at the image's right edge.
        RelativeLayout.LayoutParams confirmPasswordInputContainerParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(190), ViewGroup.LayoutParams.WRAP_CONTENT);
        confirmPasswordInputContainer.setLayoutParams(confirmPasswordInputContainerParams);
        confirmPasswordInputContainerParams.leftMargin = (BaseMethod.getScaleSize(274) - confirmPasswordInputContainer.getLayoutParams().width) / 2
                + (confirmPasswordIcon.getLayoutParams().width - confirmPasswordInputContainer.getLayoutParams().width) / 2;

        confirmPasswordField = new EditText(getContext());
        confirmPasswordField.setSingleLine();
        confirmPasswordField.setBackgroundColor(Color.TRANSPARENT);
        confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordField.setTextColor(Color.WHITE);
        confirmPasswordField.setTextSize(14);
        confirmPasswordField.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
        confirmPasswordField.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        confirmPasswordInputContainer.addView(confirmPasswordField);
        confirmPasswordField.setHint("請再輸入上述密碼進行確認");
        confirmPasswordField.setHintTextColor(Color.WHITE);
        confirmPasswordIconContainer.addView(confirmPasswordInputContainer);
        formLayout.addView(confirmPasswordSec);

        // member service section
        LinearLayout memberServiceAgreementSec = new LinearLayout(getContext());
        // A fixed 274 by 35 row holding the tick container and the link image side by side.
        LinearLayout.LayoutParams memberServiceAgreementSecParams = new LinearLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));
        memberServiceAgreementSec.setLayoutParams(memberServiceAgreementSecParams);
        memberServiceAgreementSec.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0));
        RelativeLayout memberServiceAgreementCheckBoxContainer = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);
        memberServiceBox = new ImageView(getContext());
        memberServiceBox.setImageResource(BaseMethod.getDrawable("tick_box"));
        // The 16-unit tick image sits 10 units from the top-left corner of its 36-unit container.
        RelativeLayout.LayoutParams memberServiceAgreementCheckBoxParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(16), BaseMethod.getScaleSize(16));
        memberServiceBox.setLayoutParams(memberServiceAgreementCheckBoxParams);
        memberServiceAgreementCheckBoxParams.leftMargin = BaseMethod.getScaleSize(10);
        memberServiceAgreementCheckBoxParams.topMargin = BaseMethod.getScaleSize(10);

        memberServiceAgreementCheckBoxContainer.addView(memberServiceBox);
        memberServiceAgreementSec.addView(memberServiceAgreementCheckBoxContainer);
        // The row is made clickable, but taps are handled by the listener on the checkbox
        // container below.
        memberServiceAgreementSec.setClickable(true);
        memberServiceAgreementCheckBoxContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag, then picks tick_in or tick_box to match, so the image always
                // shows the current memberServiceChecked value.
                if (memberServiceChecked) {
                    memberServiceChecked = false;
                } else {
                    memberServiceChecked = true;
                }

                if (memberServiceChecked) {
                    memberServiceBox.setImageResource(BaseMethod.getDrawable("tick_in"));
                } else {
                    memberServiceBox.setImageResource(BaseMethod.getDrawable("tick_box"));
                }
            }
        });
        RelativeLayout memberServiceAgreementLinkContainer = BaseMethod.createContainer(87, 36, 0, 0, 0, 0);
        ImageView memberServiceLink = new ImageView(getContext());
        memberServiceLink.setImageResource(BaseMethod.getDrawable("member_service"));
        RelativeLayout.LayoutParams memberServiceLinkParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(87), BaseMethod.getScaleSize(16));
        memberServiceLink.setLayoutParams(memberServiceLinkParams);
        memberServiceLinkParams.topMargin = BaseMethod.getScaleSize(10);
        memberServiceAgreementLinkContainer.setClickable(true);
        memberServiceAgreementLinkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides this page left by fullWidth over 300 ms with afterLeaveBindView, then
                // adds a WebPageView to this view's parent. The parent must be a ViewGroup for the
                // cast.
                BaseMethod.applyAnimation(BindAccountView.this, -fullWidth, 0, 300, "afterLeaveBindView");
                WebPageView webPageView = new WebPageView(BindAccountView.this.getContext(), "http://www.vendor-portal.example/services#tab1");
                ((ViewGroup) BindAccountView.this.getParent()).addView(webPageView);
            }
        });
        memberServiceAgreementLinkContainer.addView(memberServiceLink);
        // The row and the reference width are both 274 units, so this margin is 0.
        memberServiceAgreementSecParams.leftMargin = (BaseMethod.getScaleSize(274) - memberServiceAgreementSec.getLayoutParams().width) / 2;
        memberServiceAgreementSec.addView(memberServiceAgreementLinkContainer);
        formLayout.addView(memberServiceAgreementSec);

        // person agreement section
        LinearLayout privacyAgreementSec = new LinearLayout(getContext());
        LinearLayout.LayoutParams privacyAgreementSecParams = new LinearLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35));
        privacyAgreementSec.setLayoutParams(privacyAgreementSecParams);
        privacyAgreementSec.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0));
        RelativeLayout privacyAgreementCheckBoxContainer = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);
        privacyBox = new ImageView(getContext());
        privacyBox.setImageResource(BaseMethod.getDrawable("tick_box"));
        RelativeLayout.LayoutParams privacyAgreementCheckBoxParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(16), BaseMethod.getScaleSize(16));
        privacyBox.setLayoutParams(privacyAgreementCheckBoxParams);
        privacyAgreementCheckBoxParams.topMargin = BaseMethod.getScaleSize(10);
        privacyAgreementCheckBoxParams.leftMargin = BaseMethod.getScaleSize(10);

        privacyAgreementCheckBoxContainer.addView(privacyBox);
        privacyAgreementSec.addView(privacyAgreementCheckBoxContainer);
        privacyAgreementSec.setClickable(true);
        // Same toggle pattern as the member service box, driving privacyChecked and privacyBox.
        privacyAgreementCheckBoxContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (privacyChecked) {
                    privacyChecked = false;
                } else {
                    privacyChecked = true;
                }

                if (privacyChecked) {
                    privacyBox.setImageResource(BaseMethod.getDrawable("tick_in"));
                } else {
                    privacyBox.setImageResource(BaseMethod.getDrawable("tick_box"));
                }
            }
        });
        RelativeLayout privacyAgreementLinkContainer = BaseMethod.createContainer(101, 36, 0, 0, 0, 0);
        ImageView privacyAgreementLink = new ImageView(getContext());
        privacyAgreementLink.setImageResource(BaseMethod.getDrawable("person_agree"));
        RelativeLayout.LayoutParams privacyAgreementLinkParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(101), BaseMethod.getScaleSize(16));
        privacyAgreementLinkParams.topMargin = BaseMethod.getScaleSize(10);
        privacyAgreementLink.setLayoutParams(privacyAgreementLinkParams);
        privacyAgreementLink.setClickable(true);
        // Unlike the member service row, the click listener is on the link image itself, not on
        // its container.
        privacyAgreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same slide-out and WebPageView step as the member service link.
                BaseMethod.applyAnimation(BindAccountView.this, -fullWidth, 0, 300, "afterLeaveBindView");
                WebPageView webPageView = new WebPageView(BindAccountView.this.getContext(), " http://www.vendor-portal.example/privacy");
                ((ViewGroup) BindAccountView.this.getParent()).addView(webPageView);
            }
        });
        privacyAgreementLinkContainer.addView(privacyAgreementLink);
        // This margin is also 0, since the row is exactly 274 units wide.
        privacyAgreementSecParams.leftMargin = (BaseMethod.getScaleSize(274) - privacyAgreementSec.getLayoutParams().width) / 2;
        privacyAgreementSec.addView(privacyAgreementLinkContainer);
        formLayout.addView(privacyAgreementSec);

        // confirm section
        LinearLayout confirmSec = new LinearLayout(getContext());
        confirmSec.setLayoutParams(BaseMethod.initLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        confirmSec.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

        RelativeLayout buttonContainer = new RelativeLayout(getContext());
        buttonContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView confirmBtn = new ImageView(getContext());
        confirmBtn.setImageResource(BaseMethod.getDrawable("bindid_btn"));
        confirmBtn.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35)));
        confirmBtn.setClickable(true);
        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // active blocks a second submit while one is in progress. Every failure path below
                // clears it before returning.
                if (active) {
                    return;
                }
                active = true;

                // Any empty field or unticked box stops here. The message depends only on the
                // boxes: with both ticked it is the password-confirmation message, otherwise the
                // agreement message. Example: an empty account field with both boxes ticked shows
                // the password-confirmation message.
                if (accountField.getText() == null ||
                        accountField.getText().length() <= 0 ||
                        passwordField.getText() == null ||
                        passwordField.getText().length() <= 0 ||
                        confirmPasswordField.getText() == null ||
                        confirmPasswordField.getText().length() <= 0 ||
                        !memberServiceChecked ||
                        !privacyChecked) {

                    if (memberServiceChecked && privacyChecked) {
                        active = false;
                        BaseMethod.hideProgressDialog();
                        BaseMethod.newAlertDialog("錯誤", "請再次確認密碼");
                    } else {
                        active = false;
                        BaseMethod.hideProgressDialog();
                        BaseMethod.newAlertDialog("錯誤", "請勾選會員服務條款及個人資料同意書");
                    }
                    return;
                }

                // The passwords are compared as exact strings. Only on a match does the progress
                // dialog show and submitBind run, and active stays set until a reply or permission
                // notification clears it.
                if (passwordField.getText().toString().
                        equals(confirmPasswordField.getText().toString())) {
                    BaseMethod.showProgressDialog("請稍候");
                    // The keyboard is closed before the request goes out, so it is down while the
                    // progress dialog shows.
                    hideKeyboard();
                    submitBind();
                } else {
                    active = false;
                    BaseMethod.hideProgressDialog();
                    BaseMethod.newAlertDialog("錯誤", "請再次確認密碼");
                }
            }
        });

        buttonContainer.addView(confirmBtn);
        confirmSec.addView(buttonContainer);
        formLayout.addView(confirmSec);

        scrollView.addView(formLayout);
    }

    /**
     * The base close runs first. The cancel notification fires only when cancelOnExit was passed
     * as true.
     */
    @Override
    public void close() {
        super.close();
        if (cancelOnExit) {
            BaseMethod.fireNotification("afterCancelMemberCenterBindAccount", null);
        }
    }

    /**
     * Uses each field's window token to close the soft keyboard, whichever of the three fields had
     * focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(accountField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(confirmPasswordField.getWindowToken(), 0);
    }
}
