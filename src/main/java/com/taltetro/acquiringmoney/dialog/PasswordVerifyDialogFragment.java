/*
 * Asks for a user name and a password in a dialog and, when confirm is tapped, hands both raw
 * strings to the delegate set through setDelegate, then closes. Nothing is checked here, so empty
 * fields reach the delegate as empty strings.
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

import com.taltetro.acquiringmoney.R;

public class PasswordVerifyDialogFragment extends AppCompatDialogFragment {
    View mView;
    PasswordVerifyDialogFragmentDelegate mDelegate;
    EditText mEditTextPassword;
    EditText mEditTextUser;

    Button mButtonConfirm;

    public void setDelegate(PasswordVerifyDialogFragmentDelegate delegate) {
        this.mDelegate = delegate;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background lets the layout's own background show.
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.mView = inflater.inflate(R.layout.dialogfragment_password_verify, container);
        this.mEditTextPassword = (EditText) this.mView.findViewById(R.id.editTextPassword);
        this.mEditTextUser = (EditText) this.mView.findViewById(R.id.editTextUser);
        this.mButtonConfirm = (Button) this.mView.findViewById(R.id.buttonConfirm);


        // The text is read when the button is tapped, not when the dialog opens; with no delegate
        // the tap only dismisses.
        this.mButtonConfirm.setOnClickListener(view -> {
            if (this.mDelegate != null) {
                this.mDelegate.willReturn(this.mEditTextUser.getText().toString(), this.mEditTextPassword.getText().toString());
            }
            this.dismissAllowingStateLoss();
        });


        return this.mView;
    }

    @Override
    public void onResume() {
        // Window width is 90% of the screen width, truncated to whole pixels; height wraps the
        // content.
        this.getDialog().getWindow().setLayout((int) (this.getResources()
                        .getDisplayMetrics().widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    /**
     * Implemented by the host to receive the entered user name first and the password second.
     */
    public interface PasswordVerifyDialogFragmentDelegate {
        void willReturn(String user, String password);
    }
}
