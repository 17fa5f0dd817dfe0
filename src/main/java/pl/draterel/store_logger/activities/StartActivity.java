/*
 * Start screen whose onClick handlers each open another activity with a slide-in transition, or
 * close the app by stopping StoreDataService. On creation it warns by dialog when BLE is not
 * supported, shows the app version with a fixed timestamp, and registers a local receiver. That
 * receiver finishes the activity on a "close-logger" broadcast and is unregistered in onDestroy.
 * While MainActivity's shared connection state is active, closing first asks for confirmation.
 */
package pl.draterel.store_logger.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.manager.StoreDataService;

import unnamed.MessageDialog;
import unnamed.DialogListener;
import unnamed.Utils;

public class StartActivity extends AppCompatActivity {

   /**
    * Lets other components close this screen by sending "close-logger" through
    * LocalBroadcastManager.
    */
   public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         StartActivity.this.finish();
      }
   };

   /**
    * Static helper so the anonymous dialog listener can reach stopStoreService.
    */
   public static void exitApp(StartActivity activity) {
      activity.stopStoreService();
   }

   /**
    * Without an active connection the service is stopped at once. With one, only the dialog's
    * positive button stops it, and cancel or negative leaves everything running.
    */
   public void onClickClose(View view) {
      if(MainActivity.connectionState != null && MainActivity.connectionState.active) {
         MessageDialog.newInstance(new DialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onItemSelected(int id) {
            }

            @Override
            public void onPositive() {
               StartActivity.exitApp(StartActivity.this);
            }

            @Override
            public void onNegative() {
            }
         }, this.getString(R.string.dialog_registration_in_progress), this.getString(R.string.cancel), this.getString(R.string.end_app))
                 .show(this.getSupportFragmentManager(), "Dialog");
      } else {
         this.stopStoreService();
      }

   }

   public void onClickContact(View view) {
      this.startActivity(new Intent(this, ContactActivity.class));
      this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
   }

   public void onClickInfo(View view) {
      Intent intent = new Intent(this, HelpActivity.class);
      intent.putExtra("title", this.getString(R.string.main_about_app));
      intent.putExtra("file", "about_app.html");
      this.startActivity(intent);
      this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
   }

   public void onClickInstruction(View view) {
      this.startActivity(new Intent(this, HelpListActivity.class));
      this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
   }

   public void onClickPrivacy(View view) {
      Intent intent = new Intent(this, HelpActivity.class);
      intent.putExtra("title", this.getString(R.string.main_privacy_policy));
      intent.putExtra("file", "privacy.html");
      this.startActivity(intent);
      this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
   }

   /**
    * NEW_TASK together with CLEAR_TASK makes MainActivity the root of a fresh task, removing this
    * activity and any others in the current task from the back stack.
    */
   public void onClickStart(View view) {
      Intent intent = new Intent(this, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      this.startActivity(intent);
      this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
   }

   @Override
   public void onCreate(Bundle state) {
      super.onCreate(state);
      this.setContentView(R.layout.activity_start);
      // The warning is informational: the screen still loads and every button stays usable.
      if(!Utils.isBleSupported(this)) {
         MessageDialog.newInstance(null, this.getString(R.string.ble_not_supported), null, this.getString(R.string.ok))
                 .show(this.getSupportFragmentManager(), "Dialog");
      }

      // Formatted with the device's default locale and time zone.
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
      TextView versionView = this.findViewById(R.id.textViewStartVersion);
      // app version followed by the build time
      versionView.setText(Utils.getAppVersion(this) + " (" + format.format(new Date(1762335583642L)) + ")");
      // Registered on the application context and unregistered on that same context in onDestroy.
      // LocalBroadcastManager is a per-process singleton, so both calls reach the same instance.
      LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(this.closeReceiver, new IntentFilter("close-logger"));
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(this.closeReceiver);
   }

   /**
    * Sends the "stop" command through startService and then finishes this screen at once, without
    * waiting for the service to act.
    */
   public final void stopStoreService() {
      Intent intent = new Intent(this, StoreDataService.class);
      intent.putExtra("command", "stop");
      this.startService(intent);
      this.finish();
   }
}
