/*
 * Downloads an APK from a URL passed in by the JavaScript caller, opens the system installer on
 * it, and then closes the activity. execute first checks the two storage permissions. If both are
 * granted it calls run at once; otherwise it stores the pending call and requests them, and
 * onRequestPermissionResult resumes the call. run schedules doNewVersionUpdate on the UI thread,
 * which shows a spinner while a background thread copies the URL into the external cache file.
 * After the copy, down posts to handler, which closes the spinner, calls update and finishes the
 * activity.
 */
package cn.com.meldanix.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：
 *
 * 参数：
 * url
 */
public class Update extends CordovaPlugin{

    /**
     * Each call checks both permissions, and any missing ones are requested together in one
     * prompt.
     */
    private static final String[] PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    private static int READWRITE_REQ_CODE = 0;

    /**
     * These hold the pending call while the permission prompt is open; a later call made before
     * the result arrives replaces them.
     */
    private CallbackContext _callback = null;
    private String _action = null;
    private JSONArray _args = null;
    CordovaPlugin plugin = this;

    /**
     * Created in doNewVersionUpdate, then cancelled by the download thread on failure or by
     * handler on success.
     */
    ProgressDialog pd = null;

    /**
     * downFile writes this file name in the external cache dir and update reads it back, so both
     * rely on the same name.
     */
    String UPDATE_SERVERAPK = "inbao.apk";
    //下载
    Handler handler = new Handler() {
        // Runs only after the file has been fully copied; it closes the spinner, starts the
        // installer and then finishes the activity to force the upgrade.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            pd.cancel();
            update();
            //强制升级
            plugin.cordova.getActivity().finish();
        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }


    @Override
    public void onDestroy(){
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException{
        boolean ret = false;
        if(args.length()> 0 ){
            // Throws if the first argument is not a JSON object; the catch below turns that into
            // an "error" callback before any prompt.
            args.getJSONObject(0);
            try{
                List<String> reqPermissions = new ArrayList<String>();
                for (int i = 0; i < PERMISSIONS.length; i++) {
                    if (!cordova.hasPermission(PERMISSIONS[i])) {
                        reqPermissions.add(PERMISSIONS[i]);
                    }
                }
                // If both permissions are already granted, the list is empty and run is called
                // now; if one is missing, the reply comes later from onRequestPermissionResult.
                if (reqPermissions.size() == 0) {
                    callbackContext.success(run(action, args));
                    ret = true;
                } else {
                    this._callback = callbackContext;
                    this._action = action;
                    this._args = args;
                    cordova.requestPermissions(this, READWRITE_REQ_CODE, reqPermissions.toArray(new String[0]));
                    ret = true;
                }
            }catch (Exception ex){
                ex.printStackTrace();
                callbackContext.error("error");
            }
        }else{
            callbackContext.error("参数格式不正确。");
        }
        return ret;
    }

    private String run(String action, JSONArray args) throws JSONException {
        JSONObject jo = args.getJSONObject(0);
        final String url=jo.getString("url");
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                doNewVersionUpdate(url);
            }
        });
        // Success carries an empty JSON object and is sent as soon as the download is scheduled,
        // not when it finishes.
        return new JSONObject().toString();
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Copies and then clears the stored call, so a second result finds callback null and
        // reports nothing.
        final CallbackContext callback = this._callback;
        final String action = this._action;
        final JSONArray args = this._args;
        this._callback = null;
        this._action = null;
        this._args = null;
        // A single denied entry fails the whole call, so the download starts only when every
        // requested permission was granted.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                if (callback != null) {
                    callback.error("PERMISSION_DENIED");
                }
                return;
            }
        }
        if (callback != null) {
            callback.success(run(action, args));
        }

    }


    private void doNewVersionUpdate(String url) {

        Context context = cordova.getContext();
        pd = new ProgressDialog(context);
        pd.setTitle("正在下载");
        pd.setMessage("请稍等。。。");
        pd.setCanceledOnTouchOutside(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        downFile(url);

    }

    private void downFile(final String url) {
        pd.show();
        new Thread() {

            public void run() {
                try {
                    URL httpurl = new URL(url);
                    // Each download overwrites any earlier file with the same name.
                    File f = new File(plugin.cordova.getContext().getExternalCacheDir(), UPDATE_SERVERAPK);
                    FileUtils.copyURLToFile(httpurl, f);
                    down();
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure only the spinner is closed; the caller, already told success,
                    // gets no further callback.
                    pd.cancel();
                }
            }
        }.start();

    }

    private void down() {
        new Thread() {
            @Override
            public void run() {
                // 把文件安装到桌面
                Message message = handler.obtainMessage();
                // The message carries no data; its arrival alone tells handler the file is ready.
                handler.sendMessage(message);
            }
        }.start();
    }

    private void update() {
        File apkFile = new File(plugin.cordova.getContext().getExternalCacheDir(), UPDATE_SERVERAPK);
        Context context = plugin.cordova.getContext();

        Intent i;
        //兼容Android 7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致,参数3 共享的文件
            Uri apkUri = FileProvider.getUriForFile(context, "cn.com.meldanix.update.GenericFileProvider", apkFile);
            //设置结果，并进行传送
            i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            i.setData(apkUri);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(i);
        } else {
            i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setDataAndType(Uri.parse("file://" + apkFile.toString()),
                    "application/vnd.android.package-archive");
            context.startActivity(i);
        }
    }

}
