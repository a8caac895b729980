package com.renlenia.app.server

import android.net.Uri
import android.webkit.ValueCallback
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Each helper only reads or writes the value of the state passed in. Writing a MutableState
 * recomposes the places that read it.
 */
internal fun setSignInBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun signInIdentifierValue(state: MutableState<String>) = state.value
internal fun signInPasswordValue(state: MutableState<String>) = state.value
internal fun setSignInPassword(state: MutableState<String>, value: String) { state.value = value }
internal fun setSignInError(state: MutableState<String>, value: String) { state.value = value }
internal fun setExportMessage(state: MutableState<String>, value: String) { state.value = value }
internal fun readIdentifier(state: MutableState<String>) = state.value
internal fun readPassword(state: MutableState<String>) = state.value
internal fun setUser(state: MutableState<String>, value: String) { state.value = value }
internal fun setUserEmail(state: MutableState<String>, value: String) { state.value = value }
internal fun setCompanies(state: MutableState<JSONObject>, value: JSONObject) { state.value = value }
internal fun isCompanyMenuOpen(state: MutableState<Boolean>) = state.value
internal fun setCompanyMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getFileCallback(state: MutableState<ValueCallback<Array<Uri>>?>) = state.value
internal fun setFileCallback(state: MutableState<ValueCallback<Array<Uri>>?>, value: ValueCallback<Array<Uri>>?) { state.value = value }
internal fun setMessage(state: MutableState<String>, value: String) { state.value = value }
internal fun setEmail(state: MutableState<String>, value: String) { state.value = value }
internal fun setPassword(state: MutableState<String>, value: String) { state.value = value }
internal fun setRecoveryEmail(state: MutableState<String>, value: String) { state.value = value }
internal fun setNotice(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setError(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Both setError overloads erase to the same JVM signature, so this one needs its own JVM name.
 */
@JvmName("setErrorText")
internal fun setError(state: MutableState<String>, value: String) { state.value = value }
