/*
 * Shows one seal's details and image, passed in through an intent. handleIntent reads a Bundle
 * stored under EXTRA_BUNDLE_BASE_INFO that holds a serializable SealInfo and the image bytes, and
 * updateUI writes them into the views. onCreate and onNewIntent both run these two methods in that
 * order. Text fields fall back to the na string and code fields map to fixed labels. An image that
 * cannot be decoded sends the user to go2wrong instead of wiring the OK button.
 */
package seal.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravel.defines.SealInfo;

import seal.common.NaviActivity;
import seal.nfc.R;

public class SealShow extends NaviActivity {

	/**
	 * Keys a sender must use. The SealInfo and the image go inside a Bundle stored in the intent
	 * under EXTRA_BUNDLE_BASE_INFO, not as direct intent extras.
	 */
	public static final String EXTRA_BASE_INFO = "EXTRA_BASE_INFO";
	public static final String EXTRA_IMG = "EXTRA_IMG";
	public static final String EXTRA_BUNDLE_BASE_INFO = "EXTRA_BUNDLE_BASE_INFO";
	private static final String TAG = SealShow.class.getName();
	private byte[] sealImgBytes = null;
	/**
	 * Kept so the next updateUI run can recycle it.
	 */
	private Bitmap sealBmp = null;
	private SealInfo sealInfo = null;

	private void handleIntent(Intent intent) {
		// The bundle and its EXTRA_BASE_INFO entry must be present, since both are dereferenced
		// for the printout. A missing EXTRA_IMG only leaves sealImgBytes null.
		Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE_BASE_INFO);
		System.out.println(bundle.getSerializable(EXTRA_BASE_INFO).toString());
		sealInfo = (SealInfo) bundle.getSerializable(EXTRA_BASE_INFO);
		sealImgBytes = bundle.getByteArray(EXTRA_IMG);
	}

	private void updateUI() { // 更新ui显示
		initTitleBar(R.string.common_titlebar_sealinfo);
		ImageView sealImg = (ImageView) findViewById(R.id.sealImg);
		TextView sealNo = (TextView) findViewById(R.id.sealNo);
		TextView sealName = (TextView) findViewById(R.id.sealName);
		TextView userCpyNameChs = (TextView) findViewById(R.id.userCpyNameChs);
		TextView userCpyNameEng = (TextView) findViewById(R.id.userCpyNameEng);
		TextView productCpyNameChs = (TextView) findViewById(R.id.productCpyNameChs);
		TextView productCpyNameEng = (TextView) findViewById(R.id.productCpyNameEng);
		TextView productDate = (TextView) findViewById(R.id.productDate);
		TextView approvalCpyNameChs = (TextView) findViewById(R.id.approvalCpyNameChs);
		TextView sealType = (TextView) findViewById(R.id.sealType);
		TextView material = (TextView) findViewById(R.id.material);
		TextView sealSpec = (TextView) findViewById(R.id.sealSpec);

		// Each text field shows the na string when its value is null or empty. For example, a
		// serial of "" shows na.
		if (sealInfo.name != null && !sealInfo.name.isEmpty()) {
			sealName.setText(sealInfo.name);
		} else
			sealName.setText(R.string.na);
		if (sealInfo.serial != null && !sealInfo.serial.isEmpty()) {
			sealNo.setText(sealInfo.serial);
		} else
			sealNo.setText(R.string.na);
		if (sealInfo.userCompanyNameCHS != null
				&& !sealInfo.userCompanyNameCHS.isEmpty()) {
			userCpyNameChs.setText(sealInfo.userCompanyNameCHS);
		} else
			userCpyNameChs.setText(R.string.na);
		if (sealInfo.userCompanyNameENG != null
				&& !sealInfo.userCompanyNameENG.isEmpty()) {
			userCpyNameEng.setText(sealInfo.userCompanyNameENG);
		} else
			userCpyNameEng.setText(R.string.na);
		if (sealInfo.productCompanyNameCHS != null
				&& !sealInfo.productCompanyNameCHS.isEmpty()) {
			productCpyNameChs.setText(sealInfo.productCompanyNameCHS);
		} else
			productCpyNameChs.setText(R.string.na);

		if (sealInfo.productCompanyNameENG != null
				&& !sealInfo.productCompanyNameENG.isEmpty()) {
			productCpyNameEng.setText(sealInfo.productCompanyNameENG);
		} else
			productCpyNameEng.setText(R.string.na);
		if (sealInfo.productDate != null && !sealInfo.productDate.isEmpty()) {
			productDate.setText(sealInfo.productDate);
		} else
			productDate.setText(R.string.na);
		if (sealInfo.approvalCompanyNameCHS != null
				&& !sealInfo.approvalCompanyNameCHS.isEmpty()) {
			approvalCpyNameChs.setText(sealInfo.approvalCompanyNameCHS);
		} else
			approvalCpyNameChs.setText(R.string.na);
		// Codes 01 to 05 each get their own type label. Code 99, any other code such as 07, and a
		// null or empty code all give the same catch-all label.
		if (sealInfo.typeCode != null && !sealInfo.typeCode.isEmpty()) {
			if (sealInfo.typeCode.equals("01"))
				sealType.setText("法定名称章");
			else if (sealInfo.typeCode.equals("02"))
				sealType.setText("财务专用章");
			else if (sealInfo.typeCode.equals("03"))
				sealType.setText("发票专用章");
			else if (sealInfo.typeCode.equals("04"))
				sealType.setText("合同专用章");
			else if (sealInfo.typeCode.equals("05"))
				sealType.setText("法定代表人名章");
			else if (sealInfo.typeCode.equals("99"))
				sealType.setText("其他类型印章");
			else
				sealType.setText("其他类型印章");
		} else
			sealType.setText("其他类型印章");
		// Codes 01 to 05 pick a material label. Every other value, including null or empty, shows
		// the catch-all material label.
		if (sealInfo.materialCode != null && !sealInfo.materialCode.isEmpty()) {
			if (sealInfo.materialCode.equals("01"))
				material.setText("有机玻璃");
			else if (sealInfo.materialCode.equals("02"))
				material.setText("铜");
			else if (sealInfo.materialCode.equals("03"))
				material.setText("钢");
			else if (sealInfo.materialCode.equals("04"))
				material.setText("塑橡(塑料、橡胶)");
			else if (sealInfo.materialCode.equals("05"))
				material.setText("牛角");
			else
				material.setText("其他章面材料");
		} else
			material.setText("其他章面材料");
		// Unlike the other text fields, a missing spec shows blank text rather than na.
		if (sealInfo.sealSpec != null && !sealInfo.sealSpec.isEmpty()) {
			sealSpec.setText(sealInfo.sealSpec);
		} else
			sealSpec.setText("");
		// onNewIntent reruns this method, so the bitmap from the earlier intent is taken off the
		// view and recycled before the new image is decoded.
		if (sealBmp != null) {
			sealImg.setImageDrawable(null);
			sealBmp.recycle();
			sealBmp = null;
		}
		sealBmp = getSealImg();
		// Null here means either there were no bytes or BitmapFactory could not decode them. The
		// return also skips wiring the OK button.
		if (sealBmp == null) {
			Log.w(TAG, "getSealImg failed return null!");
			go2wrong("印章图像数据解析失败！");
			return;
		}
		sealImg.setImageBitmap(sealBmp);

		Button btn = (Button) findViewById(R.id.ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Returns null without decoding when there are no image bytes.
	 */
	Bitmap getSealImg() {
		if (sealImgBytes == null) {
			Log.w(TAG, "getSealImg - sealImgBytes is null!");
			return null;
		}
		return BitmapFactory.decodeByteArray(sealImgBytes, 0, sealImgBytes.length);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seal_show);

		handleIntent(getIntent());
		updateUI();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first so that getIntent returns the new intent. handleIntent then
		// overwrites all three fields before updateUI redraws.
		setIntent(intent);
		handleIntent(getIntent());
		updateUI();
	}

}
