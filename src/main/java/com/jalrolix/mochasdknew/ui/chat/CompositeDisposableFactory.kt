/*
 * Each call returns a new, empty CompositeDisposable, never a shared one.
 */
package com.jalrolix.mochasdknew.ui.chat

import io.reactivex.disposables.CompositeDisposable

internal val compositeDisposableFactory: () -> CompositeDisposable = { CompositeDisposable() }
