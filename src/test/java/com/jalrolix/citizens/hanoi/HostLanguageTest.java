/*
 * Opens the SDK inbox through DartSide three times, with no language, with "en" and with "fr",
 * against local servers loaded once for the class from the example data file, and reads the
 * toolbar title each time.
 */
package com.jalrolix.citizens.hanoi;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.ui.MainChatActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SDK's screens speak the host's language: its default "vi", a stored "en", and "vi" for a code the SDK lacks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HostLanguageTest {

    @BeforeClass
    public static void startServers() throws Exception {
        DartSide.startServers("example/data.json");
    }

    @Test
    public void inboxShowsTheHostLanguage() {
        assertEquals("Tin nhắn", title(new DartSide(null).openInbox("host-token-an")));
        assertEquals("Messages", title(new DartSide("en").openInbox("host-token-an")));
        assertEquals("Tin nhắn", title(new DartSide("fr").openInbox("host-token-an")));
    }

    private static String title(MainChatActivity inbox) {
        // DartSide.top gives the fragment shown on top of the inbox; requireView throws if it has
        // no view yet, so a missing screen fails here.
        return ((TextView) DartSide.top(inbox).requireView().findViewById(R.id.tvTitleToolbar)).getText().toString();
    }
}
