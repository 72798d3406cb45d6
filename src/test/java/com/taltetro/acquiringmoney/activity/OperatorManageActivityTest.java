/*
 * Manages operators from the money input menu and checks the list and the database after adding,
 * refusing and renaming an operator. Each add or edit shows a UserAddDialogFragment that fill
 * finds, fills and confirms. The test then reads back both the list rows and DatabaseManager to
 * see each change.
 */
package com.taltetro.acquiringmoney.activity;

import static com.taltetro.acquiringmoney.AppDriver.cashier;
import static com.taltetro.acquiringmoney.AppDriver.context;
import static com.taltetro.acquiringmoney.AppDriver.dialog;
import static com.taltetro.acquiringmoney.AppDriver.idle;
import static com.taltetro.acquiringmoney.AppDriver.next;
import static com.taltetro.acquiringmoney.AppDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.dialog.UserAddDialogFragment;
import com.taltetro.acquiringmoney.model.Operator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperatorManageActivityTest {

    /** Fills the shown operator dialog and confirms; a null code checks that the code is locked. */
    private static void fill(OperatorManageActivity screen, String code, String name) {
        // Lets the dialog fragment be added; it is taken as the screen's first fragment.
        idle();
        UserAddDialogFragment fragment = (UserAddDialogFragment) screen.getSupportFragmentManager().getFragments().get(0);
        EditText editTextCode = (EditText) fragment.getDialog().findViewById(R.id.editTextCode);
        if (code != null) {
            editTextCode.setText(code);
        } else {
            // When editing, the code field is disabled and already holds 2001, the code of the row
            // that the test taps.
            assertFalse(editTextCode.isEnabled());
            assertEquals("2001", editTextCode.getText().toString());
        }
        ((EditText) fragment.getDialog().findViewById(R.id.editTextName)).setText(name);
        fragment.getDialog().findViewById(R.id.buttonConfirm).performClick();
        idle();
    }

    @Test
    public void addRefuseAndRenameOperators() {
        MoneyInputActivity money = cashier();
        shadowOf(money).clickMenuItem(R.id.action_operators);
        OperatorManageActivity screen = open(OperatorManageActivity.class, next(money));
        ListView list = (ListView) screen.findViewById(R.id.listViewOperators);
        // Only the administrator seeded at start is listed.
        assertEquals(1, list.getAdapter().getCount());

        screen.findViewById(R.id.buttonAdd).performClick();
        fill(screen, "2001", "张三");
        assertEquals(2, list.getAdapter().getCount());
        // Rows show the code, four spaces, then the name.
        assertEquals("2001    张三", list.getAdapter().getItem(1));
        Operator added = DatabaseManager.getOperator(context(), "2001");
        // A new operator gets an empty password and grant 0.
        assertEquals("", added.password);
        assertEquals(0, added.grant);

        screen.findViewById(R.id.buttonAdd).performClick();
        fill(screen, "2001", "李四");
        // A duplicate code and an empty code are both refused, and the count stays at 2.
        assertEquals("操作员2001已存在", dialog().getContentText());
        screen.findViewById(R.id.buttonAdd).performClick();
        fill(screen, "", "李四");
        assertEquals("请输入操作员代码", dialog().getContentText());
        assertEquals(2, DatabaseManager.getOperatorCount());

        // Tapping row 1 opens the same dialog for editing; a null code tells fill to check the
        // locked field instead of typing.
        shadowOf(list).performItemClick(1);
        fill(screen, null, "李四");
        assertEquals("李四", DatabaseManager.getOperatorName("2001"));
        // Renaming updates both the database and the shown row.
        assertEquals("2001    李四", list.getAdapter().getItem(1));
    }
}
