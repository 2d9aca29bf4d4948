/*
 * Hosts the signed-in user's screens in one fragment container under a bottom navigation bar. On
 * first creation it shows the dashboard chosen by role id, and when launched from a tapped push it
 * also opens that push's detail screen on top. Each navigation item except logout replaces the
 * container's content through showFragment, which first empties the back stack. Logout clears the
 * session and restarts at LoginActivity, and setNotificationBadge lets a hosted fragment set the
 * unread count on the notification item.
 */
package com.app.xs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Home screen after login: hosts the role's dashboard and the bottom navigation
 * (beranda, notifikasi, biodata, setting, logout).
 */
public class MainActivity extends AppCompatActivity {

    BottomNavigationView bottomNav;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Biar font konsisten walau user ganti text size
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        // Only fontScale is changed on a copy of the current configuration; locale, density and
        // every other setting are kept.
        config.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_logout) {
                logout();
                // Returning false keeps the previous item highlighted, since logout is an action
                // and not a destination.
                return false;
            }
            // Any item not matched below, including the home item, falls back to the role's
            // dashboard.
            if (id == R.id.nav_notifikasi) showFragment(new NotificationFragment());
            else if (id == R.id.nav_biodata) showFragment(new ProfileFragment());
            else if (id == R.id.nav_setting) showFragment(new SettingFragment());
            else showFragment(dashboardForRole());
            return true;
        });

        // Only on first creation: after a configuration change the restored fragment is kept and
        // the push detail is not opened again.
        if (savedInstanceState == null) {
            showFragment(dashboardForRole());
            // A tapped push (extras forwarded by Splash/Login) opens what the service's notification opens
            String id = getIntent().getStringExtra("id");
            String link = getIntent().getStringExtra("link");
            // When the push carried no id, the last path segment of its link is used, for example
            // link /absen-manual/detail/42 gives id 42.
            if ((id == null || id.isEmpty()) && link != null && link.contains("/")) {
                id = link.substring(link.lastIndexOf('/') + 1);
            }
            Intent push = MyFirebaseMessagingService.detailIntent(this, getIntent().getStringExtra("tipe"), id);
            // When no detail intent comes back, only the dashboard stays on screen.
            if (push != null) {
                startActivity(push.putExtra("notifikasi_id", getIntent().getStringExtra("notifikasi_id")));
            }
        }
    }

    // Same mapping as LoginActivity.mapRoleFromId
    private Fragment dashboardForRole() {
        // The role from the launching intent wins; the stored session value is only a fallback,
        // and its empty default selects the pegawai dashboard.
        String roleId = getIntent().getStringExtra("role_id");
        if (roleId == null) {
            roleId = getSharedPreferences("app_session", MODE_PRIVATE).getString("role_id", "");
        }
        switch (roleId) {
            case "1": return new DashboardAdminFragment();
            case "2": return new DashboardItFragment();
            case "3": return new DashboardSdmFragment();
            case "4": return new DashboardManagerFragment();
            case "5": return new DashboardSupervisorFragment();
            default: return new DashboardPegawaiFragment();
        }
    }

    private void showFragment(Fragment fragment) {
        // Pops every back stack entry, such as forms pushed by the index screens, so each tab
        // starts from a clean stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    private void logout() {
        SharedPreferences prefs = getSharedPreferences("app_session", MODE_PRIVATE);
        // apply writes to disk asynchronously but clears the in-memory values at once, so
        // LoginActivity already sees an empty session.
        prefs.edit().clear().apply();
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes this and every other activity of the task, so Back
        // cannot return to the signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // Called by NotificationFragment with the server's unread count
    public void setNotificationBadge(int count) {
        // A count of zero or below removes the badge instead of showing 0.
        if (count > 0) {
            BadgeDrawable badge = bottomNav.getOrCreateBadge(R.id.nav_notifikasi);
            badge.setNumber(count);
            badge.setVisible(true);
        } else {
            bottomNav.removeBadge(R.id.nav_notifikasi);
        }
    }
}
