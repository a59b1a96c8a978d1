/*
 * Robolectric tests of HfPlatform's purchase flow. buy and prepaid must start the platform's open
 * action for a result, carrying the client id read from an XML resource. checkPlatformInfo must
 * read a product back out of such an intent and refuse incomplete ones. buy must switch to a
 * simulator action or to a browser download when asked or when the open action cannot start.
 * HfPayInfo and HfPayRes must survive a Parcel round trip, and fields() flattens every field so
 * that two objects compare in one assertion.
 */
package com.teltatro.friday.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.fenranix.lib.provision.R;
import com.fenranix.lib.provision.SdkTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class HfPlatformTest {
	private Activity act;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
		SdkTest.resolves(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dragon.android.teltatro"), false);
	}

	private static HfPayInfo product() {
		HfPayInfo info = new HfPayInfo();
		info.setProductName("60 gems");
		info.setProductPrice(60);
		info.setProductId("gem60");
		info.setProductDesc("六十顆寶石");
		info.setCustId("user|s1");
		return info;
	}

	private static String fields(HfPayInfo i) {
		return i.getProductId() + "|" + i.getName() + "|" + i.getPrice() + "|" + i.getCount() + "|" + i.getProductDesc() + "|"
				+ i.getClientId() + "|" + i.getProductImage() + "|" + i.getCustId();
	}

	@Test
	public void buyAndPrepaidCarryClientIdFromXmlAndPlatformReadsProductBack() {
		// A platform made with the constructor has no resource set, so no client id is found; the
		// shared instance reads one only after setResource.
		assertNull(new HfPlatform().getClient(act));
		HfPlatform hf = HfPlatform.getInstance();
		hf.setResource(R.xml.friday_platform);
		assertEquals("CLIENT_ID_FROM_PLATFORM", hf.getClient(act));

		hf.buy(product(), act);
		IntentForResult buy = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(HfOptionCode.HF_PLATFORM_REQUEST_CODE, buy.requestCode);
		assertEquals("com.teltatro.sdk.open", buy.intent.getAction());
		assertEquals("CLIENT_ID_FROM_PLATFORM", buy.intent.getStringExtra("client_id"));
		HfPayInfo read = new HfPayInfo();
		// checkPlatformInfo copies the intent's extras into read, so equal fields() strings prove
		// that every product field buy wrote comes back unchanged.
		assertTrue(hf.checkPlatformInfo(buy.intent, read));
		assertEquals(fields(product()), fields(read));
		assertFalse(hf.ispPrepaid(buy.intent));

		hf.prepaid(act);
		Intent prepaid = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals("CLIENT_ID_FROM_PLATFORM", prepaid.getStringExtra("client_id"));
		assertTrue(hf.ispPrepaid(prepaid));
		// A prepaid start carries the client id but no product extras.
		assertNull(prepaid.getStringExtra("product_name"));
	}

	@Test
	public void checkPlatformInfoRefusesIncompleteProducts() {
		HfPlatform hf = HfPlatform.getInstance();
		// This is the smallest intent checkPlatformInfo accepts: a zero price and an empty
		// product_info still pass, and a null target for the read-back is allowed.
		Intent ok = new Intent().putExtra("package_name", "game").putExtra("app_version", "1").putExtra("product_name", "n")
				.putExtra("product_price", 0.0).putExtra("product_id", "i").putExtra("product_info", "");
		assertTrue(hf.checkPlatformInfo(ok, null));
		assertFalse(hf.checkPlatformInfo(null, null));
		// Each case below changes one thing of ok, and an empty app_version, a non-empty
		// product_info, or a removed price or info extra is each enough to refuse.
		assertFalse(hf.checkPlatformInfo(new Intent(ok).putExtra("app_version", ""), null));
		assertFalse(hf.checkPlatformInfo(new Intent(ok).putExtra("product_info", "0123456789abcdef"), null));
		Intent noPrice = new Intent(ok), noInfo = new Intent(ok);
		noPrice.removeExtra("product_price");
		noInfo.removeExtra("product_info");
		assertFalse(hf.checkPlatformInfo(noPrice, null));
		assertFalse(hf.checkPlatformInfo(noInfo, null));
	}

	@Test
	public void buyUsesSimulatorActionAndFallsBackToBrowserWhenOpenActionIsMissing() {
		HfPlatform.getInstance(false, true).buy(product(), act);
		assertEquals("com.teltatro.sdk.open.sim", shadowOf(act).getNextStartedActivityForResult().intent.getAction());
		// Resetting both flags keeps the simulator choice from reaching later calls on the shared
		// instance.
		HfPlatform.getInstance(false, false);

		// With activity checking on, starting an intent that nothing resolves fails, so buy takes
		// its fallback and starts a view intent with the download address as data.
		shadowOf(act.getApplication()).checkActivities(true);
		SdkTest.resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.platform.example/dl/")), false);
		HfPlatform.getInstance().buy(product(), act);
		assertEquals("http://apps.platform.example/dl/", shadowOf(act).getNextStartedActivity().getDataString());
	}

	@Test
	public void parcelsKeepTheirFieldOrder() {
		HfPayInfo info = product();
		info.setCount(2);
		info.setClientId("c");
		info.setProductImage("http://img");
		Parcel p = Parcel.obtain();
		info.writeToParcel(p, 0);
		// Reading must begin at the start of the parcel, so the position left after writing is
		// rewound first.
		p.setDataPosition(0);
		assertEquals(fields(info), fields(HfPayInfo.CREATOR.createFromParcel(p)));

		HfPayRes res = new HfPayRes();
		res.setSn("sn1");
		res.setProductId("gem60");
		res.setAmount(60);
		res.setCustId("user|s1");
		p = Parcel.obtain();
		res.writeToParcel(p, 0);
		p.setDataPosition(0);
		HfPayRes back = HfPayRes.CREATOR.createFromParcel(p);
		// The customer id itself holds a "|", which the joined string keeps as it is.
		assertEquals("sn1|gem60|60|user|s1", back.getSn() + "|" + back.getProductId() + "|" + back.getAmount() + "|" + back.getCustId());
	}
}
