/*
 * Drives iBeaconAlertDialogActivity under Robolectric and checks its whole dialog cycle: the alert
 * shows the launching message, Open starts RootActivityImpl in a new task with the uuid as extra
 * "UUID", Close finishes the activity, and destroy re-enables the keyguard it disabled. launch()
 * returns an activity set up from a message and uuid intent; open() checks the dialog's title,
 * message, icon and buttons, clicks Open and hands back the started intent for its caller to check
 * the uuid.
 */
package jp.gartador.hanamarudaikou2.beacon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.hanamarudaikou2.R;
import jp.gartador.hanamarudaikou2.RootActivityImpl;

@RunWith(RobolectricTestRunner.class)
public class iBeaconAlertDialogActivityTest {
    /**
     * setup() runs the whole start sequence, so the dialog is already showing when this returns.
     * The uuid goes under the key "uuid" here, while the later intents in the second test use
     * "UUID".
     */
    private static ActivityController<iBeaconAlertDialogActivity> launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), iBeaconAlertDialogActivity.class)
                .putExtra("message", "Beacon in range").putExtra("uuid", "first-uuid");
        return Robolectric.buildActivity(iBeaconAlertDialogActivity.class, intent).setup();
    }

    /** Checks the dialog's face, clicks Open and returns the intent it started. */
    private static Intent open(iBeaconAlertDialogActivity activity, AlertDialog dialog, String message) {
        assertEquals("Beacon notification", shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals(R.drawable.info_icon, shadowOf(dialog).getIconId());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Open", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Alert dialog buttons reach their listener through a message on the main looper, so it is
        // idled before reading the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RootActivityImpl.class.getName(), started.getComponent().getClassName());
        // Equality means no other flag may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        return started;
    }

    @Test
    public void showsTheLaunchingMessageAndOpensTheRoot() {
        ActivityController<iBeaconAlertDialogActivity> controller = launch();
        iBeaconAlertDialogActivity activity = controller.get();
        // keyguardLock must be disabled once the activity is up and enabled again only by destroy.
        assertFalse(shadowOf(activity.keyguardLock).isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("first-uuid", open(activity, dialog, "Beacon in range").getStringExtra("UUID"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertTrue(shadowOf(activity.keyguardLock).isEnabled());
    }

    @Test
    public void showsANewDialogForALaterNotification() throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), iBeaconAlertDialogActivity.class), PackageManager.GET_META_DATA);
        // singleTop makes later intents arrive through onNewIntent on this same activity.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        ActivityController<iBeaconAlertDialogActivity> controller = launch();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // An intent whose type is not "notification" must leave the current dialog in place.
        controller.newIntent(new Intent().setType("other").putExtra("message", "Ignored").putExtra("UUID", "x"));
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
        // A notification-typed intent replaces it with a new dialog showing the new message and
        // uuid.
        controller.newIntent(new Intent().setType("notification").putExtra("message", "Beacon again").putExtra("UUID", "second-uuid"));
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);
        assertEquals("second-uuid", open(controller.get(), second, "Beacon again").getStringExtra("UUID"));
    }
}
