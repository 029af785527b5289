package com.jalrolix.mochasdknew.model.event

import com.jalrolix.database.entity.StickerCollection

/**
 * Sticky event: this sticker collection was downloaded or removed, so the store list reloads.
 */
class ReloadStoreStickerEvent(val collection: StickerCollection?)
