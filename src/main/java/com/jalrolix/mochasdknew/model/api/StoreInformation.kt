/*
 * Three nullable sets of Long collection ids, for deleted, disabled and new collections; each
 * HashSet holds an id at most once.
 */
package com.jalrolix.mochasdknew.model.api

data class StoreInformation(
		val deletedCollections: HashSet<Long>?,

		val disabledCollections: HashSet<Long>?,

		val newCollections: HashSet<Long>?
)
