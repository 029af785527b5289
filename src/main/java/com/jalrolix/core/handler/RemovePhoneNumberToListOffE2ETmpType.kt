/*
 * Gson type token for a plain list of strings, ArrayList<String>.
 */
package com.jalrolix.core.handler

import com.google.gson.reflect.TypeToken

class RemovePhoneNumberToListOffE2ETmpType : TypeToken<ArrayList<String>>()
