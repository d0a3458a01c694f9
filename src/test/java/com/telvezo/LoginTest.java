/*
 * Covers logging in. A valid login stores the session in the wizforward preferences and shows the
 * operator's name, and a new LoginActivity that finds that session forwards to MainActivity and
 * finishes. Bad input keeps the user on the login screen: the empty password is refused locally by
 * toast, while the wrong password waits for the server's message.
 */
package com.telvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
    @Test
    public void seededUserLogsInAndDashboardOpens() {
        MainActivity main = login("alan", "alan123");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("wizforward", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("loggedIn", false));
        // Alan's session holds user id 11 and role id 28; other tests send that same 11 to the
        // server as USER_ID.
        assertEquals("11", prefs.getString("user_id", ""));
        assertEquals("28", prefs.getString("role_id", ""));
        assertEquals("alan", prefs.getString("username", ""));
        assertEquals("Alan Reyes", text(shown(main).getView(), R.id.operator));

        // A stored session goes straight on to the dashboard.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void emptyFieldIsRefusedAndWrongPasswordShowsServersText() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.edit_username)).setText("alan");
        login.findViewById(R.id.button_login).performClick();
        // Only the username is filled, so the empty password alone triggers the refusal without
        // any request.
        assertEquals("Enter username and password", ShadowToast.getTextOfLatestToast());

        ((TextView) login.findViewById(R.id.edit_password)).setText("wrong");
        login.findViewById(R.id.button_login).performClick();
        // waitFor because the message comes from the server asynchronously, and right after the
        // click the latest toast is still the earlier one.
        waitFor(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        // No activity was started, so the user stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
