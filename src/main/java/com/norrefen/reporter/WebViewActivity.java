/*
 * Shows web content chosen by intent extras: a remote url, an article fetched by contentId and
 * rendered into an HTML template, or a raw description string. Links to files, email addresses,
 * phone numbers and SMS targets are handed to other apps, while other links load in place. Back
 * handling walks the WebView history before closing, and mTag together with mLoadDataStr lets a
 * fetched article be redrawn when the user returns past the first link. For QR-code urls a query
 * log is sent with the device location, taken from preferences or, if none is stored, from a Baidu
 * LocationClient whose callback sends the log later.
 */
package com.norrefen.reporter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lorrarix.MessageHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.model.DataLoader;
import com.model.TaskType;
import com.util.ColorProgressBar;
import com.util.Utils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class WebViewActivity extends BaseActivity {

	private WebView mWebView;
	// Article body from the FindContentInfo response; it stays null in url and description modes,
	// which disables the redraw in onPageFinished.
	private String mLoadDataStr;
	private String mMimeType = "text/html";
	private String mEncoding = "UTF-8";
	private Handler mHandler = null;
	private ColorProgressBar mColorProgressBar;
	// 0 after going back in history; -1 once the article page has been restored
	private int mTag = -1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		mMainLayout.setBackgroundColor(Color.WHITE);
		findViewById(R.id.textview_close).setVisibility(View.VISIBLE);
		
		setTitleText(getIntent().getStringExtra("title"));

		initWebView();
	}

	@SuppressLint("NewApi")
	private void initWebView() {
		mColorProgressBar = (ColorProgressBar) findViewById(R.id.progressbar);
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setUseWideViewPort(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		try {
			// Software layer rendering from Honeycomb on; the try keeps a failure here from
			// aborting setup.
			if (Utils.getAndroidSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
				mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Gives the bar a visible start before the first onProgressChanged callback.
		mColorProgressBar.setProgress(1);

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mColorProgressBar.setProgress(newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Any page title replaces the title from the intent as soon as it arrives.
				setTitleText(title);
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				mColorProgressBar.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = true;
				// Every navigation counts up, so the first link tapped from the article turns -1
				// into 0.
				mTag++;
				if (url != null) {
					// Links ending in one of these suffixes open in an external viewer instead of
					// the WebView.
					if (url.endsWith(".mp3") 
							|| url.endsWith(".avi") 
							|| url.endsWith(".img") 
							|| url.endsWith(".ws")
							|| url.endsWith(".xls")
							|| url.endsWith(".ppt")
							|| url.endsWith(".pdf")
							|| url.endsWith(".zip")
							|| url.endsWith(".txt")
							|| url.endsWith(".web")
							|| url.endsWith(".oth")
							|| url.endsWith(".gif")
							|| url.endsWith(".jpg")
							|| url.endsWith(".jpeg")
							|| url.endsWith(".png")
							|| url.endsWith(".doc")
							|| url.endsWith(".xlsx")
							|| url.endsWith(".ppts")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} else if (url.matches("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")) {
						// The branch above caught a bare email address with no scheme; it becomes
						// a mailto: compose request.
						Intent intent = new Intent(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse("mailto:" + url));
						startActivity(intent);
					} else if(url.startsWith("mailto:")) {
						try {
							Intent i = new Intent(Intent.ACTION_SENDTO);
							i.setData(Uri.parse(url));
							startActivity(i);
						} catch (Exception e) {
							Toast.makeText(WebViewActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					} else if(url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
					} else if(url.startsWith("smsto:")) {
						// expected form: smsto:number:body
						String info = url.substring(url.indexOf(":") + 1);
						// With url smsto:123:hi, info is 123:hi, so the phone is 123 and the body
						// is hi; smsto:123 gives phone 123 and an empty body.
						int separator = info.indexOf(":");
						String phone = separator >= 0 ? info.substring(0, separator) : info;
						String content = separator >= 0 ? info.substring(separator + 1, info.length()) : "";
						Uri smsToUri = Uri.parse("smsto:" + phone);   
						Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);   
						intent.putExtra("sms_body", content);   
						startActivity(intent);
					} else {
						// Returning true in the branches above marks the link as handled; other
						// links fall back to the superclass decision.
						result = super.shouldOverrideUrlLoading(view, url);
					}
				} else {
					result = super.shouldOverrideUrlLoading(view, url);
				}
				
				return result;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mColorProgressBar.setVisibility(View.GONE);
				// Example: the article is shown with mTag -1; a tapped link makes it 0; Back sets
				// 0 again and goes back; once history is empty the article is rebuilt from
				// mLoadDataStr. Resetting mTag to -1 first keeps the reload's own onPageFinished
				// from matching again.
				if (mLoadDataStr != null && !mWebView.canGoBack() && mTag == 0) {
					mTag = -1;
					setTitleText(getIntent().getStringExtra("title"));
					onLoadDataWithBaseURL(mLoadDataStr);
				}
				// Without a title extra, the finished page's own title is shown.
				if (!getIntent().hasExtra("title")) {
					setTitleText(view.getTitle());
				}
			}
		});

		if (getIntent().hasExtra("url")) {
			mWebView.loadUrl(getIntent().getStringExtra("url"));
			// For QR codes the log needs a location; an empty cached value starts a fix, and its
			// listener sends the log instead.
			if (getIntent().getBooleanExtra("isQrcode", false)) {
				String location = SharedPreferencesHandler.getLocation(this);
				if (Utils.isTextEmpty(location)) {
					startLocationGpsBD();
				} else {
					DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_InsertQueryLog,
							DataLoader.getInstance().getInsertQueryLogParams(getIntent().getStringExtra("url"),
									mWebFormat.format(new Date()), location), this);
				}
			}
		} else if (getIntent().hasExtra("contentId")) {
			// The progress dialog is removed in taskFinished when the content arrives.
			showDialogCustom();
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FindContentInfo,
					DataLoader.getInstance().getFindContentInfoParams(getIntent().getStringExtra("contentId")), this);
		} else {
			mColorProgressBar.setVisibility(View.GONE);
			mWebView.loadDataWithBaseURL(null, getIntent().getStringExtra("description"), mMimeType, mEncoding, null);
		}
	}

	// Fills the template with the escaped title, author and time plus the unescaped HTML body. A
	// time longer than 16 characters is cut to its first 16, which drops the seconds from a
	// yyyy-MM-dd HH:mm:ss value.
	private void onLoadDataWithBaseURL(String content) {
		String time = getIntent().getStringExtra("time");
		if (!Utils.isTextEmpty(time) && time.length() > 16) {
			time = time.substring(0, 16);
		}
		String txtHtml = "<html><head>"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html charset=utf-8\" />"
				+ "<body style=\"padding:10px;\">" 
				+ "<font color = #19aae6><p><div style=\"font-size:18px\">"
				+ "%s</div></p></font>"
				+ "<p><hr style=\"height:0.5px;border:none;border-top:1px solid #19aae6;\"></p>"
				+ "<font color = #8e8e8f><p><div style=\"font-size:13px\">"
				+ getResources().getString(R.string.content_author) + "%s"
				+ "<span>&nbsp;&nbsp;&nbsp;&nbsp;</span>" + "%s" + "</div></p></font>" + "<p>%s</p>"
				+ "</div></body></html>";
		mWebView.loadDataWithBaseURL(null, String.format(txtHtml, escapeHtml(getIntent().getStringExtra("content_title")),
				escapeHtml(getIntent().getStringExtra("author")), escapeHtml(time), content), mMimeType, mEncoding, null);
	}

	private static String escapeHtml(String text) {
		// Null passes through, and String.format then prints it as null.
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	// Month and day are not zero-padded; the formatted time is sent with each query log.
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat mWebFormat = new SimpleDateFormat("yyyy-M-d HH:mm:ss");

	// Kept so onDestroy can stop the client started by startLocationGpsBD.
	private LocationClient mLocationClient;

	public void startLocationGpsBD() {
		LocationClient locationClient = new LocationClient(this);// 声明LocationClient类
		LocationClientOption option = new LocationClientOption();// 设置定位参数
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		option.setOpenGps(true);// 设置是否使用gps
		option.setProdName("Reporter");// 设置产品线名称
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(mBDLocationListener); // 注册监听函数
		// The fix arrives asynchronously in mBDLocationListener.
		locationClient.start();
		mLocationClient = locationClient;
	}

	BDLocationListener mBDLocationListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Casting to int drops the fraction, so any coordinate strictly between -1 and 1 is
			// rejected, not just an exact zero; only the listed location types are accepted.
			if (location != null && (int) location.getLatitude() != 0 && (int) location.getLongitude() != 0) {
				int loctype = location.getLocType();
				if (loctype == 61
						|| loctype == 161
						|| loctype == 66
						|| loctype == 68) {
					double latitude = location.getLatitude();
					double longitude = location.getLongitude();
					if (latitude != 0 && longitude != 0) {
						// The saved latitude,longitude pair lets later QR scans skip locating.
						SharedPreferencesHandler.saveLocation(WebViewActivity.this, latitude + "," + longitude);
						DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_InsertQueryLog,
								DataLoader.getInstance().getInsertQueryLogParams(getIntent().getStringExtra("url"),
										mWebFormat.format(new Date()), latitude + "," + longitude), WebViewActivity.this);
					}
				}
			}
		}
	};

	public void onWebCloseClick(View view) {
		finish();
	}

	public void onBackClick(View view) {
		// Setting mTag to 0 marks a back step for onPageFinished.
		if (mWebView != null && mWebView.canGoBack()) {
			mTag = 0;
			mWebView.goBack();
		} else {
			finish();
		}
	}

	protected void onPause() {
		super.onPause();

	}

	protected void onResume() {
		super.onResume();
		if (mWebView != null) {
				// Before Honeycomb, onResume is looked up by reflection; from Honeycomb on it is
				// called directly.
				if (Utils.getAndroidSDKVersion() < Build.VERSION_CODES.HONEYCOMB) {
					callHiddenWebViewMethod("onResume");
				} else {
					mWebView.onResume();
				}
			}
	}
		
	private void callHiddenWebViewMethod(String name) {
		if (mWebView != null) {
			try {
				// getMethod finds only public methods; any lookup or invocation failure is
				// ignored.
				Method method = WebView.class.getMethod(name);
				method.invoke(mWebView);
			} catch (Exception e) {
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			// The WebView is emptied and destroyed after the base teardown; the location client is
			// stopped only if a fix was started.
			mWebView.setVisibility(View.GONE);
			mWebView.removeAllViews();
			mWebView.destroy();
		}
		MessageHandler.getInstance().removeMessageHandler(mHandler);
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back presses are consumed here with the same history-then-finish rule as onBackClick;
		// other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mWebView != null && mWebView.canGoBack()) {
				mTag = 0;
				mWebView.goBack();
			} else {
				finish();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void taskFinished(TaskType taskType, Object resultObj) {
		super.taskFinished(taskType, resultObj);
		// Query-log results are ignored; any other task closes the progress dialog and shows an
		// Error's message.
		if (taskType != TaskType.TaskOrMethod_InsertQueryLog) {
			removeDialogCustom();
			if (resultObj != null) {
				if (resultObj instanceof Error) {
					Toast.makeText(this, ((Error) resultObj).getMessage(), Toast.LENGTH_SHORT).show();
				} else {
					switch (taskType) {
					case TaskOrMethod_FindContentInfo:
						if (resultObj instanceof JSONObject && mWebView != null) {
							JSONObject obj = (JSONObject) resultObj;
							// optString yields an empty string when content is missing, so
							// mLoadDataStr becomes non-null after any successful fetch.
							mLoadDataStr = obj.optString("content");
							onLoadDataWithBaseURL(mLoadDataStr);
						}
						break;

					default:
						break;
					}
				}
			}
		}
	}
}
