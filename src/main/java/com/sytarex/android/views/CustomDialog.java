/*
 * A dialog whose body comes from the dialog layout: a title bar, an icon, a message, a custom
 * content area and up to three buttons. The Builder collects texts, listeners and views. create
 * inflates the layout and shows or hides each part by whether it was set. It also wires each
 * button click to dismiss the dialog before calling the listener, and sizes the window from the
 * shorter screen side. The dialog's own setters look views up by id when called, so they act on
 * the views create installed.
 */
package com.sytarex.android.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytarex.android.R;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Share of the shorter display side used as window width. On a 720 by 1280 display, 720 times
     * 0.85 gives 612 pixels.
     */
    public static final float DIALOG_WIDTH_PERCENT = 0.85f;

	@Override
	public void setTitle(CharSequence title) {
		TextView titleView = (TextView) findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	public static final int POSITIVE_BUTTON = 1;
	public static final int NEGATIVE_BUTTON = 2;
	public static final int NEUTRAL_BUTTON  = 3;
	
    /**
     * index takes one of the three button constants; any other value leaves every button
     * unchanged. A disabled button also gets the disabled text color, and an enabled one gets
     * black.
     */
    public void setButtonState(int index, boolean enabled) {
        Button button = null;
        switch (index) {
        case POSITIVE_BUTTON:
            button = (Button) findViewById(R.id.button1);
            break;
        case NEGATIVE_BUTTON:
            button = (Button) findViewById(R.id.button2);
            break;
        case NEUTRAL_BUTTON:
            button = (Button) findViewById(R.id.button3);
            break;
        }
        if (button != null) {
            button.setEnabled(enabled);
            if (enabled) {
                button.setTextColor(getContext().getResources().getColor(R.color.black));
            } else {
                button.setTextColor(getContext().getResources().getColor(R.color.button_disabled));
            }
        }
    }
    
    public void setMessage(int resid) {
        setMessage(getContext().getString(resid));
    }
    
	/**
	 * A null message hides the message view instead of clearing its text. The parent content panel
	 * is not touched, so a panel hidden by create stays hidden.
	 */
	public void setMessage(String message) {
		if (message != null) {
			findViewById(R.id.message).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.message)).setText(message);
		}else{
			findViewById(R.id.message).setVisibility(View.GONE);
		}
	}

    /**
     * Replaces anything already in the custom frame, including a view added by create. A null view
     * leaves the frame as it is.
     */
    public void setView(View view) {
        if (view != null) {
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.custom);
            if (frameLayout != null) {
                frameLayout.removeAllViews();
                frameLayout.addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (android.view.WindowManager.BadTokenException badToken) {
            // If we hold some unprepared data while the activity has been
            // stopped (back, home),
            // we could get an badtoken exception. It don't care.
            this.dismiss();
            Log.w("CustomDialog", "could't show dialog cause the activity is stopped");
        }
    }
    
    /**
     * The setters only store values; nothing is inflated until create.
     */
    public static class Builder {

        protected Context mContext;
        protected String mTitle;
        protected String mMessage;
        protected Drawable mIcon;
        protected String mPositiveButtonText;
        protected String mNegativeButtonText;
        protected String mNeutralButtonText;
        protected View mContentView;
        protected DialogInterface.OnClickListener mPositiveButtonClickListener;
        protected DialogInterface.OnClickListener mNegativeButtonClickListener;
        protected DialogInterface.OnClickListener mNeutralButtonClickListener;
        protected DialogInterface.OnCancelListener mOnCancelListener;
        /**
         * Defaults to true and is always applied in create.
         */
        protected boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mOnCancelListener = listener;
            return this;
        }
        
        /**
         * Unlike the other setters this returns nothing, so it cannot be chained.
         */
        public void setCancelable(boolean flag){
            mCancelable = flag;
        }

        /**
         * Set the Dialog message from String
         */
        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         */
        public Builder setMessage(int message) {
            mMessage = (String) mContext.getText(message);
            return this;
        }

        /**
         * Set the Dialog icon from a Drawable
         */
        public Builder setIcon(Drawable icon) {
            mIcon = icon;
            return this;
        }
        
        /**
         * Builds a new dialog on every call.
         */
        public void show(){
            create().show();
        }

        /**
         * Set the Dialog icon from resource
         */
        public Builder setIcon(int icon) {
            mIcon = mContext.getResources().getDrawable(icon);
            return this;
        }

        /**
         * Set the Dialog title from resource
         */
        public Builder setTitle(int title) {
            mTitle = (String) mContext.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         */
        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Set a custom content view for the Dialog.
         */
        public Builder setContentView(View v) {
            // setContentView and setView write the same field, so the later call wins.
            mContentView = v;
            return this;
        }

        /**
         * Set a custom content view for the Dialog.
         */
        public Builder setView(View v) {
            mContentView = v;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         */
        public Builder setPositiveButton(int positiveButtonText,
                DialogInterface.OnClickListener listener) {
            mPositiveButtonText = (String) mContext.getText(positiveButtonText);
            mPositiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the positive button text and it's listener
         */
        public Builder setPositiveButton(String positiveButtonText,
                DialogInterface.OnClickListener listener) {
            mPositiveButtonText = positiveButtonText;
            mPositiveButtonClickListener = listener;
            return this;
        }

        public Builder setNeutralButton(String neutralButtonText,
                DialogInterface.OnClickListener listener) {
            mNeutralButtonText = neutralButtonText;
            mNeutralButtonClickListener = listener;
            return this;
        }

        public Builder setNeutralButton(int neutralButtonText,
                DialogInterface.OnClickListener listener) {
            // Uses getString, so unlike the other resource setters the text needs no cast.
            mNeutralButtonText = mContext.getString(neutralButtonText);
            mNeutralButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button resource and it's listener
         */
        public Builder setNegativeButton(int negativeButtonText,
                DialogInterface.OnClickListener listener) {
            mNegativeButtonText = (String) mContext.getText(negativeButtonText);
            mNegativeButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button text and it's listener
         */
        public Builder setNegativeButton(String negativeButtonText,
                DialogInterface.OnClickListener listener) {
            mNegativeButtonText = negativeButtonText;
            mNegativeButtonClickListener = listener;
            return this;
        }

        /**
         * Create the custom dialog
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Final so the click listeners below can dismiss it and pass it on to the caller's
            // listener.
            final CustomDialog dialog = new CustomDialog(mContext, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog, null);
            // The width here is MATCH_PARENT; the final width is set on the window further down.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // set the dialog title
            View topPanel = layout.findViewById(R.id.topPanel);
            // The top panel shows only when a title was set.
            if (mTitle != null) {
                topPanel.setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.title)).setText(mTitle);
            } else {
                topPanel.setVisibility(View.GONE);
            }
            
            // Counts button texts that were set, for the divider choice further down.
            int visibleButtonCount = 0;
            
            // set the confirm button
            if (mPositiveButtonText != null) {
                visibleButtonCount++;
                ((Button) layout.findViewById(R.id.button1)).setText(mPositiveButtonText);
                // Without a positive listener the button shows but gets no click handler, so
                // tapping it does not dismiss. The negative and neutral buttons always dismiss.
                if (mPositiveButtonClickListener != null) {
                    layout.findViewById(R.id.button1)
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Dismiss happens first; then the listener receives the dialog
                                    // and BUTTON_POSITIVE.
                                    dialog.dismiss();
                                    mPositiveButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.button1).setVisibility(View.GONE);
            }
            // set the cancel button
            if (mNegativeButtonText != null) {
                visibleButtonCount++;
                ((Button) layout.findViewById(R.id.button2)).setText(mNegativeButtonText);
                layout.findViewById(R.id.button2)
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                                if (mNegativeButtonClickListener != null) {
                                    mNegativeButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            }
                        });
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.button2).setVisibility(View.GONE);
            }
            
            if (mNeutralButtonText != null) {
                visibleButtonCount++;
                ((Button) layout.findViewById(R.id.button3)).setText(mNeutralButtonText);
                layout.findViewById(R.id.button3)
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                                if (mNeutralButtonClickListener != null) {
                                    mNeutralButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_NEUTRAL);
                                }
                            }
                        });
            } else {
                // if no neutral button just set the visibility to GONE
                layout.findViewById(R.id.button3).setVisibility(View.GONE);
            }
            
            // Without an icon, its view is hidden.
            if (mIcon != null) {
                ImageView iconView = (ImageView) layout.findViewById(R.id.icon);
                iconView.setImageDrawable(mIcon);
            } else{
            	layout.findViewById(R.id.icon).setVisibility(View.GONE);
            }

            // set the content message
            if (mMessage != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(mMessage);
            } else {
            	// Without a message the whole content panel is hidden, not just the message text.
            	layout.findViewById(R.id.contentPanel).setVisibility(View.GONE);
            }

            // add the contentView to the dialog body
            if (mContentView != null) {
                ((FrameLayout) layout.findViewById(R.id.custom)).addView(mContentView,
                        new ViewGroup.LayoutParams(
                        		ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            
            View buttonPanel = layout.findViewById(R.id.buttonPanel);
        	// Same test as visibleButtonCount being above zero.
        	if(mPositiveButtonText != null || mNegativeButtonText != null || mNeutralButtonText != null){
        		buttonPanel.setVisibility(View.VISIBLE);
        	}else{
        		buttonPanel.setVisibility(View.GONE);
        	}
            
            // With zero or one button both divider lines are hidden, with two only the right one
            // is, and with three both stay. Example: positive and negative set gives a count of 2,
            // so only the left line remains.
            switch (visibleButtonCount) {
            case 1:
            case 0:
                layout.findViewById(R.id.dialog_bottom_left_line).setVisibility(View.GONE);
                layout.findViewById(R.id.dialog_bottom_right_line).setVisibility(View.GONE);
                break;
            case 2:
                layout.findViewById(R.id.dialog_bottom_right_line).setVisibility(View.GONE);
                break;
            default:
                break;
            }
            
            

            dialog.setContentView(layout);
            // The Builder's context must be an Activity; any other Context throws
            // ClassCastException here.
            Activity activity = (Activity)mContext;
            Display d = activity.getWindowManager().getDefaultDisplay(); 
            
            // Using the shorter side gives the same width in portrait and landscape.
            int min = Math.min(d.getWidth(), d.getHeight());
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int) (min * DIALOG_WIDTH_PERCENT);
            dialog.getWindow().setAttributes(params);
            // The cancel listener is set only when one was given, while the cancelable flag is
            // always applied.
            if (mOnCancelListener != null) {
                dialog.setOnCancelListener(mOnCancelListener);
            }
            dialog.setCancelable(mCancelable);
            return dialog;
        }
    }
}
