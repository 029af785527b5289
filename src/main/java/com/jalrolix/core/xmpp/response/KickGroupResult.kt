/*
 * Represents a group kick result as one lazily created list of member strings.
 */
package com.jalrolix.core.xmpp.response

class KickGroupResult : IQGroupResult() {
    val listSuccess: List<String> by lazy { ArrayList() }
}
