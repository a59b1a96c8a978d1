/*
 * Lists charge records by merging local purchases read from DbHelper with records fetched from the
 * server, and lets the user resubmit a failed local purchase for verification. The constructor
 * builds a single fetch button and requests the product list, which gives amounts for local
 * entries by product id. Each tap of the fetch button requests server records, rebuilds
 * shownRecords and fills a ListView placed between a header of icon cells and a footer image;
 * these three views are created on the first display only. A row marked failed keeps its index
 * into shownRecords, and tapping its apply cell sends that entry's purchase data and signature to
 * ProvisionApi.verifyPayment; a successful answer triggers a new fetch.
 */
package com.fenranix.lib.provision.account.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.DbHelper;
import com.fenranix.lib.LayoutListAdapter;
import com.fenranix.lib.TransactionInfo;
import com.fenranix.lib.provision.ProvisionApi;
import com.fenranix.lib.provision.Session;
import com.fenranix.lib.provision.bind.PageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRecordPage extends PageView {

	private int fieldWidth = 274;
	private Context context;
	private EditText accountField;
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private LinearLayout layout;
	/**
	 * Server product entries, each read by its "product_id" and "imoney" keys; null until a status
	 * "0" product answer arrives.
	 */
	private JSONArray productList;
	/**
	 * Entries behind the displayed rows, in display order; the apply buttons look up their entry
	 * here by row index.
	 */
	private JSONArray shownRecords = new JSONArray();
	/**
	 * Stays null until the first non-empty fetch, and showRecords uses that to decide whether to
	 * build the header, list and footer.
	 */
	private ListView listView;
	LayoutListAdapter adapter;
	
	public PaymentRecordPage(Context context) {
		super(context);
		this.context = context;

		setTitleBar(true, createIcon(BaseMethod.getDrawable("payment_tittle"),157, 27), true);

		buildForm();

		BaseMethod.applyAnimation(this, AnimationUtils.loadAnimation(context, BaseMethod
				.getAnim("in_from_right")), null);
		
		// The product list loads once, at construction. If the fetch button is tapped before this
		// succeeds, productList is null and every stored transaction is listed without an
		// amount.
		ProvisionApi.getProductList(Session.getUserId(), new ApiCallBack() {
			@Override
			public void run() {
				String responseText = getInfo().get("info");
				try {
					JSONObject ret = new JSONObject(responseText);
					String status = ret.optString("status");

					if ((status != null) && status.equals("0")) {
						// optJSONArray returns null when "data" is missing or is not an array, so
						// productList can remain null even on status "0".
						productList = ret.optJSONArray("data");
					} else {
						// On a failed answer productList keeps its value, so later fetches list
						// local purchases without amounts.
						BaseMethod.newAlertDialog("錯誤", "無法取得商品資訊");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void goBack() {
		super.goBack();

		for (int x = 0; x < receivers.size(); x++) {
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(x));
		}
	}

	@Override
	protected void applyLayoutParams() {
		super.applyLayoutParams();
		centerContent();
	}

	private void centerContent() {
		scrollView.setPadding((pageWidth - BaseMethod.getScaleSize(fieldWidth))/2,0, 0, 0);
	}

	private void buildForm() {

		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		ViewGroup.LayoutParams layoutParams = BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(fieldWidth),
				LayoutParams.MATCH_PARENT, 0, 0, 0, 0);
		layout.setLayoutParams(layoutParams);

		centerContent();

		BaseMethod.initAccountField(accountField, fieldWidth, layout);

		OnClickListener fetch = new OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchRecords();
			}
		};

		BaseMethod.initButton(BaseMethod.getDrawable("payment_btn"), fieldWidth, fetch, layout);

		scrollView.addView(layout);
	}

	private void fetchRecords() {
		ProvisionApi.getChargeRecords(Session.getUserId(), new ApiCallBack() {
			@Override
			public void run() {
				String responseText = getInfo().get("info");
				// shownRecords is rebuilt on every fetch. Local purchases go in first and server
				// records after them, so row positions count local entries first.
				shownRecords = new JSONArray();
				collectPurchases();

				try {
					JSONObject ret = new JSONObject(responseText);
					// Server records are copied as they are; their own "type" value later decides
					// whether a row shows as failed.
					JSONArray records = ret.optJSONArray("data");
					if ((records != null) && (records.length() > 0)) {
						for (int i = 0; i < records.length(); i++) {
							JSONObject tr = records.optJSONObject(i);
							shownRecords.put(tr);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Local purchases are shown even when the server's answer does not parse.
				if ((shownRecords != null) && (shownRecords.length() > 0)) {
					showRecords();
				} else {
					// This alert appears only when neither the database nor the server gave any
					// entry.
					BaseMethod.newAlertDialog("訊息","沒有任何儲值記錄");
				}
			}
		});

	}

	private void collectPurchases() {
		List<TransactionInfo> transactions = DbHelper.getInstance(context)
				.getTransactions();

		// A null or empty transaction list adds nothing, which leaves only the server records.
		if ((transactions == null) || (transactions.size() <= 0)) {
			return;
		}

		for (int i = 0; i < transactions.size(); i++) {
			final TransactionInfo tr = transactions.get(i);
			String orderDate = tr.getCreateDate();

			// With a product list, the first product whose id matches gives the amount, and a
			// transaction whose product id matches none of them is left out of the list entirely.
			if ((productList != null) && (productList.length() > 0)) {
				for (int j = 0; j < productList.length(); j++) {
					JSONObject product = productList.optJSONObject(j);
					String productId = product.optString("product_id");
					String amount = product.optString("imoney");

					if (productId.equals(tr.getProductId())) {
						appendPurchase(tr, orderDate, amount);
						break;
					}
				}
			} else {
				appendPurchase(tr, orderDate, null);
			}
		}
	}

	private void appendPurchase(TransactionInfo tr, String orderDate, String amount) {
		try {
			JSONObject pend = new JSONObject();
			// Local entries carry a fixed channel label and type "0", which showRecords displays
			// as failed with an apply cell.
			pend.put("channel", "Google");
			pend.put("product_id", tr.getProductId());
			pend.put("extra", tr.getExtra());
			// Signature and purchase data are kept under these keys because resubmitPurchase reads
			// them back by the same names.
			pend.put("inappDataSignature", tr.getSignature());
			pend.put("inappPurchaseData", tr.getPurchaseData());
			pend.put("server_id", tr.getSid());
			pend.put("to_account",tr.getToAccount());
			// With no amount the "money" key is left out, and the row's money cell shows ""
			// through optString.
			if (amount != null) {
				pend.put("money", amount);
			}
			pend.put("type", "0");
			// A createDate that does not match this pattern throws a ParseException, which is
			// caught below before the put, so that purchase is not listed.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date md=simpleDateFormat.parse(orderDate);
			Calendar cal = Calendar.getInstance();
			cal.setTime(md);
			int month=cal.get(Calendar.MONTH);
			int day= cal.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH counts from 0, so a month index of 2 with day 7 gives the time text
			// "3/7".
			pend.put("time", (month+1)+"/"+day);

			shownRecords.put(pend);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showRecords() {
		// Later displays clear the adapter and set it again, so the header and footer are not
		// added a second time.
		if(listView==null){
			LinearLayout header = buildHeader();
			layout.addView(header);

			listView = new ListView(context);
			listView.setDivider(null);
            // The list height is fixed at 140 scaled units, so longer lists scroll inside that
            // space.
            listView.setLayoutParams(new AbsListView.LayoutParams(BaseMethod.getScaleSize(fieldWidth),
            		BaseMethod.getScaleSize(140)));

            adapter = new LayoutListAdapter();
			listView.setAdapter(adapter);
			layout.addView(listView);
			
			LinearLayout footer = buildFooter();
			layout.addView(footer);

		}else{
			adapter.clear();
			listView.setAdapter(adapter);
		}

		for (int i = 0; i < shownRecords.length(); i++) {
			final JSONObject tr = shownRecords.optJSONObject(i);

			final String channel = tr.optString("channel");
			final String serverId = tr.optString("server_id");
			final String time = tr.optString("time");
			final String money = tr.optString("money");
			final String type = tr.optString("type");
			String status = "成功";
			boolean hasApply = false;
			// Only type "0" rows, which include every local purchase, read as failed and get an
			// apply cell; any other type, including a missing one, reads as success.
			if (type.equals("0")) {
				status = "失敗";
				hasApply = true;
			}
			// The index i ties the apply button to this shownRecords entry. That holds only
			// while shownRecords is unchanged between display and tap.
			LinearLayout row = buildRecordRow(channel, serverId, time,money, status, i, hasApply);
			adapter.add(row);

		}
		// Notifies once after all rows are added instead of once for each row.
		adapter.notifyDataSetChanged();
	}
	
	private LinearLayout buildFooter() {
		LinearLayout footer = new LinearLayout(context);
		// Footer is a full-column strip 35 scaled units high that holds a single image.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				BaseMethod.getScaleSize(fieldWidth), BaseMethod.getScaleSize(35));
		footer.setLayoutParams(layoutParams);

		ImageView imageView = new ImageView(context);
		imageView.setImageResource(BaseMethod
				.getDrawable("payment_record_72"));
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(
				BaseMethod.getScaleSize(fieldWidth), BaseMethod
						.getScaleSize(35)));
		footer.addView(imageView);
		return footer;
	}

	private LinearLayout buildHeader() {
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				BaseMethod.getScaleSize(fieldWidth), BaseMethod.getScaleSize(30));
		header.setLayoutParams(layoutParams);
		header.setPadding(BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(0));

		// Header cell widths are 71, 35, 35, 35, 35 and 71, and the last cell gets id 0, so it is
		// a blank spacer above the apply column.
		header.addView(buildIconCell(BaseMethod
				.getDrawable("payment_head_method"), 71, 18));
		header.addView(buildIconCell(BaseMethod
				.getDrawable("payment_head_server"), 35, 18));
		header.addView(buildIconCell(
				BaseMethod.getDrawable("payment_head_time"), 35, 18));
		header.addView(buildIconCell(BaseMethod
				.getDrawable("payment_head_amount"), 35, 18));
		header.addView(buildIconCell(
				BaseMethod.getDrawable("payment_head_status"), 35, 18));
		header.addView(buildIconCell(0, 71, 18));

		return header;
	}

	private RelativeLayout buildIconCell(int imageId, int width, int height) {
		RelativeLayout layout = new RelativeLayout(context);
		ImageView imageView = new ImageView(context);
		// An id of 0 or less sets no image, which leaves a sized but empty cell.
		if (imageId > 0)
			imageView.setImageResource(imageId);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(width),
				BaseMethod.getScaleSize(height)));
		layout.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod
				.getScaleSize(width), BaseMethod.getScaleSize(height)));
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(BaseMethod.getScaleSize(2), BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(2), BaseMethod.getScaleSize(0));
		layout.addView(imageView);
		return layout;
	}

	private RelativeLayout buildTextCell(String text, int width, int height) {
		RelativeLayout layout = new RelativeLayout(context);
		TextView textView = new TextView(context);
		textView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		textView.setText(text);
		textView.setTextColor(Color.DKGRAY);
		// The text size is 10 sp and is not passed through getScaleSize, unlike the cell sizes.
		textView.setTextSize(10);
		textView.setGravity(Gravity.CENTER);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(width),
				BaseMethod.getScaleSize(height)));
		layout.setPadding(BaseMethod.getScaleSize(2), BaseMethod.getScaleSize(0),
				BaseMethod.getScaleSize(2), BaseMethod.getScaleSize(0));
		layout.addView(textView);
		return layout;
	}

	private LinearLayout buildRecordRow(final String channel, final String serverId, 
			final String time, final String money, final String status, final int position,
			boolean hasApply) {
		// The adapter gets the outer wrapper, with the horizontal record row inside it.
		LinearLayout wrapper=new LinearLayout(context);
		LinearLayout record = new LinearLayout(context);
		wrapper.addView(record);
		record.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		record.setOrientation(LinearLayout.HORIZONTAL);
		record.addView(buildTextCell(channel, 71, 30));
		record.addView(buildTextCell(serverId, 35, 30));
		record.addView(buildTextCell(time, 35, 30));
		record.addView(buildTextCell(money, 35, 30));
		record.addView(buildTextCell(status, 35, 30));

		if (hasApply) {
			RelativeLayout applyCell = buildIconCell(
					BaseMethod.getDrawable("payment_apply"),66, 30);
			// Only rows built with hasApply get a clickable cell; success rows end after the
			// status cell.
			applyCell.setClickable(true);
			applyCell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					resubmitPurchase(position);
				}
			});
			record.addView(applyCell);
		}
		return wrapper;
	}

	private void resubmitPurchase(int position) {
		
		// Reads back the fields that appendPurchase stored, by the same keys; entries copied from
		// the server are looked up the same way.
		JSONObject tr = shownRecords.optJSONObject(position);
		
		final String toAccount = tr.optString("to_account");
		final String serverId=tr.optString("server_id");
		final String inappPurchaseData = tr.optString("inappPurchaseData");
		final String inappDataSignature = tr.optString("inappDataSignature");
		final String productId =tr.optString("product_id");

		// Verification sends the user id, target account, server id, purchase data, signature and
		// product id from the stored entry.
		ProvisionApi.verifyPayment(Session.getUserId(), toAccount, serverId,
				inappPurchaseData, inappDataSignature,productId,
				new ApiCallBack() {
					@Override
					public void run() {
						String responseText = getInfo().get("info");
						try {
							JSONObject ret = new JSONObject(responseText);
							String status = ret.optString("status");

							if ((status != null) && status.equals("0")) {
								// After a successful verification the list is fetched again, so
								// shownRecords and the rows are rebuilt from the database and the
								// server.
								BaseMethod.newAlertDialog("", "補單完成");
								fetchRecords();
							} else {
								String errMessage = ret.optString("message");
								BaseMethod.newAlertDialog("錯誤", errMessage);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// An answer that does not parse as JSON shows a generic retry alert
							// and does not refetch.
							BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
						}
					}
				});

	}
}
