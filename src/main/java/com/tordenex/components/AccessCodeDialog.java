/*
 * Shows a dialog for entering an access code and hands the code to an AccessCodeListener.
 * Constructing it builds and shows the dialog at once, and the Done button stays disabled until
 * the field holds non-whitespace text. Done, or Enter with a non-empty field, dismisses the dialog
 * and reports the code with the redeemable flag and sourceTag; both are read at that moment, so
 * setRedeemable may still be called after construction. An optional link opens a WebviewActivity
 * page for the logged-in account.
 */
package com.tordenex.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.tordenex.bookshelf.listeners.AccessCodeListener;
import com.tordenex.common.SessionManager;
import com.tordenex.main.SessionState;
import com.tordenex.webview.WebviewActivity;

import org.puremvc.java.multicore.interfaces.IMediator;

public class AccessCodeDialog
{
    private EditText codeInput;
    private TextView generateCodeLink;
    private Button doneButton;
    private Dialog dialog;
    private AccessCodeListener callback;
    private boolean redeemable;
    private String sourceTag;

    public AccessCodeDialog(final Activity activity, final int screenRes, final AccessCodeListener callback)
    {
        this.callback = callback;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(screenRes);
        initViews();
    }

    /**
     * The IMediator is cast to AccessCodeListener, so an object that does not implement it throws
     * ClassCastException here. sourceTag is set after the dialog is already shown, which works
     * because it is read only when a code is submitted.
     */
    public AccessCodeDialog(final Activity activity, final int screenRes, IMediator callback, String sourceTag)
    {
        this(activity, screenRes, (AccessCodeListener) callback);
        this.sourceTag = sourceTag;
    }

    private void initViews()
    {
        generateCodeLink = (TextView) dialog.findViewById(R.id.txtGenerateAccessCode);
        codeInput = (EditText) dialog.findViewById(R.id.edt_code);
        doneButton = (Button) dialog.findViewById(R.id.btn_done);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);

        // The field starts empty, so Done starts disabled until textWatcher enables it.
        disableView(doneButton);

        doneButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        codeInput.setOnKeyListener(keyListener);
        codeInput.addTextChangedListener(textWatcher);
        generateCodeLink.setOnClickListener(clickListener);

        // The link appears only when both resource flags are true; otherwise it is removed from
        // the layout.
        boolean showRedeemAccessCode = dialog.getContext().getResources().getBoolean(R.bool.showRedeemAccessCode);
        boolean showAccessCodeLink = dialog.getContext().getResources().getBoolean(R.bool.showGenerateAccessCodeLink);

        if(showRedeemAccessCode && showAccessCodeLink)
        {
            String labelString = dialog.getContext().getString(R.string.GENERATE_ACCESS_CODE);
            generateCodeLink.setText(Html.fromHtml(labelString));
            generateCodeLink.setPaintFlags(generateCodeLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else
        {
            generateCodeLink.setVisibility(View.GONE);
        }
        dialog.show();
    }

    View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            // Any click, Cancel included, closes the dialog first, and Done with an empty field
            // then only closes it. The code is passed untrimmed, so "  ab " is reported with its
            // spaces.
            dialog.dismiss();
            switch (view.getId())
            {
                case R.id.btn_done:
                {
                    String code = codeInput.getText().toString();
                    if (!code.equals(""))
                    {
                        callback.onCodeEntered(code, redeemable, sourceTag);
                    }
                    break;
                }
                case R.id.txtGenerateAccessCode:
                {
                    openAccessCodeLink();
                }
            }
        }
    };

    TextWatcher textWatcher = new TextWatcher()
    {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Because of the trim, a field holding only spaces keeps Done disabled.
            if (!TextUtils.isEmpty(s.toString().trim()))
            {
                enableView(doneButton);
            }
            else
            {
                disableView(doneButton);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    View.OnKeyListener keyListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // Acts on key release only, so one press submits once. The field is checked for
            // emptiness without trimming, so "  " is submitted here; returning true consumes the
            // key, and false leaves it to other handling.
            if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == event.getAction())
            {
                String code = codeInput.getText().toString();
                if (!code.equals(""))
                {
                    dialog.dismiss();
                    callback.onCodeEntered(code, redeemable, sourceTag);
                    return true;
                }
            }
            return false;
        }
    };

    public void openAccessCodeLink(){
        SessionManager sessionManager = SessionManager.getInstance();
        // Does nothing when no user is logged in, because the page address needs the account id
        // along with SessionState.siteId.
        if (!sessionManager.isLoggedIn()){
            return;
        }
        String url =  "https://ops.example/ops/acg/home/"+ SessionState.siteId+"/"+sessionManager.getAccountId();

        Intent intent = new Intent(dialog.getContext(),WebviewActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("isEnrichmentSecured",false);
        intent.putExtra("title",dialog.getContext().getString(R.string.GENERATE_ACCESS_CODE));
        dialog.getContext().startActivity(intent);
    }

    public void disableView(View button)
    {
        button.setAlpha((float) .5);
        button.setEnabled(false);
    }

    public void enableView(View button)
    {
        button.setAlpha((float) 1.0);
        button.setEnabled(true);
    }

    public void setRedeemable(boolean redeemable){
        this.redeemable = redeemable;
    }
}
