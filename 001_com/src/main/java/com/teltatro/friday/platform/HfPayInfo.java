package com.teltatro.friday.platform;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Product data sent to the platform app. Every field starts non-null and count starts at 1.
 * writeToParcel and CREATOR must keep the same field order.
 */
public class HfPayInfo implements Parcelable {
	private String mId = "";
	private String mName = "";
	private double mPrice = 0;
	private int mCount = 1;
	private String mDescription = "";
	private String mClientId = "";
	private String mIconUrl = "";
	private String mCustId = "";
	
	/**
	 * The serial is only another name for the product id and has no field of its own.
	 */
	public void setSerial(String serial) {
		setProductId(serial);
	}	
	public void setCustId(String custId) {
		mCustId = custId;
	}
	
	/**
	 * @param id
	 *            the id to set
	 */
	public void setProductId(String id) {
		this.mId = id;
	}

	/**
	 * @param name
	 *            the commodity name of api to set
	 */
	public void setProductName(String name) {
		this.mName = name;
	}

	/**
	 * @param price
	 *            the product price of api to set
	 */
	public void setProductPrice(double price) {
		this.mPrice = price;
	}

	/**
	 * @param count
	 *            the product count of api to set
	 */
	public void setCount(int count) {
		this.mCount = count;
	}

	/**
	 * @param description
	 *            the description of api to set
	 */
	public void setProductDesc(String description) {
		this.mDescription = description;
	}

	/**
	 * @param clientId
	 *            the client id to set
	 */
	public void setClientId(String clientId) {
		this.mClientId = clientId;
	}

	/**
	 * @param url
	 *            the image URL of api to set
	 */
	public void setProductImage(String url) {
		this.mIconUrl = url;
	}
	
	public String getCustId() {
		return mCustId;
	}

	/**
	 * @return Serial of product
	 */
	public String getSerial() {
		return getProductId();
	}

	/**
	 * @return the Id of api
	 */
	public String getProductId() {
		return mId;
	}

	/**
	 * @return the name of api
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return the price of api
	 */
	public double getPrice() {
		return mPrice;
	}

	/**
	 * @return the count of api
	 */
	public int getCount() {
		return mCount;
	}

	/**
	 * @return the description of api
	 */
	public String getProductDesc() {
		return mDescription;
	}

	public String getClientId() {
		return mClientId;
	}

	/**
	 * @return the image of api
	 */
	public String getProductImage() {
		return mIconUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This field order is the parcel layout that CREATOR.createFromParcel reads back. Changing
		// one side without the other shifts every later value.
		dest.writeString(getProductId());
		dest.writeString(getName());
		dest.writeDouble(getPrice());
		dest.writeInt(getCount());
		dest.writeString(getProductDesc());
		dest.writeString(getClientId());
		dest.writeString(getProductImage());
		dest.writeString(getCustId());
	}

	public static final Parcelable.Creator<HfPayInfo> CREATOR = new Parcelable.Creator<HfPayInfo>() {
		public HfPayInfo createFromParcel(Parcel in) {
			// Read values go straight through the setters. A null string written on the sending
			// side therefore comes back as null, not as the default empty string.
			HfPayInfo info = new HfPayInfo();
			info.setProductId(in.readString());
			info.setProductName(in.readString());
			info.setProductPrice(in.readDouble());
			info.setCount(in.readInt());
			info.setProductDesc(in.readString());
			info.setClientId(in.readString());
			info.setProductImage(in.readString());
			info.setCustId(in.readString());
			return info;
		}

		public HfPayInfo[] newArray(int size) {
			return new HfPayInfo[size];
		}
	};
}
