/*
 * Runs a checkout payment screen with two modes. By default a camera scanner reads the customer's
 * payment code and submits it as a barcode payment; a button switches to showing a merchant QR
 * code built from a prepay reply. Both paths fill one shared WxPayInfo through makeModel and post
 * it as JSON via URLSession. On an accepted or pending reply they start a Timer that polls the
 * order-query endpoint with that same model until a final state arrives. A success prints a
 * receipt when a Bluetooth printer is configured and reports through CompleteBlock. Pausing stops
 * polling and the camera, and a null mActivity or null timer tells late callbacks to skip UI work.
 */
package com.taltetro.acquiringmoney.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.SystemSettingUtils;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.model.WxPayInfo;
import com.taltetro.acquiringmoney.model.WxPayReturnInfo;
import com.taltetro.printer.BluetoothPrinterUtils;
import com.taltetro.scanner.ZXingScannerView;
import com.taltetro.utils.DLog;
import com.taltetro.utils.ExtUtils;
import com.taltetro.utils.LibUtil;
import com.taltetro.utils.MatrixToImageWriter;
import com.taltetro.utils.NumberUtil;
import com.taltetro.utils.SoundPoolPlayer;
import com.taltetro.utils.urlsession.URLSession;
import com.taltetro.utils.urlsession.URLSessionResultCode;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ZXingScannerView.ResultHandler so that a decoded customer code arrives in
 * handleResult; the arguments bundle must carry the flow number and amount, since setupData reads
 * them in onCreate without a null check.
 */
public class WxPayFragment extends Fragment implements ZXingScannerView.ResultHandler {

    /**
     * Receives the outcome of a successful payment; it is called only from the confirm button of
     * the success dialog, with authCode set to mToken at that moment, which requestCreateQRCode
     * clears to empty.
     */
    public interface CompleteBlock
    {
        void didPayFinish(double payAmount, String transactionId, String outTradeNo, String authCode);
    }

    /**
     * Bundle keys shared by newInstance and setupData.
     */
    private static final String ARG_PARAM_PAY_AMOUNT = "payAmount";
    private static final String ARG_PARAM_FLOW_NO = "flowNo";

    /**
     * Amount due in whole currency units; makeModel converts it to an integer count of hundredths
     * for total_fee.
     */
    double mPayAmount;
    private String mFlowNo;
    private TextView theTextViewShouldPayAmount;
    private ImageView theQRCodeImageView;
    private FrameLayout theScanFrameLayout;
    private TextView theMessageTextView;
    private Button theScanButton;
    private ZXingScannerView mScannerView;
    CompleteBlock mCompleteBlock;
    /**
     * Holds the most recent progress dialog; createTrans reuses it for the polling stage, and the
     * query callback dismisses it on a final result.
     */
    SweetAlertDialog progressDialog;
    /**
     * Cleared in onDestroyView; network callbacks test it for null to skip UI work after the view
     * is gone.
     */
    Activity mActivity;
    private SoundPoolPlayer mMusicPlayer;
    Handler mHandler;
    /**
     * Request model rebuilt by each makeModel call; the polling task posts this same object, so
     * its out_trade_no is the order that the query looks up.
     */
    WxPayInfo mPayInfo;
    /**
     * Customer payment code from the last scan, or empty in QR mode; makeModel copies it into
     * auth_code, so it must be set before makeModel runs.
     */
    String mToken;
    private String mUrlPay;
    private String mUrlPrePayCreate;
    String mUrlQueryOrder;

    public static final String kSuccess = "SUCCESS";
    /**
     * Maps server err_code values to local explanations that are appended after err_code_des in
     * failure dialogs; filled by initErrMessageMap when the view is created.
     */
    HashMap<String, String> errMessageMap = new HashMap<>();
    /**
     * Set to null by stopQueryTransState and recreated by queryTransState, because a cancelled
     * Timer cannot schedule again; a null timer also marks polling as stopped for replies still
     * pending.
     */
    protected Timer timer = new Timer(); // 定时运行类
    protected TimerTask queryTask; // 查询任务
    /**
     * True while a query request is in flight, so timer ticks that fire before its reply are
     * skipped instead of stacking requests; read and written under the fragment's monitor.
     */
    private boolean inQuery = false;

    public boolean isInQuery() {
        boolean ret;
        synchronized (this) {
            ret = inQuery;
        }
        return ret;
    }

    public void setInQuery(boolean b) {
        synchronized (this) {
            inQuery = b;
        }
    }

    public WxPayFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the flow number and amount as fragment arguments, which Android keeps when it
     * re-creates the fragment, unlike constructor parameters.
     */
    public static WxPayFragment newInstance(String flowNo, double payAmount) {
        WxPayFragment fragment = new WxPayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_FLOW_NO, flowNo);
        args.putDouble(ARG_PARAM_PAY_AMOUNT, payAmount);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCompleteBlock(CompleteBlock completeBlock) {
        this.mCompleteBlock = completeBlock;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views and creates mHandler on the thread running onCreateView; that handler is
        // passed to every URLSession call in this class.
        View view = inflater.inflate(R.layout.fragment_alipay, container, false);
        mActivity = this.getActivity();
        mHandler = new Handler();
        theQRCodeImageView = (ImageView) view.findViewById(R.id.theQRCodeImageView);
        theScanFrameLayout = (FrameLayout) view.findViewById(R.id.theScanFrameLayout);
        theMessageTextView = (TextView) view.findViewById(R.id.theMessageTextView);
        theScanButton = (Button) view.findViewById(R.id.theScanButton);
        theTextViewShouldPayAmount = (TextView) view.findViewById(R.id.theTextViewShouldPayAmount);
        setupControl();
        // setupControl writes the QR-mode prompt, and the lines below then switch the screen to
        // scan mode, so scanning is the initial mode.
        initErrMessageMap();

        theQRCodeImageView.setVisibility(View.GONE);
        theScanFrameLayout.setVisibility(View.VISIBLE);
        theScanButton.setText("我的二维码");
        theMessageTextView.setText("请扫描客户付款码");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning in QR mode requests a fresh QR code, which through makeModel carries a new
        // random out_trade_no suffix; in scan mode the camera start is delayed by 500 ms and
        // skipped if the fragment was paused in the meantime.
        if (theQRCodeImageView.getVisibility() == View.VISIBLE) {
            requestCreateQRCode();
        }
        else {
            new Handler().postDelayed(()->{
                if (isResumed()) {
                    setupScanView();
                }
            }, 500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling and camera both stop on pause; onResume restarts whichever mode is visible.
        stopQueryTransState();
        stopScanCamera();
    }

    @Override
    public void onDestroyView() {
        if (mActivity != null) {
            mActivity = null;
        }
        DLog.e("message", getClass().getSimpleName() + " onDestroyView");
        mScannerView = null; // 新的视图创建自己的扫描视图
        // Releases the sound player created in setupScanView; the next setupScanView creates a new
        // one together with the new scanner view.
        if (mMusicPlayer != null) mMusicPlayer.release();
        super.onDestroyView();
    }

    /**
     * Reads the arguments and fixes the three endpoints: barcode payment, prepay order creation
     * and order query.
     */
    private void setupData() {
        Bundle args = getArguments();
        mFlowNo = args.getString(ARG_PARAM_FLOW_NO);
        mPayAmount = args.getDouble(ARG_PARAM_PAY_AMOUNT);

        mUrlPay = "http://pay.vendor.example:18916/wxpay/micropay";
        mUrlPrePayCreate = "http://pay.vendor.example:18916/wxpay/unifiedorder";
        mUrlQueryOrder = "http://pay.vendor.example:18916/wxpay/orderquery";
    }

    private void setupControl() {
        // 应付金额
        theTextViewShouldPayAmount.setText(String.format("￥%s", NumberUtil.stringFromDouble(mPayAmount)));
        theMessageTextView.setText("请使用微信扫码付款");

        // Toggles the mode; polling for the previous mode's order is stopped first, so a late
        // result for it is not shown in the new mode.
        theScanButton.setOnClickListener((v)-> {
            stopQueryTransState();
            if (theQRCodeImageView.getVisibility() == View.VISIBLE) {
                setupScanView();
                theQRCodeImageView.setVisibility(View.GONE);
                theScanFrameLayout.setVisibility(View.VISIBLE);
                theScanButton.setText("我的二维码");
                theMessageTextView.setText("请扫描客户付款码");
            }
            else {
                requestCreateQRCode();
                theScanFrameLayout.setVisibility(View.GONE);
                theQRCodeImageView.setVisibility(View.VISIBLE);
                theScanButton.setText("扫一扫");
                theMessageTextView.setText("请使用微信扫码付款");
                stopScanCamera();
            }
        });
    }

    /**
     * Creates the scanner view and sound player once per view lifetime and adds the scanner to the
     * frame; every call restarts the camera and preview, which handleResult stops after each
     * decode.
     */
    final void setupScanView() {
        if (mScannerView == null) {
            mScannerView = new ZXingScannerView(getActivity());
            mScannerView.setDisplayRatio(0.875f, 0.875f);
            theScanFrameLayout.addView(mScannerView);
            mScannerView.setResultHandler(this);
            mMusicPlayer = new SoundPoolPlayer(getActivity());
        }
        mScannerView.startCamera();
        mScannerView.resumeCameraPreview(this);
    }

    private void stopScanCamera()
    {
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
    }

    /**
     * Rebuilds the request model from the stored amount, flow number, mToken and system
     * parameters; the sub-merchant id is read from system settings and passed through
     * LibUtil.Decrypt, and body includes the branch name when one is set.
     */
    private void makeModel() {
        mPayInfo = new WxPayInfo();

        mPayInfo.appid = "";
        mPayInfo.sub_appid = "";
        mPayInfo.mch_id = "";
        mPayInfo.sub_mch_id = new LibUtil(mActivity).Decrypt(DatabaseManager.getSystemParam("wxPaySubMchId", ""));
        mPayInfo.device_info = "";
        mPayInfo.sign = "";

        String branchName = DatabaseManager.getSystemParam("branchName", "");

        if (!TextUtils.isEmpty(branchName)) {
            mPayInfo.body = String.format("条码支付-%s", branchName);
        }
        else {
            mPayInfo.body = "条码支付";
        }
        mPayInfo.detail = "";

        mPayInfo.attach = "";

        // 交易单号补足20位
        String outTradeNo = mFlowNo; // 单据号
        // 生成随机增补位
        int len = 20 - outTradeNo.length();
        // Pads to 20 characters with random digits: a flow number of 14 characters gets 6 digits
        // appended. A flow number of 20 or more characters gives len zero or below, so the loop
        // adds nothing and the number is not shortened.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            String rand = String.valueOf(new Random().nextInt(10));
            builder.append(rand);
        }
        outTradeNo += builder.toString();
        mPayInfo.out_trade_no = outTradeNo;
        mPayInfo.nonce_str = ExtUtils.getRandomString(30);
        // Rounds to hundredths rather than truncating: 19.99 * 100 is 1998.9999999999998 in double
        // arithmetic, which Math.round turns into 1999 where a plain cast would give 1998.
        mPayInfo.total_fee = (int) Math.round(mPayAmount * 100);

        mPayInfo.fee_type = "";
        mPayInfo.spbill_create_ip = "";
        mPayInfo.time_start = "";
        mPayInfo.time_expire = "";
        mPayInfo.goods_tag = "";
        mPayInfo.auth_code = mToken;
        mPayInfo.key = "";
        mPayInfo.out_refund_no = "";
        mPayInfo.refund_fee = 0;
        mPayInfo.app_name = "ExamplePay-Android";
        mPayInfo.softdog_id = "00000000";
        mPayInfo.notify_url = "www.vendor.example";
        mPayInfo.sell_way = "A";
        mPayInfo.branch_no = "";
        mPayInfo.wxpay_serverip = "";
        mPayInfo.cus_name = "";
        mPayInfo.flow_no = "";

        String n = "\n";
        // Joins appid, mch_id, sub_mch_id, key, out_trade_no and total_fee with newlines in that
        // fixed order and stores the LibUtil.RsaEncrypt result as request_data, so any change to
        // those fields must happen before this step.
        String reqData =
                mPayInfo.appid + n
                + mPayInfo.mch_id + n
                + mPayInfo.sub_mch_id + n
                + mPayInfo.key + n
                + mPayInfo.out_trade_no + n
                + String.valueOf(mPayInfo.total_fee);

        mPayInfo.request_data = new LibUtil(mActivity).RsaEncrypt(reqData);
    }

    /**
     * Starts QR mode: shows a non-cancelable progress dialog, builds a model without a payment
     * code and posts it to the prepay endpoint. On a fully successful reply code_url is drawn as a
     * QR bitmap at the image view's current size and polling starts; a transport or result failure
     * offers a retry, while a return_code failure only shows an error.
     */
    private void requestCreateQRCode() {
        progressDialog = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText("请稍候");
        progressDialog.setCancelable(false);
        progressDialog.show();

        mToken = ""; // 生成二维码时不使用付款码

        makeModel();
        URLSession.shareInstance().startPostTask(mUrlPrePayCreate, mPayInfo.toJson(), mHandler, (resultCode, responseData, errMessage) -> {
            // A reply that arrives after onDestroyView is dropped entirely, including the dialog
            // dismissal.
            if (mActivity != null) {
                progressDialog.dismiss();

                if (resultCode != URLSessionResultCode.SUCCESS) {
                    showMessageAndRetryPreCreate(errMessage);
                }
                else {
                    String jsonString = responseData.toString();
                    Gson gson = new Gson();
                    WxPayReturnInfo response = gson.fromJson(jsonString, WxPayReturnInfo.class);

                    if (!response.return_code.equalsIgnoreCase("SUCCESS")) {
                        new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("创建交易单失败")
                                .setContentText(response.return_msg)
                                .show();
                    }
                    else if (!response.result_code.equalsIgnoreCase("SUCCESS")) {
                        // err_code_des may be absent from the reply, so null becomes an empty
                        // message.
                        String errMess = response.err_code_des==null ? "" : response.err_code_des;
                        showMessageAndRetryPreCreate(errMess);
                    }
                    else {
                        Hashtable<EncodeHintType, String> hints = new Hashtable<>();
                        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                        BitMatrix bitMatrix = null;
                        try {
                            bitMatrix = new MultiFormatWriter().encode(response.code_url, BarcodeFormat.QR_CODE, theQRCodeImageView.getWidth(), theQRCodeImageView.getHeight(), hints);
                            final Bitmap bitmap = MatrixToImageWriter.toBitmap(bitMatrix);
                            theQRCodeImageView.setImageBitmap(bitmap);
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                        if (isResumed()) { // 暂停后才收到应答时，onResume 会重新生成二维码
                            queryTransState();
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts a barcode payment with the scanned code in mToken. A transport error, a return_code
     * failure, or a result failure other than NOTPAY or USERPAYING shows an error whose confirm
     * button can restart the scanner; success or either pending code moves on to polling.
     */
    private void createTrans() {
        progressDialog = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText("请稍候");
        progressDialog.setContentText("正在创建交易单");
        progressDialog.show();

        makeModel();
        URLSession.shareInstance().startPostTask(mUrlPay, mPayInfo.toJson(), mHandler, (resultCode, responseData, errMessage) -> {
            if (mActivity != null) {
                progressDialog.dismiss();

                if (resultCode != URLSessionResultCode.SUCCESS) {
                    new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("创建交易单失败")
                            .setContentText(errMessage)
                            .setConfirmClickListener(mRescanOnConfirm)
                            .show();
                }
                else {
                    String jsonString = responseData.toString();
                    Gson gson = new Gson();
                    WxPayReturnInfo response = gson.fromJson(jsonString, WxPayReturnInfo.class);

                    if (!response.return_code.equalsIgnoreCase("SUCCESS")) {
                        new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("创建交易单失败")
                                .setContentText(response.return_msg)
                                .setConfirmClickListener(mRescanOnConfirm)
                                .show();
                    }
                    else if (!response.result_code.equalsIgnoreCase("SUCCESS")
                            && (response.err_code == null
                            || !response.err_code.equalsIgnoreCase("NOTPAY") && !response.err_code.equalsIgnoreCase("USERPAYING"))) {
                        // Builds the text from err_code_des plus the local explanation for
                        // err_code; for example an err_code of NOTENOUGH appends its mapped line
                        // after the server's description, while an unmapped or null code adds
                        // nothing.
                        String message = "";
                        if (response.err_code_des != null && response.err_code_des.length() > 0) {
                            message += response.err_code_des;
                        }
                        String errString = errMessageMap.get(response.err_code);
                        if (errString != null && errString.length() > 0) {
                            message += "\n" + errString;
                        }
                        new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("创建交易单失败")
                                .setContentText(message)
                                .setConfirmClickListener(mRescanOnConfirm)
                                .show();
                    }
                    else {
                        // query transaction state
                        progressDialog.setTitleText("请稍候");
                        // The dialog dismissed above is reconfigured and shown again as the
                        // polling indicator, now with a cancel button that stops polling.
                        progressDialog.setContentText("正在查询交易状态");
                        progressDialog.setCancelClickListener((dialog)->{
                            dialog.dismissWithAnimation();
                            stopQueryTransState();
                        });
                        progressDialog.setCancelText("取消");
                        progressDialog.show();

                        queryTransState();
                    }
                }
            }
        });
    }

    /**
     * Ensures a live Timer and replaces any earlier task, then schedules one that first runs after
     * 500 ms and repeats every 3000 ms. Each run posts the current mPayInfo to the query endpoint
     * unless a previous query is still outstanding.
     */
    private void queryTransState() {
        if (this.timer == null) {
            this.timer = new Timer();
        }
        if (queryTask != null) {
            queryTask.cancel();
            queryTask = null;
        }
        queryTask = new TimerTask() {
            @Override
            public void run() {
                // The check and the set are two separate locked calls; ticks come from the Timer's
                // single background thread, and the reply callback clears the flag on each of its
                // normal return paths.
                if (isInQuery()) {
                    return;
                }
                setInQuery(true);
                // 执行查询
                URLSession.shareInstance().startPostTask(mUrlQueryOrder, mPayInfo.toJson(), mHandler, (resultCode, responseData, errMessage) -> {
                    // A transport failure is ignored, and the next tick simply tries again.
                    if (resultCode != URLSessionResultCode.SUCCESS) {
                        setInQuery(false);
                        return;
                    }

                    String jsonString = responseData.toString();
                    Gson gson = new Gson();
                    WxPayReturnInfo response = gson.fromJson(jsonString, WxPayReturnInfo.class);

                    if (!response.return_code.equalsIgnoreCase("SUCCESS")) {
                        if (timer != null && mActivity != null) { // 如果已经停止查询，就不再显示
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // Stopping before the dialog is shown keeps a later tick from
                            // reporting the same failure again.
                            stopQueryTransState();
                            new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("创建交易单失败")
                                    .setContentText(response.return_msg)
                                    .setConfirmClickListener(mRescanOnConfirm)
                                    .show();
                        }
                        else {
                            setInQuery(false);
                            return;
                        }
                    }
                    else if (!response.result_code.equals(kSuccess)) { // 失败
                        // Pending codes fall through to the end of the callback, so polling
                        // continues.
                        if (response.err_code != null
                                && (response.err_code.equalsIgnoreCase("NOTPAY") || response.err_code.equals("USERPAYING"))) {
                            // 找不到订单 或正在支付 表示未完成
                        }
                        else {
                            if (timer != null && mActivity != null) { // 如果已经停止查询，就不再显示
                                String message = "";
                                if (response.err_code_des != null && response.err_code_des.length() > 0) {
                                    message += response.err_code_des;
                                }
                                String errString = errMessageMap.get(response.err_code);
                                if (errString != null && errString.length() > 0) {
                                    message += "\n" + errString;
                                }
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                stopQueryTransState();
                                new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("交易失败")
                                        .setContentText(message)
                                        .setConfirmClickListener(mRescanOnConfirm)
                                        .show();
                            }
                            else {
                                setInQuery(false);
                                return;
                            }
                        }
                    }
                    else {
                        // When result_code succeeds, trade_state decides: SUCCESS finishes, NOTPAY
                        // or USERPAYING keep polling, and any other state stops with an error.
                        if (response.trade_state.equalsIgnoreCase(kSuccess)) {
                            // 存在并且成功
                            synchronized (WxPayFragment.this) {
                                // 如果已经停止查询，就不再显示
                                if (timer == null || mActivity == null) {
                                    setInQuery(false);
                                    return;
                                }
                                // Inside the fragment lock the stop check and the stop form one
                                // step against other code synchronized on the fragment, including
                                // the inQuery accessors; the timer is cancelled here and
                                // stopQueryTransState then clears the task, leaving timer null for
                                // any later reply.
                                timer.purge();
                                timer.cancel();
                                timer = null;
                                stopQueryTransState();
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // TODO: 多次付款如何处理
                                printer(mPayInfo.out_trade_no);
                                new SweetAlertDialog(mActivity, SweetAlertDialog.SUCCESS_TYPE)
                                        .setTitleText("交易成功")
                                        .setConfirmText("确定")
                                        .setConfirmClickListener(sDialog -> {
                                            sDialog.dismissWithAnimation();
                                            mCompleteBlock.didPayFinish(mPayAmount,
                                                    response.transaction_id, mPayInfo.out_trade_no, mToken);
                                        })
                                        .show();
                            }
                        }
                        else if (response.trade_state != null &&
                                (response.trade_state.equalsIgnoreCase("NOTPAY") || response.trade_state.equals("USERPAYING"))) {
                            // 未完成交易则跳过，
                        }
                        else {
                            // 如果已经停止查询，就不再显示
                            if (timer == null || mActivity == null) {
                                setInQuery(false);
                                return;
                            }
                            // 其他状态/失败，停止查询并显示结果
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            stopQueryTransState();
                            String message = "";
                            if (response.err_code_des != null && response.err_code_des.length() > 0) {
                                message += response.err_code_des;
                            }
                            String errString = errMessageMap.get(response.err_code);
                            if (errString != null && errString.length() > 0) {
                                message += "\n" + errString;
                            }
                            // With neither a description nor a mapped code, the dialog falls back
                            // to a generic text saying the customer's payment failed.
                            if (TextUtils.isEmpty(message)) message = "客户支付失败";
                            new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("交易失败")
                                    .setContentText(message)
                                    .setConfirmClickListener(mRescanOnConfirm)
                                    .show();
                        }
                    }
                    // Clears the guard after a handled reply so the next tick may query again.
                    setInQuery(false);
                });
            }
        };
        timer.schedule(queryTask, 500, 3000);
    }

    /**
     * Cancels the task and timer and nulls both; replies already in flight see the null timer and
     * skip their dialogs, and queryTransState must create a new Timer before polling again.
     * Repeated calls do nothing once both are null.
     */
    final void stopQueryTransState() {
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

    /**
     * Retry calls requestCreateQRCode again, which rebuilds the model and so sends a new
     * out_trade_no.
     */
    private void showMessageAndRetryPreCreate(String errMessage) {
        new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("生成二维码失败")
                .setContentText(errMessage)
                .setConfirmText("重试")
                .setConfirmClickListener((dialog) -> {
                    dialog.dismissWithAnimation();
                    requestCreateQRCode();
                })
                .setCancelText("取消")
                .show();
    }

    // 失败提示确认后，重新启动 handleResult 停止的扫描（仅在扫码界面显示时）
    private final SweetAlertDialog.OnSweetClickListener mRescanOnConfirm = dialog -> {
        dialog.dismissWithAnimation();
        if (theScanFrameLayout.getVisibility() == View.VISIBLE) {
            setupScanView();
        }
    };

    /**
     * Called by the scanner with a decoded code; the camera and preview are stopped first so no
     * second code is read while the payment request runs, and they restart through setupScanView
     * or mRescanOnConfirm.
     */
    @Override
    public void handleResult(Result rawResult) {
        mScannerView.stopCamera();
        mScannerView.stopCameraPreview();
        mMusicPlayer.playAlert();
        mToken = rawResult.getText();
        createTrans();
    }

    /**
     * Keys are the err_code strings the server returns; values are the cashier-facing explanations
     * shown after err_code_des.
     */
    private void initErrMessageMap() {
        errMessageMap.put("SYSTEMERROR", "接口返回错误 系统超时");
        errMessageMap.put("PARAM_ERROR", "参数错误 请求参数未按指引进行填写");
        errMessageMap.put("ORDERPAID", "订单已支付 订单号重复");
        errMessageMap.put("NOAUTH", "商户无权限 商户没有开通被扫支付权限");
        errMessageMap.put("AUTHCODEEXPIRE", "二维码已过期，请用户在微信上刷新后再试 用户的条码已经过期");
        errMessageMap.put("NOTENOUGH", "余额不足 用户的零钱余额不足");
        errMessageMap.put("NOTSUPORTCARD", "不支持卡类型 用户使用卡种不支持当前支付形式");
        errMessageMap.put("ORDERCLOSED", "订单已关闭 该订单已关  商户订单号异常，请重新下单支付");
        errMessageMap.put("ORDERREVERSED", "订单已撤销 当前订单已经被撤销  当前订单状态为“订单已撤销”，请提示用户重新支付");
        errMessageMap.put("BANKERROR", "银行系统异常 银行端超时");
        errMessageMap.put("USERPAYING", "用户支付中，需要输入密码");
        errMessageMap.put("AUTH_CODE_ERROR", "授权码参数错误");
        errMessageMap.put("AUTH_CODE_INVALID", "授权码检验错误 收银员扫描的不是微信支付的条码");
        errMessageMap.put("XML_FORMAT_ERROR", "XML格式错误 XML格式错误  请检查XML参数格式是否正确");
        errMessageMap.put("REQUIRE_POST_METHOD", "请使用post方法 未使用post传递参数  请检查请求参数是否通过post方法提交");
        errMessageMap.put("SIGNERROR", "签名错误 参数签名结果不正确  请检查签名参数和方法是否都符合签名算法要求");
        errMessageMap.put("LACK_PARAMS", "缺少参数 缺少必要的请求参数  请检查参数是否齐全");
        errMessageMap.put("NOT_UTF8", "编码格式错误 未使用指定编码格式  请使用UTF-8编码格式");
        errMessageMap.put("BUYER_MISMATCH", "支付帐号错误 暂不支持同一笔订单更换支付方  请确认支付方是否相同");
        errMessageMap.put("APPID_NOT_EXIST", "APPID不存在 参数中缺少APPID  请检查APPID是否正确");
        errMessageMap.put("MCHID_NOT_EXIST", "MCHID不存在");
        errMessageMap.put("OUT_TRADE_NO_USED", "商户订单号重复");
        errMessageMap.put("APPID_MCHID_NOT_MATCH", "appid和mch_id不匹配");
    }

    /**
     * Prints a receipt only when the configured printer type is Bluetooth and a printer name is
     * set; otherwise nothing is printed. The receipt uses the fragment's amount and the given
     * trade number once the printer callback reports a usable printer.
     */
    final void printer(String outTradeNo) {
        if (SystemSettingUtils.getPrinterType() == SystemSettingUtils.PrinterType.bluetouch) {
            if (!TextUtils.isEmpty(SystemSettingUtils.getBluetouchPrinterName())) {
                BluetoothPrinterUtils.initBluetoothPrinter(mActivity, (result, printer, errMessage) -> {
                    if (result && printer != null) {
                        printer.printBill(mActivity, "微信收款", mPayAmount, outTradeNo);
                    }
                });
            }
        }
    }
}
