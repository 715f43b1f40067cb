/*
 * Shows a beacon notification as a modal alert over the lock screen, taking the message text and a
 * uuid from the launching Intent. The window flags and a keyguard lock taken in onCreate let the
 * dialog appear without unlocking, and onDestroy re-enables the keyguard. Choosing Open starts
 * RootActivityImpl in a new task and passes the uuid under the extra key "UUID"; choosing Close
 * finishes the activity. An Intent delivered later to the running activity shows a second dialog
 * only when its MIME type is "notification".
 */
package jp.gartador.hanamarudaikou2.beacon.service;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.hanamarudaikou2.R;
import jp.gartador.hanamarudaikou2.RootActivityImpl;

public class iBeaconAlertDialogActivity extends FragmentActivity {
    String TAG = "iBeaconAlertDialogActivity";
    /**
     * Set to true when either button of the onCreate dialog is pressed; the dialogs built in
     * onNewIntent leave it unchanged.
     */
    boolean actionTaken = false;
    KeyguardManager.KeyguardLock keyguardLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // The keyguard stays disabled from this point until onDestroy calls reenableKeyguard on
        // this same lock object.
        this.keyguardLock = ((KeyguardManager) getApplicationContext().getSystemService("keyguard")).newKeyguardLock("PalletBiz");
        this.keyguardLock.disableKeyguard();
        Intent intent = getIntent();
        String messageText = intent.getStringExtra("message");
        // onCreate reads the uuid under the lowercase key "uuid", while onNewIntent reads it under
        // "UUID", so a sender must use the key that matches the path its Intent takes.
        final String uuid = intent.getStringExtra("uuid");
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_notification_title)).setMessage(messageText).setIcon(R.drawable.info_icon).setPositiveButton(getString(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                iBeaconAlertDialogActivity.this.actionTaken = true;
                Intent callRootIntent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
                callRootIntent.putExtra("UUID", uuid);
                // FLAG_ACTIVITY_NEW_TASK starts RootActivityImpl in its own task; this activity is
                // not finished here and stays behind it.
                callRootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                iBeaconAlertDialogActivity.this.startActivity(callRootIntent);
            }
        }).setNegativeButton(getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                iBeaconAlertDialogActivity.this.actionTaken = true;
                iBeaconAlertDialogActivity.this.finish();
            }
        }).show().setCancelable(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String type = intent.getType();
        // Unlike onCreate, this path only sets show-when-locked and does not touch the keyguard
        // lock.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // An Intent with no type, or with any other type, goes only to super and shows nothing.
        if (type != null && type.equals("notification")) {
            String messageText = intent.getStringExtra("message");
            final String uuid = intent.getStringExtra("UUID");
            new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_notification_title)).setMessage(messageText).setIcon(R.drawable.info_icon).setPositiveButton(getString(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent callRootIntent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
                    callRootIntent.putExtra("UUID", uuid);
                    callRootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    iBeaconAlertDialogActivity.this.startActivity(callRootIntent);
                }
            }).setNegativeButton(getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    iBeaconAlertDialogActivity.this.finish();
                }
            }).show().setCancelable(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the keyguard that onCreate disabled.
        this.keyguardLock.reenableKeyguard();
    }
}
