/*
 * Modal that asks the user to accept terms and conditions. It inflates a shared custom-alert
 * layout and fills that layout's stub with the terms content, then sets the title and button
 * labels. Each button runs the caller's listener, if one was set, and then dismisses the dialog.
 * The listeners are plain fields set through the setters after newInstance. The dialog window
 * drops its title bar because the layout supplies its own title view.
 */
package com.altario.p2g.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.altario.AlbertsonsMarketCircular.R;

public class TermsAndConditionsAgreementDialog extends DialogFragment {

    /**
     * Optional. When null, the matching button only dismisses the dialog.
     */
    View.OnClickListener positiveListener;
    View.OnClickListener negativeListener;

    public static TermsAndConditionsAgreementDialog newInstance() {

        return new TermsAndConditionsAgreementDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is called in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BenefitDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.p2g_retailer_custom_modal_alert, container, false);

        ViewStub stub = (ViewStub) view.findViewById(R.id.dialog_stub);
        // The stub's layout has to be set before inflate, which replaces the stub in place with
        // the terms content.
        stub.setLayoutResource(R.layout.common_retailer_terms_and_conditions);
        stub.inflate();


        TextView title = (TextView) view.findViewById(R.id.retailer_custom_modal_title);
        title.setText(R.string.terms_header);

        Button positiveButton = (Button) view.findViewById(R.id.retailer_custom_modal_positive_button);
        positiveButton.setText(R.string.terms_positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first, then the dialog closes whether or not a listener was
                // set.
                if (positiveListener != null) {
                    positiveListener.onClick(v);
                }
                dismiss();
            }
        });

        Button negativeButton = (Button) view.findViewById(R.id.retailer_custom_modal_negative_button);
        negativeButton.setText(R.string.terms_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same order applies here: the optional listener runs, then the dialog
                // dismisses.
                if (negativeListener != null) {
                    negativeListener.onClick(v);
                }
                dismiss();
            }
        });

        return view;
    }

    public void setPositiveListener(View.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setNegativeListener(View.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed because the layout already shows its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        return dialog;
    }
}
