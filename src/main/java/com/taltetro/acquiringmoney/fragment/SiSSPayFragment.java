/*
 * Collects one payment of a fixed amount, either by showing a QR code for the customer to scan or
 * by scanning the customer's payment code with the camera. Both paths build a SiSSPayRequestParam
 * through SiSSPayViewModel and send it. After a QR code is created, or when a scanned-code
 * transaction is neither successful nor failed, the same request's state is polled on a
 * java.util.Timer until it settles. mRequestParam, mProgress and mSissPayWay are shared by the
 * request callbacks, the polling task and the printing step. onPause stops polling and the camera
 * and records whether polling was running, so onResume can restart it.
 */
package com.taltetro.acquiringmoney.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.SiSSPayViewModel;
import com.taltetro.acquiringmoney.SystemSettingUtils;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.model.SiSSPayRequestParam;
import com.taltetro.acquiringmoney.model.SiSSPayResponse;
import com.taltetro.printer.BluetoothPrinter;
import com.taltetro.printer.BluetoothPrinterUtils;
import com.taltetro.scanner.ZXingScannerView;
import com.taltetro.utils.FileUtils;
import com.taltetro.utils.MatrixToImageWriter;
import com.taltetro.utils.NumberUtil;
import com.taltetro.utils.SoundPoolPlayer;
import com.taltetro.utils.SweetProgressDialog;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ZXingScannerView.ResultHandler so the scanner created in setupScanView hands each
 * decoded code to handleResult.
 */
public class SiSSPayFragment extends Fragment implements ZXingScannerView.ResultHandler {

    /**
     * mToken holds the scanned payment code and is reset to empty on the QR path; mSissPayWay
     * starts as the caller's value and is later overwritten by the scan prefix and by the server's
     * pay_way.
     */
    String mFlowNo, mJsonStringOfItemDetails, mSissPayWay, mToken = "";
    double mPayAmount;
    CompleteBlock mCompleteBlock;

    Activity mActivity;
    Handler mHandler;
    /**
     * Latest request sent; polling and onResume reuse it, so it must be set before queryTransState
     * runs.
     */
    SiSSPayRequestParam mRequestParam;
    /**
     * Each request replaces this dialog, and the response or polling callbacks dismiss it.
     */
    SweetAlertDialog mProgress;

    @BindView(R.id.theTextViewShouldPayAmount)
    TextView theTextViewShouldPayAmount;
    @BindView(R.id.theMessageTextView)
    TextView theMessageTextView;
    @BindView(R.id.theQRCodeImageView)
    ImageView theQRCodeImageView;
    @BindView(R.id.theScanFrameLayout)
    FrameLayout theScanFrameLayout;
    @BindView(R.id.theScanButton)
    Button theScanButton;
    Unbinder unbinder;

    SoundPoolPlayer mMusicPlayer;
    /**
     * Non-null only while a polling task is scheduled; onPause reads this to decide whether
     * polling must restart.
     */
    TimerTask queryTask;

    /**
     * True while a state query is outstanding. It is read on the Timer thread and cleared in the
     * response callback, so both accessors lock the fragment.
     */
    private boolean inQuery = false;

    public boolean isInQuery() {
        synchronized (this) {
            return inQuery;
        }
    }

    public void setInQuery(boolean inQuery) {
        synchronized (this) {
            this.inQuery = inQuery;
        }
    }

    /**
     * Marks polling that must start on the next onResume: set by onPause when a task was
     * scheduled, or by a response that arrives while the fragment is not resumed.
     */
    private boolean inQueryQueue = false;

    public SiSSPayFragment() {
    }

    /**
     * The values go into the arguments Bundle rather than fields so the fragment framework keeps
     * them across recreation. That is also why CompleteBlock must be Parcelable.
     */
    public static SiSSPayFragment newInstance(String flowNo, double payAmount, String sissPayWay, String jsonStringOfItemDetails, CompleteBlock completeBlock) {
        Bundle args = new Bundle();
        args.putString("mFlowNo", flowNo);
        args.putDouble("mPayAmount", payAmount);
        args.putString("mSissPayWay", sissPayWay);
        args.putString("mJsonStringOfItemDetails", jsonStringOfItemDetails);
        args.putParcelable("mCompleteBlock", completeBlock);
        SiSSPayFragment fragment = new SiSSPayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_si_sspay, container, false);
        unbinder = ButterKnife.bind(this, view);

        // Arguments are read on every view creation, so a recreated view reloads the same order
        // data.
        Bundle args = getArguments();
        if (args != null) {
            mFlowNo = args.getString("mFlowNo");
            mPayAmount = args.getDouble("mPayAmount");
            mSissPayWay = args.getString("mSissPayWay");
            mJsonStringOfItemDetails = args.getString("mJsonStringOfItemDetails");
            mCompleteBlock = args.getParcelable("mCompleteBlock");
        }
        mActivity = getActivity();
        mHandler = new Handler();
        mMusicPlayer = new SoundPoolPlayer(mActivity);
        theTextViewShouldPayAmount.setText(String.format("￥%s", NumberUtil.stringFromDouble(mPayAmount)));

        return view;
    }

    /**
     * Polling restarts only when a request exists and onPause or a late response marked polling as
     * pending.
     */
    @Override
    public void onResume() {
        super.onResume();

        // resume polling if it was running when the fragment was paused
        if (mRequestParam != null) {
            if (inQueryQueue) {
                queryTransState();
            }
        }

        if (theScanFrameLayout.getVisibility() == View.VISIBLE) {
            // The camera starts after a 500 ms delay, not directly in onResume, and only if the
            // fragment has not been paused meanwhile.
            new Handler().postDelayed(() -> {
                if (isResumed()) {
                    setupScanView();
                }
            }, 500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Recorded before stopQueryTransState, because that call sets queryTask to null.
        inQueryQueue = (queryTask != null);
        stopQueryTransState();
        stopScanCamera();
    }

    @Override
    public void onDestroyView() {
        // Releases the sound player before the views are unbound; onCreateView creates a new one
        // for the next view.
        if (mMusicPlayer != null) mMusicPlayer.release();
        super.onDestroyView();
        unbinder.unbind();
        // The scanner belongs to this view; a new view gets its own.
        mScannerView = null;
    }

    @OnClick(R.id.theScanButton)
    public void onTheScanButtonClicked() {
        // Switching modes always ends polling of the previous request; the QR path then sends a
        // new request of its own.
        stopQueryTransState();

        if (theQRCodeImageView.getVisibility() == View.VISIBLE) {
            showScanView();
        } else {
            showQRCodeView();
        }
    }

    private void showScanView() {
        // Starts the camera before the frame is shown, so scanning begins as soon as the view
        // switches.
        setupScanView();

        theQRCodeImageView.setVisibility(View.GONE);
        theScanFrameLayout.setVisibility(View.VISIBLE);

        theScanButton.setText("我的二维码");
        theMessageTextView.setText("请扫描客户付款码");
    }

    private void showQRCodeView() {
        // Each switch to QR mode requests a fresh QR code with an empty token. The toggle button
        // is hidden here, so this screen offers no way back to scanning.
        createQRCode();

        theScanFrameLayout.setVisibility(View.GONE);
        theQRCodeImageView.setVisibility(View.VISIBLE);

        theScanButton.setText("扫一扫");
        theScanButton.setVisibility(View.GONE);
        theMessageTextView.setText("请扫描二维码");

        stopScanCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // Stops the camera so no second code is decoded while the transaction is in progress; the
        // failure dialogs restart it.
        mScannerView.stopCamera();
        mScannerView.stopCameraPreview();

        mMusicPlayer.playAlert();
        // The decoded text becomes the auth token for createTrans, whose prefix check picks the
        // payment way.
        mToken = rawResult.getText();
        createTrans();
    }

    ZXingScannerView mScannerView;

    /**
     * Creates the scanner once per view, showing it at 87.5% of the frame in each direction, and
     * attaches it to the frame. Every call restarts the camera and preview, which is why it is
     * reused after failures and on resume.
     */
    final void setupScanView() {
        if (mScannerView == null) {
            mScannerView = new ZXingScannerView(getActivity());
            mScannerView.setDisplayRatio(0.875f, 0.875f);

            theScanFrameLayout.addView(mScannerView);
            mScannerView.setResultHandler(this);
        }

        mScannerView.startCamera();
        mScannerView.resumeCameraPreview(this);
    }

    private void stopScanCamera() {
        // The scanner only exists after scanning has been shown, so pause and the QR switch may
        // find none.
        if (mScannerView != null) {
            mScannerView.stopCameraPreview();
            mScannerView.stopCamera();
        }
    }

    void createQRCode() {
        mToken = "";
        mRequestParam = SiSSPayViewModel.makePayRequestParam(mActivity, mFlowNo, mPayAmount, mSissPayWay, mJsonStringOfItemDetails, mToken);

        mProgress = new SweetProgressDialog().show(mActivity, "请稍候...");

        // The log switch is read from the database on every request, so changing LogEnable to "1"
        // (any case) takes effect on the next call without a restart.
        final String logEnable = DatabaseManager.getSystemParam("LogEnable", "0");
        if (logEnable.equalsIgnoreCase("1")) {
            String logString = "++++CREATE QRCODE\r\nPARAM: " + new Gson().toJson(mRequestParam) + "\r\n";
            FileUtils.writeLogFile(logString);
        }

        SiSSPayViewModel.createQrCode(mHandler, mRequestParam, (resultCode, response, errMessage) -> {
            final String responseLogEnable = DatabaseManager.getSystemParam("LogEnable", "0");
            if (responseLogEnable.equalsIgnoreCase("1")) {
                String responseLogString = "++++CREATE QRCODE RETURN\r\nRESPONSE: " + new Gson().toJson(response) + "\r\n";
                FileUtils.writeLogFile(responseLogString);
            }

            mProgress.dismiss();
            // FAILED shows an error with the server message, or with a hint about the merchant
            // number when that message is empty. Any other result is treated as a created code.
            if (resultCode == SiSSPayViewModel.ResultCode.FAILED) {
                new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("生成二维码失败")
                        .setContentText(TextUtils.isEmpty(errMessage) ? "请检查思迅Pay商户号是否填写正确" : errMessage)
                        .setConfirmText("确定")
                        .show();
            } else {
                // The QR bitmap is encoded as UTF-8 at the image view's current width and height,
                // so it fills the view. An encoding error only prints a stack trace and leaves the
                // image unchanged.
                Hashtable<EncodeHintType, String> hints = new Hashtable<>();
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

                try {
                    BitMatrix bitMatrix = new MultiFormatWriter().encode(response.qr_code,
                            BarcodeFormat.QR_CODE, theQRCodeImageView.getWidth(),
                            theQRCodeImageView.getHeight(), hints);

                    theQRCodeImageView.setImageBitmap(MatrixToImageWriter.toBitmap(bitMatrix));
                } catch (WriterException e) {
                    e.printStackTrace();
                }

                // Paused before the answer came: onResume starts the polling.
                if (isResumed()) {
                    queryTransState();
                } else {
                    inQueryQueue = true;
                }
            }
        });
    }

    void createTrans() {
        // payment codes starting with "1" are treated as WeChat, all others as Alipay
        if (mToken.startsWith("1")) {
            mSissPayWay = "WX";
        } else {
            mSissPayWay = "ALI";
        }
        mRequestParam = SiSSPayViewModel.makePayRequestParam(mActivity, mFlowNo, mPayAmount, mSissPayWay, mJsonStringOfItemDetails, mToken);

        mProgress = new SweetProgressDialog().show(mActivity, "请稍候...");
        // Only this dialog can be dismissed by the user, so a slow trade request does not block
        // the screen.
        mProgress.setCancelable(true);

        final String logEnable = DatabaseManager.getSystemParam("LogEnable", "0");
        if (logEnable.equalsIgnoreCase("1")) {
            String logString = "++++CREATE TRANS\r\nPARAM: " + new Gson().toJson(mRequestParam) + "\r\n";
            FileUtils.writeLogFile(logString);
        }

        SiSSPayViewModel.createTrans(mHandler, mRequestParam, (resultCode, response, errMessage) -> {
            final String responseLogEnable = DatabaseManager.getSystemParam("LogEnable", "0");
            if (responseLogEnable.equalsIgnoreCase("1")) {
                String responseLogString = "++++CREATE TRANS RETURN\r\nRESPONSE: " + new Gson().toJson(response) + "\r\n";
                FileUtils.writeLogFile(responseLogString);
            }

            mProgress.dismiss();
            // FAILED re-enables the camera on confirm so another code can be scanned.
            if (resultCode == SiSSPayViewModel.ResultCode.FAILED) {
                new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("交易失败")
                        .setContentText(errMessage)
                        .setConfirmText("确定")
                        .setConfirmClickListener(sweetAlertDialog -> {
                            sweetAlertDialog.dismiss();
                            setupScanView();
                        })
                        .show();
            } else if (resultCode == SiSSPayViewModel.ResultCode.SUCCESS) {
                mSissPayWay = response.pay_way;
                printer(mRequestParam.out_trade_no);

                new SweetAlertDialog(mActivity, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("交易成功")
                        .setConfirmText("确定")
                        .setConfirmClickListener(dialog -> {
                            dialog.dismissWithAnimation();
                            mCompleteBlock.didPayFinish(mSissPayWay, mPayAmount, response.out_trade_no, response.trade_no, mRequestParam.auth_code, response.trade_time);
                        }).show();
            } else {
                // Any other result means the customer has not paid yet. The new waiting dialog
                // stays until a polled query returns FAILED or SUCCESS.
                mProgress = new SweetProgressDialog().show(mActivity, "等待用户支付...");
                if (isResumed()) {
                    queryTransState();
                } else {
                    inQueryQueue = true;
                }
            }
        });
    }

    /**
     * Reset to null by stopQueryTransState. A cancelled java.util.Timer cannot schedule further
     * tasks, so queryTransState creates a new one.
     */
    Timer timer = new Timer();

    // polls the transaction state every 5 seconds until it succeeds or fails
    void queryTransState() {
        if (timer == null) {
            timer = new Timer();
        }

        // Cancels any earlier task so one call leaves one polling task on this timer.
        if (queryTask != null) {
            queryTask.cancel();
            queryTask = null;
        }
        queryTask = new TimerTask() {
            @Override
            public void run() {
                // Skips a tick while the previous query is unanswered, so a slow server does not
                // pile up overlapping requests.
                if (isInQuery()) {
                    return;
                }
                setInQuery(true);

                final String logEnable = DatabaseManager.getSystemParam("LogEnable", "0");
                if (logEnable.equalsIgnoreCase("1")) {
                    String logString = "++++QUERY TRANS STATE\r\nPARAM: " + new Gson().toJson(mRequestParam) + "\r\n";
                    FileUtils.writeLogFile(logString);
                }

                SiSSPayViewModel.queryTransState(mHandler, mRequestParam, (resultCode, response, errMessage) -> {
                    final String responseLogEnable = DatabaseManager.getSystemParam("LogEnable", "0");
                    if (responseLogEnable.equalsIgnoreCase("1")) {
                        String responseLogString = "++++QUERY TRANS STATE RETURN\r\nRESPONSE: " + new Gson().toJson(response) + "\r\n";
                        FileUtils.writeLogFile(responseLogString);
                    }

                    // FAILED and SUCCESS both end polling and dismiss the waiting dialog.
                    if (resultCode == SiSSPayViewModel.ResultCode.FAILED) {
                        stopQueryTransState();
                        mProgress.dismiss();

                        new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("交易失败")
                                .setContentText(errMessage)
                                .setConfirmText("确定")
                                .setConfirmClickListener(sweetAlertDialog -> {
                                    sweetAlertDialog.dismiss();
                                    // handleResult stopped the scanner; it starts again if scanning is shown.
                                    if (theScanFrameLayout.getVisibility() == View.VISIBLE) {
                                        setupScanView();
                                    }
                                })
                                .show();
                    } else if (resultCode == SiSSPayViewModel.ResultCode.SUCCESS) {
                        stopQueryTransState();
                        mProgress.dismiss();
                        // Uses the server's pay_way, so the printer picks the right title.
                        mSissPayWay = response.pay_way;
                        printer(mRequestParam.out_trade_no);

                        new SweetAlertDialog(mActivity, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("交易成功")
                                .setConfirmText("确定")
                                .setConfirmClickListener(dialog -> {
                                    dialog.dismissWithAnimation();
                                    mSissPayWay = response.pay_way;
                                    mCompleteBlock.didPayFinish(response.pay_way, mPayAmount, response.out_trade_no, response.trade_no, mRequestParam.auth_code, response.trade_time);
                                }).show();
                    }

                    // Results other than FAILED and SUCCESS fall through to here, leaving the
                    // timer running so the next tick queries again.
                    setInQuery(false);
                });
            }
        };
        // First query after 500 ms, then one every 5000 ms. With a slow server, a tick that finds
        // a query outstanding is skipped.
        timer.schedule(queryTask, 500, 5000);
    }

    /**
     * Safe to call repeatedly: both references become null, so later calls do nothing until
     * queryTransState schedules again.
     */
    void stopQueryTransState() {
        if (queryTask != null) {
            queryTask.cancel();
            queryTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    final void printer(String outTradeNo) {
        // Prints only when the Bluetooth printer type is selected and a printer name is stored.
        // The printer is set up anew on each payment.
        if (SystemSettingUtils.getPrinterType() == SystemSettingUtils.PrinterType.bluetouch
                && !TextUtils.isEmpty(SystemSettingUtils.getBluetouchPrinterName())) {
            BluetoothPrinterUtils.initBluetoothPrinter(mActivity, (result, printer, errMessage) -> {
                if (result) {
                    if (printer != null) {
                        String title;
                        // The title depends on mSissPayWay when the printer callback runs: "ALI"
                        // in any case selects the Alipay title, and every other value the WeChat
                        // title.
                        if (mSissPayWay.equalsIgnoreCase("ALI")) {
                            title = "思迅Pay-支付宝收款";
                        } else {
                            title = "思迅Pay-微信收款";
                        }
                        printer.printBill(mActivity, title, mPayAmount, outTradeNo);
                    }
                }
            });
        }
    }

    /**
     * Caller's hook, invoked once the user confirms the success dialog. The auth code comes from
     * the request, so it is empty for payments made through the QR code.
     */
    public interface CompleteBlock extends Parcelable {
        void didPayFinish(String payWay, double payAmount, String outTradeNo, String tradeNo, String authCode, String tradeTime);
    }
}
