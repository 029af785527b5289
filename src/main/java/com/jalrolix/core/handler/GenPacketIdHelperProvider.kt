/*
 * Function object that returns GenPacketIDHelper.instance each time it is invoked.
 */
package com.jalrolix.core.handler

import com.jalrolix.core.xmpp.GenPacketIDHelper

object GenPacketIdHelperProvider : () -> GenPacketIDHelper {
    override fun invoke() = GenPacketIDHelper.instance
}
