/*
 * Turns listener callbacks into RxJava streams: receivePacket and emitMessage push items into
 * PublishSubjects, which the public Flowables expose. Items pushed before anyone subscribes are
 * not replayed.
 */
package com.jalrolix.core.xmpp

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.PublishSubject
import org.jivesoftware.smack.packet.EventReceivedMessage
import org.jivesoftware.smack.packet.ReengMessagePacket

class XMPPBridgeListenerToRx {
    private val eventReceivePublish: PublishSubject<EventReceivedMessage> by lazy { PublishSubject.create<EventReceivedMessage>() }
    /**
     * Building this Flowable at construction forces the lazy subject immediately; BUFFER holds
     * items without bound while a subscriber lags.
     */
    val eventReceiveFollowable: Flowable<EventReceivedMessage> = eventReceivePublish.toFlowable(BackpressureStrategy.BUFFER)

     fun receivePacket(eventReceivedMessage: EventReceivedMessage) {
        eventReceivePublish.onNext(eventReceivedMessage)
    }

    private val reengMessagePublish: PublishSubject<ReengMessagePacket> by lazy { PublishSubject.create<ReengMessagePacket>() }
    val reengMessageFollowable: Flowable<ReengMessagePacket> = reengMessagePublish.toFlowable(BackpressureStrategy.BUFFER)

    fun emitMessage(reengMessagePacket: ReengMessagePacket) {
        reengMessagePublish.onNext(reengMessagePacket)
    }

}
