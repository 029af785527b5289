package com.jalrolix.core.handler

import com.google.gson.reflect.TypeToken
import com.jalrolix.core.model.OfficialAccount

import java.util.ArrayList

/**
 * Keeps the ArrayList element type for Gson despite erasure.
 */
class OfficialAccountListToken : TypeToken<ArrayList<OfficialAccount>>()
