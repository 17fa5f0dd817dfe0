/*
 * Lists the stored tracks from the injected ReportDatabase and lets the user open, delete, name or
 * send them. On creation it registers a local receiver for "event-lbx" and runs LoadReportsTask.
 * That task fetches tracks in the background with the "DESC" ordering argument, then binds or
 * refreshes the ReportListAdapter. The adapter calls back through ReportListAdapter.Listener. A
 * selection stores the item and asks for confirmation, after which DeleteReportsTask removes each
 * queued track from storage and from the shown list and reloads. Sending starts StoreDataService
 * with the syncing flag set, and the receiver shows the outcome only while that flag is set.
 */
package pl.draterel.store_logger.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.json.Json;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.manager.StoreDataService;

import unnamed.ConnectionState;
import unnamed.MessageDialog;
import unnamed.DialogListener;
import unnamed.Prefs;
import unnamed.Report;
import unnamed.ReportDatabase;
import unnamed.ReportListAdapter;
import unnamed.ReportNameDialog;
import unnamed.Track;

@AndroidEntryPoint(BaseActivity.class)
public final class ReportsActivity extends Hilt_ReportsActivity implements ReportListAdapter.Listener {

    @Inject
    public ReportDatabase dataDBHelper;
    @Inject
    public Prefs settingManager;
    /**
     * Tracks shown in the list. LoadReportsTask sets it on a background thread, and the click
     * handler and adapter read it on the UI thread. It stays null until the first load finishes.
     */
    public ArrayList reports;
    /**
     * Holds the single Report chosen in onReportSelected and is replaced by a new one-item list on
     * each such selection.
     */
    public ArrayList singleReports;
    /**
     * Tracks queued for DeleteReportsTask. onReportSelected replaces it with a one-item list, so
     * each confirmation deletes the one track picked last.
     */
    public ArrayList packReports;
    public ListView reportsListView;
    public TextView emptyView;
    /**
     * Set by sendDataToLbx and cleared by syncReceiver. A broadcast that arrives while it is false
     * only hides the loading view, with no dialog.
     */
    public boolean syncing;

    /**
     * Handles "event-lbx" broadcasts from the sync. An "error" extra picks the failure text,
     * otherwise the success text is used. Any exception from building or showing the dialog is
     * swallowed inside onReceive.
     */
    public final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         Intrinsics.checkNotNullParameter(context, "context");
         Intrinsics.checkNotNullParameter(intent, "intent");
         ReportsActivity.this.hideLoading();
         if(ReportsActivity.isSyncing(ReportsActivity.this)) {
            try {
               String message;
               if(intent.hasExtra("error")) {
                  message = ReportsActivity.this.getString(R.string.lbx_sync_error);
               } else {
                  message = ReportsActivity.this.getString(R.string.lbx_sync_success);
               }

               Intrinsics.checkNotNull(message);
               MessageDialog.newInstance(null, message, null, ReportsActivity.this.getString(R.string.ok))
                       .show(ReportsActivity.this.getSupportFragmentManager(), "Dialog");
            } catch (Exception e) {
            }
         }

         // Cleared even when no dialog was shown, so a later broadcast without a new send shows
         // nothing.
         ReportsActivity.setSyncing(ReportsActivity.this, false);
      }
   };


   /**
    * Static accessors through which the inner tasks and lambdas reach the activity's fields.
    */
   public static final ListView getReportsListView(ReportsActivity activity) {
      return activity.reportsListView;
   }

   public static final boolean isSyncing(ReportsActivity activity) {
      return activity.syncing;
   }

   public static final TextView getEmptyView(ReportsActivity activity) {
      return activity.emptyView;
   }

   public static final ArrayList getReports(ReportsActivity activity) {
      return activity.reports;
   }

   public static final ArrayList getPackReports(ReportsActivity activity) {
      return activity.packReports;
   }

   public static final void setSyncing(ReportsActivity activity, boolean syncing) {
      activity.syncing = syncing;
   }

   public static final void setReports(ReportsActivity activity, ArrayList reports) {
      activity.reports = reports;
   }

   /**
    * Passes the name and the two timestamps from ReportNameDialog to ReportActivity. It plays the
    * slide-left transition, mirroring the slide used in finish().
    */
   public static final void openReport(ReportsActivity activity, String name, int startTimestamp, int endTimestamp) {
      Intent intent = new Intent(activity, ReportActivity.class);
      intent.putExtra("reportName", name);
      intent.putExtra("startTimestamp", startTimestamp);
      intent.putExtra("endTimestamp", endTimestamp);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
   }

   /**
    * The position indexes reports directly, so that list must be the one the adapter draws;
    * LoadReportsTask keeps them the same by assigning it to adapter.items. The "name" extra joins
    * directory and file, so directory "logs" with file "a.csv" gives "logs/a.csv".
    */
   public static final void onReportClicked(ReportsActivity activity, AdapterView adapterView, View view, int position, long id) {
      ArrayList list = activity.reports;
      Intrinsics.checkNotNull(list);
      Track track = (Track) list.get(position);
      Intent intent = new Intent(activity, ReportsDetailActivity.class);
      Json serializer = Json.Default;
      // The Track travels as its serialized form under "track".
      intent.putExtra("track", serializer.encodeToString(BuiltinSerializersKt.getNullable(Track.Companion.serializer()), track));
      Intrinsics.checkNotNull(track);
      intent.putExtra("name", track.directory + "/" + track.fileName);
      activity.startActivity(intent);
      activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
   }


   /**
    * Throws the uninitialized-property exception if injection has not happened yet. It must
    * therefore not be called before super.onCreate() has let Hilt inject the fields.
    */
   public final ReportDatabase getDataDBHelper() {
      ReportDatabase helper = this.dataDBHelper;
      if(helper != null) {
         return helper;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("dataDBHelper");
         return null;
      }
   }

   public final void setDataDBHelper(ReportDatabase dataDBHelper) {
      Intrinsics.checkNotNullParameter(dataDBHelper, "<set-?>");
      this.dataDBHelper = dataDBHelper;
   }

   /**
    * Same guard as getDataDBHelper: it throws if settingManager has not been injected yet.
    */
   public final Prefs getSettingManager() {
      Prefs prefs = this.settingManager;
      if(prefs != null) {
         return prefs;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("settingManager");
         return null;
      }
   }

   public final void setSettingManager(Prefs settingManager) {
      Intrinsics.checkNotNullParameter(settingManager, "<set-?>");
      this.settingManager = settingManager;
   }

   /**
    * Sets syncing before starting the service so the receiver treats the next broadcast as the
    * reply to this request. The loading view stays up until an "event-lbx" broadcast hides it. The
    * "command" and "action" extras select the work StoreDataService performs.
    */
   public final void sendDataToLbx() {
      this.syncing = true;
      String message = this.getString(R.string.sending);
      Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
      this.showLoading(message);
      Intent intent = new Intent(this, StoreDataService.class);
      intent.putExtra("command", "sendToLBX");
      intent.putExtra("action", "getConfigFromLbx");
      this.startService(intent);
   }

   /**
    * Only the positive button acts: it starts DeleteReportsTask on whatever packReports holds at
    * that moment. Cancel and negative leave everything unchanged.
    */
   public final void confirmDeleteReports() {
      DialogListener alertListener = new DialogListener() {
         @Override
         public void onCancel() {
         }

         @Override
         public void onItemSelected(int id) {
         }

         @Override
         public void onPositive() {
            (new ReportsActivity.DeleteReportsTask()).execute(new String[0]);
         }

         @Override
         public void onNegative() {
         }
      };
      MessageDialog.newInstance(alertListener, this.getString(R.string.alert_remove_reports), this.getString(R.string.no), this.getString(R.string.yes))
              .show(this.getSupportFragmentManager(), "Dialog");
   }

   /**
    * The transition is applied after super.finish(), so every exit, including the home button,
    * uses this slide instead of the default animation.
    */
   @Override
   public void finish() {
      super.finish();
      this.overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
   }

   @Override
   public void onCreate(Bundle state) {
      super.onCreate(state);
      this.setContentView(R.layout.activity_reports);
      // Registered here and unregistered in onDestroy, so sync results reach the activity for its
      // whole lifetime, even while it is in the background.
      LocalBroadcastManager.getInstance(this).registerReceiver(this.syncReceiver, new IntentFilter("event-lbx"));
      ActionBar actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setDisplayShowHomeEnabled(true);
      }

      // Either view may be missing from the layout, so the click listener is attached only when
      // the list view exists.
      this.emptyView = (TextView)this.findViewById(R.id.textViewEmpty);
      ListView listView = (ListView)this.findViewById(R.id.listViewReports);
      this.reportsListView = listView;
      if(listView != null) {
         final ReportsActivity reportsActivity = this;
         listView.setOnItemClickListener((adapterView, view, position, id) -> onReportClicked(reportsActivity, adapterView, view, position, id));
      }

      (new ReportsActivity.LoadReportsTask()).execute(new String[0]);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      Intrinsics.checkNotNullParameter(menu, "menu");
      this.getMenuInflater().inflate(R.menu.menu_send, menu);
      // Item 0 of menu_send is taken to be the send item.
      MenuItem sendItem = menu.getItem(0);
      // The send item is visible only when an address is configured, meaning it is non-null and
      // non-empty.
      sendItem.setVisible(this.getSettingManager().lbxAddress != null && this.getSettingManager().lbxAddress.compareTo("") != 0);
      // The item is hidden again while MainActivity's shared connection state is active, so no
      // send can start then.
      ConnectionState appState = MainActivity.connectionState;
      if(appState != null) {
         Intrinsics.checkNotNull(appState);
         if(appState.active) {
            sendItem.setVisible(false);
         }
      }

      return true;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Pairs with the registration in onCreate so the local broadcast manager holds no reference
      // to a destroyed activity.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(this.syncReceiver);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intrinsics.checkNotNullParameter(item, "item");
      // The send item starts a sync and the home arrow finishes with the slide transition. Other
      // items go to the default handling.
      if(item.getItemId() == R.id.nav_send_lbx) {
         this.sendDataToLbx();
         return true;
      } else if(item.getItemId() == android.R.id.home) {
         this.finish();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   /**
    * The exact runtime class decides the list: a Report goes to singleReports, and anything else
    * is cast to Track and goes to packReports.
    */
   @Override
   public void onReportSelected(Object report) {
      Intrinsics.checkNotNullParameter(report, "report");
      if(Intrinsics.areEqual(report.getClass(), Report.class)) {
         this.singleReports = new ArrayList();
         ArrayList list = this.singleReports;
         Intrinsics.checkNotNull(list);
         list.add((Report)report);
      } else {
         this.packReports = new ArrayList();
         ArrayList list = this.packReports;
         Intrinsics.checkNotNull(list);
         list.add((Track)report);
      }

      this.confirmDeleteReports();
   }

   /**
    * Only Report items react. The dialog opens with the report's name and both timestamps set to
    * 0, and its result opens ReportActivity through openReport.
    */
   @Override
   public void onReportLongClicked(Object report) {
      Intrinsics.checkNotNullParameter(report, "report");
      if(Intrinsics.areEqual(report.getClass(), Report.class)) {
         final ReportsActivity reportsActivity = this;
         ReportNameDialog.newInstance((name, startTimestamp, endTimestamp) -> openReport(reportsActivity, name, startTimestamp, endTimestamp),
                 this.getString(R.string.create_the_report), this.getString(R.string.cancel), this.getString(R.string.create),
                 ((Report)report).name, 0, 0).show(this.getSupportFragmentManager(), "Dialog");
      }
   }

   /**
    * Deletes the queued tracks in the background behind a progress dialog that cannot be
    * dismissed, then reloads the list.
    */
   public final class DeleteReportsTask extends AsyncTask {
      public final ProgressDialog progressDialog = new ProgressDialog(ReportsActivity.this);

      @Override
      public void onPreExecute() {
         super.onPreExecute();
         this.progressDialog.setMessage(ReportsActivity.this.getString(R.string.deleteing));
         this.progressDialog.setCancelable(false);
         this.progressDialog.show();
      }

      public String doInBackground(String... params) {
         Intrinsics.checkNotNullParameter(params, "params");
         ArrayList list = ReportsActivity.getPackReports(ReportsActivity.this);
         Intrinsics.checkNotNull(list);
         // The size is read once, while the loop fetches packReports again on each step.
         int size = list.size();

         for(int i = 0; i < size; ++i) {
            ArrayList packReports = ReportsActivity.getPackReports(ReportsActivity.this);
            Intrinsics.checkNotNull(packReports);
            Object item = packReports.get(i);
            Intrinsics.checkNotNullExpressionValue(item, "get(...)");
            Track track = (Track)item;
            // Deleted from storage first, then dropped from the shown list on the UI thread, where
            // the list view reads it.
            ReportsActivity.this.getDataDBHelper().deleteTrack(track);
            ArrayList reports = ReportsActivity.getReports(ReportsActivity.this);
            Intrinsics.checkNotNull(reports);
            ReportsActivity.this.runOnUiThread(() -> {
               reports.remove(track);
               ((ReportListAdapter) ReportsActivity.getReportsListView(ReportsActivity.this).getAdapter()).notifyDataSetChanged();
            });
         }

         return null;
      }

      /**
       * Reloading re-reads storage, so the shown list is rebuilt from the database after the
       * deletions.
       */
      public void onPostExecute(String result) {
         super.onPostExecute(result);
         this.progressDialog.dismiss();
         (new ReportsActivity.LoadReportsTask()).execute(new String[0]);
      }

      /**
       * Raw AsyncTask entry point that forwards to the typed overload. The cast holds because
       * execute is always given a String array (new String[0]).
       */
      @Override
      public Object doInBackground(Object[] params) {
         return doInBackground((String[]) params);
      }

      /**
       * Forwards to the typed overload; the result is null, because doInBackground always returns
       * null here.
       */
      @Override
      public void onPostExecute(Object result) {
         onPostExecute((String) result);
      }

   }

   /**
    * Loads tracks in the background, then on the UI thread toggles the empty text and binds or
    * refreshes the adapter.
    */
   public final class LoadReportsTask extends AsyncTask {
      public final ProgressDialog progressDialog = new ProgressDialog(ReportsActivity.this);

      @Override
      public void onPreExecute() {
         super.onPreExecute();
         this.progressDialog.setMessage(ReportsActivity.this.getString(R.string.loading));
         this.progressDialog.setCancelable(false);
         this.progressDialog.show();
      }

      public String doInBackground(String... params) {
         Intrinsics.checkNotNullParameter(params, "params");
         // Assigns the field off the UI thread; the UI reads it only in onPostExecute, which runs
         // after this returns.
         ReportsActivity.setReports(ReportsActivity.this, ReportsActivity.this.getDataDBHelper().getTracks("DESC"));
         return null;
      }

      public void onPostExecute(String result) {
         super.onPostExecute(result);
         this.progressDialog.dismiss();
         ArrayList list = ReportsActivity.getReports(ReportsActivity.this);
         Intrinsics.checkNotNull(list);
         // The empty text shows only when there are no tracks.
         if(list.isEmpty()) {
            View emptyText = ReportsActivity.getEmptyView(ReportsActivity.this);
            Intrinsics.checkNotNull(emptyText);
            emptyText.setVisibility(View.VISIBLE);
         } else {
            View emptyText = ReportsActivity.getEmptyView(ReportsActivity.this);
            Intrinsics.checkNotNull(emptyText);
            emptyText.setVisibility(View.GONE);
         }

         ListView listView = ReportsActivity.getReportsListView(ReportsActivity.this);
         Intrinsics.checkNotNull(listView);
         ListAdapter currentAdapter = listView.getAdapter();
         ReportListAdapter adapter;
         // The first load creates the adapter with this activity as its Listener. Later loads
         // point adapter.items at the new list so position clicks index the same list the adapter
         // draws.
         if(currentAdapter == null) {
            adapter = new ReportListAdapter(ReportsActivity.getReports(ReportsActivity.this), true, ReportsActivity.this);
            ListView reportsList = ReportsActivity.getReportsListView(ReportsActivity.this);
            Intrinsics.checkNotNull(reportsList);
            reportsList.setAdapter(adapter);
         } else {
            ListView reportsList = ReportsActivity.getReportsListView(ReportsActivity.this);
            Intrinsics.checkNotNull(reportsList);
            ListAdapter listAdapter = reportsList.getAdapter();
            // An adapter of another type is left untouched.
            if(listAdapter instanceof ReportListAdapter) {
               adapter = (ReportListAdapter)listAdapter;
            } else {
               adapter = null;
            }

            if(adapter != null) {
               adapter.items = ReportsActivity.getReports(ReportsActivity.this);
               adapter.notifyDataSetChanged();
            }
         }

      }

      /**
       * Same forwarding as in DeleteReportsTask; the String array from execute makes the cast
       * hold.
       */
      @Override
      public Object doInBackground(Object[] params) {
         return doInBackground((String[]) params);
      }

      /**
       * Forwards the always-null result to the typed overload.
       */
      @Override
      public void onPostExecute(Object result) {
         onPostExecute((String) result);
      }

   }
}
