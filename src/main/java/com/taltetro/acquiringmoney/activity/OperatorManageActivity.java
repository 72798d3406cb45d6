/*
 * Keeps mOperators and the list adapter's rows in the same order by rebuilding both from
 * DatabaseManager after every add or edit, so a tapped row's position picks the matching operator.
 * Adding goes through UserAddDialogFragment, then validation, then a database insert. Editing
 * opens the same dialog with the code and writes back only the new name.
 */
package com.taltetro.acquiringmoney.activity;

import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.dialog.UserAddDialogFragment;
import com.taltetro.acquiringmoney.model.Operator;

import java.util.ArrayList;

/**
 * Lists the operators; adds one with an empty password and no grants, or renames the one tapped.
 */
public class OperatorManageActivity extends BaseActivity
{
    /**
     * Parallel to mAdapter's rows; reload replaces it as a whole.
     */
    private ArrayList<Operator> mOperators = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_operator_manage);

        // The slide from the end edge over 300 ms exists only on API 21 and above, where
        // presentActivity also uses a scene transition.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            Slide slide = new Slide();
            slide.setSlideEdge(Gravity.END);
            slide.setDuration(300);
            getWindow().setEnterTransition(slide);
        }

        try
        {
            getSupportActionBar().setElevation(0.0f);
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        centerActionBarTitle();
        setActionBarTitle("操作员管理  ");

        setupUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch ( item.getItemId() )
        {
            // The up arrow enabled by centerActionBarTitle behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupUI()
    {
        ListView listViewOperators = (ListView)findViewById(R.id.listViewOperators);
        // Starts empty; reload fills it.
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listViewOperators.setAdapter(mAdapter);
        // Position maps to an operator through mOperators, which holds only while reload adds one
        // row per operator in list order.
        listViewOperators.setOnItemClickListener((parent, view, position, id) -> editOperator(mOperators.get(position).code));

        Button buttonAdd = (Button)findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener(v -> addOperator());

        reload();
    }

    private void reload()
    {
        mOperators = DatabaseManager.getOperators(this);
        mAdapter.clear();
        for ( Operator operator : mOperators )
        {
            // Row text is the code, four spaces, then the name.
            mAdapter.add(operator.code + "    " + operator.name);
        }
    }

    private void addOperator()
    {
        // A null code opens the dialog for a new operator; editOperator passes the existing code.
        UserAddDialogFragment dialogFragment = UserAddDialogFragment.newInstance("添加操作员", null);
        dialogFragment.setDelegate((code, name) ->
        {
            // Checks run in order: empty code, then duplicate code; the name is not checked and
            // may be empty.
            if ( code.isEmpty() )
            {
                showError("请输入操作员代码");
            }
            else if ( DatabaseManager.checkIfOperatorExists(code) )
            {
                showError("操作员" + code + "已存在");
            }
            else
            {
                // Only code and name are set; every other field keeps the Operator default.
                Operator operator = new Operator();
                operator.code = code;
                operator.name = name;
                DatabaseManager.addOperator(this, operator);
                // Rebuilds the list so the new operator appears.
                reload();
            }
        });
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    private void editOperator(String code)
    {
        UserAddDialogFragment dialogFragment = UserAddDialogFragment.newInstance("修改操作员", code);
        dialogFragment.setDelegate((operatorCode, name) ->
        {
            // Looked up again by the code the dialog returns, then only the name is changed.
            Operator operator = DatabaseManager.getOperator(this, operatorCode);
            operator.name = name;
            DatabaseManager.updateOperator(this, operator);
            reload();
        });
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    private void showError(String message)
    {
        // One title is used for both add errors; only the message differs.
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("添加失败")
                .setContentText(message)
                .show();
    }
}
