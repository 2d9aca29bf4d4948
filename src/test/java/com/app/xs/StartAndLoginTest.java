/*
 * Covers how the app starts. LoginActivity either forwards a stored session straight to
 * MainActivity or logs in with the entered credentials, after which MainActivity shows the role's
 * dashboard fragment. Logout empties the session and returns to login. Session state lives in the
 * app_session preferences, which the tests read and clear directly.
 */
package com.app.xs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start: login, the role's dashboard and logout. */
public class StartAndLoginTest extends AppTest {

    /**
     * The same preferences the app keeps its session in.
     */
    private SharedPreferences session() {
        return app.getSharedPreferences("app_session", Context.MODE_PRIVATE);
    }

    private Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void eachRoleReachesItsDashboardWithDataFromTheServer() {
        Object[][] roles = {
                {"admin", "admin123", DashboardAdminFragment.class, "RINA WULANDARI"},
                {"it", "it123", DashboardItFragment.class, "RIZKY HIDAYAT"},
                {"sdm", "sdm123", DashboardSdmFragment.class, "FITRI HANDAYANI"},
                {"manager", "manager123", DashboardManagerFragment.class, "BUDI SANTOSO"},
                {"supervisor", "supervisor123", DashboardSupervisorFragment.class, "DEWI LESTARI"},
                {"PEG001", "andi123", DashboardPegawaiFragment.class, "ANDI PRATAMA"},
        };
        for (Object[] role : roles) {
            // Cleared on each round, since a stored token would skip the next role's login.
            session().edit().clear().commit();
            MainActivity main = login((String) role[0], (String) role[1]);
            assertEquals(role[2], shown(main).getClass());
            TextView nama = main.findViewById(R.id.txtNama);
            TextView sisaCuti = main.findViewById(R.id.txtSisaCuti);
            // The dashboard fills in the profile name in capitals and the leave balance from the
            // server, so both are polled.
            waitUntil("profile and counters", () -> role[3].equals(nama.getText().toString())
                    && "12".equals(sisaCuti.getText().toString()));
        }
        // The session left behind is the last role's: the employee, logged in by NIP rather than
        // username.
        assertEquals("pegawai", session().getString("role", ""));
        assertFalse(session().getString("token", "").isEmpty());
    }

    @Test
    public void storedTokenSkipsTheLoginScreen() {
        // A stored token is enough: the login screen finishes at once and forwards the stored
        // role_id to MainActivity.
        session().edit().putString("token", "abc").putString("role_id", "5").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5", next.getStringExtra("role_id"));
    }

    @Test
    public void emptyUserOrPasswordIsRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUser)).setText("andi");
        // Only the user field is filled, so the check fails before any request is sent.
        login.findViewById(R.id.btnLogin).performClick();
        waitForToast("Semua field harus diisi");
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUser)).setText("andi");
        ((EditText) login.findViewById(R.id.etPassword)).setText("salah");
        login.findViewById(R.id.btnLogin).performClick();
        waitForToast("NIP/Username atau password salah");
        assertFalse(login.isFinishing());
        // A refused login leaves no token stored.
        assertEquals("", session().getString("token", ""));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() {
        MainActivity main = login("andi", "andi123");
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        // Selecting the logout item finishes MainActivity, empties the session and starts
        // LoginActivity.
        nav.setSelectedItemId(R.id.nav_logout);
        assertTrue(main.isFinishing());
        assertTrue(session().getAll().isEmpty());
        nextActivity(LoginActivity.class);
    }
}
