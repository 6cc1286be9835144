package com.pelnedor.android.monsterparadise;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Displays an error message in a dialog that allows users to Quit the
 * application or Try to connect again.
 */
public class ErrorDialog {
   private int mTitle = -1;
   private int mMessage = -1;
   private Activity mActivityContext = null;
   private AlertDialog mAlertDialog = null;
   private boolean mPositiveButtonEnabled = true;

   /**
    * @param context Activity that owns the dialog
    * @param title String resource id for error message display title
    * @param message String resource id for error message
    */
   public ErrorDialog(Activity context, int title, int message) {
      mActivityContext = context;
      mTitle = title;
      mMessage = message;
   }

   public void enableRetryButton(boolean enabled) {
      mPositiveButtonEnabled = enabled;
   }

   /**
    * Displays the dialog to the user. The dialog is not modal, so the
    * result reflects only a choice made before this method returns.
    * 
    * @return false if Quit was already chosen, true otherwise
    */
   public boolean showDialog() {
      boolean bRetToCaller = false;
      AlertDialog.Builder alertDialogBuilder =
         new AlertDialog.Builder(mActivityContext);
      alertDialogBuilder.setTitle(mTitle);
      alertDialogBuilder.setMessage(mMessage);

      LocalButtonListener localButtonListenerRetry = null;
      LocalButtonListener localButtonListenerQuit = null;
      // With retry disabled, Quit is the only button offered.
      if (mPositiveButtonEnabled) {
         localButtonListenerRetry = new LocalButtonListener();
         alertDialogBuilder.setPositiveButton(R.string.error_retry_button,
               localButtonListenerRetry);
      }
      localButtonListenerQuit = new LocalButtonListener();
      alertDialogBuilder.setNegativeButton(R.string.error_quit_button,
            localButtonListenerQuit);
      // Back cannot close the dialog, so the user has to press a button.
      alertDialogBuilder.setCancelable(false);
      // Only the most recent dialog is kept, so dismiss() closes just the last one shown.
      mAlertDialog = alertDialogBuilder.create();
      mAlertDialog.setOwnerActivity(mActivityContext);
      mAlertDialog.show();

      // show() does not wait for a click, so Quit is normally not chosen yet and true is returned.
      if (!(localButtonListenerQuit.isChosen())) {
         //Quit has not been chosen, so return true
         bRetToCaller = true;
      }
      return bRetToCaller;
   }

   public void dismiss() {
      if (mAlertDialog != null) {
         mAlertDialog.dismiss();
      }
   }

   /**
    * One instance per button, so each flag records its own button.
    */
   private class LocalButtonListener implements DialogInterface.OnClickListener{
      private boolean mChosen = false;

      @Override
      public void onClick(DialogInterface dialog, int which) {
         mChosen = true;
         // Retry recreates the owner activity, so that its start runs the load again; Quit finishes it.
         if (which == DialogInterface.BUTTON_POSITIVE) {
            mActivityContext.recreate();
         } else {
            mActivityContext.finish();
         }
      }

      public boolean isChosen() {
         return mChosen;
      }
   }
}
