package com.norrefen.reporter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.model.DataLoader;
import com.model.TaskType;
import com.util.Utils;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 问卷调查界面
 * 
 */
public class QuestionnaireWebActivity extends BaseActivity {

	WebView mWebView;
	/**
	 * Number of top-level keys the submitted answer JSON must have; any other count, including 0
	 * when the JSON cannot be parsed, shows the "not complete" message instead of submitting.
	 */
	static final int QuestionNumber = 61;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionnaire_web);

		setTitleText(getIntent().getStringExtra("title"));
		mWebView = (WebView) findViewById(R.id.webview);
		final WebSettings webSettings = mWebView.getSettings();
		webSettings.setUseWideViewPort(false);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);// 不显示webview缩放按钮
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);// 开启DomStorage缓存
		webSettings.setLoadWithOverviewMode(true);

		try {
			if (Utils.getAndroidSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
				// setLayerType exists only from Honeycomb on, so software rendering is set only
				// there; an exception is printed and page loading still goes ahead.
				mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true tells the WebView the URL was handled here, so it does not
				// navigate; each intercepted branch sets true.
				boolean canOver = false;
				if (url == null) {
					canOver = super.shouldOverrideUrlLoading(view, url);
				} else if (url.startsWith("tel:")) {// 电话
					// ACTION_DIAL opens the dialer with the number filled in rather than placing
					// the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					QuestionnaireWebActivity.this.startActivity(intent);
					canOver = true;
				} else if (url.startsWith("file:///android_asset/reporter_survey://confirm?jsonstr=")
						|| url.contains("reporter_survey://confirm?jsonstr=")) {// 提交信息

					try {
						// A decode failure is ignored, and the raw, still-encoded URL is parsed as
						// it is.
						url = URLDecoder.decode(url, "UTF-8");
					} catch (Exception e) {
					}

					// Takes everything after the first "=", so "...confirm?jsonstr={"q1":"a"}"
					// gives {"q1":"a"}; an "=" earlier in the URL would move the cut.
					String jsonstr = url.substring(url.indexOf("=") + 1);// JSON字符串
					if (Utils.isTextEmpty(jsonstr) || jsonstr.equalsIgnoreCase("{}")) {
						new AlertDialog.Builder(QuestionnaireWebActivity.this)
								.setCancelable(false)
								.setMessage(
										QuestionnaireWebActivity.this.getResources().getString(
												R.string.questionnaire_commit_null))
								.setPositiveButton(
										QuestionnaireWebActivity.this.getResources()
												.getString(R.string.confirm), null).show();
						canOver = true;

					} else {
						int number = 0;// 已回答的问题数
						try {
							JSONObject jsonObj = new JSONObject(jsonstr);
							if (jsonObj != null) {
								// names() lists only top-level keys, so 61 answered questions
								// stored as 61 keys give 61; a parse exception leaves number at 0.
								number = jsonObj.names().length();
							}
						} catch (Exception e) {
						}
						if (number != QuestionNumber) {
							new AlertDialog.Builder(QuestionnaireWebActivity.this)
									.setCancelable(false)
									.setMessage(
											QuestionnaireWebActivity.this.getResources().getString(
													R.string.questionnaire_commit_null))
									.setPositiveButton(
											QuestionnaireWebActivity.this.getResources().getString(
													R.string.confirm), null).show();
							canOver = true;
						} else {
							// The answers stay a single string under "question_content" inside
							// {"infoList":[{...}]} rather than a nested object; exceptions from
							// put are ignored.
							JSONObject jsonObj = new JSONObject();
							JSONObject obj = new JSONObject();// 单个问题
							JSONArray array = new JSONArray();// 问题列表

							try {
								obj.put("question_num", "A101");
								obj.put(
										"question_name",
										QuestionnaireWebActivity.this.getResources().getString(
												R.string.questionnaire_title));
								obj.put(
										"createdtime",
										QuestionnaireWebActivity.this.getResources().getString(
												R.string.questionnaire_time));

								obj.put("question_content", jsonstr);
								array.put(obj);
								jsonObj.put("infoList", array);

							} catch (Exception e) {
							}

							// The progress dialog opened here is closed in taskFinished whatever
							// the result.
							showDialogCustom();
							DataLoader.getInstance().startTaskForResult(
									TaskType.TaskOrMethod_AddQuestionnaire,
									DataLoader.getInstance().getAddQuestionnaireParams(
											jsonObj.toString()), QuestionnaireWebActivity.this);
							canOver = true;
						}
					}

				} else {
					// Other URLs get WebViewClient's default handling, which lets the WebView load
					// them itself.
					canOver = super.shouldOverrideUrlLoading(view, url);
				}
				return canOver;
			}
		});
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		// A null result only closes the dialog, and an Error shows its message; a successful
		// questionnaire upload asks for confirmation before finishing.
		super.taskFinished(type, result);
		removeDialogCustom();
		if (result != null) {
			if (result instanceof Error) {
				Toast.makeText(QuestionnaireWebActivity.this, ((Error) result).getMessage(),
						Toast.LENGTH_SHORT).show();
			} else {
				switch (type) {
				// 添加问卷信息，
				case TaskOrMethod_AddQuestionnaire:
					new AlertDialog.Builder(QuestionnaireWebActivity.this)
							.setMessage(R.string.questionnaire_commit_success)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									QuestionnaireWebActivity.this.finish();
								}
							}).show();
					break;
				default:
					break;
				}
			}
		}
	}

}
