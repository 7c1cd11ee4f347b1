/*
 * Lists installed apps with a switch per row and keeps the marked package names in the
 * ProxyAppInfo held by CacheManager. initApps picks a loader from the system-apps preference. The
 * loader reads the stored ProxyAppInfo and the package list on a background task, then on the main
 * thread merges the stored packages into haselected, orders marked apps first and hands list and
 * set to AppAdapter. Search narrows that list by name prefix, taps and switches update both
 * haselected and the adapter's set, and onPause writes the adapter's set back.
 */
package com.belmemex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.tordevio.core.entity.AppInfo;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.utils.PackageUtils;
import com.tordevio.core.utils.thread.AsyncTaskRunner;
import com.tordevio.core.utils.thread.task.AsyncRunnable;
import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.MyTitleBar;
import com.brivotra.shadowsocks.entity.conf.ProxyAppInfo;
import com.brivotra.shadowsocks.line.CacheManager;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.suke.widget.SwitchButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lets the user pick apps by package name. The selection is saved on each pause after a toggle,
 * and the result code tells the caller whether anything was toggled.
 */
public class AppListActivity extends BaseForNormalActivity {
    private EditText editText;
    private ListView listView;
    /**
     * Replaced by the background load; onPause saves it with the adapter's selection once changed.
     */
    private ProxyAppInfo info = new ProxyAppInfo();
    /**
     * Created in a field initializer while the activity is built, so it posts to the main thread;
     * the loaders use it to touch views and lists there.
     */
    private Handler handler = new Handler();
    /**
     * Selection that outlives search filtering; every updateData call rebuilds the adapter's set
     * from it.
     */
    private Set<String> haselected = new HashSet<>();
    /**
     * Full list in display order, marked apps first; empty until a load finishes.
     */
    private List<AppInfo> apps = new ArrayList<>();
    /**
     * Reused buffer for search matches, cleared on each non-empty query.
     */
    private List<AppInfo> searchApps = new ArrayList<>();
    private AppAdapter adapter;
    /**
     * Set by any toggle and never reset, so it drives both the result code and the save in
     * onPause.
     */
    private boolean changed = false;

    private void initApps() {
        // The preference written by AppListSettingActivity; when absent it reads as false.
        boolean showSystemApps = (boolean) PrefsUtil.getValue(this,
                AppListSettingActivity.showSystemAppKey,
                false);
        if (showSystemApps) {
            loadAllApps();
        } else {
            loadApps();
        }
    }
    private void loadAllApps() {
        showLoadingText(getString(R.string.loading), true);
        AsyncTaskRunner.execute(new AsyncRunnable() {
            @Override
            public void run() {
                // Reassigned on the worker thread and later read on the main thread by the posted
                // runnable and by onPause.
                info = CacheManager.getInstance().getProxyAppInfo();
                // The list comes from PackageUtils, given this package's name and the stored
                // mDirectApps.
                final List<AppInfo> apps = PackageUtils.getAllAppList(getPackageName(),
                        getPackageManager(), info.mDirectApps);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        // Stored names are added without clearing haselected first, so marks made
                        // earlier in this screen survive a reload; empty strings are skipped.
                        if (info.getApps().size() > 0) {
                            for (String s : info.getApps()) {
                                if (!TextUtils.isEmpty(s)) {
                                    haselected.add(s);
                                }
                            }

                        }
                        // Stable two-way split: for apps A, B, C with only B marked, the result is
                        // B, A, C.
                        List<AppInfo> selectedApps = new ArrayList<>();
                        List<AppInfo> otherApps = new ArrayList<>();

                        for (AppInfo app : apps){
                            if (haselected.contains(app.getPackageName())){
                                selectedApps.add(app);
                            }else {
                                otherApps.add(app);
                            }
                        }
                        AppListActivity.this.apps.clear();
                        AppListActivity.this.apps.addAll(selectedApps);
                        AppListActivity.this.apps.addAll(otherApps);
                        // The adapter copies both the list and the set, so later changes to apps
                        // do not show until the next updateData.
                        adapter.updateData(AppListActivity.this.apps,haselected);
                    }
                });
            }
            @Override
            public
            @NonNull
            String getName() {
                return "initAllAppList";
            }
        });
    }

    /**
     * Same steps as loadAllApps, but with PackageUtils.getAppList and the task name initAppList.
     */
    private void loadApps() {
        showLoadingText(getString(R.string.loading), true);
        AsyncTaskRunner.execute(new AsyncRunnable() {
            @Override
            public void run() {
                info = CacheManager.getInstance().getProxyAppInfo();
                final List<AppInfo> apps = PackageUtils.getAppList(getPackageName(),
                        getPackageManager(), info.mDirectApps);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        if (info.getApps().size() > 0) {
                            for (String s : info.getApps()) {
                                if (!TextUtils.isEmpty(s)) {
                                    haselected.add(s);
                                }
                            }

                        }
                        List<AppInfo> selectedApps = new ArrayList<>();
                        List<AppInfo> otherApps = new ArrayList<>();

                        for (AppInfo app : apps){
                            if (haselected.contains(app.getPackageName())){
                                selectedApps.add(app);
                            }else {
                                otherApps.add(app);
                            }
                        }
                        AppListActivity.this.apps.clear();
                        AppListActivity.this.apps.addAll(selectedApps);
                        AppListActivity.this.apps.addAll(otherApps);
                        adapter.updateData(AppListActivity.this.apps,haselected);
                    }
                });
            }
            @Override
            public
            @NonNull
            String getName() {
                return "initAppList";
            }
        });
    }

    /**
     * Logs the package and class name of every activity that answers a browsable VIEW intent for
     * an http URI.
     */
    private void logBrowserInfo(Context ctx){
        PackageManager mpackageManager = ctx.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse("http://"));
        List<ResolveInfo> list = mpackageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        if (CollectionUtils.isNotEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo info = list.get(i);
                ActivityInfo activityInfo = info.activityInfo;
                LogUtils.i("GetBrowserInfo", "The packageName is " + activityInfo.packageName + " "
                        + activityInfo.name + "\n");
            }
        }
    }

    /**
     * RESULT_OK is returned after any toggle, even one that was switched back.
     */
    private void setResultCode() {
        if (changed) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity.
        setResultCode();
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_fusion);

        MyTitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setOnMyTitleBarListener(new MyTitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick() {
                setResultCode();
                finish();
            }

            @Override
            public void onRightClick(View v) {
                // Changing the setting there posts update_app_list on close, which handleEvent
                // turns into a reload.
                Intent i = new Intent(AppListActivity.this,AppListSettingActivity.class);
                startActivity(i);
            }
        });
        editText = findViewById(R.id.et);
        listView = findViewById(R.id.list);
        adapter = new AppAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the adapter's current list, which may be the filtered one.
                adapter.toggleItem(position);
            }
        });

        // Until the load posts back, apps is empty and the search listener returns early.
        initApps();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // onTextChanged ignores empty input, so clearing the box restores the full list
                // only through this call.
                if (TextUtils.isEmpty(text)) {
                    adapter.updateData(apps,haselected);
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String regext = s.toString().trim();
                // Blank or all-space input and an unloaded list leave the shown rows as they are.
                if (TextUtils.isEmpty(regext)) return;
                if (CollectionUtils.isEmpty(apps)) return;
                searchApps.clear();
                for (int j = 0; j < apps.size(); j++) {
                    // Prefix match on the app name. A case-sensitive try comes first, then the
                    // name upper- or lower-cased is compared against the query as typed and then
                    // against the query case-folded the same way. So ch matches Chrome through the
                    // lower-cased pair and CH through the upper-cased one, while hrome matches
                    // nothing.
                    if (apps.get(j).getAppName().startsWith(s.toString().trim())){
                        searchApps.add(apps.get(j));
                    }else {
                        String appNameUpper = apps.get(j).getAppName().toUpperCase();
                        String appNameLower = apps.get(j).getAppName().toLowerCase();
                        String queryUpper = s.toString().trim().toUpperCase();
                        String queryLower = s.toString().trim().toLowerCase();

                        if (appNameUpper.startsWith(s.toString().trim())){
                            searchApps.add(apps.get(j));
                        }else if (appNameLower.startsWith(s.toString().trim())){
                            searchApps.add(apps.get(j));
                        }else if (appNameUpper.startsWith(queryUpper)){
                            searchApps.add(apps.get(j));
                        }else if (appNameLower.startsWith(queryLower)){
                            searchApps.add(apps.get(j));
                        }

                    }
                }
                // Matches keep the marked-first order of apps; haselected is passed so marks show
                // on filtered rows too.
                adapter.updateData(searchApps,haselected);

            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saved once a toggle changed it: before the background load ends, the adapter's set is
        // still empty and would overwrite the stored choice. The adapter's has set holds the same
        // packages as haselected.
        if (changed) {
            info.setApps(adapter.has);
            CacheManager.getInstance().setProxyApp(info);
        }
    }

    @Override
    protected void handleEvent(Object msg) {
        super.handleEvent(msg);
        // Only the exact string update_app_list reloads; other events go only to the superclass.
        if (msg instanceof String) {
            if ("update_app_list".equals(msg)) {
                initApps();
            }
        }
    }


    /**
     * Shows its own copy of a list and of the selection; has is what gets saved, and positions
     * refer to this copy.
     */
    class AppAdapter extends BaseAdapter {
        List<AppInfo> apps = new ArrayList<>();
        Set<String> has = new HashSet<>();

        public void updateData(List<AppInfo> apps, Set<String> haselected){
            this.apps.clear();
            this.apps.addAll(apps);
            // A null selection leaves every row unmarked.
            this.has.clear();
            if (haselected != null)
                this.has.addAll(haselected);
            this. notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            // The list is never null here, so this reports its size, and zero when it is empty.
            if (apps == null)
                return 0;
            if (apps.size()> 0){
                return apps.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (apps == null)
                return null;
            if (apps.size() > 0){
                return apps.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // All rows share id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final AppInfo app = apps.get(position);
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent; a recycled row reuses the holder from its tag.
                convertView = LayoutInflater.from(getBaseContext()).inflate(
                        R.layout.item_apps, null);
                holder.icon = convertView.findViewById(R.id.itemicon);
                holder.name = convertView.findViewById(R.id.appname);
                holder.toggle = convertView
                        .findViewById(R.id.itemcheck);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // Storing the position on the switch lets the listener, replaced on each bind, find
            // which app the row shows now.
            holder.toggle.setTag(position);
            holder.toggle.setEnableEffect(false);
            holder.icon.setImageDrawable(app.getIcon());

            holder.toggle.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                    Integer index = (Integer) view.getTag();
                    // Out-of-range indexes are ignored.
                    if (index >= 0 && index < apps.size()) {
                        final AppInfo app = apps.get(index);
                        String packagename = app.getPackageName();
                        if (!isChecked) {
                            has.remove(packagename);
                            // Both sets change together so a later updateData or save sees the
                            // same marks.
                            haselected.remove(packagename);
                        } else {
                            has.add(packagename);
                            haselected.add(packagename);
                        }
                        // Switching back off still counts as a change.
                        changed = true;
                    }
                }
            });


            // A recycled row would otherwise keep an earlier app's name.
            if (!TextUtils.isEmpty(app.getAppName()))
                holder.name.setText(app.getAppName());
            else
                holder.name.setText("");
            // Checked state follows has, which overrides any state a recycled switch kept.
            if (has.contains(app.getPackageName())) {
                holder.toggle.setChecked(true);
            } else {
                holder.toggle.setChecked(false);
            }
            return convertView;
        }

        /**
         * Row-tap path with the same effect on both sets as the switch listener;
         * notifyDataSetChanged then redraws the switch.
         */
        public void toggleItem(int position) {
            final AppInfo app = apps.get(position);
            String packagename = app.getPackageName();
            if (has.contains(packagename)) {
                has.remove(packagename);
                haselected.remove(packagename);
            } else {
                has.add(packagename);
                haselected.add(packagename);
            }
            changed = true;
            notifyDataSetChanged();
        }

        /**
         * Returns the adapter's own list, not a copy.
         */
        public List<AppInfo> getApps() {
            return apps;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
            SwitchButton toggle;
        }

    }


}
