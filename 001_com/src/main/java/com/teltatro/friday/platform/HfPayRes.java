package com.teltatro.friday.platform;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Payment result from the platform. The parcel layout is sn, product id, amount, cust id, and both
 * writeToParcel and CREATOR must keep it.
 */
public class HfPayRes implements Parcelable {
	private String mSn = "";
	private String mProdId = "";
	private int mAmount = 0;
	private String mCustId = "";
	
	public String getSn() {
		return mSn;
	}

	public void setSn(String sn) {
		mSn = sn;
	}
	
	public String getCustId() {
		return mCustId;
	}

	public void setCustId(String custId) {
		mCustId = custId;
	}
	
	/**
	 * @return the Id of Platform offer
	 */
	public String getProductId() {
		return mProdId;
	}

	/**
	 * @param id
	 *            the commodity Id of Platform offer to set
	 */
	public void setProductId(String id) {
		// A null id is ignored, so the previous value stays (empty by default). The other setters
		// accept null.
		if(null != id)
			this.mProdId = id;
	}

	/**
	 * @return the amount of Platform offer
	 */
	public int getAmount() {
		return mAmount;
	}

	/**
	 * @param amount
	 *            the commodity amount of Platform offer to set
	 */
	public void setAmount(int amount) {
		this.mAmount = amount;
	}

	/**
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * @see android.os.Parcelable#writeToParcel(Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getSn());
		dest.writeString(getProductId());
		dest.writeInt(getAmount());
		dest.writeString(getCustId());
	}

	public static final Parcelable.Creator<HfPayRes> CREATOR = new Parcelable.Creator<HfPayRes>() {
		/**
		 * @see android.os.Parcelable.Creator#createFromParcel(Parcel)
		 */
		public HfPayRes createFromParcel(Parcel in) {
			HfPayRes res = new HfPayRes();
			res.setSn(in.readString());
			// Because setProductId ignores null, a null read here leaves the id empty.
			res.setProductId(in.readString());
			res.setAmount(in.readInt());
			res.setCustId(in.readString());
			return res;
		}

		/**
		 * @see android.os.Parcelable.Creator#newArray(int)
		 */
		@Override
		public HfPayRes[] newArray(int size) {
			return new HfPayRes[size];
		}
	};
}
