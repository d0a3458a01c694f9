package com.telvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {
    @Test
    public void seededUserLogsInAndDashboardOpens() {
        MainActivity main = login("alan", "alan123");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("wizforward", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("loggedIn", false));
        assertEquals("11", prefs.getString("user_id", ""));
        assertEquals("28", prefs.getString("role_id", ""));
        assertEquals("Alan Reyes", text(main.findViewById(R.id.frame_main), R.id.operator));
    }
}
