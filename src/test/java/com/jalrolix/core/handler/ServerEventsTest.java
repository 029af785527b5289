package com.jalrolix.core.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalrolix.citizens.hanoi.Application;
import com.jalrolix.citizens.hanoi.DartSide;
import com.jalrolix.citizens.hanoi.Peer;
import com.jalrolix.citizens.localserver.LocalServers;
import com.jalrolix.database.entity.Conversation;
import com.jalrolix.database.entity.Message;
import com.jalrolix.mochasdknew.common.MochaSDKManager;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.jalrolix.database.entity.PhoneNumber;
import com.jalrolix.mochasdknew.e2e.libsignal.Base64;
import com.jalrolix.mochasdknew.e2e.libsignal.SignalEntity;
import com.jalrolix.mochasdknew.e2e.libsignal.SignalSession;
import com.jalrolix.mochasdknew.e2e.libsignal.SignalUtils;
import com.jalrolix.core.handler.contact.ContactHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQInfo;
import org.jivesoftware.smack.packet.ReengEventPacket;
import org.jivesoftware.smack.packet.ReengMessagePacket;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.protocol.PreKeySignalMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What the server tells a logged-in app by itself: its switches (the change_domain flags for call-out and end-to-end,
 * which make the app upload its pre-key) and a config packet asking for the push id again; a peer's recall; the
 * block_user answer to a text sent to a user who blocks the sender.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerEventsTest {

    private static final String AN = "0912000001";
    private static final String BINH = "0912000002";
    private static LocalServers servers;
    private final ExecutorService db = Executors.newSingleThreadExecutor(); // Room refuses the main thread

    @BeforeClass
    public static void startServers() throws Exception {
        servers = DartSide.startServers("src/test/resources/engine/data.json");
    }

    @AfterClass
    public static void stop() {
        servers.stop();
    }

    private <T> T onDb(Callable<T> work) {
        try {
            return db.submit(work).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static com.jalrolix.database.MochaSDKDB conversationsDb() {
        return ConversationHandler.Companion.getInstance(RuntimeEnvironment.getApplication()).getMochaSDKDB();
    }

    /** A text as an end-to-end client sends it: the ciphertext as body, its own pre-key beside it. */
    private static ReengMessagePacket sealedText(Peer from, String body, String preKey) {
        ReengMessagePacket packet = new ReengMessagePacket();
        packet.setType(ReengMessagePacket.Type.chat);
        packet.setSubType(ReengMessagePacket.SubType.text);
        packet.setTo(AN + "@" + from.host + "/reeng");
        packet.setBody(body);
        packet.setPreKey(preKey);
        packet.setTimeSend(System.currentTimeMillis());
        from.connection.sendPacket(packet);
        return packet;
    }

    @Test
    public void serverEventsTakeEffect() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DartSide dart = new DartSide();
        assertEquals(true, dart.mocha("init_user", Map.of("token", "host-token-an")).value);
        Peer binh = new Peer(servers, BINH);
        ConfigHandler config = ConfigHandler.Companion.getInstance(app);

        // The change_domain flags: call-out on, end-to-end chat on, so the app makes its pre-key and uploads it.
        assertTrue(DartSide.waitFor(() -> servers.store.user(AN).preKey != null, 10_000));
        assertTrue(config.isEnableCallout());
        assertTrue(config.isCalloutGlobal());
        assertTrue(config.isEnableE2eChat());

        // A config packet with the REGID key: the host is asked for its push id again.
        MochaSDKManager sdk = MochaSDKManager.Companion.getInstance();
        MochaSDKManager.SDKCallback host = sdk.getSdkCallback();
        List<String> hostCalls = new CopyOnWriteArrayList<>();
        sdk.setSdkCallback((MochaSDKManager.SDKCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MochaSDKManager.SDKCallback.class}, (proxy, method, args) -> {
                    hostCalls.add(method.getName());
                    return method.invoke(host, args);
                }));
        ReengMessagePacket regId = new ReengMessagePacket();
        regId.setType(ReengMessagePacket.Type.chat);
        regId.setSubType(ReengMessagePacket.SubType.config);
        regId.setFrom(binh.host);
        regId.setTo(AN + "@" + binh.host + "/reeng");
        regId.addKeyConfig(ConfigHandler.KEY_REGID);
        servers.chat.deliver(AN, regId, false);
        assertTrue(DartSide.waitFor(() -> hostCalls.contains("onResendRegistration"), 10_000));
        sdk.setSdkCallback(host);

        // A peer recalls a text it sent: the app's copy turns into a recalled message (type 10).
        ReengMessagePacket text = binh.sendText(AN, "to be recalled");
        MessageHandlerImp messages = MessageHandlerImp.Companion.getInstance(app);
        assertTrue(DartSide.waitFor(() -> onDb(() -> conversationsDb().messageDao()
                .getMessageByPacketId(text.getPacketID())) != null, 10_000));
        ReengMessagePacket recall = new ReengMessagePacket();
        recall.setType(ReengMessagePacket.Type.chat);
        recall.setSubType(ReengMessagePacket.SubType.restore);
        recall.setTo(AN + "@" + binh.host + "/reeng");
        recall.setFileId(text.getPacketID());
        binh.connection.sendPacket(recall);
        assertTrue(DartSide.waitFor(() -> onDb(() -> conversationsDb().messageDao()
                .getMessageByPacketId(text.getPacketID()).getMessageType()) == 10, 10_000));

        // A toast from an official account: the app confirms it to the account and stores no message.
        ReengMessagePacket toast = new ReengMessagePacket();
        toast.setType(ReengMessagePacket.Type.offical);
        toast.setSubType(ReengMessagePacket.SubType.toast);
        toast.setFrom("oa1@offical." + binh.host + "/reeng");
        toast.setTo(AN + "@" + binh.host + "/reeng");
        toast.setBody("Maintenance tonight");
        servers.chat.deliver(AN, toast, false);
        assertTrue(DartSide.waitFor(() -> servers.store.toOfficial.stream().anyMatch(p -> p instanceof ReengEventPacket
                && ((ReengEventPacket) p).getListIdOfEvent().contains(toast.getPacketID())), 10_000));
        assertEquals(null, onDb(() -> conversationsDb().messageDao().getMessageByPacketId(toast.getPacketID())));

        // End-to-end: Binh (another app, with the project's own Signal classes) uploads its pre-key; the server hands
        // it to An, whose address book holds Binh, in an e2e presence.
        SignalEntity binhKeys = new SignalEntity(("PRE_" + BINH).hashCode(), ("SIGNED_" + BINH).hashCode(), BINH);
        String binhBundle = SignalUtils.preKeyBundle2String(binhKeys.getPreKey());
        servers.store.user(AN).contacts.add(BINH);
        IQInfo upload = new IQInfo("reeng:iq:e2e");
        upload.setType(IQ.Type.SET);
        upload.addElements("clientType", "Android");
        upload.addElements("e2e_prekey", binhBundle);
        binh.connection.sendPacket(upload);
        ContactHandler contacts = ContactHandler.Companion.getInstance(app);
        assertTrue(DartSide.waitFor(() -> onDb(() -> {
            PhoneNumber p = contacts.findPhoneNumberByPhone(BINH);
            return p != null && binhBundle.equals(p.getPreKey());
        }), 10_000));

        // An switches end-to-end on for the conversation; Binh is told.
        ConversationHandler conversations = ConversationHandler.Companion.getInstance(app);
        Conversation conversation = onDb(() -> conversations.findOrCreateConversationByKey(BINH, "", false, true));
        onDb(() -> {
            messages.sendMessageEnableEncrypt(conversation, 1);
            return null;
        });
        assertTrue(conversation.isEnableEncrypt());
        binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.enable_e2e
                && p.getStateEnableE2E() == 1);

        // An's text goes out encrypted with An's pre-key; Binh decrypts it.
        Message secret = messages.buildSendCommonMessage(conversation, 1);
        secret.setContent("secret text");
        messages.sendMessage(secret, conversation);
        ReengMessagePacket sealed = binh.await(ReengMessagePacket.class,
                p -> secret.getPacketId().equals(p.getPacketID()));
        assertFalse(sealed.getBody().contains("secret"));
        String anBundle = sealed.getPreKey();
        assertEquals(servers.store.user(AN).preKey, anBundle);
        SignalProtocolAddress anAddress = new SignalProtocolAddress(AN, 1);
        assertEquals("secret text", new SignalSession(binhKeys.getStore(), SignalUtils.string2PreKeyBundle(anBundle),
                anAddress).decrypt(new PreKeySignalMessage(Base64.decode(sealed.getBody()))));

        // Binh's encrypted answer is decrypted into An's database.
        ReengMessagePacket answer = sealedText(binh, Base64.encodeBytes(new SignalSession(binhKeys.getStore(),
                SignalUtils.string2PreKeyBundle(anBundle), anAddress).encryptV2("secret answer")), binhBundle);
        assertTrue(DartSide.waitFor(() -> {
            Message got = onDb(() -> conversationsDb().messageDao().getMessageByPacketId(answer.getPacketID()));
            return got != null && "secret answer".equals(got.getContent());
        }, 10_000));

        // A text An can't decrypt: An asks Binh to resend it, with An's pre-key.
        ReengMessagePacket broken = sealedText(binh, Base64.encodeBytes("not a signal message".getBytes()), binhBundle);
        ReengMessagePacket resend = binh.await(ReengMessagePacket.class, p -> p.getSubType() == ReengMessagePacket.SubType.config
                && p.getKeyConfig() != null && p.getKeyConfig().contains(ConfigHandler.KEY_RESEND_MSG));
        assertEquals(broken.getPacketID(), resend.getIds());
        assertEquals(anBundle, resend.getPreKey());

        // Binh switches end-to-end off: An's conversation is no longer encrypted.
        ReengMessagePacket off = new ReengMessagePacket();
        off.setType(ReengMessagePacket.Type.chat);
        off.setSubType(ReengMessagePacket.SubType.enable_e2e);
        off.setTo(AN + "@" + binh.host + "/reeng");
        off.setStateEnableE2E(0);
        off.setTimeSend(System.currentTimeMillis());
        binh.connection.sendPacket(off);
        assertTrue(DartSide.waitFor(() -> !conversations.getConversationMap().get(BINH).isEnableEncrypt(), 10_000));

        // Binh blocks An; An's next text gets the server's block_user answer: Binh is kept as a user blocking An.
        assertFalse(conversations.isBlockedUser(BINH));
        servers.store.user(BINH).blockedChat.add(AN);
        Message m = messages.buildSendCommonMessage(conversation, 1);
        m.setContent("are you there");
        messages.sendMessage(m, conversation);
        assertTrue(DartSide.waitFor(() -> conversations.isBlockedUser(BINH), 10_000));
    }
}
