/*
 * Takes one Alipay payment for a fixed amount in one of two modes: scanning the customer's payment
 * code with the camera, or showing a merchant QR code returned by a precreate request. A scan goes
 * from handleResult to createTrans, which posts a pay request. A QR code comes from
 * requestCreateQRCode, which draws the code and then starts polling. Both paths share mPayInfo,
 * which makeModel rebuilds before each pay or precreate request and which the polling reuses to
 * identify the order. They also share mToken, the timer and task pair, and the inQuery flag. When
 * the user confirms a success dialog, the result goes to the CompleteBlock, which must be set
 * before then.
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
import com.taltetro.acquiringmoney.model.AlipayInfoV2;
import com.taltetro.acquiringmoney.model.AlipayTradePayResponse;
import com.taltetro.acquiringmoney.model.AlipayTradePrecreateResponse;
import com.taltetro.acquiringmoney.model.AlipayTradeQueryResponse;
import com.taltetro.printer.BluetoothPrinter;
import com.taltetro.printer.BluetoothPrinterUtils;
import com.taltetro.scanner.ZXingScannerView;
import com.taltetro.utils.DLog;
import com.taltetro.utils.LibUtil;
import com.taltetro.utils.MatrixToImageWriter;
import com.taltetro.utils.NumberUtil;
import com.taltetro.utils.SoundPoolPlayer;
import com.taltetro.utils.urlsession.URLSession;
import com.taltetro.utils.urlsession.URLSessionCompleteBlock;
import com.taltetro.utils.urlsession.URLSessionResultCode;

import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that also receives decoded barcodes from ZXingScannerView through handleResult; it must
 * be built with newInstance so that onCreate finds its arguments.
 */
public class AlipayFragmentV2 extends Fragment implements ZXingScannerView.ResultHandler {

    // the fragment initialization parameters
    private static final String ARG_PARAM_FLOW_NO = "flowNo";
    /**
     * Bundle keys written by newInstance and read back by setupData; the two must stay identical.
     */
    private static final String ARG_PARAM_PAY_AMOUNT = "payAmount";
    private static final String ARG_PARAM_DISCOUNT_ABLE_AMOUNT = "discountAbleAmt";
    private static final String ARG_PARAM_UNDISCOUNT_ABLE_AMOUNT = "unDiscountAbleAmt";

    /**
     * Prefix of every out_trade_no, padded with random digits in makeModel.
     */
    private String mFlowNo;
    /**
     * Shown on screen, sent as total_amount, printed on the receipt and passed to didPayFinish.
     */
    double mPayAmount;
    /**
     * These two amounts are only forwarded, formatted as strings, in the request model.
     */
    private double mDiscountAbleAmount;
    private double mUnDiscountAbleAmount;

    /**
     * Set in onCreateView and cleared in onDestroyView; network callbacks test it for null and
     * skip all UI work once the view is gone.
     */
    Activity mActivity;

    /**
     * A cancelled java.util.Timer cannot schedule again, so stopQueryTransState nulls it and
     * queryTransState creates a fresh one.
     */
    protected Timer timer = new Timer();
    /**
     * The single polling task currently scheduled; it is cancelled before a new one replaces it.
     */
    protected TimerTask queryTask;

    /**
     * Passed to every URLSession request; it is created in onCreateView, so no request may start
     * before the view exists.
     */
    Handler mHandler;
    /**
     * Receives the amount, the Alipay trade_no, the local out_trade_no and mToken, which is the
     * scanned code in scan mode and cleared in QR mode.
     */
    public interface CompleteBlock {
        void didPayFinish(double payAmount, String platformTransId, String branchTransId, String authNo);
    }
    AlipayFragmentV2.CompleteBlock mCompleteBlock;
    /**
     * Must be called before any success dialog is confirmed, because both confirm handlers call
     * the block directly.
     */
    public void setCompleteBlock(final AlipayFragmentV2.CompleteBlock completeBlock) {
        mCompleteBlock = completeBlock;
    }

    private ImageView theQRCodeImageView;

    private FrameLayout theScanFrameLayout;
    private TextView theTextViewShouldPayAmount;

    private ZXingScannerView mScannerView;
    private TextView theMessageTextView;
    private Button theScanButton;

    private SoundPoolPlayer mMusicPlayer;

    /**
     * True while a query request is outstanding, so a timer tick that fires before the previous
     * response arrives does nothing.
     */
    private boolean inQuery = false;
    /**
     * Synchronized on the fragment because the timer thread reads the flag while response
     * callbacks write it.
     */
    public boolean isInQuery() {
        synchronized (this) {
            return inQuery;
        }
    }
    public void setInQuery(boolean val) {
        synchronized (this) {
            inQuery = val;
        }
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment.
     */
    public static AlipayFragmentV2 newInstance(String flowNo, double payAmount, double discountAbleAmt, double unDiscountAbleAmt) {
        // Arguments survive fragment recreation, unlike constructor parameters, so all four values
        // travel in the Bundle.
        AlipayFragmentV2 fragment = new AlipayFragmentV2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_FLOW_NO, flowNo);
        args.putDouble(ARG_PARAM_PAY_AMOUNT, payAmount);
        args.putDouble(ARG_PARAM_DISCOUNT_ABLE_AMOUNT, discountAbleAmt);
        args.putDouble(ARG_PARAM_UNDISCOUNT_ABLE_AMOUNT, unDiscountAbleAmt);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, and state comes only
     * from the arguments.
     */
    public AlipayFragmentV2() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the arguments; without newInstance the Bundle is null and this call fails.
        setupData();
    }

    private String mUrlPay = null;
    String mUrlQueryOrder = null;
    private String mUrlPrePayCreate = null;
    String mToken = null;
    SweetAlertDialog progressDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_alipay, container, false);

        // Captured here rather than in onCreate so that the null check in callbacks tracks the
        // view's lifetime.
        mActivity = getActivity();
        mHandler = new Handler();
        theQRCodeImageView = (ImageView)view.findViewById(R.id.theQRCodeImageView);
        theScanFrameLayout = (FrameLayout)view.findViewById(R.id.theScanFrameLayout);
        theMessageTextView = (TextView)view.findViewById(R.id.theMessageTextView);
        theScanButton = (Button)view.findViewById(R.id.theScanButton);
        theTextViewShouldPayAmount = (TextView)view.findViewById(R.id.theTextViewShouldPayAmount);

        // Scan mode is the starting state: the QR image is hidden, the scan frame is shown, and
        // the labels match scan mode.
        setupControl();
        theQRCodeImageView.setVisibility(View.GONE);
        theScanFrameLayout.setVisibility(View.VISIBLE);
        theScanButton.setText("我的二维码");
        theMessageTextView.setText("请扫描客户付款码");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores whichever mode is visible. QR mode requests a fresh precreate, because onPause
        // stopped the polling. Scan mode starts the camera after 500 ms.
        if (theQRCodeImageView.getVisibility() == View.VISIBLE) {
            requestCreateQRCode();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the camera start if the fragment was paused again during the 500 ms
                    // delay.
                    if (isResumed()) {
                        setupScanView();
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both the polling and the camera stop on pause; a request already in flight can still
        // answer afterwards.
        stopQueryTransState();
        stopScanCamera();
    }

    /**
     * Called when the view previously created by {@link #onCreateView} has
     * been detached from the fragment.  The next time the fragment needs
     * to be displayed, a new view will be created.  This is called
     * after {@link #onStop()} and before {@link #onDestroy()}.  It is called
     * <em>regardless</em> of whether {@link #onCreateView} returned a
     * non-null view.  Internally it is called after the view's state has
     * been saved but before it has been removed from its parent.
     */
    @Override
    public void onDestroyView() {
        if (mActivity != null) {
            // Null here tells every pending callback to drop its response.
            mActivity = null;
        }
        DLog.e("message", getClass().getSimpleName() + " onDestroyView");
        mScannerView = null; // 新的视图创建自己的扫描视图
        // Because mScannerView is null now, setupScanView on the next view builds both a new
        // scanner and a new sound player.
        if (mMusicPlayer != null) mMusicPlayer.release();
        super.onDestroyView();
    }

    private void setupData() {
        Bundle bundle = getArguments();
        // Values written by newInstance; getDouble gives 0.0 for a key that is absent.
        mFlowNo = bundle.getString(ARG_PARAM_FLOW_NO);
        mPayAmount = bundle.getDouble(ARG_PARAM_PAY_AMOUNT);
        mDiscountAbleAmount = bundle.getDouble(ARG_PARAM_DISCOUNT_ABLE_AMOUNT);
        mUnDiscountAbleAmount = bundle.getDouble(ARG_PARAM_UNDISCOUNT_ABLE_AMOUNT);

        // Endpoints for barcode pay from a scanned code, for QR precreate and for the status
        // polling.
        mUrlPay = "http://pay.acquirer.example:18911/PayServer/AlipayV2pay";
        mUrlPrePayCreate = "http://pay.acquirer.example:18911/PayServer/AlipayV2precreate";
        mUrlQueryOrder = "http://pay.acquirer.example:18911/PayServer/AlipayV2query";
    }

    private void setupControl() {
        // The amount is formatted by NumberUtil and shown with a currency sign.
        theTextViewShouldPayAmount.setText(String.format("￥%s", NumberUtil.stringFromDouble(mPayAmount)));
        theScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toggle stops polling first, so an order from the mode being left is no
                // longer queried.
                stopQueryTransState();

                // A visible QR image means QR mode, so this branch switches to scan mode and the
                // other branch switches to QR mode.
                if (theQRCodeImageView.getVisibility() == View.VISIBLE) {
                    setupScanView();
                    theQRCodeImageView.setVisibility(View.GONE);
                    theScanFrameLayout.setVisibility(View.VISIBLE);
                    theScanButton.setText("我的二维码");
                    theMessageTextView.setText("请扫描客户付款码");
                } else {
                    // The precreate request starts before the image view becomes visible; the QR
                    // bitmap is drawn at the view's size only when the response arrives.
                    requestCreateQRCode();
                    theScanFrameLayout.setVisibility(View.GONE);
                    theQRCodeImageView.setVisibility(View.VISIBLE);
                    theScanButton.setText("扫一扫");
                    theMessageTextView.setText("请使用支付宝扫描二维码");

                    // The camera is released while the QR code is on screen.
                    stopScanCamera();
                }
            }
        });
    }

    final void setupScanView() {
        // The scanner is built lazily, once per view, together with the sound player that
        // handleResult uses.
        if (mScannerView == null) {
            mScannerView = new ZXingScannerView(getActivity());
            // Sets the scanner's display ratio to 0.875 on both axes.
            mScannerView.setDisplayRatio(0.875f, 0.875f);
            theScanFrameLayout.addView(mScannerView);
            mScannerView.setResultHandler(this);

            mMusicPlayer = new SoundPoolPlayer(getActivity());
        }

        // Runs on every entry; resumeCameraPreview re-arms this handler after handleResult stopped
        // the preview.
        mScannerView.startCamera();
        mScannerView.resumeCameraPreview(this);
    }

    private void stopScanCamera() {
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
    }

    AlipayInfoV2 mPayInfo;
    /**
     * Rebuilds mPayInfo before every pay and precreate call, so each attempt gets a new
     * out_trade_no, while polling reuses the last one built.
     */
    private void makeModel() {
        // 流水号后补随机数字，凑足20位
        int len = 20 - mFlowNo.length();
        StringBuilder random = new StringBuilder();
        for (int i=0; i<len; i++) {
            // Each appended character is one digit from 0 to 9.
            random.append(String.valueOf(new Random().nextInt(10)));
        }
        String out_trade_no = mFlowNo + random.toString();

        mPayInfo = new AlipayInfoV2();
        mPayInfo.trade_no = "";

        // The store ID is kept encrypted in the database and decrypted through LibUtil; it fills
        // both store_id and branch_no.
        String encryptedStoreID = DatabaseManager.getSystemParam("aliPayStoreID", "");
        LibUtil libUtil = new LibUtil(mActivity);
        String aliPayStoreID = libUtil.Decrypt(encryptedStoreID);
        mPayInfo.out_trade_no = out_trade_no;
        // In scan mode this is the customer's scanned code; requestCreateQRCode clears mToken
        // before calling, so precreate requests carry no auth code.
        mPayInfo.auth_code = mToken;
        mPayInfo.total_amount = NumberUtil.stringFromDouble(mPayAmount);

        String branchName = DatabaseManager.getSystemParam("branchName", "");
        // The subject gets a dash and the branch name only when a branch name is stored.
        if (!TextUtils.isEmpty(branchName)) {
            mPayInfo.subject = "条码支付" + "-" + branchName;
        } else {
            mPayInfo.subject = "条码支付";
        }

        // The app ID is stored encrypted and decrypted the same way as the store ID.
        String aliPayAppID = DatabaseManager.getSystemParam("aliPayAppID", "");
        String realAppID = libUtil.Decrypt(aliPayAppID);
        mPayInfo.app_id = realAppID;
        mPayInfo.store_id = aliPayStoreID;
        mPayInfo.seller_id = "";
        mPayInfo.terminal_id = "";
        mPayInfo.discountable_amount = NumberUtil.stringFromDouble(mDiscountAbleAmount);
        mPayInfo.undiscountable_amount = NumberUtil.stringFromDouble(mUnDiscountAbleAmount);
        mPayInfo.privite_key_str = "";
        mPayInfo.privite_key_str_p2 = "";
        mPayInfo.alipay_publick_key_str = "";
        mPayInfo.alipay_publick_key_str_p2 = "";
        mPayInfo.server_ip = "";
        mPayInfo.app_name = "DemoPAY-Android";
        mPayInfo.softdog_id = "00000000";
        mPayInfo.sell_way = "A";
        // flow_no repeats out_trade_no, so both fields name the same order.
        mPayInfo.flow_no = mPayInfo.out_trade_no;
        mPayInfo.branch_no = aliPayStoreID;
        mPayInfo.refund_amount = "0";
        mPayInfo.out_request_no = "";
        mPayInfo.alipay_store_id = "";

        // The operator is the logged-in user, with 1001 as the fallback.
        mPayInfo.operator_id = DatabaseManager.getSystemParam("loginUser", "1001");

        //以[sp]分隔拼接请求数据，RSA加密后提交
        String sp = "[sp]";
        // Six fields are joined with the [sp] separator in a fixed order: app_id, store_id,
        // total_amount, trade_no, then the two key fields; reordering them changes the encrypted
        // payload.
        String reqData = mPayInfo.app_id + sp + mPayInfo.store_id + sp + mPayInfo.total_amount
                + sp + mPayInfo.trade_no + sp + mPayInfo.privite_key_str + sp + mPayInfo.alipay_publick_key_str;
        // LibUtil encrypts the joined string with RSA, and the ciphertext travels as request_data
        // beside the plain fields.
        mPayInfo.request_data = libUtil.RsaEncrypt(reqData);
    }

    private void requestCreateQRCode() {
        // The dialog cannot be cancelled, so it stays until the callback dismisses it.
        progressDialog = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText("请稍候");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Cleared before makeModel so the QR order carries no scanned code, and didPayFinish later
        // receives this cleared value.
        mToken = "";
        makeModel();

        URLSession.shareInstance().startPostTask(mUrlPrePayCreate, mPayInfo.toJson(), mHandler, new URLSessionCompleteBlock() {
            @Override
            public void onComplete(URLSessionResultCode resultCode, JSONObject response, String errMessage) {
                // After onDestroyView the response is ignored entirely.
                if (mActivity != null) {
                    progressDialog.dismiss();
                    if (resultCode != URLSessionResultCode.SUCCESS) {
                        showMessageAndRetryPreCreate(errMessage);
                    } else {
                        JSONObject jsonObject;
                        try {
                            // The answer is wrapped in an alipay_trade_precreate_response object,
                            // which Gson maps onto the response model.
                            jsonObject = response.getJSONObject("alipay_trade_precreate_response");
                            Gson gson = new Gson();
                            AlipayTradePrecreateResponse alipayTradePrecreateResponse = gson.fromJson(jsonObject.toString(), AlipayTradePrecreateResponse.class);
                            // Code 10000 means the QR order exists, and its qr_code text is then
                            // encoded into the image.
                            if (alipayTradePrecreateResponse.code.equalsIgnoreCase(AliPayResultCode.SUCCESS)) {
                                //生成二维码，设置 encoder hint
                                Hashtable<EncodeHintType,String> hints  =new Hashtable<EncodeHintType,String>();
                                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                                try {
                                    MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                    // The bitmap is encoded in UTF-8 at the image view's current
                                    // width and height.
                                    BitMatrix bitMatrix = multiFormatWriter.encode(alipayTradePrecreateResponse.qr_code, BarcodeFormat.QR_CODE, theQRCodeImageView.getWidth(),
                                            theQRCodeImageView.getHeight(), hints);
                                    Bitmap bitmap = MatrixToImageWriter.toBitmap(bitMatrix);
                                    theQRCodeImageView.setImageBitmap(bitmap);
                                } catch (WriterException e) {
                                    e.printStackTrace();
                                }
                                if (isResumed()) { // 暂停后才收到应答时，onResume 会重新生成二维码
                                    queryTransState();
                                }
                            } else {
                                // The message becomes msg followed by sub_msg in brackets when
                                // present; for example, msg "A" with sub_msg "B" shows "A[B]".
                                String errorMessage = alipayTradePrecreateResponse.msg;
                                // 对错误返回进行详细解析
                                if (alipayTradePrecreateResponse.sub_msg != null) {
                                    errorMessage += "[" + alipayTradePrecreateResponse.sub_msg + "]";
                                }
                                showMessageAndRetryPreCreate(errorMessage);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showMessageAndRetryPreCreate(e.getMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * Retry calls requestCreateQRCode again, which builds a new model and a new out_trade_no;
     * Cancel only closes the dialog.
     */
    private void showMessageAndRetryPreCreate(String errorMessage) {
        new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("生成二维码失败")
                .setContentText(errorMessage)
                .setConfirmText("重试")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        requestCreateQRCode();
                    }
                })
                .setCancelText("取消")
                .show();
    }

    private void createTrans() {
        // Called from handleResult after mToken holds the scanned code; unlike the precreate
        // dialog, this one is cancelable.
        progressDialog = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText("请稍候");
        progressDialog.setContentText("正在创建交易单");
        progressDialog.show();
        makeModel();

        // Posts the model that makeModel just built, with the scanned code as auth_code.
        URLSession.shareInstance().startPostTask(mUrlPay, mPayInfo.toJson(), mHandler, new URLSessionCompleteBlock() {
            @Override
            public void onComplete(URLSessionResultCode resultCode, JSONObject response, String errMessage) {
                if (mActivity != null) {
                    progressDialog.dismiss();
                    if (resultCode != URLSessionResultCode.SUCCESS) {
                        new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("创建交易单失败")
                                .setContentText(errMessage)
                                .setConfirmClickListener(mRescanOnConfirm)
                                .show();
                    } else {
                        JSONObject jsonObject;
                        try {
                            jsonObject = response.getJSONObject("alipay_trade_pay_response");
                            Gson gson = new Gson();
                            final AlipayTradePayResponse alipayTradePayResponse = gson.fromJson(jsonObject.toString(), AlipayTradePayResponse.class);
                            // Code 10000 means paid: the receipt is printed and the success dialog
                            // is shown. Code 10003 means the result is still open, so polling
                            // starts. Any other code is shown as an error that can re-arm the
                            // scanner.
                            if (alipayTradePayResponse.code.equalsIgnoreCase(AliPayResultCode.SUCCESS)) {
                                ////交易成功，打印
                                printer(mPayInfo.out_trade_no);

                                //创建交易OK。这时，应该返回支付结果
                                new SweetAlertDialog(mActivity, SweetAlertDialog.SUCCESS_TYPE)
                                        .setTitleText("交易成功")
                                        .setConfirmText("确定")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismissWithAnimation();
                                                // The trade_no comes from the pay response, and the
                                                // other arguments come from this fragment's state.
                                                mCompleteBlock.didPayFinish(mPayAmount, alipayTradePayResponse.trade_no, mPayInfo.out_trade_no, mToken);
                                            }
                                        })
                                        .show();
                            } else if (alipayTradePayResponse.code.equalsIgnoreCase(AliPayResultCode.PROCESS)) {
                                //交易结果未知，需要重新查询
                                progressDialog.setTitleText("请稍候");
                                // The dismissed progress dialog is shown again, now with a Cancel
                                // button that stops the polling.
                                progressDialog.setContentText("正在查询交易状态");
                                progressDialog.setCancelText("取消");
                                progressDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                        stopQueryTransState();
                                    }
                                });
                                progressDialog.show();
                                queryTransState();
                            } else {
                                // A missing msg becomes an empty string, so appending sub_msg
                                // cannot produce the text "null".
                                String errorMessage = alipayTradePayResponse.msg == null ? "" : alipayTradePayResponse.msg;
                                // 对错误返回进行详细解析
                                if (alipayTradePayResponse.sub_msg != null) {
                                    errorMessage += "[" + alipayTradePayResponse.sub_msg + "]";
                                }
                                new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("创建交易单失败")
                                        .setContentText(errorMessage)
                                        .setConfirmClickListener(mRescanOnConfirm)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("创建交易单失败")
                                    .setContentText(e.getMessage())
                                    .setConfirmClickListener(mRescanOnConfirm)
                                    .show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts polling the order in mPayInfo, first recreating the timer if stopQueryTransState
     * nulled it and cancelling any earlier task so that only one task polls.
     */
    private void queryTransState() {
        if (timer == null) {
            timer = new Timer();
        }

        if (queryTask != null) {
            queryTask.cancel();
            queryTask = null;
        }

        queryTask = new TimerTask() {
            @Override
            public void run() {
                // Marks a request as outstanding, or skips this tick if one already is.
                if (!isInQuery()) {
                    setInQuery(true);
                } else {
                    return;
                }

                // The query sends the same model JSON, so the order is identified by the
                // out_trade_no from the last makeModel call.
                URLSession.shareInstance().startPostTask(mUrlQueryOrder, mPayInfo.toJson(), mHandler, new URLSessionCompleteBlock() {
                    @Override
                    public void onComplete(URLSessionResultCode resultCode, JSONObject response, String errMessage) {
                        // On a transport failure only the flag is cleared, and the next tick tries
                        // again.
                        if (resultCode != URLSessionResultCode.SUCCESS) {
                            setInQuery(false);
                        } else {
                            try {
                                JSONObject jsonObject = response.getJSONObject("alipay_trade_query_response");
                                Gson gson = new Gson();
                                final AlipayTradeQueryResponse alipayTradeQueryResponse = gson.fromJson(jsonObject.toString(), AlipayTradeQueryResponse.class);
                                // Within code 10000, trade_status decides the outcome: closed,
                                // waiting for the buyer, success, or anything else.
                                if (alipayTradeQueryResponse.code.equalsIgnoreCase(AliPayResultCode.SUCCESS)) {
                                    //交易已关闭
                                    if (alipayTradeQueryResponse.trade_status.equalsIgnoreCase("TRADE_CLOSED")) {
                                        // A null timer means polling was stopped and a null
                                        // activity means the view is gone; either way the response
                                        // is dropped.
                                        if (timer == null || mActivity == null) {
                                            setInQuery(false);
                                            return;
                                        }
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        stopQueryTransState();

                                        new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText("交易失败")
                                                .setContentText("交易已关闭")
                                                .setConfirmClickListener(mRescanOnConfirm)
                                                .show();
                                    } else if (alipayTradeQueryResponse.trade_status.equalsIgnoreCase("WAIT_BUYER_PAY")) {
                                        //交易还在处理中，继续查询交易状态
                                    } else if (alipayTradeQueryResponse.trade_status.equalsIgnoreCase("TRADE_SUCCESS")) {
                                        //交易成功
                                        synchronized (AlipayFragmentV2.this) {
                                            // The check and the teardown run under the fragment's
                                            // lock, which the inQuery accessors also use.
                                            if (timer == null || mActivity == null) {
                                                setInQuery(false);
                                                return;
                                            }
                                            // The timer is cancelled and nulled here, so the
                                            // stopQueryTransState call after it only cancels the
                                            // task.
                                            timer.purge();
                                            timer.cancel();
                                            timer = null;
                                            stopQueryTransState();

                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }

                                            ////交易成功，打印
                                            printer(mPayInfo.out_trade_no);

                                            new SweetAlertDialog(mActivity, SweetAlertDialog.SUCCESS_TYPE)
                                                    .setTitleText("交易成功")
                                                    .setConfirmText("确定")
                                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sDialog) {
                                                            sDialog.dismissWithAnimation();
                                                            // The trade_no comes from the query response, unlike
                                                            // the pay path, which takes it from the pay
                                                            // response.
                                                            mCompleteBlock.didPayFinish(mPayAmount, alipayTradeQueryResponse.trade_no, mPayInfo.out_trade_no, mToken);
                                                        }
                                                    })
                                                    .show();
                                        }
                                    } else {
                                        // Any trade status other than the three named ones stops
                                        // polling and is reported as an undefined error.
                                        if (timer == null || mActivity == null) {
                                            setInQuery(false);
                                            return;
                                        }
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        stopQueryTransState();

                                        new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText("交易失败")
                                                .setContentText("未定义的错误")
                                                .setConfirmClickListener(mRescanOnConfirm)
                                                .show();
                                    }
                                } else {
                                    // A sub_code of ACQ.TRADE_NOT_EXIST keeps polling; any other
                                    // non-success code stops it and shows the error.
                                    if (alipayTradeQueryResponse.sub_code != null
                                            && alipayTradeQueryResponse.sub_code.equalsIgnoreCase("ACQ.TRADE_NOT_EXIST")) {
                                        //ACQ.TRADE_NOT_EXIST：交易尚不存在，忽略，继续反复调用查询接口
                                    } else {
                                        if (timer == null || mActivity == null) {
                                            setInQuery(false);
                                            return;
                                        }
                                        // The message is built as msg plus sub_msg in brackets,
                                        // the same way as in the other handlers.
                                        String errorMessage = alipayTradeQueryResponse.msg;
                                        // 对错误返回进行详细解析
                                        if (alipayTradeQueryResponse.sub_msg != null) {
                                            errorMessage += "[" + alipayTradeQueryResponse.sub_msg + "]";
                                        }
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }

                                        stopQueryTransState();
                                        new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText("查询交易状态时出现错误")
                                                .setContentText(errorMessage)
                                                .setConfirmClickListener(mRescanOnConfirm)
                                                .show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A malformed response stops polling, unless polling was already
                                // stopped or the view is gone.
                                if (timer == null || mActivity == null) {
                                    setInQuery(false);
                                    return;
                                }

                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                stopQueryTransState();
                                new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("交易失败")
                                        .setContentText(e.getMessage())
                                        .setConfirmClickListener(mRescanOnConfirm)
                                        .show();
                            }
                            // Reached by every branch that did not return early, so the next tick
                            // may send again.
                            setInQuery(false);
                        }
                    }
                });
            }
        };

        timer.schedule(queryTask, 500, 3000);  // timer will fire first at 0.5s then every 3 sec with period 3000ms
    }

    /**
     * Cancels and nulls both the task and the timer; a second call finds both null and does
     * nothing.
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
     * Alipay result codes as strings, compared with equalsIgnoreCase against the response's code
     * field.
     */
    private class AliPayResultCode {
        static final String SUCCESS = "10000";
        static final String PROCESS = "10003";
        static final String FAILED  = "40004";
    }

    // 失败提示确认后，重新启动 handleResult 停止的扫描（仅在扫码界面显示时）
    private final SweetAlertDialog.OnSweetClickListener mRescanOnConfirm = new SweetAlertDialog.OnSweetClickListener() {
        @Override
        public void onClick(SweetAlertDialog sDialog) {
            sDialog.dismissWithAnimation();
            // The scanner is restarted only when scan mode is on screen; in QR mode confirming
            // just closes the dialog.
            if (theScanFrameLayout.getVisibility() == View.VISIBLE) {
                setupScanView();
            }
        }
    };

    @Override
    public void handleResult(Result rawResult) {
        // The camera and preview stop before the pay request, so one scan starts exactly one
        // transaction until mRescanOnConfirm or setupScanView re-arms the scanner.
        mScannerView.stopCamera();
        mScannerView.stopCameraPreview();
        mMusicPlayer.playAlert();
        // The decoded barcode text is kept as mToken, and makeModel sends it as auth_code.
        mToken = rawResult.getText();
        createTrans();
    }

    final void printer(final String outTradeNo) {
        // Printing happens only when the printer type is Bluetooth and a printer name is stored.
        if (SystemSettingUtils.getPrinterType() != SystemSettingUtils.PrinterType.bluetouch) {
            return;
        }
        if (TextUtils.isEmpty(SystemSettingUtils.getBluetouchPrinterName())) {
            return;
        }
        // The printer connects asynchronously, and the bill is printed only if initialization
        // succeeds and returns a printer.
        BluetoothPrinterUtils.initBluetoothPrinter(mActivity, new BluetoothPrinterUtils.CompleteBlock() {
            @Override
            public void didComplete(boolean result, BluetoothPrinter printer, String errMessage) {
                if (!result || printer == null) {
                    return;
                }

                // The receipt carries a fixed title, the amount paid and the out_trade_no passed
                // in.
                printer.printBill(mActivity, "支付宝收款", mPayAmount, outTradeNo);
            }
        });
    }
}
