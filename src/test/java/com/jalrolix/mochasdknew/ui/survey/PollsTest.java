/*
 * Exercises a group poll end to end against local servers. An inbox account creates a group with
 * two members, then uses the create screen: an empty title and a duplicate option each raise a
 * toast before a valid poll is sent. The test checks that the server stores one poll and that the
 * member peer binh receives a create_poll packet. The account then votes from the poll screen and
 * adds an option through SurveyViewModel. Next, binh's raw packets cast a vote and add an option,
 * and the test polls the local copy through SurveyHandler after each one. Finally, the open poll
 * screen's rows and the voter detail sheet are checked.
 */
package com.jalrolix.mochasdknew.ui.survey;

import static com.jalrolix.citizens.hanoi.DartSide.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.core.handler.SurveyHandler;
import com.jalrolix.database.entity.Survey;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.ui.MainChatActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A poll in a group: the create screen's rules, the poll reaching a member, a vote, an added option, another member's vote. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PollsTest {

    /**
     * Used for the seeded store (groups, polls) and to connect the peer binh.
     */
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }


    /**
     * Advances the main looper by 20 ms and always returns true. This lets it lead an && inside a
     * waitFor condition, so each poll gives the UI time to lay out before child counts are read.
     */
    private static boolean frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    /**
     * Depth-first search that returns the first view of the given type, which may be the view
     * itself; returns null if nothing matches.
     */
    private static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Uses the first option with that title. Null voters become an empty list, so a comparison
     * with List.of() still holds. A missing title throws, which fails the test.
     */
    private static List<String> voters(Survey survey, String title) {
        for (Survey.Option o : survey.getOptions()) if (title.equals(o.getTitle())) return o.getVoters() == null ? List.of() : o.getVoters();
        throw new AssertionError("no option " + title);
    }

    @Test
    public void createVoteAddOptionAndAMembersVote() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DartSide dart = new DartSide();
        MainChatActivity inbox = dart.openInbox("host-token-an");
        Peer binh = new Peer(servers, "0912000002");
        ConversationHandler conversations = ConversationHandler.Companion.getInstance(app);
        // Creates the group on another thread and blocks until done. The group id is the first
        // conversation key that the server's store also knows as a group.
        String group = Executors.newSingleThreadExecutor().submit(() -> {
            List<String> members = new ArrayList<>(List.of("0912000002", "0912000003"));
            assertEquals(200, conversations.sendIQCreateGroup("Trip", members).getCode());
            return conversations.getConversationMap().keySet().stream().filter(servers.store.groups::containsKey).findFirst().orElseThrow();
        }).get();

        // The create screen (ChatFragment's poll button opens it): a title and two distinct options are needed.
        inbox.addFragmentWithSlide(CreateSurveyFragment.Companion.newInstance(group), true, null);
        DartSide.waitFor(() -> false, 100);
        Fragment create = top(inbox);
        // The title field is still empty at this click, so the only toast expected is the
        // missing-title one.
        create.requireView().findViewById(R.id.btnCreateSurvey).performClick();
        assertEquals(app.getString(R.string.ms_please_input_title_survey), ShadowToast.getTextOfLatestToast());
        ((EditText) create.requireView().findViewById(R.id.edtTitleSurvey)).setText("Where to?");
        ((EditText) create.requireView().findViewById(R.id.edtOption1)).setText("Beach");
        ((EditText) create.requireView().findViewById(R.id.edtOption2)).setText("Beach");
        // Both options read Beach, so the duplicate-option rule rejects the poll.
        create.requireView().findViewById(R.id.btnCreateSurvey).performClick();
        assertEquals(app.getString(R.string.ms_same_option_vote_error), ShadowToast.getTextOfLatestToast());
        ((EditText) create.requireView().findViewById(R.id.edtOption2)).setText("Hills");
        create.requireView().findViewById(R.id.swAddOption).performClick();
        create.requireView().findViewById(R.id.btnCreateSurvey).performClick();
        // The create screen leaving the top of the stack marks success. At that point the server
        // must hold exactly one poll, whose id is read next.
        assertTrue(DartSide.waitFor(() -> !(top(inbox) instanceof CreateSurveyFragment), 10_000));
        assertEquals(1, servers.store.polls.size());
        String pollId = servers.store.polls.keySet().iterator().next();
        // Blocks until binh gets a vote packet of type create_poll; its detail must name the new
        // poll's id.
        ReengMessagePacket created = binh.await(ReengMessagePacket.class,
                p -> p.getSubType() == ReengMessagePacket.SubType.vote && "create_poll".equals(p.getPollType()));
        assertTrue(created.getPollDetail().contains(pollId));

        // The poll screen (a poll message in the chat opens it): vote for Beach.
        inbox.addFragmentWithSlide(SelectSurveyFragment.Companion.newInstance(pollId, group), true, null);
        DartSide.waitFor(() -> false, 100);
        SelectSurveyFragment select = (SelectSurveyFragment) top(inbox);
        RecyclerView options = select.requireView().findViewById(R.id.rvOption);
        // Waits until both options are rendered as rows, pumping the looper on each check.
        assertTrue(DartSide.waitFor(() -> frame() && options.getChildCount() == 2, 5_000));
        SurveyOptionAdapter adapter = (SurveyOptionAdapter) options.getAdapter();
        // Row order is not assumed: if item 0 is Beach its row is clicked, otherwise row 1 is.
        int beach = adapter.getItems().get(0).getTitle().equals("Beach") ? 0 : 1;
        options.getChildAt(beach).performClick();
        // Lets a second of main-looper time pass between selecting the row and clicking Vote.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        select.requireView().findViewById(R.id.btnVote).performClick();
        // The server's poll must mention the inbox account's number once the vote is stored. The
        // peer's vote_poll packet must then arrive.
        assertTrue(DartSide.waitFor(() -> servers.store.polls.get(pollId).toString().contains("0912000001"), 10_000));
        binh.await(ReengMessagePacket.class, p -> "vote_poll".equals(p.getPollType()));
        SurveyHandler surveys = SurveyHandler.Companion.getInstance();
        Survey mine = Executors.newSingleThreadExecutor().submit(() -> surveys.loadSurvey(pollId)).get();
        // The local copy lists the inbox account only under Beach, and Hills has no voters.
        assertEquals(List.of("0912000001"), voters(mine, "Beach"));
        assertEquals(List.of(), voters(mine, "Hills"));

        // Members may add options (the poll screen has no field for it: its view model's path): one more, stored once.
        SurveyViewModel viewModel = new SurveyViewModel((android.app.Application) app);
        viewModel.loadConversation(group);
        Survey.Option lake = new Survey.Option();
        lake.setTitle("Lake");
        // addOption runs off the test thread. The stored poll then has three options: the two
        // original ones plus Lake, added once.
        Survey added = Executors.newSingleThreadExecutor().submit(() -> viewModel.addOption(mine, List.of(lake))).get();
        assertNotNull(added);
        Survey stored = Executors.newSingleThreadExecutor().submit(() -> surveys.loadSurvey(pollId)).get();
        assertEquals(3, stored.getOptions().size());

        // Binh votes for Hills: the server's packet names his choice; An's copy lists him there only.
        JsonObject detail = new JsonObject();
        detail.addProperty("id", pollId);
        JsonArray chosen = new JsonArray();
        JsonObject hills = new JsonObject();
        hills.addProperty("id", pollId + "-2");
        hills.addProperty("title", "Hills");
        JsonArray hillsVoters = new JsonArray();
        hillsVoters.add("0912000002");
        hills.add("voters", hillsVoters);
        chosen.add(hills);
        detail.add("options", chosen);
        ReengMessagePacket vote = new ReengMessagePacket();
        vote.setType(ReengMessagePacket.Type.groupchat);
        vote.setSubType(ReengMessagePacket.SubType.vote);
        vote.setPollType("vote_poll");
        vote.setPollDetail(detail.toString());
        vote.setBody("Where to?");
        // Sent as a groupchat to the group's room address, so the server passes it to the other
        // members.
        vote.setTo(group + "@muc." + binh.host);
        binh.connection.sendPacket(vote);
        // Polls the local copy until Hills lists binh; each check reloads the poll on a new
        // thread.
        assertTrue(DartSide.waitFor(() -> {
            try {
                return Executors.newSingleThreadExecutor().submit(() -> voters(surveys.loadSurvey(pollId), "Hills")).get()
                        .contains("0912000002");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10_000));
        Survey after = Executors.newSingleThreadExecutor().submit(() -> surveys.loadSurvey(pollId)).get();
        // The incoming vote leaves the inbox account's own Beach vote unchanged.
        assertEquals(List.of("0912000001"), voters(after, "Beach"));
        // Binh adds an option: An's copy gains it and keeps Binh's vote.
        JsonObject forest = new JsonObject();
        forest.addProperty("id", pollId + "-4");
        forest.addProperty("title", "Forest");
        forest.add("voters", new JsonArray());
        JsonArray addedOptions = new JsonArray();
        addedOptions.add(forest);
        detail.add("options", addedOptions);
        ReengMessagePacket add = new ReengMessagePacket();
        add.setType(ReengMessagePacket.Type.groupchat);
        add.setSubType(ReengMessagePacket.SubType.vote);
        add.setPollType("add_item_poll");
        add.setPollDetail(detail.toString());
        add.setBody("Where to?");
        add.setTo(group + "@muc." + binh.host);
        binh.connection.sendPacket(add);
        // Four options means Forest was appended to Beach, Hills and Lake.
        assertTrue(DartSide.waitFor(() -> {
            try {
                return Executors.newSingleThreadExecutor().submit(() -> surveys.loadSurvey(pollId).getOptions().size()).get() == 4;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10_000));
        // Adding an option must not clear the earlier vote on Hills.
        assertEquals(List.of("0912000002"), voters(surveys.loadSurvey(pollId), "Hills"));

        // The open poll screen reads the poll again: Hills has one vote besides An's own, Beach is An's choice.
        assertTrue(DartSide.waitFor(() -> frame() && options.getChildCount() == 4, 5_000));
        SurveyOptionAdapter reloaded = (SurveyOptionAdapter) options.getAdapter();
        Survey.Option[] hillsRow = new Survey.Option[1];
        // The loop keeps the last row titled Hills and its position. Every Beach row it passes
        // must be marked as selected.
        int at = 0;
        for (int i = 0; i < reloaded.getItems().size(); i++) {
            Survey.Option o = reloaded.getItems().get(i);
            if ("Hills".equals(o.getTitle())) {
                hillsRow[0] = o;
                at = i;
            }
            if ("Beach".equals(o.getTitle())) assertTrue(o.getSelected());
        }
        // Hills counts one vote apart from the user's (binh's), and the user did not pick it.
        assertEquals(1, hillsRow[0].getCountSelectExcludeUser());
        assertTrue(!hillsRow[0].getSelected());
        // Who voted for Hills.
        select.clickDetail(hillsRow[0], at, (SurveyOptionAdapter.SurveyOptionViewHolder) options.findViewHolderForAdapterPosition(at));
        DartSide.waitFor(() -> false, 300);
        // The sheet is a child of the poll screen, found by its tag.
        DetailSelectionOptionBottomSheet sheet = (DetailSelectionOptionBottomSheet) select.getChildFragmentManager()
                .findFragmentByTag("DetailSelectionOptionBottomSheet");
        RecyclerView who = find(sheet.getDialog().getWindow().getDecorView(), RecyclerView.class);
        // The sheet's list must show exactly one voter for Hills.
        assertTrue(DartSide.waitFor(() -> frame() && who.getAdapter() != null && who.getAdapter().getItemCount() == 1, 5_000));
    }
}
