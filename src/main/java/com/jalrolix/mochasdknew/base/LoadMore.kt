package com.jalrolix.mochasdknew.base

/**
 * The item at the end of a paged list that stands for the loading row of the next page.
 */
object LoadMore
