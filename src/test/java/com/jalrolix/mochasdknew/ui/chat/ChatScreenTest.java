package com.jalrolix.mochasdknew.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.common.MochaSDK;
import com.jalrolix.mochasdknew.common.MochaSDKManager;
import com.jalrolix.mochasdknew.ui.MainChatActivity;
import com.jalrolix.mochasdknew.ui.webview.WebViewActivity;
import com.jalrolix.mochasdknew.ui.MainViewModel;
import com.jalrolix.mochasdknew.ui.dialog.DivineCoupleDialog;
import com.jalrolix.database.entity.PhoneNumber;
import com.jalrolix.database.entity.Conversation;
import androidx.lifecycle.ViewModelProvider;
import android.widget.ImageView;
import com.jalrolix.mochasdknew.ui.media_preview.ImagePreviewActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import com.sun.net.httpserver.HttpServer;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.time.Duration;

import javax.imageio.ImageIO;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.core.model.Resource;
import com.jalrolix.database.entity.Message;
import com.jalrolix.mochasdknew.model.DataMessageAdapter;
import com.jalrolix.mochasdknew.ui.chat.adapter.MessageListAdapter;

import org.jivesoftware.smack.PacketCodec;
import org.jivesoftware.smack.packet.ReengEventPacket;
import org.jivesoftware.smack.packet.ReengMessagePacket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import android.app.Dialog;
import com.jalrolix.mochasdknew.widget.WheelView;
import com.jalrolix.mochasdknew.ui.dialog.MenuMessageDialog;
import android.content.ClipboardManager;
import androidx.fragment.app.DialogFragment;
import com.jalrolix.mochasdknew.widget.ViewReactionGroup;
import com.jalrolix.mochasdknew.widget.TypingDotView;
import com.jalrolix.mochasdknew.widget.ViewReaction;
import com.jalrolix.mochasdknew.widget.SelectMultipleImageFrameLayout;
import com.jalrolix.mochasdknew.model.Album;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.SendRecallViewHolder;
import com.jalrolix.core.utils.EncryptSharePreferenceUtil;
import com.jalrolix.mochasdknew.ui.chat.viewholder.message.BaseMessageViewHolder;
import org.robolectric.annotation.Config;

/**
 * The chat screen's jobs as one user's session: An logs in through the host's channel (init_user), opens
 * chats by MochaSDK.openChat and from a notification, and uses them against the local servers, with Binh and Cuong as
 * Peer connections: texts both ways with their status, typing, emoji and stickers, photo and voice uploads and an
 * incoming image, contact card, couple card, the long-press menu with reactions, delete and recall, block
 * from the settings, timed messages, the draft, a link's preview, replies, and the image preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatScreenTest {

    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    @Test
    public void session() throws Exception {
        DartSide dart = new DartSide();
        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-an")).value);
        DartSide.hostSwitches(servers, true); // the function panel offers the couple card (Divine), as the data file has it
        Peer binh = new Peer(servers, "0912000002");

        // Enter in the keyboard sends (the setting is read when the chat opens).
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("enter_in_keyboard", true).commit();
        // 1. Open a conversation by MochaSDK.openChat.
        MochaSDK.openChat(dart.activity, "0912000002", "Tran Thi Binh");
        Intent started = shadowOf(dart.activity).getNextStartedActivity();
        MainChatActivity activity = Robolectric.buildActivity(MainChatActivity.class, started).setup().get();
        assertTrue(DartSide.waitFor(() -> chat(activity) != null && chat(activity).getView() != null, 10_000));
        ChatFragment chat = chat(activity);
        TextView name = chat.getView().findViewById(R.id.tvNameConversation);
        assertEquals("Tran Thi Binh", name.getText().toString());
        View screen = chat.getView();
        // The typing dots' text takes the text size attribute, not the dot radius.
        TypingDotView dots = new TypingDotView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.ms_radiusDot, "5px")
                .addAttribute(R.attr.ms_textSizeDot, "20px").addAttribute(R.attr.ms_textSuffix, "typing").build());
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888));
        dots.onDraw(canvas);
        assertEquals(20f, shadowOf(canvas).getDrawnTextEvent(0).paint.getTextSize(), 0f);
        // A reaction chip drawn before its data draws.
        new ViewReaction(activity).draw(canvas);
        // The gallery panel's album switcher lists the albums bound to it.
        SelectMultipleImageFrameLayout panel = new SelectMultipleImageFrameLayout(activity);
        panel.bindListAlbum(List.of(new Album(1L, "Camera")));
        panel.findViewById(R.id.ms_layoutSwitchAlbum).performClick();
        assertEquals(1, ((RecyclerView) panel.findViewById(R.id.ms_rvAlbum)).getAdapter().getItemCount());
        // 2. An empty conversation shows the no-message view.
        String noMessage = activity.getString(R.string.ms_chat_no_message);
        assertTrue(DartSide.waitFor(() -> shows(screen, noMessage), 5_000));

        // 3. Receive a text: the row shows and, the screen showing, a seen receipt goes back.
        ReengMessagePacket hello = binh.sendText("0912000001", "Chao An");
        assertTrue(DartSide.waitFor(() -> texts(chat).contains("Chao An"), 10_000));
        assertFalse(shows(screen, noMessage));
        binh.await(ReengEventPacket.class, p -> p.getEventType() == ReengEventPacket.EventType.delivered
                && p.getSeenState() != -1 && p.getListIdOfEvent().contains(hello.getPacketID()));
        // Send by the button: the peer gets it, and its status follows the ack.
        EditText input = screen.findViewById(R.id.edtInputMessage);
        input.setText("Chao Binh");
        screen.findViewById(R.id.icSendMessage).performClick();
        assertEquals("", input.getText().toString());
        ReengMessagePacket got = binh.await(ReengMessagePacket.class, p -> "Chao Binh".equals(p.getBody()));
        Message sent = message(chat, "Chao Binh");
        assertTrue(DartSide.waitFor(() -> sent.getStatus() == 1, 10_000));
        // The peer's delivered, then seen receipts.
        binh.connection.sendPacket(event(binh, ReengEventPacket.EventType.delivered, -1, got.getPacketID()));
        assertTrue(DartSide.waitFor(() -> sent.getStatus() == 3, 10_000));
        binh.connection.sendPacket(event(binh, ReengEventPacket.EventType.delivered, 1, got.getPacketID()));
        assertTrue(DartSide.waitFor(() -> sent.getStatus() == 8, 10_000));
        // Enter in the keyboard sends when the setting is on.
        input.setText("Enter sends");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        binh.await(ReengMessagePacket.class, p -> "Enter sends".equals(p.getBody()));

        // 4. The peer's typing shows the typing row, which goes when the typing ends (4 s later).
        ReengEventPacket typing = new ReengEventPacket();
        typing.setType(ReengMessagePacket.Type.chat);
        typing.setSubType(ReengMessagePacket.SubType.typing);
        typing.setTo("0912000001@" + binh.host + "/reeng");
        // (the typing row may come and go within one pass of the looper: its insertion is recorded)
        boolean[] typingShown = new boolean[1];
        MessageListAdapter adapter = (MessageListAdapter) ((RecyclerView) screen.findViewById(R.id.recyclerViewMessage)).getAdapter();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                typingShown[0] |= adapter.getItems().get(start).getType() == 1;
            }
        });
        binh.connection.sendPacket(typing);
        assertTrue(DartSide.waitFor(() -> typingShown[0], 5_000));
        assertTrue(DartSide.waitFor(() -> rows(chat).stream().noneMatch(r -> r.getType() == 1), 8_000));
        // Typing in the input, the keyboard showing, sends the typing event to the peer.
        long now = SystemClock.uptimeMillis();
        input.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        input.append("H");
        binh.await(ReengEventPacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.typing);

        // 5. The emoji panel loads the sticker collections from the server.
        screen.findViewById(R.id.icEmoji).performClick();
        assertTrue(DartSide.waitFor(() -> chat.getChatViewModel().getStickerCollectionLiveData().getValue() != null
                && chat.getChatViewModel().getStickerCollectionLiveData().getValue().getState() == Resource.State.SUCCESS, 10_000));
        ViewPager2 pages = find(screen, ViewPager2.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // An emoji goes into the input.
        input.setText("");
        firstItem(pages).performClick();
        assertEquals("[smile]", input.getText().toString());
        // The collection not yet downloaded shows its preview page; its download opens the preview screen, whose
        // download fills the page with the stickers.
        pages.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        clickable(page(pages), TextView.class).performClick();
        assertTrue(DartSide.waitFor(() -> activity.findViewById(R.id.btn_download_sticker) != null, 5_000));
        activity.findViewById(R.id.btn_download_sticker).performClick();
        assertTrue(DartSide.waitFor(() -> page(pages) instanceof RecyclerView, 10_000));
        activity.onBackPressed();
        // A sticker is sent as type 16 to the peer and goes to the recent stickers.
        firstItem(pages).performClick();
        ReengMessagePacket sticker = binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.voicesticker);
        assertEquals(1, sticker.getStickerId());
        assertTrue(DartSide.waitFor(() -> db(() -> conversations(app).getMochaSDKDB().stickerDao().loadRecent()).stream()
                .anyMatch(st -> st.getCollectionId() == 1 && st.getItemId() == 1), 5_000));

        // 6. Take a photo: the camera app writes the file; it is uploaded and the peer downloads it from the link.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("camera.app", "camera.app.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter captures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, captures);
        screen.findViewById(R.id.icTakePhoto).performClick();
        Intent toCamera = startedForResult(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        byte[] photo = jpeg(64, 48);
        // (the camera app writes to the file behind the FileProvider URI: found by its name in the app's folder)
        String shot = ((Uri) toCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        try (Stream<Path> files = Files.walk(Paths.get(MochaSDKManager.Companion.getInstance().getPathFolderApp()))) {
            Files.write(files.filter(f -> f.getFileName().toString().equals(shot)).findFirst().get(), photo);
        }
        shadowOf(activity).receiveResult(toCamera, Activity.RESULT_OK, null);
        ReengMessagePacket image = binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.image);
        BufferedImage received = ImageIO.read(new URL(servers.store.restBase + image.getMediaLink()));
        assertEquals(64, received.getWidth());
        // An incoming image row downloads the picture; a tap opens the preview.
        ReengMessagePacket back = PacketCodec.copy(image);
        back.setPacketID("image-from-binh");
        back.setFrom(null);
        back.setTo("0912000001@" + binh.host + "/reeng");
        binh.connection.sendPacket(back);
        assertTrue(DartSide.waitFor(() -> rows(chat).stream().anyMatch(r -> r.getData() instanceof Message
                && "image-from-binh".equals(((Message) r.getData()).getPacketId())), 10_000));
        Message incoming = byPacket(chat, "image-from-binh");
        assertTrue(DartSide.waitFor(() -> incoming.getFilePath() != null && new File(incoming.getFilePath()).length() > 0, 10_000));
        // Record a voice message from the function panel: the recorder's file is uploaded, the peer gets a voice
        // message with its link.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.findViewById(R.id.icExtendFunction).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        clickShowing(screen, activity.getString(R.string.ms_func_voice));
        ViewRecord recorder = find(screen, ViewRecord.class);
        clickable(recorder, View.class).performClick();
        byte[] voice = "voice of An".getBytes();
        try (Stream<Path> files = Files.walk(Paths.get(MochaSDKManager.Companion.getInstance().getPathFolderApp()))) {
            Files.write(files.filter(f -> f.getFileName().toString().endsWith(".aac")).findFirst().get(), voice); // the microphone
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        clickable(recorder, View.class).performClick();
        ReengMessagePacket voicemail = binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.voicemail);
        assertArrayEquals(voice, new URL(servers.store.restBase + voicemail.getMediaLink()).openStream().readAllBytes());

        // 7. A contact card, as the contact picker hands it to the chat (a location: ChatLocationTest).
        MainViewModel main = new ViewModelProvider(activity, activity.getViewModelFactory()).get(MainViewModel.class);
        PhoneNumber cuongCard = new PhoneNumber();
        cuongCard.setJidNumber("0912000003");
        cuongCard.setName("Le Van Cuong");
        main.shareContact(List.of(cuongCard));
        ReengMessagePacket card = binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.contact);
        assertTrue(card.toXML(), card.toXML().contains("<name>Le Van Cuong</name><tel>0912000003</tel>"));
        // The couple card: the server's fortune shows in the dialog, whose send button sends its picture.
        int images = (int) binh.received.stream().filter(p -> p instanceof ReengMessagePacket
                && ((ReengMessagePacket) p).getSubType() == ReengMessagePacket.SubType.image).count();
        screen.findViewById(R.id.icExtendFunction).performClick(); // closes the recorder
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        screen.findViewById(R.id.icExtendFunction).performClick(); // opens the panel
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(showing(screen, activity.getString(R.string.ms_func_divine)).isShown());
        clickShowing(screen, activity.getString(R.string.ms_func_divine));
        assertTrue(DartSide.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DivineCoupleDialog") != null, 10_000));
        DivineCoupleDialog couple = (DivineCoupleDialog) activity.getSupportFragmentManager().findFragmentByTag("DivineCoupleDialog");
        assertTrue(((TextView) find(couple.getView(), TextView.class)).getText().toString().endsWith("%"));
        clickable(couple.getView(), ImageView.class).performClick();
        assertTrue(DartSide.waitFor(() -> binh.received.stream().filter(p -> p instanceof ReengMessagePacket
                && ((ReengMessagePacket) p).getSubType() == ReengMessagePacket.SubType.image).count() > images, 15_000));

        // 8. The long-press menu (the panels closed first, as the chat does when the keyboard and panels go).
        chat.hideKeyboard(true);
        Message chaoAn = message(chat, "Chao An");
        MenuMessageDialog menu = longPress(chat, chaoAn);
        assertTrue(shows(menu.getWindow().getDecorView(), activity.getString(R.string.ms_copy)));
        menu.dismiss();
        // Copy.
        longPress(chat, chaoAn).getClickMenu().onClickMenu(0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Chao An", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // React, change, remove: the peer gets each.
        longPress(chat, chaoAn).findViewById(R.id.imgHeart).performClick();
        binh.await(ReengEventPacket.class, p -> p.getEventType() == ReengEventPacket.EventType.react && p.getAddReact() == 1);
        longPress(chat, chaoAn).findViewById(R.id.imgSmile).performClick();
        binh.await(ReengEventPacket.class, p -> p.getEventType() == ReengEventPacket.EventType.react && p.getAddReact() == 2);
        ViewGroup reacts = longPress(chat, chaoAn).findViewById(R.id.rootViewReact);
        reacts.getChildAt(reacts.getChildCount() - 1).performClick(); // the remove button, there while a reaction is
        binh.await(ReengEventPacket.class, p -> p.getEventType() == ReengEventPacket.EventType.react && p.getRemoveReact() > 0);
        assertTrue(DartSide.waitFor(() -> chaoAn.getMyReaction() < 0, 5_000));
        // The peer's reaction shows on the row; a tap opens the reaction detail sheet.
        ReengEventPacket react = event(binh, ReengEventPacket.EventType.react, 0, got.getPacketID());
        react.setSubType(ReengMessagePacket.SubType.event);
        react.setAddReact(1);
        react.setOwner("0912000001");
        binh.connection.sendPacket(react);
        assertTrue(DartSide.waitFor(() -> sent.getCountReaction() > 0, 10_000));
        assertTrue(DartSide.waitFor(() -> find(holder(chat, sent).itemView, ViewReactionGroup.class) != null, 5_000));
        find(holder(chat, sent).itemView, ViewReactionGroup.class).performClick();
        assertTrue(DartSide.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ReactionDetailBottomSheet") != null, 5_000));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ReactionDetailBottomSheet")).dismiss();
        // Save (saved messages), delete for me, recall for everyone (the peer is told).
        longPress(chat, chaoAn).getClickMenu().onClickMenu(8);
        String savedKey = "ms_list_save_message_key" + MochaSDKManager.Companion.getInstance().getMyNumber();
        assertTrue(DartSide.waitFor(() -> String.valueOf(EncryptSharePreferenceUtil.Companion.getInstance(app).getString(savedKey)).contains("Chao An"), 5_000));
        Message enterSends = message(chat, "Enter sends");
        longPress(chat, enterSends).getClickMenu().onClickMenu(5);
        assertFalse(texts(chat).contains("Enter sends"));
        assertTrue(DartSide.waitFor(() -> db(() -> conversations(app).getMochaSDKDB().messageDao().getMessageByConversation("0912000002"))
                .stream().noneMatch(m -> "Enter sends".equals(m.getContent())), 5_000));
        longPress(chat, sent).getClickMenu().onClickMenu(6);
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.restore);
        assertTrue(DartSide.waitFor(() -> sent.getMessageType() == Message.RECALL, 10_000));
        assertTrue(DartSide.waitFor(() -> holder(chat, sent) instanceof SendRecallViewHolder, 5_000));
        // Forward: the share sheet.
        longPress(chat, chaoAn).getClickMenu().onClickMenu(7);
        assertTrue(DartSide.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ShareContentBottomSheet") != null, 5_000));
        View sheet = activity.getSupportFragmentManager().findFragmentByTag("ShareContentBottomSheet").getView();
        assertEquals("Forward", ((TextView) sheet.findViewById(R.id.tvTitleToolbar)).getText().toString());
        assertTrue(DartSide.waitFor(() -> shows(sheet, "Send"), 5_000));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareContentBottomSheet")).dismiss();


        // 2. Open from a notification (action_key 2): 25 messages, the oldest 5 an hour older; the first page shows
        // them with a time header before each group and the load-more row on top; loading more finds no older
        // page and drops the row.
        Peer cuong = new Peer(servers, "0912000003");
        long hourAgo = System.currentTimeMillis() - 3_600_000;
        for (int i = 0; i < 25; i++) {
            ReengMessagePacket p = new ReengMessagePacket();
            p.setType(ReengMessagePacket.Type.chat);
            p.setSubType(ReengMessagePacket.SubType.text);
            p.setTo("0912000001@" + cuong.host + "/reeng");
            p.setBody("m" + i);
            p.setTimeSend(i < 5 ? hourAgo + i : System.currentTimeMillis());
            cuong.connection.sendPacket(p);
        }
        ConversationHandler conversations = conversations(app);
        assertTrue(DartSide.waitFor(() -> conversations.findConversationInMem("0912000003") != null
                && conversations.findConversationInMem("0912000003").getMessages().size() == 25, 15_000));
        Bundle bundle = new Bundle();
        bundle.putInt("action_key", 2);
        bundle.putString("conversation_key", "0912000003");
        bundle.putString("ms_key_name", "Le Van Cuong");
        ActivityController<MainChatActivity> notified = Robolectric.buildActivity(MainChatActivity.class,
                new Intent(app, MainChatActivity.class).putExtra("bundle_key", bundle)).setup();
        MainChatActivity fromNotification = notified.get();
        assertTrue(DartSide.waitFor(() -> chat(fromNotification) != null && texts(chat(fromNotification)).size() == 25, 10_000));
        ChatFragment cuongChat = chat(fromNotification);
        List<DataMessageAdapter<Object>> page = rows(cuongChat);
        assertEquals(0, page.get(0).getType());
        assertEquals(3, page.get(1).getType());
        assertEquals("m0", ((Message) page.get(2).getData()).getContent());
        assertEquals(3, page.get(7).getType());
        assertEquals("m5", ((Message) page.get(8).getData()).getContent());
        RecyclerView cuongList = cuongChat.getView().findViewById(R.id.recyclerViewMessage);
        cuongList.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // a frame lays the list out, then the 150 ms delay
        assertTrue(DartSide.waitFor(() -> rows(cuongChat).get(0).getType() != 0, 5_000));
        assertEquals(25, texts(cuongChat).size());

        // 12. Block from the conversation's settings: the chat shows the blocker bar; its Unblock undoes it on the
        // server too.
        View cuongScreen = cuongChat.getView();
        Conversation cuongConversation = conversations.findConversationInMem("0912000003");
        cuongScreen.findViewById(R.id.icSetting).performClick();
        assertTrue(DartSide.waitFor(() -> fromNotification.findViewById(R.id.viewBlockUser) != null, 5_000));
        fromNotification.findViewById(R.id.viewBlockUser).performClick();
        assertTrue(DartSide.waitFor(() -> fromNotification.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DialogFragment && f.getView() != null && f.getView().findViewById(R.id.btnPositive) != null), 5_000));
        fromNotification.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment && f.getView() != null && f.getView().findViewById(R.id.btnPositive) != null)
                .findFirst().get().getView().findViewById(R.id.btnPositive).performClick();
        assertTrue(DartSide.waitFor(() -> cuongScreen.findViewById(R.id.layoutBlocker).getVisibility() == View.VISIBLE, 10_000));
        fromNotification.onBackPressed();
        DartSide.waitFor(() -> false, 300);
        assertTrue(servers.store.user("0912000001").blockedChat.contains("0912000003"));
        cuongScreen.findViewById(R.id.btnUnblock).performClick();
        assertTrue(DartSide.waitFor(() -> cuongScreen.findViewById(R.id.layoutBlocker).getVisibility() == View.GONE, 10_000));
        assertFalse(servers.store.user("0912000001").blockedChat.contains("0912000003"));
        assertEquals(View.VISIBLE, cuongScreen.findViewById(R.id.layoutInputMessage).getVisibility());

        // 10. Timed messages: a 30 s timer from the panel's sheet; the text carries it, and the peer's seen starts
        // its countdown (the 30 s themselves are not waited for here). The host's switch is off now: no Divine.
        DartSide.hostSwitches(servers, false);
        cuongScreen.findViewById(R.id.icExtendFunction).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(showing(cuongScreen, activity.getString(R.string.ms_timed_msg)).isShown());
        assertNull(showing(cuongScreen, activity.getString(R.string.ms_func_divine)));
        clickShowing(cuongScreen, activity.getString(R.string.ms_timed_msg));
        Dialog timerSheet = ShadowDialog.getLatestDialog();
        WheelView timers = timerSheet.findViewById(R.id.pickerTimer);
        timers.setSeletion(1);
        timerSheet.findViewById(R.id.btnSubmit).performClick();
        assertEquals(30, cuongConversation.getReadTimeSeconds());
        EditText cuongInput = cuongScreen.findViewById(R.id.edtInputMessage);
        cuongInput.setText("bi mat");
        cuongScreen.findViewById(R.id.icSendMessage).performClick();
        ReengMessagePacket secret = cuong.await(ReengMessagePacket.class, p -> "bi mat".equals(p.getBody()));
        assertEquals(30, secret.getReadTimeInSeconds());
        Message secretSent = message(cuongChat, "bi mat");
        long seenAt = System.currentTimeMillis();
        cuong.connection.sendPacket(event(cuong, ReengEventPacket.EventType.delivered, 1, secret.getPacketID()));
        assertTrue(DartSide.waitFor(() -> secretSent.getTimedMessExpiredTime() > 0, 10_000));
        assertTrue(Math.abs(secretSent.getTimedMessExpiredTime() - seenAt - 30_000) < 5_000);

        // 13. The draft is kept when the chat closes and is back when it opens again.
        cuongInput.setText("con nua");
        notified.pause().stop().destroy();
        MochaSDK.openChat(dart.activity, "0912000003", "Le Van Cuong");
        MainChatActivity again = Robolectric.buildActivity(MainChatActivity.class, shadowOf(dart.activity).getNextStartedActivity()).setup().get();
        assertTrue(DartSide.waitFor(() -> chat(again) != null && chat(again).getView() != null
                && "con nua".equals(((EditText) chat(again).getView().findViewById(R.id.edtInputMessage)).getText().toString()), 10_000));

        // 11. A text with a link gets the page's preview (read from a page served here); a tap on the link opens it.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/tin", exchange -> {
            byte[] html = "<html><head><title>Tin Ha Noi</title></head><body>Tin moi</body></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        site.start();
        String link = "http://127.0.0.1:" + site.getAddress().getPort() + "/tin";
        ChatFragment cuongAgain = chat(again);
        EditText againInput = cuongAgain.getView().findViewById(R.id.edtInputMessage);
        againInput.setText("xem " + link);
        cuongAgain.getView().findViewById(R.id.icSendMessage).performClick();
        cuong.await(ReengMessagePacket.class, p -> ("xem " + link).equals(p.getBody()));
        Message linkSent = message(cuongAgain, "xem " + link);
        assertTrue(DartSide.waitFor(() -> String.valueOf(linkSent.getFilePath()).contains("Tin Ha Noi"), 10_000));
        TextView linkText = showingStart(holder(cuongAgain, linkSent).itemView, "xem ");
        ClickableSpan[] spans = ((Spanned) linkText.getText()).getSpans(0, linkText.getText().length(), ClickableSpan.class);
        spans[0].onClick(linkText);
        assertEquals(WebViewActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        site.stop(0);

        // Back to the chat with Binh.
        // Reply by the menu: the quote goes with the answer.
        longPress(chat, chaoAn).getClickMenu().onClickMenu(2); // (the dialog's list lays out its first items only here: the item's click is played)
        input.setText("Dung roi");
        screen.findViewById(R.id.icSendMessage).performClick();
        ReengMessagePacket answer = binh.await(ReengMessagePacket.class, p -> "Dung roi".equals(p.getBody()));
        assertTrue(answer.getReply(), answer.getReply().contains(hello.getPacketID()));

        // 6. (last: the preview's shared-element transition holds the chat's window until the preview reports back,
        // which it does not here) A tap on the incoming image opens the preview.
        RecyclerView messageList = screen.findViewById(R.id.recyclerViewMessage);
        int imageIndex = rows(chat).indexOf(rows(chat).stream().filter(r -> r.getData() == incoming).findFirst().get());
        messageList.scrollToPosition(imageIndex);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        messageList.findViewHolderForAdapterPosition(imageIndex).itemView.findViewById(R.id.img).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
    }

    private static ReengEventPacket event(Peer from, ReengEventPacket.EventType type, int seenState, String id) {
        ReengEventPacket p = new ReengEventPacket();
        p.setType(ReengMessagePacket.Type.chat);
        p.setSubType(ReengMessagePacket.SubType.event);
        p.setEventType(type);
        p.setSeenState(seenState);
        p.setTo("0912000001@" + from.host + "/reeng");
        p.addToListIdOfEvent(id);
        return p;
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next activity the screen started for a result with the action (others, e.g. permission requests, skipped). */
    static Intent startedForResult(Activity activity, String action) {
        Intent[] found = new Intent[1];
        DartSide.waitFor(() -> {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (action.equals(next.intent.getAction())) {
                    found[0] = next.intent;
                    return true;
                }
            }
            return false;
        }, 5_000);
        if (found[0] == null) throw new AssertionError("not started: " + action);
        return found[0];
    }

    /** A real JPEG picture of the size. */
    static byte[] jpeg(int width, int height) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", out);
        return out.toByteArray();
    }

    private static ConversationHandler conversations(Context app) {
        return ConversationHandler.Companion.getInstance(app);
    }

    private static final ExecutorService DB = Executors.newSingleThreadExecutor(); // Room refuses the main thread

    static <T> T db(Callable<T> query) {
        try {
            return DB.submit(query).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int index(ChatFragment chat, Message message) {
        List<DataMessageAdapter<Object>> rows = rows(chat);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).getData() == message) return i;
        throw new AssertionError("no row for " + message.getContent());
    }

    /** The message's row, scrolled to (found among the list's children by the message it shows). */
    static BaseMessageViewHolder holder(ChatFragment chat, Message message) {
        RecyclerView list = chat.getView().findViewById(R.id.recyclerViewMessage);
        int index = index(chat, message);
        for (int at : new int[] {index, 0, rows(chat).size() - 1, index}) {
            list.scrollToPosition(Math.max(0, Math.min(at, list.getAdapter().getItemCount() - 1)));
            for (int i = 0; i < 5; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // (a window whose traversal a dialog or transition left pending: the list is laid out as a frame would)
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                for (int c = 0; c < list.getChildCount(); c++) {
                    RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(c));
                    if (h instanceof BaseMessageViewHolder && ((BaseMessageViewHolder) h).getData() != null
                            && ((BaseMessageViewHolder) h).getData().getData() == message) {
                        return (BaseMessageViewHolder) h;
                    }
                }
            }
        }
        throw new AssertionError("no row shows " + message.getContent() + " at " + index + " of " + list.getAdapter().getItemCount());
    }

    /** Long-presses the message's row; answers the menu dialog that opens. */
    static MenuMessageDialog longPress(ChatFragment chat, Message message) {
        holder(chat, message).getViewContentMain().performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (MenuMessageDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the view that shows the text, or the nearest of its parents that listens to clicks. */
    static void clickShowing(View root, String text) {
        View v = showing(root, text);
        if (v == null) throw new AssertionError("nothing shows " + text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    static TextView showingStart(View root, String start) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = showingStart(((ViewGroup) root).getChildAt(i), start);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View showing(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = showing(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the type under root that listens to clicks. */
    static View clickable(View root, Class<? extends View> type) {
        if (type.isInstance(root) && root.hasOnClickListeners()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = clickable(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The pager's current page. */
    static View page(ViewPager2 pager) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView pagesList = (RecyclerView) pager.getChildAt(0);
        RecyclerView.ViewHolder page = pagesList.findViewHolderForAdapterPosition(pager.getCurrentItem());
        return page == null ? null : page.itemView;
    }

    /** The first item of the pager's current page. */
    static View firstItem(ViewPager2 pager) {
        return find(page(pager), RecyclerView.class).getChildAt(0);
    }


    /** Whether a view under root shows the text. */
    static boolean shows(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static List<DataMessageAdapter<Object>> rows(ChatFragment chat) {
        RecyclerView list = chat.getView().findViewById(R.id.recyclerViewMessage);
        List<DataMessageAdapter<Object>> items = ((MessageListAdapter) list.getAdapter()).getItems();
        return items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    static List<String> texts(ChatFragment chat) {
        List<String> texts = new ArrayList<>();
        for (DataMessageAdapter<Object> row : rows(chat)) {
            if (row.getData() instanceof Message) texts.add(((Message) row.getData()).getContent());
        }
        return texts;
    }

    private static Message byPacket(ChatFragment chat, String packetId) {
        for (DataMessageAdapter<Object> row : rows(chat)) {
            if (row.getData() instanceof Message && packetId.equals(((Message) row.getData()).getPacketId())) {
                return (Message) row.getData();
            }
        }
        throw new AssertionError("no row " + packetId);
    }

    private static Message message(ChatFragment chat, String content) {
        for (DataMessageAdapter<Object> row : rows(chat)) {
            if (row.getData() instanceof Message && content.equals(((Message) row.getData()).getContent())) {
                return (Message) row.getData();
            }
        }
        throw new AssertionError("no row " + content + " in " + texts(chat));
    }

    private static ChatFragment chat(MainChatActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        return (ChatFragment) f;
    }
}
