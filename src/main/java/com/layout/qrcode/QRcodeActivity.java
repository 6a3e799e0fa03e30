/*
 * Scans QR codes from the camera preview. surfaceCreated opens the camera and registers this
 * activity for preview frames. Each frame is posted to a background HandlerThread, decoded with
 * zxing, and the outcome is sent back to mMainHandler on the main thread. mDecoding keeps only one
 * frame in flight at a time. A network URL opens WebViewActivity and ends the scan; any other text
 * shows a toast and scanning continues.
 */
package com.layout.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.norrefen.reporter.R;
import com.norrefen.reporter.WebViewActivity;

/**
 * 二维码扫描：相机预览帧交给zxing解码，网址在WebViewActivity中打开
 */
@SuppressWarnings("deprecation")
public class QRcodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera mCamera;
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	/**
	 * True from posting a frame until the main handler gets that frame's result; frames arriving
	 * in between are dropped.
	 */
	private boolean mDecoding;

	private final Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.decode_succeeded) {
				handleResult((String) msg.obj);
			}
			// Cleared on success and on failure alike, so the next preview frame is decoded
			// whether or not this one found a code.
			mDecoding = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);

		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		// The handler runs on the decode thread's looper, so decoding never blocks the UI; it
		// replies with decode_failed and null text when nothing was read.
		mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				String text = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				Message.obtain(mMainHandler, text == null ? R.id.decode_failed : R.id.decode_succeeded, text)
						.sendToTarget();
			}
		};

		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If opening or starting the camera throws, only a toast is shown and no frames
			// arrive.
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, getResources().getString(R.string.scan_result_nothing), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// 上一帧解码完之前丢弃新帧
		if (mDecoding || data == null) {
			return;
		}
		mDecoding = true;
		// The frame size comes from the current preview size, which the decoder needs to read the
		// raw buffer.
		Camera.Size size = camera.getParameters().getPreviewSize();
		Message.obtain(mDecodeHandler, R.id.decode, size.width, size.height, data).sendToTarget();
	}

	private String decode(byte[] data, int width, int height) {
		try {
			// Only the luminance data at the start of the buffer is read, over the full frame with
			// no crop and no mirroring.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (Exception e) {
			// Any decode failure, including no code found, maps to null.
			return null;
		}
	}

	private void handleResult(String text) {
		// isNetworkUrl accepts http and https addresses; the camera is released before finish so
		// it is freed at once rather than when the surface goes away.
		if (URLUtil.isNetworkUrl(text)) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", text);
			intent.putExtra("isQrcode", true);
			startActivity(intent);
			releaseCamera();
			finish();
		} else {
			Toast.makeText(this, getResources().getString(R.string.scan_result_error), Toast.LENGTH_SHORT).show();
		}
	}

	public void onBackClick(View view) {
		finish();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The callback is removed before stopping so no frame is delivered to a released
			// camera; nulling mCamera makes the repeated calls from surfaceDestroyed, handleResult
			// and onDestroy harmless.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onDestroy() {
		releaseCamera();
		// quit stops the decode looper, and any messages still queued are discarded.
		mDecodeThread.quit();
		super.onDestroy();
	}
}
