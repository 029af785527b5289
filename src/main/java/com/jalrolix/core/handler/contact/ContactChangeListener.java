package com.jalrolix.core.handler.contact;

import com.jalrolix.database.entity.PhoneNumber;

import java.util.List;

/**
 * Contact sync events sent by ContactHandler. Every method has an empty default, so a listener
 * overrides only the events it needs. Written in Java so Kotlin listeners may take the lists as
 * List or MutableList.
 */
public interface ContactChangeListener {

    default void getAllInformationSuccess() {
    }

    default void initListPhoneOtherSuccess() {
    }

    default void removeAll() {
    }

    default void phoneNumbersChange(List<PhoneNumber> phoneNumbers) {
    }

    default void syncContactSuccess() {
    }

    default void phoneNumbersInsert(List<PhoneNumber> phoneNumbers) {
    }

    default void startSyncContactFirstTime() {
    }
}
