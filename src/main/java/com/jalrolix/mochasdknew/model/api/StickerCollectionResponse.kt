/*
 * Response pairing a nullable list of StickerCollection entities with a required StoreInformation.
 */
package com.jalrolix.mochasdknew.model.api

import com.jalrolix.database.entity.StickerCollection

data class StickerCollectionResponse(
		val stickerCollection: ArrayList<StickerCollection>?,

		val storeInfo: StoreInformation
)
