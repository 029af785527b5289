/*
 * Empty base class; VideoPacketNew extends it without adding instance state.
 */
package com.jalrolix.citizens.hanoi.ui.decoder;

public class MediaPacket {
}
