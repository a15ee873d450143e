/*
 * Opens the system image picker as soon as it is created, turns the picked item into a file path
 * and sends that path to the Unity object BHNativeCallbackDispatcher as a JSON message, then
 * closes itself. The callback number from the launching intent travels through the whole round
 * trip so Unity can match the reply to its request. A file URI gives its path directly, and a
 * content URI is resolved through the MediaStore DATA column.
 */
package net.cydedor.sdk.android.google;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transparent overlay that lets the player pick an image from the device's gallery, reports its
 * file path to Unity and then finishes.
 */
public class GalleryActivity extends Activity {

	private static final String TAG = "BHSDK_GalleryActivity";
	static final int RC_PICK_IMAGE = 10002;
	int callbackNumber = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		// Window setup runs before super.onCreate so the overlay has no title bar and a
		// see-through full-screen background while the picker is on top.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		super.onCreate(savedInstanceState);

		// Reads 0 when the launcher passed no callback_number.
		callbackNumber = getIntent().getIntExtra("callback_number", 0);
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), RC_PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		String imagePath = null;
		Uri uri = data == null ? null : data.getData();
		// A cancelled pick, or a result with no URI, leaves imagePath null, and that is reported
		// below as cancelled.
		if (resultCode == RESULT_OK && uri != null) {
			if ("file".equals(uri.getScheme())) {
				imagePath = uri.getPath();
			} else {
				Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor != null) {
					// Only the first row's DATA value is used, and an empty cursor leaves
					// imagePath null.
					if (cursor.moveToFirst())
						imagePath = cursor.getString(0);
					cursor.close();
				}
			}
		}

		if (TextUtils.isEmpty(imagePath))
			SendMessage(2, "cancelled", "");
		else
			SendMessage(0, "success", imagePath);
	}

	private void SendMessage(int return_code, String return_message, String image_path) {
		JSONObject json = new JSONObject();
		try {
			json.put("return_code", return_code);
			json.put("return_message", return_message);
			json.put("callback_number", callbackNumber);
			json.put("context", new JSONObject().put("image_path", image_path));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage("BHNativeCallbackDispatcher", "Receive_openGalleryResult", json.toString());
		// Finishing here closes the overlay after every reply, success or not.
		finish();
	}
}
