/*
 * Builds a registration page with account, password and confirm fields, two agreement tick boxes
 * and a submit image, all inside the inherited scrollView, and reports the outcome through error
 * dialogs or a login. The submit handler checks the fields, then submitRegistration either sends
 * the account and password through ProvisionApi.registerAccount or first asks for
 * READ_PHONE_STATE. Three notification listeners made in the constructor drive the rest: a grant
 * runs submitRegistration again, a reject shows an error, and the register response either shows
 * an error or calls Session.login and fires "afterRegister". The inherited active flag is shared
 * by the button and these listeners to block a second submission while one is in progress. All
 * listeners are dropped on detach, and the response listener also on goBack.
 */
package com.fenranix.lib.provision.bind;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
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

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Listeners made in the constructor outlive nothing by design: both lists below are emptied of
 * registrations on detach, so a page must stay attached while a registration is in flight to see
 * its result.
 */
public class RegisterView extends PageView {

    /**
     * Holds the permission grant and reject listeners returned by BaseMethod.listenNotification;
     * they are removed with BaseMethod.removeReceiver, unlike registerReceivers, which go through
     * the local broadcast manager.
     */
    List<BroadcastReceiver> notificationReceivers = new ArrayList<BroadcastReceiver>();

    private LinearLayout formLayout;
    private EditText accountInput;
    private EditText passwordInput;
    private EditText confirmInput;
    private ImageView serviceTickImage;
    private ImageView privacyTickImage;
    /**
     * Width of the form in design units; every use goes through BaseMethod.getScaleSize, and the
     * row images, the input offsets and the centering margin are all derived from it.
     */
    private int formWidth=274;
    /**
     * Set only by the two tick-box listeners; both must be true before the submit handler lets a
     * registration start.
     */
    private boolean serviceAgreed;
    private boolean privacyAgreed;

    /**
     * Holds the register-response receiver. It is unregistered in goBack and on detach through the
     * local broadcast manager.
     */
    private List<BroadcastReceiver> registerReceivers = new ArrayList<BroadcastReceiver>();

    /**
     * Dropping the listeners here stops a detached page from starting a registration when a later
     * grant arrives, or from logging in when a later register response arrives.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (notificationReceivers.size()>0){
            for (BroadcastReceiver br : notificationReceivers)
                BaseMethod.removeReceiver(br);
        }
        // Runs even if goBack already unregistered these receivers, so both teardown paths cover
        // the response listener.
        for (BroadcastReceiver br : registerReceivers)
            BaseMethod.getLocalBroadcastManager().unregisterReceiver(br);
    }

    /**
     * Listeners are registered before the form is built, so a grant or reject that arrives is
     * handled even before the page has finished its slide-in animation.
     */
    public RegisterView(final Context context) {
        super(context);

        // On grant, submitRegistration runs again with the permission now held, so it sends the current
        // field values.
        notificationReceivers.add(BaseMethod.listenNotification(ProvisionApi.regbindRegisterPermission, new ApiCallBack() {
            @Override
            public void run() {
                submitRegistration();
                // active is cleared and the progress dialog hidden as soon as the resubmission
                // call returns, not when the register response arrives.
                active=false;
                BaseMethod.hideProgressDialog();
            }
        }));

        notificationReceivers.add(BaseMethod.listenNotification(ProvisionApi.regbindRegisterReject, new ApiCallBack() {
            @Override
            public void run() {
                // On reject no registration is sent; clearing active lets the user press submit
                // again, which asks for the permission again.
                active=false;
                BaseMethod.newAlertDialog("錯誤","未授權讀取手機資訊，無法進行登入");
                BaseMethod.hideProgressDialog();

            }

        }));

        // Both agreements start unticked to match the tick_box images set in buildForm.
        serviceAgreed=false;
        privacyAgreed=false;
        // Title icon is the member_register drawable at 164 by 27 design units.
        setTitleBar(true, createIcon(BaseMethod.getDrawable("member_register"), 164, 27), true);
        buildForm();

        // Slides the page in from the right when it is created.
        Animation t = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
        BaseMethod.applyAnimation(this, t, null);

        // Handles the register response. org.json optString returns "" for a missing key, so the
        // null checks always pass and only the equals tests decide the branch. Example:
        // {"error":"true"} gives the generic alert; {"status":"3","message":"m"} shows "m"; a
        // response with no status gives "" which is not "0", so it shows an alert with an empty
        // message; {"status":"0","info":{"account":"abc"}} logs in as "abc".
        BroadcastReceiver o = BaseMethod.listenNotification("api_sdkuser_regbind_register", new ApiCallBack() {
            @Override
            public void run() {
                active=false;
                BaseMethod.hideProgressDialog();
                // Parsed once; getInfo() is read again below for the raw "info" entry.
                JSONObject j = ProvisionApi.parseResponse(getInfo());
                if (j.optString("error") != null && j.optString("error").equals("true"))
                    BaseMethod.newAlertDialog("錯誤","註冊發生異常，請稍後再試");
                else if (j.optString("status") != null && !j.optString("status").equals("0"))
                    BaseMethod.newAlertDialog("錯誤",j.optString("message"));
                else {
                    Log.w("provistion", "register status:" + j.optString("status"));
                    // Requires the success response to carry an "info" object with "account". The
                    // raw info entry is passed on with "afterRegister".
                    Session.login(j.optJSONObject("info").optString("account"), Session.UserType.ICAN_USER, getInfo().get("info"));
                    BaseMethod.fireNotification("afterRegister", getInfo().get("info"));
                }
            }
        });
        // Kept apart from notificationReceivers so goBack can drop this one listener on its own.
        registerReceivers.add(o);

    }

    /**
     * Needs getContext() to be an Activity, because of the cast in the request branch. When the
     * permission is missing nothing is sent here; this view only learns the outcome through the
     * grant and reject notifications heard in the constructor.
     */
    void submitRegistration(){
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions((Activity) getContext(),
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    ProvisionApi.codeRegbindRegister);
        } else{
            // Sends the raw field text; the confirm field is not sent, its match with the password
            // is checked by the submit handler before this is reached.
            ProvisionApi.registerAccount(accountInput.getText().toString(), passwordInput.getText().toString());
        }
    }
    /**
     * Unregisters only the register-response receiver. The permission listeners are removed on
     * detach, together with this receiver.
     */
    @Override
    public void goBack() {
        super.goBack();
        for (int i = 0; i < registerReceivers.size(); i++) {
            BaseMethod.getLocalBroadcastManager().unregisterReceiver(
                    registerReceivers.get(i));
        }
    }

    @Override
    protected void applyLayoutParams() {
        // pageWidth can change when layout parameters are reapplied, so the form margin is worked
        // out again afterwards.
        super.applyLayoutParams();
        // 重新調整表單位置
        centerContent();
    }

    // 根據螢幕尺寸調整表單位置
    private void centerContent()
    {
        // Left padding that centres the scaled form in the page. Example with a scale of 1 and
        // pageWidth 374: (374 - 274) / 2 = 50, so the form starts 50 pixels in; right padding
        // stays 0.
        int marginW=(pageWidth-BaseMethod.getScaleSize(formWidth))/2;
        scrollView.setPadding(marginW, 0, 0, 0);
    }

    // 建立註冊表單
    private void buildForm() {
        // Vertical column holding the rows in order: account, password, confirm, service
        // agreement, privacy agreement, submit button.
        formLayout = new LinearLayout(getContext());
        formLayout.setOrientation(LinearLayout.VERTICAL);
        formLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(
                BaseMethod.getScaleSize(formWidth),
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));

        // Called here too so the padding is set before the first applyLayoutParams pass.
        centerContent();

        // 帳號
        LinearLayout accountLayout = new LinearLayout(getContext());
        accountLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        accountLayout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        // RelativeLayout lets the transparent EditText sit on top of the background image in the
        // same box.
        RelativeLayout accountBox = new RelativeLayout(getContext());
        accountBox.setLayoutParams(BaseMethod.initLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

        ImageView accountTextBox = new ImageView(getContext());
        accountTextBox.setImageResource(BaseMethod.getDrawable("id_textin"));
        accountTextBox.setLayoutParams(new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(formWidth),
                BaseMethod.getScaleSize(35)));
        accountBox.addView(accountTextBox);
        accountLayout.addView(accountBox);

        RelativeLayout accountInputLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams accountInputLayoutParam = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(220),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        accountInputLayout.setLayoutParams(accountInputLayoutParam);
        // Reads the width set one line above, so setLayoutParams must come first. Both terms equal
        // (S(274) - S(220)) / 2 because the image width is S(274); with a scale of 1 that is 27 +
        // 27 = 54, so the text starts 54 pixels in from the left edge of the image.
        accountInputLayoutParam.leftMargin = (BaseMethod.getScaleSize(formWidth)-accountInputLayout.getLayoutParams().width)/2 +
                (accountTextBox.getLayoutParams().width-accountInputLayout.getLayoutParams().width)/2;

        accountInput = new EditText(getContext());
        accountInput.setSingleLine();
        // Transparent background so the id_textin image behind shows through as the field.
        accountInput.setBackgroundColor(Color.TRANSPARENT);
        accountInput.setTextSize(14f);
        accountInput.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
        accountInput.setTextColor(Color.WHITE);
        accountInput.setLayoutParams(new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        accountInputLayout.addView(accountInput);
        accountInput.setHint("請輸入5-20個英文或數字");
        accountInput.setHintTextColor(Color.WHITE);
        accountBox.addView(accountInputLayout);
        formLayout.addView(accountLayout);


        // 密碼
        LinearLayout passwordLayout = new LinearLayout(getContext());
        passwordLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        passwordLayout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

        RelativeLayout passwordBox = new RelativeLayout(getContext());
        passwordBox.setLayoutParams(BaseMethod.initLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

        ImageView passwordTextBox = new ImageView(getContext());
        passwordTextBox.setImageResource(BaseMethod.getDrawable("pass_textin"));
        passwordTextBox.setLayoutParams(new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(formWidth),
                BaseMethod.getScaleSize(35)));
        passwordBox.addView(passwordTextBox);
        passwordLayout.addView(passwordBox);

        RelativeLayout passwordInputLayout = new RelativeLayout(getContext());


        RelativeLayout.LayoutParams passwordInputLayoutParam = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(220),
                LinearLayout.LayoutParams.WRAP_CONTENT);

        passwordInputLayout.setLayoutParams(passwordInputLayoutParam);
        // Same offset as the account row: with a scale of 1, (274 - 220) / 2 twice gives 54.
        passwordInputLayoutParam.leftMargin = (BaseMethod.getScaleSize(formWidth)-passwordInputLayout.getLayoutParams().width)/2 +
                (passwordTextBox.getLayoutParams().width-passwordInputLayout.getLayoutParams().width)/2;

        passwordInput = new EditText(getContext());
        passwordInput.setSingleLine();
        passwordInput.setBackgroundColor(Color.TRANSPARENT);
        // Masks the typed password; the confirm field below is masked the same way.
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordInput.setTextColor(Color.WHITE);
        passwordInput.setTextSize(14f);
        passwordInput.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
        passwordInput.setLayoutParams(new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        passwordInputLayout.addView(passwordInput);
        passwordInput.setHint("請輸入6-20個英文或數字字元");
        passwordInput.setHintTextColor(Color.WHITE);
        passwordBox.addView(passwordInputLayout);

        formLayout.addView(passwordLayout);

        // 密碼確認
        LinearLayout confirmLayout = new LinearLayout(getContext());
        confirmLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        confirmLayout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));
        RelativeLayout confirmBox = new RelativeLayout(getContext());
        confirmBox.setLayoutParams(BaseMethod.initLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));

        ImageView confirmTextBox = new ImageView(getContext());
        confirmTextBox.setImageResource(BaseMethod.getDrawable("recheck_pass"));
        confirmTextBox.setLayoutParams(new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(formWidth),
                BaseMethod.getScaleSize(35)));
        confirmBox.addView(confirmTextBox);
        confirmLayout.addView(confirmBox);

        RelativeLayout confirmInputLayout = new RelativeLayout(getContext());
        // The confirm input is narrower, 190 design units, so its offset is larger: with a scale
        // of 1, (274 - 190) / 2 = 42 twice, giving 84.
        RelativeLayout.LayoutParams confirmInputLayoutParam = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(190),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        confirmInputLayout.setLayoutParams(confirmInputLayoutParam);
        confirmInputLayoutParam.leftMargin = (BaseMethod.getScaleSize(formWidth)-confirmInputLayout.getLayoutParams().width)/2 +
                (confirmTextBox.getLayoutParams().width-confirmInputLayout.getLayoutParams().width)/2;

        confirmInput = new EditText(getContext());
        confirmInput.setSingleLine();
        confirmInput.setBackgroundColor(Color.TRANSPARENT);
        confirmInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmInput.setTextColor(Color.WHITE);
        confirmInput.setTextSize(14f);

        confirmInput.setPadding(BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(8), BaseMethod.getScaleSize(7));
        confirmInput.setLayoutParams(new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        confirmInputLayout.addView(confirmInput);
        confirmInput.setHint("請再輸入上述密碼進行確認");
        confirmInput.setHintTextColor(Color.WHITE);
        confirmBox.addView(confirmInputLayout);

        formLayout.addView(confirmLayout);

        // 服務條約同意
        LinearLayout agreeServiceLayout = new LinearLayout(getContext());
        // Each agreement row has a fixed height of 35 design units and the full form width, unlike
        // the WRAP_CONTENT input rows.
        LinearLayout.LayoutParams agreeServiceLayoutParam = new LinearLayout.LayoutParams(
                BaseMethod.getScaleSize(formWidth),
                BaseMethod.getScaleSize(35));
        agreeServiceLayout.setLayoutParams(agreeServiceLayoutParam);
        agreeServiceLayout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0));

        RelativeLayout agreeServiceBox = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);

        serviceTickImage = new ImageView(getContext());
        serviceTickImage.setImageResource(BaseMethod.getDrawable("tick_box"));

        RelativeLayout.LayoutParams serviceTickImageParam = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(16),
                BaseMethod.getScaleSize(16));
        serviceTickImage.setLayoutParams(serviceTickImageParam);
        // Places the 16-unit tick image 10 units down and in from the corner of its 36-unit box.
        serviceTickImageParam.topMargin = BaseMethod.getScaleSize(10);
        serviceTickImageParam.leftMargin = BaseMethod.getScaleSize(10);

        agreeServiceBox.addView(serviceTickImage);
        agreeServiceLayout.addView(agreeServiceBox);
        agreeServiceLayout.setClickable(true);
        // 點選會員服務條約圖示時
        agreeServiceBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag and then picks the image from the new value, so serviceAgreed and
                // the tick_in or tick_box drawable always change together.
                if (serviceAgreed==true)
                    serviceAgreed=false;
                else
                    serviceAgreed=true;
                if (serviceAgreed==true) {
                    serviceTickImage.setImageResource(BaseMethod.getDrawable("tick_in"));
                }
                else{
                    serviceTickImage.setImageResource(BaseMethod.getDrawable("tick_box"));
                }
            }
        });

        // The service text box is a separate click target from the tick box, so tapping the text
        // opens the terms instead of toggling agreement.
        RelativeLayout serviceAgreeBox = BaseMethod.createContainer(87, 36, 0, 0, 0, 0);

        ImageView serviceAgreeTextBox = new ImageView(getContext());
        serviceAgreeTextBox.setImageResource(BaseMethod.getDrawable("member_service"));

        RelativeLayout.LayoutParams serviceAgreeTextBoxParam = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(87),
                BaseMethod.getScaleSize(16));
        serviceAgreeTextBox.setLayoutParams(serviceAgreeTextBoxParam);
        serviceAgreeTextBoxParam.topMargin = BaseMethod.getScaleSize(10);
        serviceAgreeBox.addView(serviceAgreeTextBox);
        serviceAgreeBox.setClickable(true);
        // 點選會員服務條約文字時
        serviceAgreeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Animates this page toward minus fullWidth through BaseMethod.applyAnimation with
                // 300 and the "afterLeaveRegisterView" name, then adds the terms page to the same
                // parent so it stacks above this one; getParent() must be a ViewGroup, so the page
                // must be attached.
                BaseMethod.applyAnimation(RegisterView.this, -RegisterView.this.fullWidth, 0, 300, "afterLeaveRegisterView");
                WebPageView w = new WebPageView(getContext(), "http://www.provider.example/services#tab1");
                ((ViewGroup) getParent()).addView(w);
            }
        });
        // The row width is already S(formWidth), so this margin works out to 0.
        agreeServiceLayoutParam.leftMargin = (BaseMethod.getScaleSize(formWidth)-agreeServiceLayout.getLayoutParams().width)/2;

        agreeServiceLayout.addView(serviceAgreeBox);
        formLayout.addView(agreeServiceLayout);

        // 隱私權保護同意
        LinearLayout agreePrivacyLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams agreePrivacyLayoutParam = new LinearLayout.LayoutParams(
                BaseMethod.getScaleSize(formWidth),
                BaseMethod.getScaleSize(35));
        agreePrivacyLayout.setLayoutParams(agreePrivacyLayoutParam);
        agreePrivacyLayout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0));

        RelativeLayout agreePrivacyBox = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);

        privacyTickImage = new ImageView(getContext());
        privacyTickImage.setImageResource(BaseMethod.getDrawable("tick_box"));

        RelativeLayout.LayoutParams privacyTickImageParam = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(16),
                BaseMethod.getScaleSize(16));
        privacyTickImage.setLayoutParams(privacyTickImageParam);
        privacyTickImageParam.topMargin = BaseMethod.getScaleSize(10);
        privacyTickImageParam.leftMargin = BaseMethod.getScaleSize(10);

        agreePrivacyBox.addView(privacyTickImage);
        agreePrivacyLayout.addView(agreePrivacyBox);
        agreePrivacyLayout.setClickable(true);
        // 點選個人資料同意圖示
        agreePrivacyBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the service box: flag first, then the drawable from the new
                // value.
                if (privacyAgreed==true)
                    privacyAgreed=false;
                else
                    privacyAgreed=true;
                if (privacyAgreed==true) {
                    privacyTickImage.setImageResource(BaseMethod.getDrawable("tick_in"));
                }
                else{
                    privacyTickImage.setImageResource(BaseMethod.getDrawable("tick_box"));
                }
            }
        });

        RelativeLayout agreePrivacySubLayout = BaseMethod.createContainer(101, 36, 0, 0, 0, 0);

        ImageView agreePrivacyTextBox = new ImageView(getContext());
        agreePrivacyTextBox.setImageResource(BaseMethod.getDrawable("person_agree"));

        RelativeLayout.LayoutParams agreePrivacyTextBoxParam = new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(101),
                BaseMethod.getScaleSize(16));
        agreePrivacyTextBox.setLayoutParams(agreePrivacyTextBoxParam);
        agreePrivacyTextBoxParam.topMargin = BaseMethod.getScaleSize(10);
        // Here the click listener is on the text image itself, not on its container as in the
        // service row.
        agreePrivacyTextBox.setClickable(true);
        // 點選個人資料同意文字時
        agreePrivacyTextBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseMethod.applyAnimation(RegisterView.this, -RegisterView.this.fullWidth, 0, 300, "afterLeaveRegisterView");
                WebPageView w = new WebPageView(getContext(), " http://www.provider.example/privacy");
                ((ViewGroup) getParent()).addView(w);
            }
        });

        agreePrivacySubLayout.addView(agreePrivacyTextBox);


        // Also 0, because the row width equals S(formWidth).
        agreePrivacyLayoutParam.leftMargin = (BaseMethod.getScaleSize(formWidth)-agreePrivacyLayout.getLayoutParams().width)/2;
        agreePrivacyLayout.addView(agreePrivacySubLayout);

        formLayout.addView(agreePrivacyLayout);



        // 確認帳號密碼按鈕
        LinearLayout buttonLayout = new LinearLayout(getContext());
        buttonLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        buttonLayout.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

        RelativeLayout buttonBox = new RelativeLayout(getContext());
        buttonBox.setLayoutParams(new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView buttonImage = new ImageView(getContext());
        buttonImage.setImageResource(BaseMethod.getDrawable("surelogin_btn"));
        buttonImage.setLayoutParams(new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(formWidth),
                BaseMethod.getScaleSize(35)));
        buttonImage.setClickable(true);
        // 點選確認帳號密碼按鈕時
        buttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // active blocks double submission. Every branch that does not reach submitRegistration
                // clears it again.
                if (active)
                    return;
                // Set before any check; each failing branch below clears it, and the successful
                // branch leaves it set for the permission or response listeners to clear.
                active=true;
                // All three fields must be non-empty and both boxes ticked. Example: fields filled
                // but privacy unticked goes to the else branch and shows the agreement alert; both
                // ticked but the account empty shows the same alert as a password mismatch.
                if (accountInput.getText()!=null&&accountInput.getText().length()>0 &&
                        passwordInput.getText()!=null&&passwordInput.getText().length()>0 &&
                        confirmInput.getText()!=null&&confirmInput.getText().length()>0 &&
                        serviceAgreed==true &&
                        privacyAgreed==true) {
                    // Exact string comparison, so a trailing space in one field counts as a
                    // mismatch.
                    if (passwordInput.getText().toString().equals(confirmInput.getText().toString())) {
                        submitRegistration();
                        // Hidden after the call, whether submitRegistration sent the request or
                        // asked for the permission.
                        hideKeyboard();
                    } else {
                        active=false;
                        BaseMethod.newAlertDialog("錯誤","請再次確認密碼");
                    }
                } else {
                    if (serviceAgreed == false ||
                            privacyAgreed == false) {
                        active=false;
                        BaseMethod.newAlertDialog("錯誤","請勾選會員服務條款及個人資料同意書");
                    } else {
                        active=false;
                        BaseMethod.newAlertDialog("錯誤","請再次確認密碼");
                    }
                }
            }
        });
        buttonBox.addView(buttonImage);
        buttonLayout.addView(buttonBox);

        formLayout.addView(buttonLayout);

        // The form is the single child of the inherited scrollView, whose left padding
        // centerContent sets.
        scrollView.addView(formLayout);
    }


    private void hideKeyboard()
    {
        // Passes each field's window token with flags 0 so the soft keyboard closes whichever
        // field had focus.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(confirmInput.getWindowToken(), 0);
    }
}
