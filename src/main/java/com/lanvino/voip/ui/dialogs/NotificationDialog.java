/*
 * Wraps an AlertDialog that shows a titled notice with a single OK button, either as plain text or
 * as an about-style layout with two text blocks, a branded logo and an optional co-brand image.
 * The constructor builds the whole dialog up front, and show and dismiss then route it through the
 * main activity's UI controller. The OK click goes to the listener given at construction. The
 * cancel and dismiss callbacks clear the shown flag that show sets.
 */
package com.lanvino.voip.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;

public class NotificationDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener
{
       private String mTitle;
    private String mMessage0;
       private String mMessage;
    private ETextType meTextType;
       private INotificationDialogButtonClick    mAlertDialogButtonClickListener;
       private AlertDialog.Builder mAlertDialogBuilder = null;
       private AlertDialog mAlertDialog = null;
    private static final String LOG_TAG = "NotifDialog";

       private boolean mbIsShown = false;

       private boolean mIsCobrand;

    /**
     * With a null context nothing is built and mAlertDialog stays null, so later calls to show and
     * dismiss do nothing.
     */
    public NotificationDialog(Activity context,
                     String title,
                                      String message0,
                     String message,
                                      ETextType    eTextType,
                             Boolean    isCobrand,
                             INotificationDialogButtonClick clickListener)
       {
               mTitle = title;

        mMessage0 = message0;
               mMessage = message;

        meTextType = eTextType;

               mAlertDialogButtonClickListener = clickListener;

               mIsCobrand = isCobrand;

        if ( context == null)
              {
                     Log.e(LOG_TAG, "specified context==null, application will crash!");
              }
        else
        {
                  mAlertDialogBuilder = new AlertDialog.Builder(context);
                  mAlertDialogBuilder.setTitle(mTitle);

            // Plain text uses only message and cannot be cancelled with back; the other branch
            // keeps the builder's default, which allows cancelling.
            if ( meTextType == com.lanvino.voip.ui.dialogs.NotificationDialog.ETextType.eNormalText )
            {
                  mAlertDialogBuilder.setMessage(message);
                          mAlertDialogBuilder.setCancelable(false);
            }
            else
            {

                LayoutInflater inflater = LayoutInflater.from(context);
                // The about layout is inflated without a parent and placed in a temporary
                // FrameLayout, through which its children are looked up.
                View inflatedView = inflater.inflate(R.layout.about, null);

                FrameLayout    fl = new FrameLayout(context);
                fl.addView(inflatedView);

                TextView tv1 = (TextView)fl.findViewById(R.id.tvAboutText);
                // This sets the text color to the default color of the view's current color list,
                // which fixes it to a single color.
                tv1.setTextColor(tv1.getTextColors().getDefaultColor());
                tv1.setText(mMessage0);

                TextView tv11 = (TextView)fl.findViewById(R.id.tvAboutText1);
                tv11.setTextColor(tv11.getTextColors().getDefaultColor());
                tv11.setText(mMessage);

                ImageView logo = (ImageView) fl.findViewById(R.id.ivAboutLogo);
                RemoteBitmapUtils.insertRuntimeBranded( logo
                        , ESetting.RuntimeBrandingAboutLogo
                        , R.drawable.company_logo
                );

                    if(mIsCobrand)
                    {
                        ((ImageView) fl.findViewById(R.id.ivPoweredBy)).setImageResource(R.drawable.cobrand_logo2);
                    }

                // The view is detached again before setView, because a view that already has a
                // parent cannot be added to the dialog's layout.
                fl.removeView(inflatedView);
                mAlertDialogBuilder.setView(inflatedView);
            }

              // This object is the button's listener, so the tap arrives in onClick below and is
              // passed on to the caller's listener.
              mAlertDialogBuilder.setNeutralButton( LocalString.getStr(R.string.tOk)
                                                                                    , this );

              mAlertDialogBuilder.setIcon(R.drawable.icon);
                     mAlertDialog = mAlertDialogBuilder.create();

              // Both listeners reset mbIsShown, so the flag also tracks the dialog closing through
              // a back press, not only through dismiss.
              mAlertDialog.setOnCancelListener(this);
              mAlertDialog.setOnDismissListener(this);
        }
       }

    /**
     * The dialog is shown through the activity's UI controller chain rather than directly, and it
     * is marked as shown only when it was actually built.
     */
    public void show( MainActivity mainAct )
       {
              if( null!=mAlertDialog )
              {
                     mainAct
                     .getUIController()
                     .getDialogUICBase()
                     .getUICtrlEvents()
                     .show(mAlertDialog);
                     mbIsShown = true;
              }
       }

    /**
     * This does not clear mbIsShown itself; that happens in onDismiss when the dialog closes.
     */
    public void dismiss( MainActivity mainAct )
       {
              if( null!=mAlertDialog )
              {
                     mainAct
                     .getUIController()
                     .getDialogUICBase()
                     .getUICtrlEvents()
                     .dismiss(mAlertDialog);
              }
       }

    public String getTitle()
       {
              return mTitle;
       }

    public boolean isShown()
       {
              return mbIsShown;
       }

    /**
     * Returns the second message only; message0 is used only in the about layout.
     */
    public String getMessage()
       {
              return mMessage;
       }

    @Override
       public void onClick(DialogInterface dialog, int which)
       {
              // which is the button constant reported by the platform; the only button this dialog
              // has is the neutral OK button.
              if( null!=mAlertDialogButtonClickListener )
              {
                     mAlertDialogButtonClickListener.onNotificationDialogButtonClick(dialog, which);
              }
       }
    @Override
       public void onCancel(DialogInterface dialog)
       {
              mbIsShown = false;
       }

    @Override
       public void onDismiss(DialogInterface dialog)
       {
              mbIsShown = false;
       }

    public enum ETextType
       {
              eNormalText,
              eSimpleHtml
       }
}
