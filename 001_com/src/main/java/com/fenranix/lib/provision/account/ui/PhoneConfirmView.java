/*
 * Shows the user's bound mobile number read-only, with two buttons that each open a
 * PhoneVerifyView, one in MODE_AUTH and one in MODE_VERIFY, passing on the same info object. The
 * constructor sets the title bar, builds a fixed-width column of fields and buttons inside
 * scrollView, and plays a slide-in from the right. The column is centred by left padding, computed
 * once while building and again whenever applyLayoutParams runs. goBack unregisters every receiver
 * in the receivers list, and showPrevious refreshes an AccountSelectView when the page returns to
 * one.
 */
package com.fenranix.lib.provision.account.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.bind.PageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhoneConfirmView extends PageView {
    private Context context;
    private EditText accountField;
    private JSONObject info;
    private List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * These are design units. Every use passes the value through getScaleSize, or hands it to
     * BaseMethod helpers along with the field.
     */
    private int fieldWidth = 274;
    private LinearLayout container;

    public PhoneConfirmView(Context ctx, JSONObject info) {
        super(ctx);
        this.context = ctx;
        this.info = info;
        setTitleBar(true, createIcon(BaseMethod.getDrawable("account_att_tittle"), 157, 27), true);
        buildForm();

        Animation inAnimation = AnimationUtils.loadAnimation(ctx,
                BaseMethod.getAnim("in_from_right"));
        BaseMethod.applyAnimation(this, inAnimation, null);
    }

    @Override
    public void goBack() {
        // Receivers held in receivers are unregistered from the local broadcast manager after
        // leaving the page.
        super.goBack();

        for (int i = 0; i < receivers.size(); i++) {
            BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(i));
        }
    }

    @Override
    protected void applyLayoutParams() {
        super.applyLayoutParams();
        // This repeats the centring after the superclass has set the page size, because pageWidth
        // may differ from the value used during construction.
        this.centerContent();
    }

    private void centerContent() {
        // Half the leftover width goes on the left. For example, pageWidth 1080 with a scaled
        // column of 822 gives (1080 - 822) / 2 = 129.
        scrollView.setPadding((pageWidth - BaseMethod.getScaleSize(fieldWidth)) / 2, 0, 0, 0);
    }

    private void buildForm() {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(fieldWidth), LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));

        // This runs during construction with whatever pageWidth holds then; applyLayoutParams
        // corrects it later.
        centerContent();

        BaseMethod.initAccountField(accountField, fieldWidth, container);

        BaseMethod.initButton(BaseMethod.getDrawable("att_phone_2"), fieldWidth, null, container);

        EditText mobile = new EditText(context);
        mobile.setSingleLine();
        // The field is disabled, so the number can be looked at here but not changed.
        mobile.setEnabled(false);

        // The number is filled in only when "info" is not the text "false". The code then expects
        // "info" to be a nested object carrying "mobile".
        if (info.optString("info") != null && !info.optString("info").equals("false")) {
            String mobileString = info.optJSONObject("info").optString("mobile");
            mobile.setText(mobileString);
        }

        BaseMethod.inputField(BaseMethod.getDrawable("phonev2_1"), fieldWidth, mobile, false, container, 140);

        final View.OnClickListener authListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a fresh verify page; the two listeners differ only in the mode
                // they pass.
                BaseMethod.openView(PhoneConfirmView.this, new PhoneVerifyView(context, info, PhoneVerifyView.MODE_AUTH));
            }
        };

        BaseMethod.initButton(BaseMethod.getDrawable("phonev2_2"), fieldWidth, authListener, container);

        final View.OnClickListener verifyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseMethod.openView(PhoneConfirmView.this, new PhoneVerifyView(context, info, PhoneVerifyView.MODE_VERIFY));
            }
        };

        BaseMethod.initButton(BaseMethod.getDrawable("phonev2_3"), fieldWidth, verifyListener, container);

        scrollView.addView(container);
    }

    @Override
    protected void showPrevious(ViewGroup parentView) {
        super.showPrevious(parentView);

        // When going back to an account selection page, its auth buttons are reloaded before it
        // shows again.
        if (parentView instanceof AccountSelectView) {
            ((AccountSelectView) parentView).reloadAuthButtons();
        }
    }
}
