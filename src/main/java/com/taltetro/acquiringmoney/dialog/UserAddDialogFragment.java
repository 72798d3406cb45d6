/*
 * Dialog for entering a code and a name, used to add an entry and, when opened with a code, to
 * edit one. newInstance stores title and code as arguments, onCreateView reads them to set the
 * heading and lock the code field, and the confirm button passes both field values to the delegate
 * before closing.
 */
package com.taltetro.acquiringmoney.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltetro.acquiringmoney.R;

public class UserAddDialogFragment extends AppCompatDialogFragment {
    View mView;
    UserAddDialogFragmentDelegate mDelegate;
    EditText mEditTextCode;
    EditText mEditTextName;
    TextView mTextViewTitle;
    Button mButtonConfirm;
    /**
     * Becomes true only in onCreateView when a code argument is present, so isEdit() returns false
     * until the view has been created.
     */
    boolean isEdit = false;

    public void setDelegate(UserAddDialogFragmentDelegate delegate) {
        this.mDelegate = delegate;
    }

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * Either argument may be null: a null title keeps the layout's own heading, and a null code
     * leaves the dialog in add mode.
     */
    public static UserAddDialogFragment newInstance(String title, String code) {

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("code", code);
        UserAddDialogFragment fragment = new UserAddDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.mView = inflater.inflate(R.layout.dialogfragment_user_add, container);
        this.mEditTextCode = (EditText) this.mView.findViewById(R.id.editTextCode);
        this.mEditTextName = (EditText) this.mView.findViewById(R.id.editTextName);
        this.mButtonConfirm = (Button) this.mView.findViewById(R.id.buttonConfirm);
        this.mTextViewTitle = (TextView) this.mView.findViewById(R.id.textViewTitle);

        if (this.getArguments() != null) {
            String title = this.getArguments().getString("title");
            String code = this.getArguments().getString("code");
            if (title != null) {
                this.mTextViewTitle.setText(title);
            }
            // A supplied code means editing: the code is shown but disabled so only the name can
            // change, and that same code is returned on confirm.
            if (code != null) {
                this.mEditTextCode.setText(code);
                this.mEditTextCode.setEnabled(false);
                this.isEdit = true;
            }
        }

        this.mButtonConfirm.setOnClickListener(view -> {
            if (this.mDelegate != null) {
                // The code is read from the field even in edit mode; there the field still holds
                // the value passed to newInstance, because it cannot be edited.
                this.mDelegate.willReturn(this.mEditTextCode.getText().toString(), this.mEditTextName.getText().toString());
            }
            this.dismissAllowingStateLoss();
        });


        return this.mView;
    }

    @Override
    public void onResume() {
        this.getDialog().getWindow().setLayout((int) (this.getResources()
                        .getDisplayMetrics().widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    /**
     * Implemented by the host; receives the code first and the name second, as plain strings that
     * may be empty.
     */
    public interface UserAddDialogFragmentDelegate {
        void willReturn(String code, String name);
    }
}
