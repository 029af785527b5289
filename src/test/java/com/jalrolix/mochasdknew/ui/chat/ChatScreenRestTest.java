package com.jalrolix.mochasdknew.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import javax.imageio.ImageIO;
import org.jivesoftware.smack.packet.Packet;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import static org.junit.Assert.assertArrayEquals;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.citizens.localserver.Store;
import com.jalrolix.core.handler.ConversationHandler;
import com.jalrolix.database.entity.Message;
import com.jalrolix.mochasdknew.R;
import com.jalrolix.mochasdknew.model.DataMessageAdapter;
import com.jalrolix.mochasdknew.ui.MainChatActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rest of the chat screen's jobs, beside ChatScreenTest and ChatScreenMoreTest, as one session of An
 * (logged in through the host's channel) with Binh and Cuong as Peer connections: a swipe on a row starts a reply
 * whose quote goes with the answer, and a tap on a quote moves the list to the replied message (also when it is older
 * than the loaded page); Report from the blocker bar; ten pictures from the device's gallery, a file from the
 * document picker, and an incoming voice message played.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatScreenRestTest {

    private static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("example/data.json");
    }

    @Test
    public void session() throws Exception {
        DartSide dart = new DartSide();
        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-an")).value);
        Context app = RuntimeEnvironment.getApplication();
        Peer binh = new Peer(servers, "0912000002");
        ConversationHandler conversations = ConversationHandler.Companion.getInstance(app);

        // 8. Binh's first text and 30 after it; An opens the chat (at its bottom).
        ReengMessagePacket first = binh.sendText("0912000001", "goc");
        for (int i = 0; i < 30; i++) binh.sendText("0912000001", "f" + i);
        assertTrue(DartSide.waitFor(() -> conversations.findConversationInMem("0912000002") != null
                && conversations.findConversationInMem("0912000002").getMessages().size() == 31, 15_000));
        MainChatActivity activity = ChatScreenMoreTest.openFromHost(dart, "0912000002", "Tran Thi Binh");
        assertTrue(DartSide.waitFor(() -> ChatScreenMoreTest.message(ChatScreenMoreTest.chat(activity), "f29") != null, 10_000));
        ChatFragment chat = ChatScreenMoreTest.chat(activity);
        View screen = chat.getView();
        RecyclerView list = screen.findViewById(R.id.recyclerViewMessage);

        // Swipe-reply: a swipe to the right on Binh's row (the chat's ItemTouchHelper) opens the reply bar with the
        // quote; the answer carries it to Binh.
        Message goc = ChatScreenMoreTest.message(chat, "goc");
        swipe(list, ChatScreenTest.holder(chat, goc).itemView, 400);
        assertTrue(DartSide.waitFor(() -> screen.findViewById(R.id.tvTitleReply) != null, 2_000));
        assertEquals("goc", ((TextView) screen.findViewById(R.id.tvContent)).getText().toString());
        EditText input = screen.findViewById(R.id.edtInputMessage);
        input.setText("tra loi");
        screen.findViewById(R.id.icSendMessage).performClick();
        ReengMessagePacket answer = binh.await(ReengMessagePacket.class, p -> "tra loi".equals(p.getBody()));
        assertTrue(answer.getReply(), String.valueOf(answer.getReply()).contains(first.getPacketID()));

        // Jump: at the bottom, a tap on the answer's quote moves the list to the replied message.
        Message sent = ChatScreenMoreTest.message(chat, "tra loi");
        assertTrue(DartSide.waitFor(() -> sent.getStatus() == 1, 10_000)); // (the ack's redraw done first)
        View quote = ChatScreenTest.holder(chat, sent).itemView.findViewById(R.id.viewContentReply);
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        int at = ChatScreenTest.index(chat, goc);
        assertTrue(at < lm.findFirstVisibleItemPosition());
        quote.performClick();
        assertTrue("first visible " + lm.findFirstVisibleItemPosition(), DartSide.waitFor(() -> {
            frame(list);
            return lm.findFirstVisibleItemPosition() <= at && at <= lm.findLastVisibleItemPosition();
        }, 10_000));

        // 12. Report: An blocks Binh from the chat's settings; the blocker bar's Report reports him to the server,
        // which keeps the block, and the button goes off.
        screen.findViewById(R.id.icSetting).performClick();
        assertTrue(DartSide.waitFor(() -> activity.findViewById(R.id.viewBlockUser) != null, 5_000));
        activity.findViewById(R.id.viewBlockUser).performClick();
        assertTrue(DartSide.waitFor(() -> positive(activity) != null, 5_000));
        positive(activity).performClick();
        View blocker = screen.findViewById(R.id.layoutBlocker);
        assertTrue(DartSide.waitFor(() -> blocker.getVisibility() == View.VISIBLE, 10_000));
        activity.onBackPressed();
        DartSide.waitFor(() -> false, 300);
        View report = screen.findViewById(R.id.btnReport);
        report.performClick();
        assertTrue(DartSide.waitFor(() -> !report.isEnabled(), 10_000));
        Store.User an = servers.store.user("0912000001");
        assertTrue(an.settings.containsKey("report.0912000002"));
        assertTrue(an.blockedChat.contains("0912000002"));
        screen.findViewById(R.id.btnUnblock).performClick();
        assertTrue(DartSide.waitFor(() -> blocker.getVisibility() == View.GONE, 10_000));

        // 6. Gallery: the device's pictures (its media provider, played here over 11 JPEG files) fill the image
        // sheet; An picks 11, the 11th is refused (10 at most); Send uploads the 10 and Binh gets their links.
        File pictures = new File(app.getFilesDir(), "DCIM");
        pictures.mkdirs();
        for (int i = 0; i < 11; i++) Files.write(new File(pictures, "p" + i + ".jpg").toPath(), ChatScreenTest.jpeg(40 + i, 40 + i));
        Robolectric.buildContentProvider(Gallery.class).create("media").get().dir = pictures;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.icSelectImage).performClick();
        RecyclerView grid = activity.findViewById(R.id.rvImage);
        assertTrue(DartSide.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 11, 10_000));
        for (int i = 0; i < 11; i++) {
            grid.scrollToPosition(i);
            frame(grid);
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        assertEquals(activity.getString(R.string.ms_upload_image_maximum, 10), ShadowToast.getTextOfLatestToast());
        int images = count(binh, ReengMessagePacket.SubType.image);
        ChatScreenTest.clickShowing(grid.getRootView(), activity.getString(R.string.ms_send));
        assertTrue(DartSide.waitFor(() -> count(binh, ReengMessagePacket.SubType.image) == images + 10, 20_000));
        DartSide.waitFor(() -> false, 500);
        List<String> links = new ArrayList<>();
        for (Packet p : binh.received) {
            if (p instanceof ReengMessagePacket && ((ReengMessagePacket) p).getSubType() == ReengMessagePacket.SubType.image) {
                links.add(((ReengMessagePacket) p).getMediaLink());
            }
        }
        assertEquals(images + 10, links.size());
        assertEquals(links.size(), new HashSet<>(links).size());
        for (String link : links) assertNotNull(link, ImageIO.read(new URL(servers.store.restBase + link)));

        // 6. A file: the function panel's File opens the system's document picker; its result (a document of the
        // device's documents provider) is uploaded and Binh gets the file message with its link.
        chat.onFuncBottom(3);
        Intent picker = ChatScreenTest.startedForResult(activity, Intent.ACTION_OPEN_DOCUMENT);
        File doc = new File(pictures, "ke-hoach.txt");
        Files.write(doc.toPath(), "ke hoach tuan sau".getBytes());
        Robolectric.buildContentProvider(Gallery.class).create("com.android.externalstorage.documents").get().dir = pictures;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/document/primary%3Ake-hoach.txt")));
        ReengMessagePacket file = binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.file_2);
        assertEquals("ke-hoach.txt", file.getName());
        assertEquals("ke hoach tuan sau", new String(new URL(servers.store.restBase + file.getMediaLink()).openStream().readAllBytes()));

        // 6. Voice playback: Binh's voice message (its file on the file server) shows as a row; its play button
        // downloads and plays it, and shows the pause state; a second tap pauses.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_000, 0));
        Store.StoredFile stored = servers.store.putFile("0912000002", "binh.aac", "audio/aac", "voice of Binh".getBytes());
        ReengMessagePacket voice = new ReengMessagePacket();
        voice.setType(ReengMessagePacket.Type.chat);
        voice.setSubType(ReengMessagePacket.SubType.voicemail);
        voice.setTo("0912000001@" + binh.host + "/reeng");
        voice.setName("binh.aac");
        voice.setFileId(stored.id);
        voice.setDuration(3);
        voice.setMediaLink("/files/" + stored.id + "/binh.aac");
        voice.setTimeSend(System.currentTimeMillis());
        binh.connection.sendPacket(voice);
        assertTrue(DartSide.waitFor(() -> byPacket(chat, voice.getPacketID()) != null, 10_000));
        Message voiceRow = byPacket(chat, voice.getPacketID());
        ChatScreenTest.holder(chat, voiceRow).itemView.findViewById(R.id.icPlayAudio).performClick();
        assertTrue(DartSide.waitFor(() -> voiceRow.isPlaying(), 10_000));
        ImageView play = ChatScreenTest.holder(chat, voiceRow).itemView.findViewById(R.id.icPlayAudio);
        assertEquals(R.drawable.ms_ic_audio_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertArrayEquals("voice of Binh".getBytes(), Files.readAllBytes(Paths.get(voiceRow.getFilePath())));
        play.performClick();
        assertFalse(voiceRow.isPlaying());

        // 8. Jump to a replied message older than the loaded page: Cuong's 30 texts, his conversation read again from
        // the database as at a start (the newest 20 in memory), then his answer quoting his third text; a tap on the
        // quote loads the older page and moves the list to it.
        Peer cuong = new Peer(servers, "0912000003");
        long start = System.currentTimeMillis() - 100_000;
        List<ReengMessagePacket> old = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            ReengMessagePacket p = text(cuong, "c" + i);
            p.setTimeSend(start + i * 1000L);
            cuong.connection.sendPacket(p);
            old.add(p);
        }
        assertTrue(DartSide.waitFor(() -> conversations.findConversationInMem("0912000003") != null
                && conversations.findConversationInMem("0912000003").getMessages().size() == 30, 15_000));
        DartSide.waitFor(() -> false, 500); // (stored off the main thread)
        conversations.getConversationMap().remove("0912000003");
        ChatScreenTest.db(() -> conversations.loadConversation(true));
        ReengMessagePacket quoting = text(cuong, "nhu tin c2");
        quoting.setReply("{\"member\":\"0912000003\",\"msgId\":\"" + old.get(2).getPacketID() + "\",\"time\":"
                + old.get(2).getTimeSend() + ",\"body\":\"c2\",\"subtype\":\"text\"}");
        cuong.connection.sendPacket(quoting);
        assertTrue(DartSide.waitFor(() -> conversations.findConversationInMem("0912000003").getMessages().size() == 21, 10_000));
        Bundle bundle = new Bundle();
        bundle.putInt("action_key", 2);
        bundle.putString("conversation_key", "0912000003");
        bundle.putString("ms_key_name", "Le Van Cuong");
        MainChatActivity cuongScreen = Robolectric.buildActivity(MainChatActivity.class,
                new Intent(app, MainChatActivity.class).putExtra("bundle_key", bundle)).setup().get();
        assertTrue(DartSide.waitFor(() -> ChatScreenMoreTest.chat(cuongScreen) != null && ChatScreenMoreTest.chat(cuongScreen).getView() != null
                && ChatScreenMoreTest.message(ChatScreenMoreTest.chat(cuongScreen), "nhu tin c2") != null, 10_000));
        ChatFragment cuongChat = ChatScreenMoreTest.chat(cuongScreen);
        assertNull(ChatScreenMoreTest.message(cuongChat, "c2"));
        RecyclerView cuongList = cuongChat.getView().findViewById(R.id.recyclerViewMessage);
        ChatScreenTest.holder(cuongChat, ChatScreenMoreTest.message(cuongChat, "nhu tin c2")).itemView.findViewById(R.id.viewContentReply).performClick();
        LinearLayoutManager cuongLm = (LinearLayoutManager) cuongList.getLayoutManager();
        assertTrue(DartSide.waitFor(() -> {
            frame(cuongList);
            Message c2 = ChatScreenMoreTest.message(cuongChat, "c2");
            if (c2 == null) return false;
            int at2 = ChatScreenTest.index(cuongChat, c2);
            return cuongLm.findFirstVisibleItemPosition() <= at2 && at2 <= cuongLm.findLastVisibleItemPosition();
        }, 10_000));
    }

    /** Drags a finger across the row by dx as the touch screen reports it, drawing frames meanwhile. */
    private static void swipe(RecyclerView list, View row, int dx) {
        float x = list.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
            frame(list);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x + dx, y, 0));
        frame(list);
    }

    /** One frame of the list: layout and draw (the swipe's offset is set while drawing). */
    private static void frame(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.draw(new Canvas(Bitmap.createBitmap(Math.max(1, list.getWidth()), Math.max(1, list.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** The device's media and documents providers as a test plays them: rows for the files of dir. */
    public static class Gallery extends ContentProvider {
        File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File[] files = uri.getPath().startsWith("/document/")
                    ? new File[] {new File(dir, Uri.decode(uri.getLastPathSegment()).replaceFirst("^primary:", ""))}
                    : dir.listFiles((d, name) -> name.endsWith(".jpg"));
            String[] columns = projection != null ? projection
                    : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor rows = new MatrixCursor(columns);
            for (File f : files) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (columns[i]) {
                        case MediaStore.Files.FileColumns.DATA: row[i] = f.getAbsolutePath(); break;
                        case MediaStore.Files.FileColumns.DISPLAY_NAME: row[i] = f.getName(); break;
                        case MediaStore.Files.FileColumns.SIZE: row[i] = f.length(); break;
                        case MediaStore.Files.FileColumns.DATE_MODIFIED: row[i] = f.lastModified() / 1000; break;
                        case MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME: row[i] = dir.getName(); break;
                        case MediaStore.Files.FileColumns.MEDIA_TYPE: row[i] = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE; break;
                        default: row[i] = 0;
                    }
                }
                rows.addRow(row);
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, Uri.decode(uri.getLastPathSegment()).replaceFirst("^primary:", "")),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static ReengMessagePacket text(Peer from, String body) {
        ReengMessagePacket p = new ReengMessagePacket();
        p.setType(ReengMessagePacket.Type.chat);
        p.setSubType(ReengMessagePacket.SubType.text);
        p.setTo("0912000001@" + from.host + "/reeng");
        p.setBody(body);
        p.setTimeSend(System.currentTimeMillis());
        return p;
    }

    private static int count(Peer peer, ReengMessagePacket.SubType type) {
        return (int) peer.received.stream().filter(p -> p instanceof ReengMessagePacket && ((ReengMessagePacket) p).getSubType() == type).count();
    }

    private static Message byPacket(ChatFragment chat, String packetId) {
        for (DataMessageAdapter<Object> row : ChatScreenTest.rows(chat)) {
            if (row.getData() instanceof Message && packetId.equals(((Message) row.getData()).getPacketId())) return (Message) row.getData();
        }
        return null;
    }

    /** The positive button of the confirm dialog on top. */
    private static View positive(MainChatActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null && f.getView().findViewById(R.id.btnPositive) != null) {
                return f.getView().findViewById(R.id.btnPositive);
            }
        }
        return null;
    }
}
