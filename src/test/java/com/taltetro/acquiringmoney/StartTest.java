/*
 * Starts the app through AppDriver.start and checks which screen the welcome screen leads to and
 * which operator it leaves in the database.
 */
package com.taltetro.acquiringmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.taltetro.acquiringmoney.activity.LoginActivity;
import com.taltetro.acquiringmoney.activity.MoneyInputActivity;
import com.taltetro.acquiringmoney.activity.WelcomeActivity;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.model.Operator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartSeedsTheAdministratorAndOpensLogin() {
        // start runs the welcome screen for 1 s and returns the intent that it opened.
        Intent next = AppDriver.start();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The seeded administrator 1001 has password 1001 and grant 3.
        Operator administrator = DatabaseManager.getOperator(AppDriver.context(), "1001");
        assertEquals("1001", administrator.password);
        assertEquals(3, administrator.grant);
        assertTrue(DatabaseManager.checkOperatorPassword(AppDriver.context(), "1001", "1001"));
    }

    @Test
    public void administratorWithoutPasswordAloneSkipsLogin() {
        // The first start seeds 1001; after its password is cleared, the next start skips login
        // and opens money input directly.
        AppDriver.start();
        DatabaseManager.setOperatorPassword(AppDriver.context(), "1001", "");

        Intent next = AppDriver.start();

        assertEquals(MoneyInputActivity.class.getName(), next.getComponent().getClassName());
    }
}
