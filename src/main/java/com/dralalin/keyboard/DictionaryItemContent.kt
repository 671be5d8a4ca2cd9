/*
 * Draws one dictionary entry as a row: the word, an optional translation and a dialect label
 * stacked on the left, and a delete button on the right for user-added words. The word data comes
 * from the entity given at construction, and the row keeps no state of its own. Tapping delete
 * starts a coroutine in the supplied scope that asks the repository to remove the entry by its id.
 */
package com.dralalin.keyboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralalin.keyboard.data.MariDictionaryRepository
import com.dralalin.keyboard.data.MariWordEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Started deletes run in this scope, so cancelling the scope also cancels any delete still in
 * progress.
 */
class DictionaryItemContent(
    private val item: MariWordEntity,
    private val coroutineScope: CoroutineScope,
    private val repository: MariDictionaryRepository,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives this column all the width left after the delete button, so long
            // words wrap instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.word,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // An empty or whitespace-only translation hides the whole line instead of showing
                // the label alone.
                if (item.translation.isNotBlank()) {
                    Text(
                        text = "Перевод: " + item.translation,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                // Only the exact value "hill" gets the Hill Mari label; any other value, such as
                // "Hill", is shown as Meadow Mari.
                Text(
                    text = "Наречие: " + if (item.dialect == "hill") "Кырык марий" else "Олык марий",
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = 11.sp,
                )
            }
            // Only words the user added can be deleted
            if (item.isUserAdded) {
                IconButton(
                    onClick = {
                        coroutineScope.launch {
                            // onClick is not a suspending context, so the delete is launched and
                            // the click returns at once; repeated taps can start several deletes
                            // for the same id.
                            repository.deleteUserWord(item.id)
                        }
                    },
                    content = {
                        Icon(Icons.Default.Delete, contentDescription = null)
                    },
                )
            }
        }
    }
}
