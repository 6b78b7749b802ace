/*
 * Gson type token for List<String>, keeping the generic type available for deserialization.
 */
package com.raltafen.fiveminsofme

import com.google.gson.reflect.TypeToken

class PodcastDetailsOnCreate2 : TypeToken<List<String>>() {}
