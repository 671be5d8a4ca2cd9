/*
 * Draws two strips of the same fixed size: a scrolling row of clipboard cards and a phrases strip.
 * Neither keeps any state. Every tap goes back through onInsert, onPin, onDelete or onUnlock with
 * the entry's text, so the caller owns the list and must pass a new one before a pin or delete
 * shows. Colours come in as parameters, and only the card fonts read LocalKeyboardSizing.
 */
package com.dralalin.keyboard.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralalin.keyboard.data.ClipboardEntry

/**
 * Callbacks get the entry's text, not the entry or its index, so the receiver cannot tell apart
 * two entries that hold the same text.
 */
@Composable
internal fun ClipboardPanel(
    items: List<ClipboardEntry>,
    background: Color,
    foreground: Color,
    accent: Color,
    cardBackground: Color,
    onInsert: (String) -> Unit,
    onPin: (String) -> Unit,
    onDelete: (String) -> Unit
) {
    // The bottom padding sits inside the fixed 92dp, so the rounded surface and its content get
    // 89dp.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(92.dp)
            .padding(bottom = 3.dp),
        shape = RoundedCornerShape(11.dp),
        color = background
    ) {
        // With no entries, a centred placeholder fills the panel in place of the row.
        if (items.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // The placeholder uses the foreground at 65% alpha, dimmer than card text.
                Text(
                    text = "Буфер пока пуст",
                    color = foreground.copy(alpha = 0.65f),
                    fontSize = 13.sp
                )
            }
        } else {
            // The 5dp padding is a modifier rather than contentPadding, so scrolled cards are
            // clipped 5dp inside each edge, and only cards in view are composed.
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(5.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Keys must be unique within a LazyRow, so entries need distinct texts whose
                // hashes also differ; items are identified by text alone.
                items(
                    items = items,
                    key = { item -> item.text.hashCode() }
                ) { item ->
                    val keyboardHeight = LocalKeyboardSizing.current.ui.keyboardHeightDp
                    // Fonts scale with keyboard height but never drop below a floor: at 80 the
                    // title is 15.6 and the value 16.4, while at 50 both clamp to 12.5 and 14.5.
                    val titleFont = maxOf(12.5f, (keyboardHeight * 0.195f))
                    val valueFont = maxOf(14.5f, (keyboardHeight * 0.205f))
                    // Each card is 25.5% of the row's width, so with 6dp gaps three cards fit
                    // whole and a fourth is cut at the edge. Clickable comes before padding, so
                    // the card's 5dp margin also inserts.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillParentMaxWidth(0.255f)
                            .background(cardBackground, RoundedCornerShape(7.dp))
                            .clickable { onInsert(item.text) }
                            .padding(5.dp)
                    ) {
                        // SpaceBetween over the full card height keeps the text at the top and the
                        // label row at the bottom.
                        Column(verticalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxSize()) {
                            // At most two lines show, cut off with no ellipsis, but a tap still
                            // inserts the whole text.
                            Text(
                                text = item.text,
                                color = foreground,
                                fontSize = valueFont.sp,
                                maxLines = 2
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // The label follows the pin state; a pinned entry gets the accent
                                // colour, others a dimmed foreground.
                                Text(
                                    text = if (item.pinned) "★ PIN" else "COPY",
                                    color = if (item.pinned) accent else foreground.copy(alpha = 0.6f),
                                    fontSize = titleFont.sp
                                )
                                // Both buttons use a fixed 11sp that does not follow keyboard
                                // height. Because clickable comes before padding, the padding is
                                // part of each tap area.
                                Row {
                                    // The inner clickables take the tap, so pressing PIN or DEL
                                    // does not also fire the card's onInsert.
                                    Text(
                                        text = if (item.pinned) "UNPIN" else "PIN",
                                        color = accent,
                                        fontSize = 11.sp,
                                        modifier = Modifier.clickable { onPin(item.text) }.padding(horizontal = 5.dp, vertical = 2.dp)
                                    )
                                    // DEL uses a fixed colour, not one of the theme parameters, so
                                    // it looks the same on every theme.
                                    Text(
                                        text = "DEL",
                                        color = Color(0xFFD9B59A).copy(alpha = 0.82f),
                                        fontSize = 11.sp,
                                        modifier = Modifier.clickable { onDelete(item.text) }.padding(horizontal = 5.dp, vertical = 2.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * PhrasesPanelContent decides from isPremium whether phrases or the unlock prompt shows. Its
 * parameters put onUnlock before onInsert, so this positional call must follow that order.
 */
@Composable
internal fun PhrasesPanel(
    isPremium: Boolean,
    background: Color,
    chipBg: Color,
    foreground: Color,
    accent: Color,
    onInsert: (String) -> Unit,
    onUnlock: () -> Unit
) {
    // The height, padding and shape match ClipboardPanel, so both panels take the same space.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(92.dp)
            .padding(bottom = 3.dp),
        shape = RoundedCornerShape(11.dp),
        color = background
    ) { PhrasesPanelContent(isPremium, onUnlock, onInsert, chipBg, foreground, accent) }
}
