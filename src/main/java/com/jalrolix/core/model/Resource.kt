/*
 * Holds an operation's outcome as a state plus an optional value or throwable. The private
 * constructor forces use of the companion factories: loading sets neither field, success and
 * progress set the value, and error sets the throwable.
 */
package com.jalrolix.core.model

class Resource<T> private constructor(
    val value: T?,
    val throwable: Throwable?,
    val state: State
) {
    enum class State {
        LOADING, SUCCESS, ERROR, PROGRESS
    }

    companion object {
        fun <T> loading(): Resource<T> {
            return Resource(null, null, State.LOADING)
        }

        fun <T> success(value: T?): Resource<T> {
            return Resource(value, null, State.SUCCESS)
        }

        fun <T> error(throwable: Throwable): Resource<T> {
            return Resource(null, throwable, State.ERROR)
        }

        /**
         * A null message still yields a Throwable, so every error result carries a non-null
         * throwable.
         */
        fun <T> error(message: String?): Resource<T> {
            return Resource(null, Throwable(message), State.ERROR)
        }

        fun <T> progress(value: T): Resource<T> {
            return Resource(value, null, State.PROGRESS)
        }
    }

    /**
     * No factory sets this, so it reads 200 unless assigned afterwards.
     */
    var responseCode: Int = 200
}
