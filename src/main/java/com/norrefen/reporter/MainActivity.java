/*
 * Home screen that routes taps to the app's other screens and keeps a device location saved.
 * onCreate turns on the push agent, stores its registration id in shared preferences the first
 * time one is missing, and starts a Baidu location client. The client's listener writes each
 * accepted fix into preferences as a "lat,lng" string. The tap handlers build intents, and some of
 * them check the login state in DataLoader first. The back key asks before the app exits, and
 * onDestroy stops the location client that onCreate started.
 */
package com.norrefen.reporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lorrarix.SharedPreferencesHandler;
import com.layout.qrcode.QRcodeActivity;
import com.model.DataLoader;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

/**
 * 主界面Activity
 */
public class MainActivity extends Activity {

	/**
	 * A fix is kept only if both coordinates are nonzero after truncation to int and its loc type
	 * is one of the four listed codes. Because of the cast, a latitude of 0.6 becomes 0 and the
	 * fix is dropped. An accepted fix is saved as, for example, "39.91,116.4" and replaces any
	 * earlier one.
	 */
	BDLocationListener mBDLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				if (((int) location.getLatitude()) != 0
						&& ((int) location.getLongitude()) != 0) {
					if (location.getLocType() == 61 || location.getLocType() == 161
							|| location.getLocType() == 66 || location.getLocType() == 68) {
						double lati = location.getLatitude();
						double lng = location.getLongitude();
						if(lati != 0 && lng != 0)
						SharedPreferencesHandler.saveLocation(MainActivity.this, "" + lati + "," + lng);
					}
				}
			}
		}
	};
	
	/**
	 * Kept so that onDestroy can stop the client; it stays null until startLocationGpsBD runs.
	 */
	private LocationClient mLocationClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		PushAgent.getInstance(MainActivity.this).enable();
		PushAgent.getInstance(MainActivity.this).onAppStart();
		// The registration id is fetched only when preferences hold none, so later launches reuse
		// the stored one. Any exception is printed and onCreate goes on, so location still starts.
		try {
			String device_token = SharedPreferencesHandler
					.getUmengRegistrar(this);
			if (device_token == null || device_token.length() == 0) {
				device_token = UmengRegistrar.getRegistrationId(this);
				SharedPreferencesHandler.saveUmengRegistrar(this,
						device_token);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		startLocationGpsBD();
	}

	/**
	 * 顶部点击事件
	 */
	public void onTopbarClick(View view) {
		switch (view.getId()) {
		case R.id.group_person:
			if (DataLoader.getInstance().isLogin(this)) {
				startActivity(new Intent(this, PersonActivity.class));
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		case R.id.group_search:
			startActivity(new Intent(this, SearchActivity.class));
			break;
		}
	}

	/**
	 * 二维码点击事件
	 */
	public void onQrcodeClick(View view) {
		startActivity(new Intent(this, QRcodeActivity.class));
	}

	/**
	 * 新闻点击事件
	 */
	public void onFourCellClick(View view) {
		Intent intent = null;
		// The first three cells open the same list screen and differ only in title and channelId;
		// that screen sends the channelId with its news request. The fourth cell opens the
		// questionnaire list without a channelId. An unmatched id leaves intent null, and nothing
		// starts.
		switch (view.getId()) {
		case R.id.group_fourcell_1:
			intent = new Intent(this, NoticeTrendsLawsActivity.class);
			intent.putExtra("title",
					getResources().getString(R.string.main_fourcell1));
			intent.putExtra("channelId", "03");
			break;
		case R.id.group_fourcell_2:
			intent = new Intent(this, NoticeTrendsLawsActivity.class);
			intent.putExtra("title",
					getResources().getString(R.string.main_fourcell2));
			intent.putExtra("channelId", "01");
			break;
		case R.id.group_fourcell_3:
			intent = new Intent(this, NoticeTrendsLawsActivity.class);
			intent.putExtra("title",
					getResources().getString(R.string.main_fourcell3));
			intent.putExtra("channelId", "02");
			break;
		case R.id.group_fourcell_4:
			 intent = new Intent(this, QuestionnaireListActivity.class);
			 intent.putExtra("title",
			 getResources().getString(R.string.main_fourcell4));
			break;
		}
		if (intent != null)
			startActivity(intent);
	}

	/**
	 * 点击事件。
	 */
	public void onListItemClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.group_1: {
			intent = new Intent(this, NewsPapersAssessActivity.class);
			intent.putExtra("title", getResources().getString(R.string.main_item1));
		}
			break;
		case R.id.group_2: {
			intent = new Intent(this, BadRecordActivity.class);
			intent.putExtra("title", getResources().getString(R.string.main_item2));
		}
			break;
		case R.id.group_3: {
			// The score entry needs a login. Without one, a dialog is shown and the method returns
			// before any intent is built. Confirm opens the login screen, and the neutral cancel
			// button only closes the dialog.
			if (!DataLoader.getInstance().isLogin(this)) {
				new AlertDialog.Builder(this)
						.setMessage(R.string.login_register_need)
						.setCancelable(false)
						.setNeutralButton(
								getResources().getString(R.string.cancel), null)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										startActivity(new Intent(
												MainActivity.this,
												LoginActivity.class));
									}
								}).show();
				return;
			}
			intent = new Intent(this, ScoreInQuiryActivity.class);
			intent.putExtra("title", getResources().getString(R.string.main_item3));
		}
			break;
		case R.id.group_4: {
			intent = new Intent(this, FeedBackActivity.class);
			intent.putExtra("title", getResources().getString(R.string.main_item4));
		}
			break;
		case R.id.group_5: {
			intent = new Intent(this, VerificationYearActivity.class);
			intent.putExtra("title", getResources().getString(R.string.main_item5));
		}
			break;
		}
		if (intent != null)
			startActivity(intent);
	}

	/**
	 * 百度gps定位
	 */
	public void startLocationGpsBD() {
		// All options and the listener are set before start(), so every fix goes through
		// mBDLocationListener. Because of "bd09ll", the saved coordinates are Baidu BD-09
		// latitude/longitude and not raw GPS values.
		LocationClient lc = new LocationClient(this);
		LocationClientOption lco = new LocationClientOption();
		lco.setAddrType("all");// 返回地址信息
		lco.setCoorType("bd09ll");// 使用bd09经纬度坐标
		lco.setOpenGps(true);// 使用GPS
		lco.setProdName("Reporter");
		lco.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		lc.setLocOption(lco);
		lc.registerLocationListener(mBDLocationListener);
		lc.start();
		mLocationClient = lc;
	}

	/**
	 * 点击物理返回键时调用
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of back is consumed, so each press opens the dialog once and never
		// reaches the default back handling. Every other key event goes to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			showExitAlertDialog();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 显示退出确认对话框。
	 */
	protected void showExitAlertDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.confirm_or_not)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// finish() closes this screen, and System.exit(0) then ends the
								// whole process, including any other activities.
								finish();
								System.exit(0);
							}
						}).show();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, not only on first creation.
		DataLoader.getInstance().pushApplication(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}
}
