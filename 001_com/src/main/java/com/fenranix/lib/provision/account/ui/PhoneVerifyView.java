/*
 * Runs SMS verification of a mobile number in one of three modes. The constructor builds the form
 * for its mode, then fills the country code and number from the nested "info" object. The user
 * first requests an SMS code (doValidation) and then submits it (checkValidate). Both requests
 * send the session user id, the number, the country code as a string, and an auth flag that is
 * true only in MODE_AUTH. A reply with status "0" leads to proceed: MODE_VERIFY opens a new
 * MODE_PHONE page marked with "auth" 1, and the other modes pop to level two. Only MODE_PHONE lets
 * the user edit the number and pick a country; goBack uses the "auth" marker to decide how far to
 * pop.
 */
package com.fenranix.lib.provision.account.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.bind.PageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import picker.dialog.list.CountryItem;
import picker.dialog.list.CountryPicker;

public class PhoneVerifyView extends PageView {
    /**
     * Modes are compared with ==, so a caller must pass one of these three values. Any other value
     * builds a form with no number row.
     */
    public static int MODE_PHONE = 1;
    public static int MODE_AUTH = 2;
    public static int MODE_VERIFY = 3;
    private Context context;
    private int fieldWidth = 274;
    /**
     * The mode is set once in the constructor. It picks the form layout, the auth flag sent to the
     * server, goBack's target and what proceed does.
     */
    private int mode;
    /**
     * Sent as a string with every request. Only setCountryCode changes it, and this default matches
     * the picker label's initial text.
     */
    private int countryCode = 886;
    private JSONObject info;
    private LinearLayout container;
    private EditText accountField, mobileField, codeField;
    private TextView countryLabel;
    /**
     * Set only in goBack, in MODE_PHONE, and it is never reset to false.
     */
    private boolean authorized;

    public PhoneVerifyView(Context ctx, JSONObject info, int mode) {
        super(ctx);
        this.context = ctx;
        this.mode = mode;
        this.info = info;
        setTitleBar(true, createIcon(BaseMethod.getDrawable("account_att_tittle"), 157, 27), true);
        buildForm();

        // Runs after buildForm because mobileField exists only once the form is built. Values
        // come from the nested "info" object; if it is absent, the exception is printed and the
        // defaults stay. A missing "country" yields code 0 with an empty label.
        if (this.info != null) {
            try {
                JSONObject country = this.info.optJSONObject("info");

                this.setCountryCode(country.optInt("country"));
                mobileField.setText(country.optString("mobile"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Animation inAnimation = AnimationUtils.loadAnimation(ctx,
                BaseMethod.getAnim("in_from_right"));
        BaseMethod.applyAnimation(this, inAnimation, null);
    }

    @Override
    public void goBack() {
        // In the auth and verify modes, back goes one page back, the same as in the superclass.
        if (mode == MODE_AUTH || mode == MODE_VERIFY) {
            super.goBack();
        } else {
            // For example, a page opened by proceed holds {"auth":1}, so optString gives "1",
            // authorized becomes true and the page pops to level three.
            if (this.info != null) {
                String auth = this.info.optString("auth");

                if (auth != null && auth.equals("1")) {
                    this.authorized = true;
                }
            }

            // A view opened after an already authorized number steps back one level further
            if (authorized) {
                super.popToLevelThree();
            } else {
                super.popToLevelTwo();
            }
        }
    }

    @Override
    protected void applyLayoutParams() {
        super.applyLayoutParams();
        this.centerContent();
    }

    private void centerContent() {
        scrollView.setPadding((pageWidth - BaseMethod.getScaleSize(fieldWidth)) / 2, 0, 0, 0);
    }

    private void buildForm() {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(fieldWidth), LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));

        centerContent();

        BaseMethod.initAccountField(accountField, fieldWidth, container);

        if (mode == MODE_AUTH || mode == MODE_VERIFY) {
            BaseMethod.initButton(BaseMethod.getDrawable("att_phone_2"), fieldWidth, null, container);
        } else if (mode == MODE_PHONE) {
            BaseMethod.initButton(BaseMethod.getDrawable("att_phone_1"), fieldWidth, null, container);
        }

        mobileField = new EditText(context);
        mobileField.setSingleLine();

        if (mode == MODE_PHONE) {
            RelativeLayout mobileView = getMobileCountryView();
            // Only this mode gets an editable number and the country selector beside it, and only
            // this mode creates countryLabel.
            BaseMethod.inputMobileField(BaseMethod.getDrawable("account_att__16"), fieldWidth, mobileField, false, container, 100, mobileView);
        } else if (mode == MODE_AUTH || mode == MODE_VERIFY) {
            if (info != null) {
                // Top-level "country" and "mobile" are read here, and optInt gives 0 when
                // "country" is absent. The constructor then overwrites both from the nested "info"
                // object when that object exists.
                countryCode = info.optInt("country");
                mobileField.setText(info.optString("mobile"));
            }

            // There is no picker in these modes, so the country code can only come from info.
            mobileField.setEnabled(false);
            BaseMethod.inputField(BaseMethod.getDrawable("phonev2_1"), fieldWidth, mobileField, false, container, 140);
        }

        View.OnClickListener requestListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileField.getText().toString();

                // An empty number shows an error dialog and no request is sent.
                if (mobile == null || mobile.length() <= 0) {
                    BaseMethod.newAlertDialog("錯誤", "請輸入手機號碼");
                } else {
                    requestSmsCode(mobile);
                }
            }
        };

        BaseMethod.initButton(BaseMethod.getDrawable("account_att__21"), fieldWidth, requestListener, container);

        codeField = new EditText(context);
        codeField.setSingleLine();
        BaseMethod.inputField(BaseMethod.getDrawable("account_verifycode_field"), fieldWidth, codeField, false, container, 180);

        View.OnClickListener verifyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String mobile = mobileField.getText().toString();
                String code = codeField.getText().toString();

                // Both values must be non-empty. The same dialog text appears whichever one is
                // missing.
                if (mobile == null || mobile.length() <= 0 || code == null ||
                        code.length() <= 0) {
                    BaseMethod.newAlertDialog("錯誤", "請輸入驗證碼");
                } else {
                    verifyCode(mobile, code);
                }
            }
        };

        BaseMethod.initButton(BaseMethod.getDrawable("account_att__34"), fieldWidth, verifyListener, container);
        scrollView.addView(container);
    }

    private void requestSmsCode(final String mobile) {
        // MODE_VERIFY and MODE_PHONE both send false here. Only MODE_AUTH sends true.
        boolean _auth = false;

        if (mode == MODE_AUTH) {
            _auth = true;
        }

        // The country code travels as decimal text, for example 886 becomes "886". The fifth
        // argument is null because no code is sent when requesting an SMS.
        ProvisionApi.doValidation(Session.getUserId(), mobile, String.valueOf(countryCode),
                _auth,
                null, new ApiCallBack() {
                    @Override
                    public void run() {
                        // The server reply arrives as a JSON string under "info". Status "0" is
                        // success, and any other status shows the server message. Unparsable text
                        // shows the generic error.
                        String info = getInfo().get("info");

                        try {
                            JSONObject json = new JSONObject(info);
                            String status = json.optString("status");

                            if (status.equals("0")) {
                                BaseMethod.newAlertDialog("訊息", "請將簡訊收到的驗證碼輸入下方的欄位中");
                            } else {
                                String message = json.optString("message");

                                BaseMethod.newAlertDialog("錯誤", message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
                        }
                    }
                });
    }

    private void verifyCode(final String mobile, final String code) {
        boolean _auth = false;

        if (mode == MODE_AUTH) {
            _auth = true;
        }

        ProvisionApi.checkValidate(Session.getUserId(),
                mobile,
                String.valueOf(countryCode),
                _auth,
                code, new ApiCallBack() {
                    @Override
                    public void run() {
                        // The reply format matches requestSmsCode. Status "0" hands the server
                        // message to onVerifySuccess; any other status shows it as an error.
                        String info = getInfo().get("info");

                        try {
                            JSONObject json = new JSONObject(info);
                            String status = json.optString("status");
                            String message = json.optString("message");

                            if (status.equals("0")) {
                                onVerifySuccess(mobile, message);
                            } else {
                                showError(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
                        }
                    }
                });
    }

    private void showError(String message) {
        BaseMethod.newAlertDialog("錯誤", message);
    }

    private void onVerifySuccess(String mobile, String success) {
        // In MODE_PHONE, proceed runs at once and any message is ignored. In other modes a
        // non-empty message is shown and proceed waits for the OK tap; an empty message proceeds
        // straight away.
        if (mode != MODE_PHONE) {
            if (success != null && success.length() > 0) {
                AlertDialog al = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(success)
                        .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                proceed();
                            }
                        }).create();
                // Keep the activity's system UI flags while the dialog is shown
                al.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                );
                al.show();
                // Copied after show because the decor view exists only then. context must be an
                // Activity or the cast fails.
                al.getWindow().getDecorView().setSystemUiVisibility(
                        ((Activity) context).getWindow().getDecorView().getSystemUiVisibility()
                );
                // Focus is re-enabled only after the UI flags have been copied, so the dialog can
                // receive the tap on its button.
                al.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                proceed();
            }
        } else {
            proceed();
        }
    }

    private void proceed() {
        // MODE_VERIFY chains to a new MODE_PHONE page whose info holds only {"auth":1}. That
        // marker is what later makes its goBack pop to level three.
        if (mode == MODE_VERIFY) {
            JSONObject info = new JSONObject();

            try {
                // The value is the int 1, which the next page's goBack reads back with optString
                // as "1".
                info.put("auth", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            PhoneVerifyView phoneView = new PhoneVerifyView(context, info, MODE_PHONE);

            BaseMethod.openView(PhoneVerifyView.this, phoneView);
        } else {
            // MODE_AUTH and MODE_PHONE both end here after a successful check.
            popToLevelTwo();
        }
    }

    // Clickable country code selector placed beside the mobile field
    private RelativeLayout getMobileCountryView() {
        RelativeLayout countryView = new RelativeLayout(context);
        // The selector is a 100 by 35 box, placed 70 units from the left of the number row.
        RelativeLayout.LayoutParams paramsCountry = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(100),
                BaseMethod.getScaleSize(35));
        paramsCountry.leftMargin = BaseMethod.getScaleSize(70);
        countryView.setLayoutParams(paramsCountry);

        ImageView background = new ImageView(context);
        background.setImageResource(BaseMethod.getDrawable("account_phone_selectbar"));
        background.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        countryView.addView(background);
        // The whole box takes the tap, so tapping the label or the background opens the picker.
        countryView.setClickable(true);
        countryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });

        // Kept in a field so setCountryCode can update it. The initial text matches the default code
        // 886.
        countryLabel = new TextView(context);
        countryLabel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        countryLabel.setTextColor(Color.BLACK);
        countryLabel.setTextSize(14);
        countryLabel.setText("台灣");
        countryLabel.setPadding(BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(7), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0));
        countryView.addView(countryLabel);

        return countryView;
    }

    private void showCountryPicker() {
        // Each entry sets its code through setCountryCode. These codes must match the switch there, or
        // the label goes blank.
        List<CountryItem> countryList = new ArrayList<>();

        // The list order is the order shown in the picker.
        countryList.add(new CountryItem("台灣(+886)", new CountryItem.OnCountrySelectedListener() {
            @Override
            public void onSelected() {
                setCountryCode(886);
            }
        }));

        countryList.add(new CountryItem("香港(+852)", new CountryItem.OnCountrySelectedListener() {
            @Override
            public void onSelected() {
                setCountryCode(852);
            }
        }));

        countryList.add(new CountryItem("澳門(+853)", new CountryItem.OnCountrySelectedListener() {
            @Override
            public void onSelected() {
                setCountryCode(853);
            }
        }));

        countryList.add(new CountryItem("新加坡(+65)", new CountryItem.OnCountrySelectedListener() {
            @Override
            public void onSelected() {
                setCountryCode(65);
            }
        }));

        countryList.add(new CountryItem("馬來西亞(+60)", new CountryItem.OnCountrySelectedListener() {
            @Override
            public void onSelected() {
                setCountryCode(60);
            }
        }));

        // The picker calls the chosen item's listener, which updates both the stored code and the
        // label.
        CountryPicker.show(context, "國碼", countryList);
    }

    private void setCountryCode(int countryCode) {
        // A code outside the five cases is still stored and sent, and only the label is left
        // empty.
        String countryString = "";

        switch (countryCode) {
            case 886:
                countryString = "台灣";
                break;
            case 852:
                countryString = "香港";
                break;
            case 853:
                countryString = "澳門";
                break;
            case 65:
                countryString = "新加坡";
                break;
            case 60:
                countryString = "馬來西亞";
                break;
        }

        this.countryCode = countryCode;

        // countryLabel exists only in MODE_PHONE. The check lets the constructor call this method
        // in the other modes too.
        if (countryLabel != null) {
            countryLabel.setText(countryString);
        }
    }

    @Override
    public void popToLevelTwo() {
        super.popToLevelTwo();
    }

    @Override
    protected void showPrevious(ViewGroup parentView) {
        // This mirrors PhoneConfirmView: when the page being returned to is an AccountSelectView,
        // its auth buttons are reloaded.
        super.showPrevious(parentView);

        if (parentView instanceof AccountSelectView) {
            ((AccountSelectView) parentView).reloadAuthButtons();
        }
    }
}
