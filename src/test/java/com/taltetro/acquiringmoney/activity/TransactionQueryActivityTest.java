/*
 * Exercises the transaction query screen opened from the cashier's menu. Bills come either from
 * real payments through the app (paid) or from TransactionBill rows written straight to the
 * database (addBill). The list adapter is then read row by row as pipe-joined text. Tests cover
 * today's listing with per-operator totals, preset and picked date ranges, and week bounds under a
 * Monday-first locale. They also cover refunds on each channel: no answer, refusals and an
 * operator without the grant. Each test builds its own bills and screen, and relies on idle() or
 * waitForDialog for background work to finish.
 */
package com.taltetro.acquiringmoney.activity;

import static com.taltetro.acquiringmoney.AppDriver.cashier;
import static com.taltetro.acquiringmoney.AppDriver.context;
import static com.taltetro.acquiringmoney.AppDriver.dialog;
import static com.taltetro.acquiringmoney.AppDriver.idle;
import static com.taltetro.acquiringmoney.AppDriver.login;
import static com.taltetro.acquiringmoney.AppDriver.next;
import static com.taltetro.acquiringmoney.AppDriver.open;
import static com.taltetro.acquiringmoney.AppDriver.paid;
import static com.taltetro.acquiringmoney.AppDriver.waitFor;
import static com.taltetro.acquiringmoney.AppDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltetro.acquiringmoney.AppDefine;
import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.dialog.DateStampPickerDialogFragment;
import com.taltetro.acquiringmoney.model.Operator;
import com.taltetro.acquiringmoney.model.TransactionBill;
import com.taltetro.utils.DateTimeUtil;
import com.taltetro.utils.LibUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TransactionQueryActivityTest {

    /**
     * Clicks the menu item and opens the activity from the intent the cashier screen started, so
     * every query runs under the cashier's login.
     */
    private static TransactionQueryActivity query(MoneyInputActivity money) {
        shadowOf(money).clickMenuItem(R.id.action_query);
        return open(TransactionQueryActivity.class, next(money));
    }

    private static ListView list(TransactionQueryActivity screen) {
        return (ListView) screen.findViewById(R.id.listViewTransactionBill);
    }

    /** The row's texts: date, operator, amount, way, number and status, as shown. */
    private static String row(TransactionQueryActivity screen, int position) {
        ListView list = list(screen);
        View view = list.getAdapter().getView(position, null, list);
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.textViewDate, R.id.textViewOperator, R.id.textViewAmount, R.id.textViewPayway,
                R.id.textViewBillNo, R.id.textViewStatus}) {
            text.append(((TextView) view.findViewById(id)).getText()).append('|');
        }
        return text.toString();
    }

    /**
     * Selects the row by clicking its freshly built view, then presses the refund button. The
     * result dialog arrives later, so callers wait for it.
     */
    private static void refund(TransactionQueryActivity screen, int position) {
        ListView list = list(screen);
        list.getAdapter().getView(position, null, list).performClick();
        screen.findViewById(R.id.buttonTransBack).performClick();
    }

    /** Picks the preset range with this label in the date stamp picker. */
    private static void pickRange(TransactionQueryActivity screen, String label) {
        // Runs the main looper after the menu click so the dialog fragment is attached before it
        // is fetched as the first fragment.
        shadowOf(screen).clickMenuItem(R.id.action_date);
        idle();
        DateStampPickerDialogFragment picker = (DateStampPickerDialogFragment) screen.getSupportFragmentManager().getFragments().get(0);
        GridView grid = (GridView) picker.getDialog().findViewById(R.id.gridViewDateStamp);
        // Scans the grid items until one equals the label. The loop has no bound, so the label
        // must be one of the presets.
        int position = 0;
        while (!label.equals(grid.getAdapter().getItem(position))) {
            position++;
        }
        // performItemClick without a view reaches the grid's item click listener, with the
        // position also passed as the id. idle() then lets the new query update the dates and the
        // list.
        grid.performItemClick(null, position, position);
        idle();
    }

    private static String text(TransactionQueryActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Pays 8.2 by Alipay, WeChat and SiSSPay, in that order, and opens the query screen. */
    private static TransactionQueryActivity billOfEachChannel() {
        paid("8.2", R.id.buttonAlipay, "281234567890123456");
        paid("8.2", R.id.buttonWxpay, "131234567890123456");
        DatabaseManager.setSystemParam(AppDefine.useSissPay, "1");
        // The shop number is stored encrypted with LibUtil, the same form PaySettingsTest checks
        // for the settings screen.
        DatabaseManager.setSystemParam(AppDefine.sissPayShopNo, new LibUtil(context()).Encrypt("SHOP001"));
        paid("8.2", R.id.buttonAlipay, "261234567890123456");
        return query(cashier());
    }

    /**
     * Writes a bill straight to the database with no gateway behind it. The transaction number is
     * "T" plus the bill number, so B2001 gets TB2001.
     */
    private static void addBill(String billNo, String operator, String date, double amount) {
        TransactionBill bill = new TransactionBill();
        bill.billNo = billNo;
        bill.transactionNo = "T" + billNo;
        bill.operatorCode = operator;
        bill.operateDate = date;
        bill.amount = amount;
        DatabaseManager.addTransactionBill(bill);
    }

    @Test
    public void todaysBillsAndATotalPerOperatorAreListed() {
        paid("12.5", R.id.buttonAlipay, "281234567890123456");
        paid("7", R.id.buttonWxpay, "131234567890123456");
        addBill("B2001", "2001", DateTimeUtil.stringFromCurrentDate("yyyy/MM/dd HH:mm"), 3);

        TransactionQueryActivity screen = query(cashier());

        // Three bills give six rows: the three bills, a header row, and one total row per
        // operator. Row 4 is for 1001, shown as 管理员, with 12.5 + 7 = 19.5. Row 5 is for 2001, with
        // 3.
        assertEquals(6, list(screen).getAdapter().getCount());
        String first = row(screen, 0);
        assertEquals(first, true, first.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d\\|管理员\\|12.5\\|支付宝\\|NO.\\d{20}\\|\\|"));
        assertEquals(true, row(screen, 1).matches(".*\\|管理员\\|7\\|微信\\|NO.\\d{20}\\|\\|"));
        // The bill-number cell, which starts with NO. even on the header row, is blanked so that
        // only the fixed header texts are compared.
        assertEquals("合计|操作员|金额||||", row(screen, 3).replaceAll("\\|NO\\.[^|]*\\|", "|||"));
        assertEquals(true, row(screen, 4).startsWith("|管理员|19.5|"));
        // The directly added bill's operator cell shows the code 2001 as stored.
        assertEquals(true, row(screen, 5).startsWith("|2001|3|"));
    }

    @Test
    public void presetRangesAndDatePickersQueryAgain() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday at 09:30 and today at 00:01 fall on different days. The default range of today
        // therefore lists one bill plus header and total, which makes 3 rows.
        String day = new SimpleDateFormat("yyyy/MM/dd").format(yesterday.getTime());
        addBill("B1", "1001", day + " 09:30", 8);
        addBill("B2", "1001", DateTimeUtil.stringFromCurrentDate("yyyy/MM/dd") + " 00:01", 2);
        TransactionQueryActivity screen = query(cashier());
        assertEquals(3, list(screen).getAdapter().getCount());

        // Selects a row before changing the range. The later refund press then shows that the new
        // query dropped the selection.
        list(screen).getAdapter().getView(0, null, list(screen)).performClick();

        pickRange(screen, "昨天");
        assertEquals(day, text(screen, R.id.textViewFromDate));
        assertEquals(day, text(screen, R.id.textViewToDate));
        assertEquals(3, list(screen).getAdapter().getCount());
        assertEquals(true, row(screen, 0).contains("|8|"));
        screen.findViewById(R.id.buttonTransBack).performClick();
        assertEquals("请选中一个交易记录", dialog().getTitleText());

        // Widening the end date to today brings in both bills. That gives two bills, a header and
        // one total for 1001 of 8 + 2 = 10 at row 3.
        screen.findViewById(R.id.textViewToDate).performClick();
        DatePickerDialog toDate = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        toDate.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        toDate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, list(screen).getAdapter().getCount());
        assertEquals(true, row(screen, 3).contains("|10|"));
    }

    @Test
    public void weeksRunSundayToSaturdayWhereTheyStartOnMonday() throws Exception {
        // Locale.GERMANY starts weeks on Monday, yet the ranges must still run Sunday to Saturday.
        // The previous default is restored in finally so later tests keep their own locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            TransactionQueryActivity screen = query(cashier());
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            for (String label : new String[]{"本周", "上周"}) {
                pickRange(screen, label);
                // Parses the shown start date, requires a Sunday, and expects the end date exactly
                // six days later. This is checked for both this week and last week.
                Calendar from = Calendar.getInstance();
                from.setTime(format.parse(text(screen, R.id.textViewFromDate)));
                assertEquals(Calendar.SUNDAY, from.get(Calendar.DAY_OF_WEEK));
                from.add(Calendar.DAY_OF_MONTH, 6);
                assertEquals(format.format(from.getTime()), text(screen, R.id.textViewToDate));
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void refundThatGetsNoAnswerIsReportedAsUnknown() {
        TransactionQueryActivity screen = billOfEachChannel();

        // The proxy port is set to 1 so the refund requests get no answer. The saved value is put
        // back in finally.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            for (int bill = 0; bill < 3; bill++) {
                refund(screen, bill);
                waitForDialog("退款结果未知");
                // An unknown outcome leaves the status cell empty, so the row still ends with two
                // separators.
                assertEquals(true, row(screen, bill).endsWith("||"));
            }
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void eachChannelsBillIsRefunded() {
        TransactionQueryActivity screen = billOfEachChannel();

        for (int bill = 0; bill < 3; bill++) {
            refund(screen, bill);
            waitForDialog("退款成功");
            ListView list = list(screen);
            // Each refund adds one refund row. The count is 3 bills plus refunds so far (bill +
            // 1), plus a header and one total row. After the first refund that is 3 + 1 + 1 + 1 =
            // 6.
            assertEquals(list.getAdapter().getCount(), 3 + bill + 1 + 1 + 1);
            assertEquals(true, row(screen, bill).endsWith("|已退款|"));
            // Refund rows follow the three original bills, so bill n's refund sits at row 3 + n
            // with amount -8.2.
            assertEquals(true, row(screen, 3 + bill).matches(".*\\|-8.2\\|[^|]+\\|NO.\\d{20}\\|退款单\\|"));
            // The last row is 管理员's total, which drops by 8.2 per refund: from 24.6 to 16.4, then
            // 8.2, then 0.
            assertEquals(true, row(screen, list.getAdapter().getCount() - 1).startsWith("|管理员|" + (bill == 2 ? "0" : (bill == 0 ? "16.4" : "8.2")) + "|"));
        }
    }

    @Test
    public void refundsAreRefusedWithTheirReason() {
        paid("5", R.id.buttonAlipay, "281234567890123456");
        // Row 0 is the paid 5 and row 1 is this locally written bill. The gateway refuses to
        // refund row 1 with its own reason, and the list stays at 4 rows: two bills, a header and
        // a total.
        addBill("20261217000000000001", "1001", DateTimeUtil.stringFromCurrentDate("yyyy/MM/dd HH:mm"), 4);
        TransactionQueryActivity screen = query(cashier());

        // With nothing selected, the refund is rejected before any request is made.
        screen.findViewById(R.id.buttonTransBack).performClick();
        assertEquals("请选中一个交易记录", dialog().getTitleText());

        refund(screen, 1);
        waitForDialog("退款失败");
        assertEquals("Business Failed交易不存在", dialog().getContentText());
        assertEquals(4, list(screen).getAdapter().getCount());
        assertEquals(true, row(screen, 1).endsWith("|NO.20261217000000000001||"));

        refund(screen, 0);
        waitForDialog("退款成功");
        // After the refund, row 0 is marked refunded and row 2 is its refund row. Both further
        // attempts are refused with a message and no wait.
        refund(screen, 0);
        assertEquals("当前交易单已退款，不能重复操作", dialog().getContentText());
        refund(screen, 2);
        assertEquals("当前交易单为退款单，不能退款", dialog().getContentText());

        // Operator 2001 has grant 0x1 and an empty password. It can log in and query, but a refund
        // is refused and the row's status cell stays empty.
        Operator cashier = new Operator();
        cashier.code = "2001";
        cashier.grant = 0x1;
        DatabaseManager.addOperator(context(), cashier);
        LoginActivity login = login("2001", "");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        TransactionQueryActivity other = query(open(MoneyInputActivity.class, next(login)));
        refund(other, 1);
        assertEquals("您没有退款权限", dialog().getContentText());
        assertEquals(0, ((TextView) list(other).getAdapter().getView(1, null, list(other)).findViewById(R.id.textViewStatus)).getText().length());
    }
}
