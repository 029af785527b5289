/*
 * Converts between XMPP Reeng packets and the app's Message entity in both directions, and builds
 * the event packets for delivery, seen and reaction notices. Incoming packets go through
 * mapIncomingMessage, which fills a Message according to the packet subtype. When a text packet
 * carries a pre-key, it decrypts the body with a Signal session; if that fails,
 * processResendMessageNotDecrypt sends the sender our own pre-key and asks for a resend. Outgoing
 * messages go through buildSendPacketMessage, which encrypts text when both the global config and
 * the conversation enable E2E. Both directions share mapEncrypt, a cache of parsed PreKeyBundles.
 * The chat type values 0, 1 and 2 select chat, groupchat and offical packets and the matching JID
 * resource suffix.
 */
package com.jalrolix.core.handler

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalrolix.core.handler.contact.ContactHandler
import com.jalrolix.core.utils.CoreUtils
import com.jalrolix.core.utils.EncryptSharePreferenceUtil
import com.jalrolix.core.xmpp.GenPacketIDHelper
import com.jalrolix.core.xmpp.XMPPManager
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.DeeplinkInformation
import com.jalrolix.database.entity.Message
import com.jalrolix.database.entity.ReengAccount
import com.jalrolix.database.entity.ReplyMessage
import com.jalrolix.database.entity.Survey
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.e2e.E2EUtils
import com.jalrolix.mochasdknew.e2e.libsignal.Base64
import com.jalrolix.mochasdknew.e2e.libsignal.SignalSession
import com.jalrolix.mochasdknew.e2e.libsignal.SignalUtils
import com.jalrolix.mochasdknew.model.TagMember
import com.jalrolix.util.LogDebugHelper
import org.jivesoftware.smack.packet.ReengEventPacket
import org.jivesoftware.smack.packet.ReengMessagePacket
import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.protocol.PreKeySignalMessage
import org.whispersystems.libsignal.state.PreKeyBundle
import timber.log.Timber

/**
 * Responsible for:
 * - Parse message from REENG
 * - Parse message before send REENG
 */
class MessageMapping(
    private val xmppManager: XMPPManager,
    private val configHandler: ConfigHandler,
    private val genPacketIDHelper: GenPacketIDHelper,
    private val gson: Gson,

    private val reengAccountHandler: ReengAccountHandler,
    private val context: Context,
) {
    /**
     * Cache of parsed PreKeyBundle objects, keyed by their serialized string, so the same bundle
     * string is parsed only once. Both the decrypt path in mapIncomingMessage and the encrypt path
     * in buildSendPacketMessage read and add entries. In this class entries are only added, never
     * removed.
     */
    val mapEncrypt = HashMap<String, PreKeyBundle>()
    /**
     * Returns a Message with direction 1 built from an incoming packet. Common fields are copied
     * first and the subtype branch then fills or reuses fields. getFrom() and getPacketID() are
     * asserted non-null, so a packet without them throws NullPointerException.
     */
    fun mapIncomingMessage(packet: ReengMessagePacket): Message {
        //luc dau thuong la so
        //xu ly cho su kien can tra ve sdt
        //neu p2p chat thi from so dien thoai
        val from = packet.getFrom()!!
        // The part before "@" is used as the number; for example, "123@host/res" gives "123". A
        // from value with no "@" yields the whole string.
        val arrFrom = from.split("@")
        var fromNumber = arrFrom[0]
        var sender = ""
        var senderName: String? = null
        var sendAvatar: String? = null
        // For group chats, fromNumber is the group part of the JID and the real sender, name and
        // avatar come from packet fields. For chat and offical packets, the sender is the JID
        // number itself. Other types leave sender empty.
        when (packet.getType()) {
            ReengMessagePacket.Type.groupchat -> {
                sendAvatar = packet.getLastAvatar()
                senderName = packet.getSenderName()
                // A groupchat packet without a sender throws here.
                sender = packet.getSender()!!
            }

            ReengMessagePacket.Type.chat, ReengMessagePacket.Type.offical -> {
                sender = fromNumber
                sendAvatar = null
            }

            else -> Unit
        }

        val timeSend = packet.getTimeSend()
        val packetId = packet.getPacketID()!!

        val message = Message(sender, fromNumber, timeSend, packetId)
        message.senderName = senderName
        message.senderAvatar = sendAvatar
        message.content = packet.getBody()
        message.fileName = packet.getName()
        message.directLink = packet.getMediaLink()
        message.videoThumb = packet.getVideoThumb()
        message.fileId = packet.getFileId()
        // The packet duration is an Int but the Message field is a Long. The sticker branch below
        // reuses this field for the sticker id.
        message.duration = packet.getDuration().toLong()
        message.fileSize = packet.getSize()

        // The reply JSON is parsed twice: once into ReplyMessage, and once as a raw JsonObject to
        // read the string "subtype", which Message.fromString turns into subTypeInt.
        // buildSendPacketMessage does the reverse with typeToString. A parse error is logged and
        // the rest of the message is still built.
        if (packet.getReply() != null) {
            try {
                val jsonObject =
                    GsonProvider.parserGson.parse(packet.getReply()).asJsonObject
                message.replyMessage = gson.fromJson(packet.getReply(), ReplyMessage::class.java)
                val replySubtype = jsonObject["subtype"]?.asString
                when {
                    replySubtype?.isNotEmpty() == true -> {
                        message.replyMessage?.subTypeInt = Message.fromString(replySubtype)
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
        // Set before the subtype branches because the decrypt-failure path below reads it to
        // decide whether to request a resend.
        message.targetPacketIdE2E = packet.targetPacketIdE2E
        when (packet.getSubType()) {
            ReengMessagePacket.SubType.text -> {
                message.messageType = Message.TEXT
                message.isTagAll = packet.isTagAll
                var tagContent: String? = packet.getTextTag()
                // For tag-all, a synthetic TagMember whose msisdn, name and tagName come from the
                // localized ms_tag_all string is put at the front of the tag list. An empty tag
                // text gives a list with only that member; a list [A, B] becomes [all, A, B],
                // serialized back to a JSON array string. buildSendPacketMessage detects tag-all
                // by matching this same msisdn.
                if (message.isTagAll) {
                    var listTagMember = ArrayList<TagMember>()
                    val tagMember = TagMember()
                    val tagAllName = context.resources.getString(R.string.ms_tag_all)
                    tagMember.msisdn = tagAllName
                    tagMember.name = tagAllName
                    tagMember.tagName = "@$tagAllName"
                    if (TextUtils.isEmpty(packet.getTextTag())) {
                        listTagMember = ArrayList()
                        listTagMember.add(tagMember)
                    } else {
                        val typeTagMember = object : TypeToken<ArrayList<TagMember>>() {}.type
                        listTagMember = GsonProvider.gsonInstance.fromJson(
                            packet.getTextTag(),
                            typeTagMember
                        )
                        listTagMember.add(0, tagMember)
                    }
                    val tagMemberArray =
                        GsonProvider.gsonInstance.toJsonTree(listTagMember).asJsonArray
                    tagContent = tagMemberArray.toString()
                }
                message.tagContent = tagContent
                // A non-empty pre-key marks the body as Signal ciphertext. messageEncrypt is set
                // to "encrypt" and cleared only after a successful decrypt. On an older SDK, or
                // when decrypt fails, the message keeps the marker and its content stays the raw
                // Base64 body.
                val preKeyBundle = packet.getPreKey()
                if (!TextUtils.isEmpty(preKeyBundle)) {
                    message.messageEncrypt = "encrypt"
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            var senderPreKeyBundle =
                                mapEncrypt[preKeyBundle]
                            // Reuses a bundle already parsed for the same pre-key string, whether
                            // it came from an earlier incoming message or from an outgoing
                            // encrypt.
                            if (senderPreKeyBundle == null) {
                                senderPreKeyBundle =
                                    SignalUtils.string2PreKeyBundle(
                                        preKeyBundle
                                    )
                                mapEncrypt[preKeyBundle!!] = senderPreKeyBundle
                            }
                            val preferencesE2E =
                                E2EUtils.getInstance(context)!!.signalProtocolStore
                            // The Signal address is the sender number with device id 1. The
                            // encrypt side in buildSendPacketMessage uses the same device id.
                            val preferencesAdd =
                                SignalProtocolAddress(message.senderNumber, 1)
                            val sessionBuilder =
                                SignalSession(preferencesE2E, senderPreKeyBundle, preferencesAdd)

                            //decrypt message 1
                            val body = Base64.decode(packet.getBody())
                            // The body is Base64 text. Once decoded, it must parse as a
                            // PreKeySignalMessage, otherwise the exception goes to the catch
                            // below.
                            val e2eMsg = PreKeySignalMessage(body)

                            //decrypt message 2
                            val decryptedContent =
                                sessionBuilder.decrypt(e2eMsg)
                            message.content = decryptedContent
                            message.messageEncrypt = ""
                        } catch (e: Exception) {
                            Timber.e(e)
                            // A resend request is sent only when the packet has no
                            // targetPacketIdE2E. A packet that already points at another packet
                            // therefore does not trigger a further request.
                            if (message.targetPacketIdE2E.isNullOrEmpty()) {
                                // Sau khi k dec dc thi reSend lai prekey cho thg gui
                                val myJid: String =
                                    reengAccountHandler.getMyNumber() + XMPPManager.xmppResource
                                // For group chats, sender is the packet's sender field, so the
                                // request goes to that member's JID and not to the group.
                                val friendJid = sender + XMPPManager.xmppResource
                                val preKey =
                                    EncryptSharePreferenceUtil.getInstance(context).getString("MY_PREKEY_E2E")
                                // If our own pre-key is not stored in encrypted preferences under
                                // MY_PREKEY_E2E, no resend request is sent and the message stays
                                // marked encrypted.
                                if (!preKey.isNullOrEmpty()) {
                                    processResendMessageNotDecrypt(
                                        packet.getPacketID()!!,
                                        myJid,
                                        friendJid,
                                        preKey
                                    )
                                }
                            }
                        }
                    }
                }
            }

            ReengMessagePacket.SubType.image -> {
                message.messageType = Message.IMAGE
                // The ratio defaults to -1f when absent. Share-video below defaults to 1f instead.
                val ratio = if (packet.getRatio() != null) packet.getRatio()!!
                    .toFloat() else -1f
                message.ratio = ratio
                // Overwrites the videoThumb copied above with the image's linked URL.
                message.videoThumb = packet.getImageLinkTo()
            }

            ReengMessagePacket.SubType.voicemail -> message.messageType = Message.VOICE_MAIL

            ReengMessagePacket.SubType.file_2 -> message.messageType = Message.FILE

            // Contact messages put the contact name in content and the phone number in fileName.
            // The normalized number from CoreUtils is used when it is non-null, otherwise the raw
            // tel. Send case 7 reads the same fields back.
            ReengMessagePacket.SubType.contact -> {
                message.messageType = Message.SHARE_CONTACT
                message.content = packet.name
                val normalizedPhoneNumber =
                    CoreUtils.isValidPhoneNumber(packet.tel)
                message.fileName =
                    normalizedPhoneNumber ?: packet.tel
            }

            // Latitude is stored in filePath and longitude in directLink. Send case 6 maps them
            // back the same way.
            ReengMessagePacket.SubType.location -> {
                message.filePath = packet.lat
                message.directLink = packet.lng
                message.messageType = Message.LOCATION
            }

            ReengMessagePacket.SubType.sharevideov2 -> {
                val ratio = if (packet.getRatio() != null) packet.getRatio()!!
                    .toFloat() else 1f
                message.ratio = ratio
                message.messageType = Message.SHARE_VIDEO
            }

            // Image-link messages reuse fields: the image URL goes in directLink, the link target
            // in fileId, and the raw ratio string in tagContent.
            ReengMessagePacket.SubType.image_link -> {
                message.messageType = Message.IMAGE_LINK
                message.directLink = packet.imageUrl
                message.fileId = packet.imageLinkTo
                message.tagContent = packet.getRatio()
            }

            // The four deeplink labels and actions are kept as an object and also serialized as
            // JSON into directLink. The service type goes in filePath.
            ReengMessagePacket.SubType.deeplink -> {
                message.messageType = Message.DEEPLINK
                message.isParseDeeplink = true
                message.deeplink = DeeplinkInformation(
                    packet.dlLeftLabel,
                    packet.dlLeftAction,
                    packet.dlRightLabel,
                    packet.dlRightAction
                )
                message.directLink = GsonProvider.gsonInstance.toJson(message.deeplink)
                message.filePath = packet.serviceType
            }

            // Voice stickers store the sticker pack in fileName, the sticker id in duration and
            // the packet duration in callState. Send case 16 reads these same three fields back.
            ReengMessagePacket.SubType.voicesticker -> {
                message.messageType = Message.STICKER
                message.fileName = packet.getStickerPacket()
                message.duration = packet.getStickerId()
                message.callState = packet.getDuration()
            }

            ReengMessagePacket.SubType.vote -> {
                message.messageType = Message.SURVEY
                // Gson returns null for null or empty poll detail, which leads to the NOT_DEFINE
                // branch. duration is set to 1 for every vote packet, including that one.
                val survey =
                    GsonProvider.gsonInstance.fromJson(packet.getPollDetail(), Survey::class.java)
                message.duration = 1
                if (survey != null) {
                    message.fileId = survey.id
                    // Each poll type sets its own callState value, and the poll types update the
                    // shared SurveyHandler in different ways. create_poll registers the survey,
                    // add_item_poll records new options, and unknown types update the survey with
                    // the sender.
                    when (packet.pollType) {
                        "create_poll" -> {
                            SurveyHandler.getInstance().addNewSurvey(survey)
                            message.callState = 15
                        }

                        "push_top_poll", "change_pin_poll", "close_poll" -> {
                            message.callState = 16
                        }

                        "add_item_poll" -> {
                            // The option titles are joined with ", " and the trailing comma and
                            // space are removed by two deleteCharAt calls; titles A and B give "A,
                            // B, " and then "A, B". With no options, content keeps the packet
                            // body.
                            val builderOption = StringBuilder()
                            val options = survey.options
                            if (options != null) {
                                for (option in options) {
                                    builderOption.append(option.title).append(", ")
                                }
                            }
                            if (builderOption.isNotEmpty()) {
                                builderOption.deleteCharAt(builderOption.length - 1)
                                builderOption.deleteCharAt(builderOption.length - 1)
                                message.content = builderOption.toString()
                            }
                            SurveyHandler.getInstance().updateAddOption(survey)
                            message.callState = 18
                        }

                        else -> {
                            SurveyHandler.getInstance().updateSurvey(survey, sender)
                            // Same title-joining as the add_item_poll branch, run after
                            // SurveyHandler has been updated.
                            val builderOption = StringBuilder()
                            val options = survey.options
                            if (options != null) {
                                for (option in options) {
                                    builderOption.append(option.title).append(", ")
                                }
                            }
                            if (builderOption.isNotEmpty()) {
                                builderOption.deleteCharAt(builderOption.length - 1)
                                builderOption.deleteCharAt(builderOption.length - 1)
                                message.content = builderOption.toString()
                            }
                            message.callState = 17
                        }
                    }
                } else {
                    message.messageType = Message.NOT_DEFINE
                }
            }

            ReengMessagePacket.SubType.enable_e2e -> {
                message.messageType = Message.ENABLE_E2E
                message.callState = 19
                // The packet's E2E enable state is copied as-is. Send case 20 writes it back from
                // the Message.
                message.setStateEnableE2E(packet.getStateEnableE2E())
            }

            else -> {
                try {
                    message.messageType = Message.NOT_DEFINE
                } catch (e: Exception) {
                    Timber.e("messasge Type new: " + packet.getSubType())
                }
            }
        }
        // Marks every message built here as incoming. The same value is set for all subtypes,
        // including undefined ones.
        message.direction = 1
        return message
    }

    /**
     * Return Delivery Packet
     *
     */
    fun createPacketSendDelivery(
        messagePacket: ReengMessagePacket,
        chatType: Int,
        isSeen: Boolean,
        isDelivered: Boolean
    ): ReengEventPacket {
        // The sender number from the original packet becomes the target of the delivery receipt.
        val from = messagePacket.getFrom()!!
        val arrFrom = from.split("@")
        val fromNumber = arrFrom[0]

        val packet = ReengEventPacket()
        packet.setEventType(ReengEventPacket.EventType.delivered)
        packet.addToListIdOfEvent(messagePacket.getPacketID())
        // Chat type 0 targets the user resource and adds the operator and a desktop flag of -1.
        // Type 1 targets the group resource and echoes the original sender. Type 2 targets the
        // official resource and carries the campaign id and name. Other values leave type and
        // target unset.
        when (chatType) {
            0 -> {
                packet.setType(ReengMessagePacket.Type.chat)
                packet.setTo(fromNumber + XMPPManager.xmppResource)
                packet.setFromOpr(configHandler.operator)
                packet.setUsingDesktop(-1)
            }

            1 -> {
                packet.setType(ReengMessagePacket.Type.groupchat)
                packet.setTo(fromNumber + XMPPManager.xmppGroupResource)
                packet.setSender(messagePacket.getSender())
            }

            2 -> {
                packet.setType(ReengMessagePacket.Type.offical)
                packet.setSender(messagePacket.getSender())
                packet.setTo(fromNumber + XMPPManager.xmppOfficialResource)
                packet.setIdCamp(messagePacket.getIdCamp())
                packet.setNameCamp(messagePacket.getNameCamp())
            }

            else -> Unit
        }
        // The ID is generated before the subtype is assigned below, so it uses the packet's
        // subtype as it stands at this point.
        packet.setPacketID(
            genPacketIDHelper.genPacketId(
                packet.getType().toString(),
                packet.getSubType().toString()
            )
        )
        // Throws if no account is loaded.
        val reengAccount: ReengAccount = reengAccountHandler.getReengAccount()!!
        // A receipt for our own number, or for a restored message, uses no_route with noStore.
        // Otherwise it is an event whose seenState is 0 only when the message is both delivered
        // and seen, and -1 in every other case; for example, delivered but not seen gives -1.
        if (reengAccount.number == fromNumber) {
            packet.setNoStore(true)
            packet.setSubType(ReengMessagePacket.SubType.no_route)
        } else if (messagePacket.getSubType() == ReengMessagePacket.SubType.restore) {
            packet.setSubType(ReengMessagePacket.SubType.no_route)
            packet.setNoStore(true)
        } else {
            packet.setSubType(ReengMessagePacket.SubType.event)
            if (isDelivered && isSeen) {
                packet.setSeenState(0)
            } else {
                packet.setSeenState(-1)
            }
        }
        return packet
    }

    /**
     * Builds one delivered-event packet listing several message IDs with seenState 1, addressed to
     * friendJidNumber plus the resource for chatType.
     */
    fun createPacketSendListSeen(
        messages: ArrayList<String>,
        friendJidNumber: String,
        chatType: Int,
        subtype: String? = null,
        threadType: String? = null,
    ): ReengEventPacket {
        val packet = ReengEventPacket()
        packet.setSubType(ReengMessagePacket.SubType.event)
        packet.setEventType(ReengEventPacket.EventType.delivered)
        packet.setListEventId(messages)
        // An empty ID list returns the packet at this point with only the subtype, event type and
        // empty list set: no type, target or packet ID.
        if (packet.getListIdOfEvent().size == 0) {
            return packet
        }
        when (chatType) {
            0 -> {
                packet.setType(ReengMessagePacket.Type.chat)
                packet.setTo(friendJidNumber + XMPPManager.xmppResource)
            }

            1 -> {
                packet.setType(ReengMessagePacket.Type.groupchat)
                packet.setTo(friendJidNumber + XMPPManager.xmppGroupResource)
            }

            2 -> {
                packet.setType(ReengMessagePacket.Type.offical)
                packet.setTo(friendJidNumber + XMPPManager.xmppOfficialResource)
                // Only the official-account branch sets noStore on seen lists.
                packet.setNoStore(true)
            }

            else -> Unit
        }
        packet.setPacketID(
            genPacketIDHelper.genPacketId(
                packet.getType().toString(),
                packet.getSubType().toString()
            )
        )
        packet.setSeenState(1)
        return packet
    }

    /**
     * Builds the outgoing packet for a message. Conversation type selects routing, the tag list
     * sets the tag fields, messageType selects which Message fields fill the packet, and a reply
     * is attached last. The packet ID is the message's own packetId, not a generated one.
     */
    fun buildSendPacketMessage(message: Message, conversation: Conversation): ReengMessagePacket {
        val reengMessagePacket = ReengMessagePacket()
        val chatMode = conversation.type
        reengMessagePacket.setPacketID(message.packetId)
        reengMessagePacket.setTo(reengMessagePacket.getTo())
        reengMessagePacket.setTargetPacketIdE2E(null)
        reengMessagePacket.setLargeEmo(null)
        // Sender name and avatar come from the current account and are null when no account is
        // loaded.
        reengMessagePacket.setSenderName(reengAccountHandler.getReengAccount()?.userName)
        reengMessagePacket.setLastAvatar(reengAccountHandler.getReengAccount()?.avatar)
        when (chatMode) {
            0 -> {
                reengMessagePacket.setType(ReengMessagePacket.Type.chat)
                reengMessagePacket.setTo(message.conversationKey + XMPPManager.xmppResource)
                // Only one-to-one chats carry the read-time setting and a send timestamp in
                // milliseconds.
                reengMessagePacket.setReadTimeInSeconds(message.readTimeSeconds)
                reengMessagePacket.setKqiTimesend(System.currentTimeMillis())
            }

            1 -> {
                reengMessagePacket.setType(ReengMessagePacket.Type.groupchat)
                reengMessagePacket.setTo(message.conversationKey + XMPPManager.xmppGroupResource)
            }

            2 -> {
                reengMessagePacket.setTo(message.conversationKey + XMPPManager.xmppOfficialResource)
                reengMessagePacket.setType(ReengMessagePacket.Type.offical)
                reengMessagePacket.setNoStore(true)
            }

            // Broadcast conversations send one chat packet to a broadcast JID built from the
            // conversation id. The member numbers are copied into the packet.
            4 -> {
                reengMessagePacket.setTo(
                    "broadcast" + conversation.id + XMPPManager.xmppBroadcastResource
                )
                reengMessagePacket.setType(ReengMessagePacket.Type.chat)
                reengMessagePacket.setPhoneNumbers(
                    ArrayList(
                        conversation.members
                    )
                )
            }
        }
        reengMessagePacket.setCState(1)
        // The raw tagContent is used unless listTagContent is non-null, in which case the list is
        // serialized over it.
        reengMessagePacket.setTextTag(message.tagContent) //case chua parsetagg
        val listTagMember = message.listTagContent
        if (listTagMember != null) {
            var isContainTagAll = false
            for (member in listTagMember) {
                // Tag-all is detected by the same localized msisdn that mapIncomingMessage gives
                // its synthetic tag-all member.
                if (member.msisdn == context.getString(R.string.ms_tag_all)) {
                    isContainTagAll = true
                    break
                }
            }
            if (isContainTagAll) {
                reengMessagePacket.setTagAll(true)
                val listTemp = ArrayList<TagMember>()
                listTemp.addAll(listTagMember)
                val textTag = GsonProvider.gsonInstance.toJson(listTemp)
                reengMessagePacket.setTextTag(textTag)
            } else {
                reengMessagePacket.setTextTag(GsonProvider.gsonInstance.toJson(listTagMember))
            }
        }

        // The messageType values map to packet subtypes: 1 text, 2 image, 3 file, 4 share video, 5
        // voicemail, 6 location, 7 contact, 16 voice sticker and 20 enable-E2E. Type 14 sets only
        // the fake-call fields. Any other value sends no subtype-specific fields.
        when (message.messageType) {
            1 -> {
                reengMessagePacket.setSubType(ReengMessagePacket.SubType.text)
                reengMessagePacket.setBody(message.content)
                reengMessagePacket.setSize(message.fileSize.toInt())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Encryption needs both the global E2E setting and the conversation flag. It
                    // also needs our own stored pre-key and the partner's pre-key from
                    // ContactHandler. If either key is missing, the body goes out as plain text
                    // with no pre-key attached.
                    if (configHandler.isEnableE2eChat() && conversation.isEnableEncrypt()) {
                        try {
                            val preKeyBundle = EncryptSharePreferenceUtil.getInstance(context).getString("MY_PREKEY_E2E")
                            val partnerPhoneNumber = ContactHandler.getInstance(context)
                                .findPhoneNumberByPhone(conversation.conversationKey)
                            var prekeyReceived: String? = ""
                            if (partnerPhoneNumber != null) {
                                prekeyReceived = partnerPhoneNumber.preKey
                            }

                            if (!preKeyBundle.isNullOrEmpty()
                                && !prekeyReceived.isNullOrEmpty()
                            ) {

                                // Shares the parsed-bundle cache with the decrypt path, keyed by
                                // the partner's serialized pre-key.
                                var preKeyBundleOtherUser =  mapEncrypt[prekeyReceived]
                                if (preKeyBundleOtherUser == null) {
                                    preKeyBundleOtherUser = SignalUtils.string2PreKeyBundle(prekeyReceived)
                                    mapEncrypt.put(prekeyReceived, preKeyBundleOtherUser)
                                }
                                val preferencesE2E = E2EUtils.getInstance(context)!!.signalProtocolStore
                                val preferencesAdd = SignalProtocolAddress(message.conversationKey, 1)
                                val sessionBuilder = SignalSession(preferencesE2E, preKeyBundleOtherUser, preferencesAdd)
                                // The ciphertext is Base64-encoded into the body. Our own pre-key
                                // bundle is attached, and mapIncomingMessage on the receiver uses
                                // it to build its session.
                                val ciphertextMessage = sessionBuilder.encryptV2(message.content)
                                val stBody = Base64.encodeBytes(ciphertextMessage)
                                reengMessagePacket.setBody(stBody)
                                reengMessagePacket.setPreKey(preKeyBundle)
                                LogDebugHelper.getInstance(context).logDebugContent(
                                    "send msg text packetid: " + message.packetId
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Rethrows after printing, so an encryption failure aborts building
                            // the packet instead of sending plain text.
                            throw e
                        }
                    }
                }
            }
            2 -> {
                reengMessagePacket.setRatio("" + message.ratio)
                reengMessagePacket.setSubType(ReengMessagePacket.SubType.image)
                reengMessagePacket.setMediaLink(message.directLink)
                reengMessagePacket.setFileId(message.fileId)
                reengMessagePacket.setName(message.fileName)
                reengMessagePacket.setBody(message.content)
            }
            3 -> {
                reengMessagePacket.setSubType(ReengMessagePacket.SubType.file_2)
                reengMessagePacket.setMediaLink(message.directLink)
                reengMessagePacket.setSize(message.fileSize.toInt())
                reengMessagePacket.setFileId(message.fileId)
                reengMessagePacket.setName(message.fileName)
            }
            4 -> {
                reengMessagePacket.setRatio("" + message.ratio)
                reengMessagePacket.setBody(message.content)
                reengMessagePacket.setSubType(ReengMessagePacket.SubType.sharevideov2)
                reengMessagePacket.setMediaLink(message.directLink)
                reengMessagePacket.setFileId(message.fileId)
                reengMessagePacket.setName(message.fileName)
                reengMessagePacket.setVideoThumb(message.videoThumb)
                reengMessagePacket.setDuration(message.duration.toInt())
            }
            5 -> {
                reengMessagePacket.setSubType(ReengMessagePacket.SubType.voicemail)
                reengMessagePacket.setFileId(message.fileId)
                reengMessagePacket.setName(message.fileName)
                reengMessagePacket.setDuration(message.duration.toInt())
                reengMessagePacket.setMediaLink(message.directLink)
            }

            6 -> {
                reengMessagePacket.setSubType(ReengMessagePacket.SubType.location)
                reengMessagePacket.setBody(message.content)
                reengMessagePacket.setLat(message.filePath)
                reengMessagePacket.setLng(message.directLink)
            }

            7 -> {
                reengMessagePacket.setSubType(ReengMessagePacket.SubType.contact)
                reengMessagePacket.setName(message.content)
                reengMessagePacket.setTel(message.fileName)
            }

            16 -> {
                reengMessagePacket.setStickerId(message.duration)
                reengMessagePacket.setDuration(message.callState)
                reengMessagePacket.setStickerPacket(message.fileName)
                reengMessagePacket.setSubType(ReengMessagePacket.SubType.voicesticker)
            }
            20 -> {
                reengMessagePacket.setSubType(ReengMessagePacket.SubType.enable_e2e)
                reengMessagePacket.setStateEnableE2E(message.getStateEnableE2E())
            }
            14 -> {
                reengMessagePacket.setFakeCallAvatar(message.senderAvatar)
                reengMessagePacket.setFakeCallName(message.senderNumber)
                reengMessagePacket.setFakeCallId(message.fileId)
                reengMessagePacket.setFakeCallAudio(message.directLink)
                reengMessagePacket.setFakeCallAction(message.fileName)
            }

            else -> {}
        }
        // If the reply has no string subtype, it is filled from subTypeInt before serializing.
        // This changes the Message's own replyMessage object.
        val replyMessage = message.replyMessage
        if (replyMessage != null) {
            val replySubtype = replyMessage.subtype
            if (replySubtype == null || replySubtype.isEmpty()) {
                replyMessage.subtype = Message.typeToString(replyMessage.subTypeInt)
            }
            reengMessagePacket.setReply(gson.toJson(replyMessage))
        }
        return reengMessagePacket
    }

    /**
     * Builds a react event for one message. A removal sets the remove flag and ignores reactTag;
     * otherwise reactTag is sent as the added reaction. The owner is the original message's
     * sender.
     */
    fun buildReactPacket(
        message: Message,
        reactTag: Int,
        conversation: Conversation,
        isRemoveReact: Boolean = false
    ): ReengEventPacket {
        val packet = ReengEventPacket()
        packet.setEventType(ReengEventPacket.EventType.react)
        if (isRemoveReact) {
            packet.setRemoveReact(1)
        } else {
            packet.setAddReact(reactTag)
        }
        packet.setOwner(message.senderNumber)
        packet.addToListIdOfEvent(message.packetId)

        // Only type 0 is sent as a one-to-one chat. Every other conversation type, official and
        // broadcast included, is routed as a groupchat and carries our own number as sender.
        when (conversation.type) {
            0 -> {
                packet.setType(ReengMessagePacket.Type.chat)
                packet.setTo(message.conversationKey + XMPPManager.xmppResource )
            }
            else -> {
                packet.setType(ReengMessagePacket.Type.groupchat)
                packet.setTo(message.conversationKey + XMPPManager.xmppGroupResource )
                packet.setSender(reengAccountHandler.getMyNumber())
            }
        }
        packet.setPacketID(
            genPacketIDHelper.genPacketId(
                packet.getType().toString(),
                packet.getSubType().toString()
            )
        )
        return packet

    }

    /**
     * Asks the sender of an undecryptable packet to resend it. The request is a config event
     * carrying our pre-key, the failed packet ID and the RESEND_MSG key.
     */
    private fun processResendMessageNotDecrypt(
        packetId: String,
        from: String,
        to: String,
        preKey: String
    ) {
        val iqPacket = ReengMessagePacket()
        iqPacket.setFrom(from)
        iqPacket.setTo(to)
        iqPacket.setType(ReengMessagePacket.Type.event)
        iqPacket.setSubType(ReengMessagePacket.SubType.config)
        iqPacket.setPreKey(preKey)
        iqPacket.setIds(packetId)
        iqPacket.addKeyConfig("RESEND_MSG")
        iqPacket.setPacketID(
            genPacketIDHelper.genPacketId(
                iqPacket.getType().toString(),
                iqPacket.getSubType().toString()
            )
        )
        // Sent without waiting for a response, so the decrypt-failure path in mapIncomingMessage
        // continues immediately.
        xmppManager.sendPacketNoWaitResponse(iqPacket)
    }

}
