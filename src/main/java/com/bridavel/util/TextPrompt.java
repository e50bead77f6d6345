/*
 * Builds a cancellable dialog around a single text field inflated from a layout, and reports the
 * result to a TextPromptListener. OK passes the field's text, while the Cancel button or
 * cancelling the dialog calls onCancel. The built dialog is cached in dialog and reused. show()
 * dismisses that cached dialog and shows it again, but only while the activity is not finishing.
 * When the dialog appears, focus on the field is toggled so the soft keyboard opens.
 */
package com.bridavel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bridavel.Logger;
import com.bridavel.CompatAlertDialogBuilder;
import com.bridavel.juicessh.R;

public class TextPrompt extends CompatAlertDialogBuilder
{    
    public LinearLayout container;
    public EditText input;
    public TextPromptListener listener;
    
    /**
     * Null until the first create() or getOrCreateDialog() call, then reused by every later
     * show().
     */
    public AlertDialog dialog; 
    
    public TextPrompt(final Context context, final TextPromptListener listener)
    {
        super(context);
        
        this.listener = listener;
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so it joins the dialog only through applyView below; input is
        // looked up in this inflated tree.
        container = (LinearLayout) inflater.inflate(R.layout.textprompt, null, false);
        input = (EditText) container.findViewById(R.id.input);

        setCancelable(true);
        
        applyView(container);

        setPositiveButton(context.getString(R.string.txtPromptOk), new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.dismiss();
                
                // The listener may be null, and the dialog still closes either way; the text comes
                // from the EditText reference kept since construction.
                if(TextPrompt.this.listener != null)
                    TextPrompt.this.listener.onTextEntered(input.getText().toString());
            }

        });
        
        setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.dismiss();
                
                if(TextPrompt.this.listener != null)
                    TextPrompt.this.listener.onCancel();
            }
        });
        
        setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
                // Runs when the dialog is cancelled rather than dismissed, for example by the back
                // key, since setCancelable(true), and reports the same onCancel as the Cancel
                // button.
                dialog.cancel();
                
                if(TextPrompt.this.listener != null)
                    TextPrompt.this.listener.onCancel();
            }
        });
    }
    
    @Override
    public AlertDialog create()
    {
        dialog = super.create();
        
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // Finds the field in the shown dialog's own view hierarchy instead of reusing the
                // constructor's reference.
                final EditText input = (EditText) TextPrompt.this.dialog.findViewById(R.id.input);
                
                input.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        if(hasFocus)
                            ((InputMethodManager) TextPrompt.this.dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
                    }                    
                });
                
                // If the field already had focus, requestFocus alone would not change focus and
                // the keyboard listener would not run.
                input.clearFocus();
                input.requestFocus(); // Force focus change so that callback above gets fired
            }
        });
        
        return dialog;
    }
    
    /**
     * Builds on the first call only, so repeated show() calls reuse one dialog and its registered
     * listeners.
     */
    public AlertDialog getOrCreateDialog()
    {
        if(dialog == null)
            create();
        
        return dialog;
    }
    
    @Override
    public AlertDialog show()
    {
        Logger.info("CustomAlertBuilder", "Showing TextPrompt dialog on activity: " + getActivity().getClass().getName() + "...");

        // Closes any earlier showing of the cached dialog so the same instance is not opened
        // twice.
        getOrCreateDialog().dismiss();
        
        if(getActivity() != null && ! getActivity().isFinishing())
            getOrCreateDialog().show();
        else
            Logger.warn("CustomAlertBuilder", "Attempted to show TextPrompt but activity had already finished");

        // Returns the cached dialog even when it was not shown because the activity was finishing.
        return getOrCreateDialog();
    }
    
    /**
     * OK delivers the field's text, which may be empty; the Cancel button or cancelling the dialog
     * calls onCancel.
     */
    public interface TextPromptListener
    {
        public void onTextEntered(String text);
        public void onCancel();
    }
}
