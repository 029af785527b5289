/*
 * Pairs an integer view type with an optional payload for one adapter row.
 */
package com.jalrolix.mochasdknew.model

data class DataMessageAdapter<T>(val type: Int, var data: T?)
