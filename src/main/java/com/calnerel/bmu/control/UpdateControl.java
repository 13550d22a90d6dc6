/*
 * Checks a server for the newest app or device-firmware version and, when one applies, asks the
 * user in a dialog and then downloads or opens it. The isDevice flag set at construction picks
 * which half of the VersionModel is used. checkUpdates fetches and parses the reply and passes it
 * to doAppUpdates or doDeviceUpdates, whose confirm button calls download. download then installs
 * the APK, or for firmware passes the saved file path to the DownCallBack, which must be set
 * before the download finishes.
 */
package com.calnerel.bmu.control;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.calnerel.bmu.R;
import com.calnerel.bmu.model.BaseRespondModel;
import com.calnerel.bmu.model.VersionModel;
import com.calnerel.bmu.utils.AppUtils;
import com.calnerel.bmu.utils.Constant;
import com.calnerel.bmu.utils.ErrorCodes;
import com.calnerel.bmu.utils.FileUtils;
import com.calnerel.bmu.utils.LogUtils;
import com.calnerel.bmu.utils.StringUtils;
import com.calnerel.bmu.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.maning.updatelibrary.InstallUtils;

import java.io.File;
import java.lang.reflect.Type;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class UpdateControl {
    private Context mContext;
    /**
     * Fixed in the constructor; it decides both which version fields are compared and what happens
     * to a finished download.
     */
    private boolean isDevice;
    private ProgressDialog mProgressDialog;
    private DownCallBack mDownCallBack;

    public UpdateControl(Context context, boolean isDevice) {
        this.mContext = context;
        this.isDevice = isDevice;
    }

    public void checkAppUpdates() {
        // 0 only satisfies the checkUpdates signature; with isDevice false the value is never
        // read.
        checkUpdates(0);
    }

    public void checkDeviceUpdates(int deviceVersionCode) {
        checkUpdates(deviceVersionCode);
    }

    /**
     * Returns this so the call can be chained with checkDeviceUpdates; without a callback a
     * downloaded firmware file is saved but nothing further happens.
     */
    public UpdateControl setDownCallBack(DownCallBack downCallBack) {
        mDownCallBack = downCallBack;
        return this;
    }

    /**
     * 检测更新版本
     */
    private void checkUpdates(final int deviceVersionCode) {
        RequestParams params = new RequestParams(Constant.URL_NEWEST_VERSION);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String versionStr) {
                LogUtils.d("versionStr is: " + versionStr);
                if (StringUtils.isNotEmpty(versionStr)) {
                    try {
                        // A TypeToken is needed because the generic argument would otherwise be
                        // erased, and Gson could not build the data field as a VersionModel.
                        Type type = new TypeToken<BaseRespondModel<VersionModel>>(){}.getType();
                        BaseRespondModel<VersionModel> mVersionModelResponse = new Gson().fromJson(versionStr, type);
                        // Only a reply with code equal to ErrorCodes.SUCCESS and non-null data
                        // leads to a prompt; any other reply, and parse exceptions caught below,
                        // end the check silently.
                        if (mVersionModelResponse != null
                                && mVersionModelResponse.code == ErrorCodes.SUCCESS
                                && mVersionModelResponse.data != null) {

                            if (isDevice) {
                                doDeviceUpdates(mVersionModelResponse.data, deviceVersionCode);
                            } else {
                                doAppUpdates(mVersionModelResponse.data);
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(e);
                    }
                }
            }

            // Network failures are ignored, so the user sees nothing when the server cannot be
            // reached.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 检查App更新版本
     *
     * @param version
     */
    private void doAppUpdates(final VersionModel version) {
        // Only a strictly newer server code prompts: local 5 against server 6 shows the dialog,
        // while 6 against 6 does nothing.
        if (AppUtils.getVersionCode() < version.aVersionCode) {//当前为有新版本
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.app_have_new_version);
            builder.setMessage(version.aVersionDesc);

            // With a forced update only the confirm button is added, so the dialog offers no
            // cancel button.
            if (VersionModel.FORCE_UPDATE_YES != version.aForceUpdate) {
                builder.setNegativeButton(R.string.cancel, null);
            }

            builder.setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // UPDATE_TYPE_DOWN downloads in-app; any other value passes the URL to
                            // AppUtils.openUrl.
                            if (VersionModel.UPDATE_TYPE_DOWN == version.aUpdateType) {
                                download(version.aDownurls);
                            } else {
                                AppUtils.openUrl(mContext, version.aDownurls);
                            }
                        }
                    });

            builder.show();
        }
    }

    /**
     * 检查设备版本更新
     *
     * @param version
     * @param currentVersionCode
     */
    private void doDeviceUpdates(final VersionModel version, int currentVersionCode) {
        // Any difference prompts, in either direction: device 102 against server 103 prompts, and
        // so does 104 against 103.
        if (currentVersionCode != version.deviceVersionCode) {//当前为有新版本
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.device_have_new_version);
            builder.setMessage(version.deviceVersionDesc + "\n\n" + mContext.getString(R.string.firmware_upgrade_desc));

            if (VersionModel.FORCE_UPDATE_YES != version.deviceForceUpdate) {
                builder.setNegativeButton(R.string.cancel, null);
            }

            builder.setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (VersionModel.UPDATE_TYPE_DOWN == version.deviceUpdateType) {
                                download(version.deviceDownurls);
                            } else {
                                AppUtils.openUrl(mContext, version.deviceDownurls);
                            }
                        }
                    });

            builder.show();
        }
    }

    /**
     * 下载App或者设备的Rom
     */
    private void download(String url) {
        // Created once and kept in a field, so repeated downloads reuse the same dialog.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        mProgressDialog.setMessage(mContext.getString(R.string.downloading_new_version));
        // Not cancelable, so the user cannot dismiss it while the download runs; every callback
        // below dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // The file name is taken from the URL and placed under the ROM directory, and delAllFile
        // is called on that path before the request is made.
        String savePath = AppUtils.getRomPath() + FileUtils.getFileNameByUrl(url);
        FileUtils.delAllFile(savePath);

        RequestParams requestParams = new RequestParams(url);
        requestParams.setSaveFilePath(savePath);
        x.http().get(requestParams, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File file) {
                mProgressDialog.dismiss();
                LogUtils.i("download Success ! length is: " + file.length() + " ; Path is: " + file.getPath());

                // Firmware is not installed here: its path goes to the DownCallBack, which drives
                // the BLE upgrade, while an app package goes straight to InstallUtils.
                if (isDevice) {
                    if (mDownCallBack != null) {
                        mDownCallBack.onDeviceDownloadSuccess(file.getPath());
                    }
                } else {
                    LogUtils.i(mContext.getString(R.string.download_install_new_version));
                    ToastUtils.showLong(R.string.download_install_new_version);
                    InstallUtils.installAPK(mContext, file.getPath(), null);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                mProgressDialog.dismiss();
                ToastUtils.showLong(R.string.download_failed);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                mProgressDialog.dismiss();
            }

            @Override
            public void onFinished() {
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * Called only for device downloads, on success, with the path of the saved file.
     */
    public interface DownCallBack {
        void onDeviceDownloadSuccess(String path);
    }
}
