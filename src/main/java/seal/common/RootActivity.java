/*
 * Base activity for the seal screens. onCreate registers the activity with BaseApplication and
 * caches its resources. The class then offers navigation to the BLE, NFC, seal display and error
 * screens, one lazily built loading dialog shared by showProgressDlg and hideProcessDlg, and an
 * exit confirmation. processMsg maps message codes to dialog text or hides the dialog. Subclasses
 * must call super.onCreate before they use res or these helpers.
 */
package seal.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.selravel.defines.SealInfo;
import com.selravel.util.LogUtil;

import seal.nfc.R;
import seal.ui.CommonError;
import seal.ui.ReadWithBle;
import seal.ui.ReadWithNFC;
import seal.ui.SealShow;
import seal.util.MyLoadingDlg;
import seal.util.MyPromptDlg;

/**
 * 根Activity.
 */
public abstract class RootActivity extends Activity {
    protected static final String TAG = RootActivity.class.getName();

    //资源文件引用
    protected Resources res = null;
    //进度弹出框
    private MyLoadingDlg processingDlg = null;

    /**
     * 蓝牙功能准备.
     *
     * @return 0：蓝牙准备就绪；
     * 1-准备中；
     * -1：失败；
     */
    protected int checkBle() {
        // Returns 0 when Bluetooth is already on and 1 when enable() accepted the request; the
        // adapter turns on asynchronously, so it may not be ready yet. It returns -1, with a
        // toast, when there is no adapter or enabling is refused.
        int rst = -1;
        // 获取蓝牙功能
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (null == ba) {
            showToast("蓝牙模块不可用");
        } else {
            if (ba.isEnabled()) {
                rst = 0;

            } else {
                if (ba.enable()) {
                    rst = 1;
                } else {
                    showToast("蓝牙模块开启失败");
                }
            }
        }

        return rst;
    }

    /**
     * 打开蓝牙方式读取页面.
     */
    protected void go2ReadWithBle() {
        // Opens the Bluetooth reading screen on top of this one, without finishing it.
        startActivity(new Intent(this, ReadWithBle.class));
    }

    /**
     * 打开NFC方式读取页面.
     */
    protected void go2ReadWithNFC() {
        startActivity(new Intent(this, ReadWithNFC.class));
    }

    /**
     * 跳转到印章显示页面.
     *
     * @param sealImgData: 数字印章图像数据
     * @param sealInfo:    数字印章基本信息
     */
    protected void go2SealShow(final byte[] sealImgData, final SealInfo sealInfo) {
        // SealShow reads the info and the image from a bundle nested under
        // EXTRA_BUNDLE_BASE_INFO.
        Intent intent = new Intent(this, SealShow.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(SealShow.EXTRA_BASE_INFO, sealInfo);
        bundle.putByteArray(SealShow.EXTRA_IMG, sealImgData);
        intent.putExtra(SealShow.EXTRA_BUNDLE_BASE_INFO, bundle);

        startActivity(intent);
    }

    protected void go2wrong(final String tip) {
        // Opens the generic error screen with the "failed" string as its title and tip as its
        // message.
        Intent intent = new Intent(this, CommonError.class);
        intent.putExtra(CommonError.EXTRA_DATA_TITLE,
                res.getString(R.string.failed));
        intent.putExtra(CommonError.EXTRA_DATA_TIP, tip);
        startActivity(intent);
    }

    /**
     * 取消进度条提示对话框显示.
     */
    protected void hideProcessDlg() {
        if (isFinishing()) {
            LogUtil.log(1, TAG, "hideProcessDlg - me has been finish!");
        } else {
            // The dialog is only torn down while it is showing; afterwards the field is null, so
            // the next showProgressDlg builds a fresh dialog.
            if (null != processingDlg) {
                if (processingDlg.isShowing()) {
                    processingDlg.hide();
                    processingDlg.stopAnim();
                    processingDlg.dismiss();
                    processingDlg = null;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // hideProcessDlg does nothing while finishing, so a showing dialog is dismissed here.
        if (null != processingDlg && processingDlg.isShowing()) {
            processingDlg.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BaseApplication) getApplication()).addActivity(this);

        // res is assigned after registration; showProgressDlg(int), go2wrong and
        // NaviActivity.initTitleBar(int) all depend on it.
        res = getResources();

    }

    /**
     * 最基本的针对印章处理框架的消息过滤.
     *
     * @param msg: 消息对象
     */
    protected void processMsg(final Message msg) {
        // Codes 2 to 7 show or update the single loading dialog, each with its own string
        // resource; codes 8 to 11 hide it; all other codes are ignored.
        switch (msg.what) {
            case 2:
                showProgressDlg(R.string.selNation);
                break;

            case 3:
                showProgressDlg(R.string.getCardInfo);
                break;

            case 4:
                showProgressDlg(R.string.connect);
                break;

            case 5:
                showProgressDlg(R.string.verify);
                break;

            case 6:
                showProgressDlg(R.string.getToken2);
                break;

            case 7:
                showProgressDlg(R.string.getSealPlainInfo);
                break;

            case 255:
                // Code 255 needs a view with id ok in the current layout; that view is re-enabled
                // before the dialog is hidden.
                findViewById(R.id.ok).setEnabled(true);
                // fall through: also hide the progress dialog
            case 8:
            case 9:
            case 10:
            case 11:
                hideProcessDlg();
                break;

            default:
                break;
        }

    }

    /**
     * 显示退出对话框.
     *
     * @param cxt: 上下文
     */
    protected void showExitDlg(final Context cxt) {
        // Two-button prompt: cancel only dismisses it, while the exit button dismisses it and then
        // calls BaseApplication.exit, which finishes every tracked activity and kills the process.
        MyPromptDlg.Builder builder = new MyPromptDlg.Builder(cxt);
        builder.setMessage(R.string.exit_alert_message);
        builder.setTitle(R.string.exit_alert_title);
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(R.string.common_exit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        ((BaseApplication) getApplication()).exit();
                    }
                });
        MyPromptDlg confirmExitDialog = builder.create();
        confirmExitDialog.show();
    }

    /**
     * 显示弹出进度框.
     */
    protected void showProgressDlg() {
        showProgressDlg(R.string.common_dealing_request);
    }

    /**
     * 显示进度条提示对话框.
     *
     * @param resId: 资源文件id
     */
    protected void showProgressDlg(final int resId) {
        showProgressDlg(res.getString(resId));
    }

    /**
     * 显示进度条提示对话框.
     *
     * @param msg: 提示的消息文本
     */
    protected void showProgressDlg(final String msg) {
        // Skipped while finishing, so no window is shown for an activity that is going away.
        if (isFinishing()) {
            LogUtil.log(1, TAG, "showProgressDlg - me has been finish!");
        } else {
            if (null == processingDlg) {
                // Built once and reused: the back key and outside touches cannot cancel it, and
                // its animation starts when it is created.
                processingDlg = new MyLoadingDlg.Builder(this)
                        .create();
                processingDlg.setCancelable(false);
                processingDlg.setCanceledOnTouchOutside(false);
                processingDlg.startAnim();
            }

            if (!processingDlg.isShowing()) {
                processingDlg.show();
            }
            // The text is set on every call, so later steps reuse the open dialog and only change
            // its message.
            processingDlg.setMyText(msg);
        }
    }

    protected void showToast(final String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

}
