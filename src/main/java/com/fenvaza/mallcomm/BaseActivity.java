/*
 * Base activity for the app's screens, holding shared helpers: a single progress dialog, image,
 * file and QR pickers, a keep-screen-on switch, and scheduled tasks checked on resume. Each picker
 * call stores a new helper in a field. Later activity and permission results are forwarded to
 * whatever helper that field then holds, so starting a new pick replaces the previous one. Every
 * show method dismisses the old dialog first, so progressDialog is the only dialog reference kept.
 */
package com.fenvaza.mallcomm;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvaza.mallcomm.Firebase.MyFirebaseMessagingService;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.ContentPicker;
import com.fenvaza.mallcomm.Helpers.ImageCapture;
import com.fenvaza.mallcomm.QrReader.ScanningActivity;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.permissions.PermissionRequests;
import com.fenvaza.mallcomm.result.ApiResult;
import com.fenvaza.mallcomm.tasks.TaskScheduler;

public class BaseActivity extends AppCompatActivity {

    /**
     * Used in onActivityResult to pick the scan result out from other results.
     */
    private static final int SCAN_REQUEST_CODE = 10001;

    /**
     * Set by startQrScan and passed to ScanningActivity.handleResult when the scan result arrives.
     */
    private ScanningActivity.QrScanCallback qrScanCallback;
    /**
     * Shared by all four image and file methods, and each one replaces it. Only the latest request
     * gets activity and permission results.
     */
    private ImageCapture imageChooser;
    private ContentPicker filePicker;

	private ProgressDialog progressDialog;

	/**
	 * Reads the window flag itself, so it reflects setKeepScreenOn and any other code that changed
	 * FLAG_KEEP_SCREEN_ON.
	 */
	public boolean isKeepScreenOn() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		return (params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

    public void captureCompressedImage(Bitmap.CompressFormat format, int quality, int maxSize, ImageCapture.ImageCaptureListener listener) {
        imageChooser = new ImageCapture(format, quality, maxSize);
        imageChooser.capture(this, listener);
    }
    public void pickCompressedImage(Bitmap.CompressFormat format, int quality, int maxSize, ImageCapture.ImageCaptureListener listener) {
        imageChooser = new ImageCapture(format, quality, maxSize);
        imageChooser.pick(this, listener);
    }

    public void processCompressedImage(Bitmap.CompressFormat format, int quality, int maxSize, ImageCapture.ImageCaptureListener listener) {
        imageChooser = new ImageCapture(format, quality, maxSize);
        imageChooser.process(this, listener);
    }

    public void chooseFileUpload (ValueCallback<Uri> uploadFileCallback) {
        // Unlike the three methods above, ImageCapture is built from the upload callback alone,
        // with no format, quality or size.
        imageChooser = new ImageCapture(uploadFileCallback);
        imageChooser.chooseFile(this);
    }

	public void pickFiles(String[] allowedTypes, ContentPicker.PickCallback callback) {
		filePicker = new ContentPicker(allowedTypes);
		filePicker.pick(this, callback);
	}

	public void startQrScan(ScanningActivity.QrScanCallback callback) {
		qrScanCallback = callback;
		ScanningActivity.startForResult(this, SCAN_REQUEST_CODE);
	}

	public void updateProgressMessage(String message) {
		// Does nothing when no dialog is showing, so it can be called after the dialog is gone.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setMessage(message);
		}
	}

    public boolean runTaskIfDue(TaskScheduler.TaskType taskType) {
        return TaskScheduler.runIfDue(taskType, this);
    }

    public void setKeepScreenOn(boolean status) {
        if (status) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Subclasses return true for the task types that should run on resume.
     */
    public boolean shouldRunOnResume(TaskScheduler.TaskType taskType) { return false; }

	public void showProgressDialog() {
		// Dismissing first keeps one dialog reference. The isFinishing check then stops a dialog
		// from being shown on a closing activity.
		dismissProgressDialog();

		if (isFinishing()) {
			return;
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public void showCancelableProgressDialog(DialogInterface.OnCancelListener onCancelListener) {
		dismissProgressDialog();

		if (isFinishing()) {
			return;
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.please_wait));
		// Back can cancel the dialog and a touch outside cannot. Cancelling calls
		// onCancelListener.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(onCancelListener);
		progressDialog.show();
	}

	public void showFetchingDialog(String title) {
		dismissProgressDialog();

		if (isFinishing()) {
			return;
		}

		// With no title the message is the generic fetching text. Otherwise it is
		// fetching_data_for, a space, and the title.
		if (title == null || title.length() == 0) {
			progressDialog = ProgressDialog.show(this, MallcommApplication.getStringResource(R.string.please_wait), MallcommApplication.getStringResource(R.string.fetching_data));

		} else {
			progressDialog = ProgressDialog.show(this, MallcommApplication.getStringResource(R.string.please_wait), MallcommApplication.getStringResource(R.string.fetching_data_for) + " " + title);

		}
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public void showFetchingDialogWithListener(String title, DialogInterface.OnCancelListener onCancelListener) {
		dismissProgressDialog();

		if (isFinishing()) {
			return;
		}

		if (title == null || title.length() == 0) {
			progressDialog = ProgressDialog.show(this, MallcommApplication.getStringResource(R.string.please_wait), MallcommApplication.getStringResource(R.string.fetching_data));
		} else {
			// Unlike showFetchingDialog, a non-empty title replaces the message outright, with no
			// fetching_data_for prefix.
			progressDialog = ProgressDialog.show(this, MallcommApplication.getStringResource(R.string.please_wait), title);
		}

		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(onCancelListener);
		progressDialog.show();
	}

	/**
	 * A request run behind the progress dialog; its result reaches onResult unless the activity
	 * is finishing by then.
	 */
	public abstract class ProgressTask extends AsyncTask<Void, Void, ApiResult> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			dismissProgressDialog();
			// The dialog is dismissed in every case. onResult is skipped while finishing, so
			// subclasses don't have to check the activity state before touching views.
			if (!isFinishing()) {
				onResult(result);
			}
		}

		protected abstract void onResult(ApiResult result);
	}

	public void dismissProgressDialog() {
		// Once destroyed, this returns early. The dialog is left alone and the reference is kept.
		if (isDestroyed()) {
			return;
		}
		// The reference is cleared only when the dialog was showing. A dialog that is not showing
		// keeps its reference until the next show method replaces it.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public AssetManager getAssets()
	{
		// Only API levels from LOLLIPOP up to, but not including, LOLLIPOP_MR1 take assets from
		// getResources(). Every other level uses the inherited getAssets().
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
				&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			return this.getResources().getAssets();
		} else {
			return super.getAssets();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

        // Only the scan result is filtered by request code here. The image and file helpers
        // receive every result, and any filtering happens inside them.
        if (requestCode == SCAN_REQUEST_CODE) {
            ScanningActivity.handleResult(resultCode, intent, qrScanCallback);
        }
        if (imageChooser != null) {
        	imageChooser.onActivityResult(this, requestCode, resultCode, intent);
        }
		if (filePicker != null) {
			filePicker.onActivityResult(this, requestCode, resultCode, intent);
		}

	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Hides the keyboard and then falls through to super, so the default home handling
				// still runs.
				AppHelper.hideKeyboard(this);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (imageChooser != null) {
            imageChooser.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
        // PermissionRequests hears of every result, whether or not an image helper exists.
        PermissionRequests.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        TaskScheduler.log("onResume, time_now:" + System.currentTimeMillis());

        // The messaging service is told of each resume before any scheduled task is checked.
        MyFirebaseMessagingService.onActivityResumed(this);

        // Every TaskType is checked on each resume. The base shouldRunOnResume returns false,
        // so nothing runs unless a subclass overrides it.
        for (TaskScheduler.TaskType task : TaskScheduler.TaskType.values()) {
            if (shouldRunOnResume(task)) {
                runTaskIfDue(task);
            }
        }
    }
}
