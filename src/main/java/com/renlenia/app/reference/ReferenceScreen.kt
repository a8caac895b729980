/*
 * Shows a searchable list of reference cards and, once a card is picked, a detail view where the
 * user can toggle it as a favorite, open its source link or share its text. Favorites are read
 * once from ReferenceFavorites on the IO dispatcher and held in memory. Each toggle writes the
 * whole updated set and replaces the in-memory set only when the write reports success. The list
 * or detail choice depends only on selectedId. The shared loading flag both shows the progress bar
 * and blocks favorite toggles until the current read or write ends.
 */
package com.renlenia.app.reference

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renlenia.app.R
import com.renlenia.app.design.ToolHeading
import com.renlenia.app.export.ExportIdentity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ReferenceScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Remembered so the LaunchedEffect keyed on it starts once for this screen instance and does
    // not restart on recomposition.
    val store = remember { ReferenceFavorites(context) }
    // Held with plain remember, so after activity recreation it starts empty again and is re-read
    // from the store, while query, filter and selection are restored through rememberSaveable.
    var favorites by remember { mutableStateOf(emptySet<String>()) }
    var loading by remember { mutableStateOf(true) }
    var query by rememberSaveable { mutableStateOf("") }
    var favoritesOnly by rememberSaveable { mutableStateOf(false) }
    // Only the card id is saved, because a String is saveable; the full catalog card is looked up
    // again on each recomposition.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }

    // Card texts are resolved again when the configuration (e.g. locale) changes.
    val configuration = context.resources.configuration
    // Resolving titles and bodies here hands the filter plain strings instead of resource ids.
    val cards = remember(configuration) {
        ReferenceCatalog.cards.map { card ->
            ReferenceText(
                id = card.id,
                title = context.getString(card.title),
                body = context.getString(card.body),
            )
        }
    }
    // Recomputed on every recomposition, so any change to query, favorites or favoritesOnly
    // refilters the list at once.
    val visible = ReferenceSearch.filter(cards, query, favorites, favoritesOnly)
    // An id that matches no catalog card yields null, which simply falls back to the list view.
    val selected = ReferenceCatalog.cards.firstOrNull { it.id == selectedId }

    // Enabled only while a card is open, so system back returns to the list and otherwise leaves
    // normal back handling in place.
    BackHandler(selected != null) {
        selectedId = null
    }
    LaunchedEffect(store) {
        try {
            // The read runs off the main thread, and its result replaces the empty set in a single
            // assignment.
            favorites = withContext(Dispatchers.IO) { store.read() }
        } catch (error: CancellationException) {
            // Rethrown so that leaving the composition ends the effect instead of being reported
            // as a storage error.
            throw error
        } catch (error: Exception) {
            // Launched as a child so that showing the snackbar does not suspend this block;
            // loading is cleared right away instead of after the message is dismissed.
            launch { snackbar.showSnackbar(context.getString(R.string.tk_storage_error)) }
        } finally {
            // Runs on success, failure and cancellation alike, so the favorite button cannot stay
            // disabled after a read.
            loading = false
        }
    }

    Scaffold(
        modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(),
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ToolHeading(title = stringResource(R.string.ref_title), tool = "reference")
            if (selected == null) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it.take(120) },
                    modifier = Modifier.fillMaxWidth().testTag("reference_search"),
                    label = ReferenceScreenLabels.search,
                    singleLine = true,
                    shape = MaterialTheme.shapes.small,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                    ),
                )
                FilterChip(
                    selected = favoritesOnly,
                    onClick = { favoritesOnly = !favoritesOnly },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("reference_filter"),
                    label = ReferenceScreenLabels.onlyFavorites,
                )
                // Shown during the initial read and again during each favorite write, because both
                // set the same flag.
                if (loading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The scope note is always the first item, so the list has content even when
                    // nothing matches.
                    item(content = ReferenceScreenLabels.scopeNote)
                    if (visible.isEmpty()) {
                        item(content = ReferenceScreenLabels.noResults)
                    }
                    // Keying rows by card id lets Compose keep each row's identity when filtering
                    // removes or reorders cards.
                    items(visible, key = { it.id }) { card ->
                        Column {
                            Text(text = card.title)
                            Text(text = card.body)
                            TextButton(onClick = { selectedId = card.id }) {
                                Text(text = stringResource(R.string.tk_open))
                            }
                        }
                    }
                }
            } else {
                // A local copy of the non-null selection, so the lambdas below capture a value
                // that stays non-null.
                val card = selected
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    TextButton(
                        onClick = { selectedId = null },
                        modifier = Modifier.testTag("reference_back"),
                        content = ReferenceScreenLabels.back,
                    )
                    Text(text = stringResource(card.title), style = MaterialTheme.typography.headlineSmall)
                    Text(text = stringResource(card.body), style = MaterialTheme.typography.bodyLarge)
                    // Read from the in-memory set, so the button label flips only after a
                    // successful write updates favorites.
                    val favorite = card.id in favorites
                    OutlinedButton(
                        onClick = {
                            if (loading) return@OutlinedButton
                            loading = true
                            val previous = favorites
                            val updated = if (card.id in previous) previous - card.id else previous + card.id
                            scope.launch {
                                try {
                                    // Writes the complete set, not a delta, on the IO dispatcher;
                                    // the returned Boolean counts as success or failure.
                                    val saved = withContext(Dispatchers.IO) { store.write(updated) }
                                    // On false, favorites keeps the previous set, so the label
                                    // stays as it was and only the error snackbar appears.
                                    if (saved) favorites = updated
                                    else scope.launch {
                                        snackbar.showSnackbar(context.getString(R.string.tk_storage_error))
                                    }
                                } catch (error: CancellationException) {
                                    // Rethrown so a cancelled scope stops the write path instead
                                    // of showing a storage error.
                                    throw error
                                } catch (error: Exception) {
                                    scope.launch {
                                        snackbar.showSnackbar(context.getString(R.string.tk_storage_error))
                                    }
                                } finally {
                                    // Re-enables the button and hides the progress bar whatever
                                    // the outcome of the write.
                                    loading = false
                                }
                            }
                        },
                        modifier = Modifier.testTag("reference_favorite"),
                        enabled = !loading,
                    ) {
                        Text(
                            text = stringResource(
                                if (favorite) R.string.ref_remove_favorite
                                else R.string.ref_add_favorite
                            ),
                        )
                    }
                    Text(text = stringResource(card.source), style = MaterialTheme.typography.titleSmall)
                    Text(text = stringResource(card.section))
                    Text(text = stringResource(R.string.ref_checked), style = MaterialTheme.typography.bodySmall)
                    TextButton(
                        onClick = {
                            runCatching {
                                // The card's url resource is parsed and handed to any app that can
                                // view it; a missing handler or a denied launch shows a link
                                // error, and any other failure is rethrown.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(card.url)))
                                )
                            }.onFailure { error ->
                                when (error) {
                                    is ActivityNotFoundException, is SecurityException -> {
                                        scope.launch {
                                            snackbar.showSnackbar(context.getString(R.string.tk_link_error))
                                        }
                                    }
                                    else -> throw error
                                }
                            }
                        },
                        content = ReferenceScreenLabels.openSource,
                    )
                    // The shared text joins nine parts with blank lines between them: screen
                    // title, card title and body, scope note, source, section, url, checked note
                    // and a fixed label string.
                    OutlinedButton(
                        onClick = {
                            val text = listOf(
                                context.getString(R.string.ref_title),
                                context.getString(card.title),
                                context.getString(card.body),
                                context.getString(R.string.ref_scope),
                                context.getString(card.source),
                                context.getString(card.section),
                                context.getString(card.url),
                                context.getString(R.string.ref_checked),
                                "reference-ru-1.0-2026-10-01",
                            ).joinToString("\n\n")
                            runCatching {
                                context.startActivity(
                                    Intent.createChooser(
                                        Intent(Intent.ACTION_SEND).apply {
                                            type = "text/plain"
                                            // The joined text goes through ExportIdentity.text
                                            // before it is set as the plain-text extra.
                                            putExtra(
                                                Intent.EXTRA_TEXT,
                                                ExportIdentity.text(text),
                                            )
                                        },
                                        context.getString(R.string.tk_share),
                                    ),
                                )
                            }.onFailure { error ->
                                when (error) {
                                    is ActivityNotFoundException, is SecurityException -> {
                                        // Failures here get a share-specific message, unlike the
                                        // link button above.
                                        scope.launch {
                                            snackbar.showSnackbar(context.getString(R.string.tk_share_error))
                                        }
                                    }
                                    else -> throw error
                                }
                            }
                        },
                        modifier = Modifier.testTag("reference_share"),
                        content = ReferenceScreenLabels.share,
                    )
                    // Shows the card id next to the same fixed label that is appended to the
                    // shared text.
                    Text(text = "${card.id} · reference-ru-1.0-2026-10-01", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}
