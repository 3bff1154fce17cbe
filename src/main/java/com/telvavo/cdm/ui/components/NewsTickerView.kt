/*
 * Renders a horizontally scrolling news strip in Compose and draws nothing when the ticker is
 * disabled or there are no items. Items are sorted by priority, then by creation string, capped at
 * maxItems, and their font size and colors are parsed from setting strings. The scrolling part
 * measures one copy of the item row with onSizeChanged and stores that width in state, which sets
 * both the animation distance and its duration. A second identical copy follows the first, so
 * restarting at offset zero after one width looks continuous. Badges, separators and edge fades
 * sit on top, and colors come from rgba(), rgb() or hex strings, falling back to white.
 */
package com.telvavo.cdm.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvavo.cdm.data.models.NewsItem
import com.telvavo.cdm.data.models.NewsSettings

@Composable
fun NewsTickerView(
    newsItems: List<NewsItem>,
    modifier: Modifier = Modifier,
    newsSettings: NewsSettings? = null
) {
    // A null settings argument falls back to a default NewsSettings instance, so every later read
    // has a value.
    val settings = newsSettings ?: NewsSettings()
    
    // Returning here emits no layout at all, so the 40dp strip takes no space when the ticker is
    // off or the list is empty.
    if (!settings.enabled || newsItems.isEmpty()) return
    
    // Pre-sort and limit items for better performance
    val displayItems = remember(newsItems, settings.maxItems) {
        // A null priority counts as 0, and createdAt is compared as a plain string, with null as
        // an empty string so undated items sort last among equal priorities. take needs a
        // non-negative maxItems: a negative value throws, and 0 gives an empty list that still
        // draws the strip.
        newsItems
            .sortedWith(compareByDescending<NewsItem> { it.priority ?: 0 }
            .thenByDescending { it.createdAt ?: "" })
            .take(settings.maxItems)
    }
    
    // Cache font size and colors to avoid repeated parsing
    val fontSize = remember(settings.fontSize) {
        // Only a "px" suffix is removed, so "18px" becomes 18.sp, while "1.2em" or an empty string
        // fails toFloatOrNull and falls back to 16.sp.
        settings.fontSize.replace("px", "").toFloatOrNull()?.sp ?: 16.sp
    }
    val textColor = remember(settings.textColor) { parseColorString(settings.textColor) }
    val backgroundColor = remember(settings.backgroundColor) { parseColorString(settings.backgroundColor) }
    
    // The ticker row is wider than the strip, and clipToBounds stops it from drawing outside the
    // 40dp box.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(backgroundColor)
            .clipToBounds()
    ) {
        // The speed is used as pixels per second by the duration formula in
        // ContinuousScrollingTicker.
        ContinuousScrollingTicker(
            newsItems = displayItems,
            scrollSpeed = settings.scrollSpeed.toFloat(),
            fontSize = fontSize,
            textColor = textColor
        )
        
        // Edge fade overlay
        EdgeFadeOverlay()
    }
}

@Composable
private fun ContinuousScrollingTicker(
    newsItems: List<NewsItem>,
    scrollSpeed: Float,
    fontSize: TextUnit,
    textColor: Color
) {
    val density = LocalDensity.current
    // This holds the measured pixel width of one copy of the items. It starts at 0, so the first
    // frames have a zero target and no second copy.
    var singleContentWidth by remember { mutableStateOf(0f) }
    
    // Smooth continuous scrolling animation
    val infiniteTransition = rememberInfiniteTransition(label = "ticker_scroll")
    // The target is minus one copy width, and the duration is width divided by speed in
    // milliseconds. For example, a 1200px copy at speed 60 takes 20000 ms, moving 60px per second.
    // When the width is still 0 the target is 0, so nothing moves. When the speed is 0 or
    // negative, the 10000 ms fallback is used.
    val scrollOffset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = if (singleContentWidth > 0) -singleContentWidth else 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = if (singleContentWidth > 0 && scrollSpeed > 0) {
                    (singleContentWidth / scrollSpeed * 1000).toInt()
                } else {
                    10000 // Fallback duration
                },
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "scroll_offset"
    )
    
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.CenterStart
    ) {
        // The offset is in pixels and is converted to dp through the current density. Unbounded
        // wrapContentWidth lets the row lay out at its full width instead of being squeezed to the
        // strip's width.
        Row(
            modifier = Modifier
                .offset(x = with(density) { scrollOffset.toDp() })
                .wrapContentWidth(unbounded = true),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // First set of items - measure this to get width
            Row(
                modifier = Modifier.onSizeChanged { size ->
                    // Every size change, such as new items or a new font size, updates the width,
                    // so the scroll distance and duration follow it.
                    singleContentWidth = size.width.toFloat()
                },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The first copy's items all get a leading separator too, so both copies are laid
                // out alike and the restart at offset zero does not jump.
                newsItems.forEach { item ->
                    NewsTickerItem(
                        newsItem = item,
                        fontSize = fontSize,
                        textColor = textColor,
                        showLeadingSeparator = true
                    )
                }
            }
            
            // Second set of items for seamless looping - only show if first is measured
            if (singleContentWidth > 0) {
                // When the offset reaches minus the copy width, this second copy sits exactly
                // where the first began, so the Restart jump back to zero shows the same picture.
                newsItems.forEach { item ->
                    NewsTickerItem(
                        newsItem = item,
                        fontSize = fontSize,
                        textColor = textColor,
                        showLeadingSeparator = true
                    )
                }
            }
        }
    }
}

@Composable
private fun NewsTickerItem(
    newsItem: NewsItem,
    fontSize: TextUnit,
    textColor: Color,
    showLeadingSeparator: Boolean
) {
    // Each item has 24dp of padding on both sides, so neighbouring items are separated by 48dp
    // plus the separator and its own 24dp end padding.
    Row(
        modifier = Modifier.padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showLeadingSeparator) {
            // The separator uses 60% of the font size at half alpha, so it reads as a divider and
            // not as text.
            Text(
                text = "●",
                modifier = Modifier.padding(end = 24.dp),
                color = textColor.copy(alpha = 0.5f),
                fontSize = fontSize * 0.6f,
                fontWeight = FontWeight.Bold
            )
        }
        
        // isBreaking is nullable, so only an explicit true shows the badge, and a null value is
        // treated like false.
        if (newsItem.isBreaking == true) {
            TickerBadge(
                text = "BREAKING",
                backgroundColor = Color(0xFFDC143C),
                fontSize = fontSize
            )
            Spacer(modifier = Modifier.width(10.dp))
        }
        
        // The category badge color goes through the same parser, so an unparsable category color
        // gives a white badge background.
        newsItem.category?.let { category ->
            TickerBadge(
                text = category.name.uppercase(),
                backgroundColor = parseColorString(category.color),
                fontSize = fontSize
            )
            Spacer(modifier = Modifier.width(10.dp))
        }
        
        // With softWrap off and a single line, a long title widens the row instead of wrapping,
        // and that widening is what the measured copy width picks up.
        Text(
            text = newsItem.title,
            fontSize = fontSize,
            fontWeight = if (newsItem.isBreaking == true) FontWeight.ExtraBold else FontWeight.Bold,
            color = textColor,
            softWrap = false,
            maxLines = 1
        )
        
        // Empty or whitespace-only content skips both the dash and the content text, leaving the
        // title alone.
        if (newsItem.content.isNotBlank()) {
            Text(
                text = " — ",
                modifier = Modifier.padding(horizontal = 6.dp),
                fontSize = fontSize,
                fontWeight = FontWeight.Normal,
                color = textColor.copy(alpha = 0.6f)
            )
            Text(
                text = newsItem.content,
                fontSize = fontSize * 0.95f,
                fontWeight = FontWeight.Normal,
                color = textColor.copy(alpha = 0.85f),
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

/**
 * Draws a small rounded label with white text at 75% of the ticker font size, used for both the
 * breaking badge and the category badge.
 */
@Composable
private fun TickerBadge(
    text: String,
    backgroundColor: Color,
    fontSize: TextUnit
) {
    Box(
        modifier = Modifier
            .background(
                color = backgroundColor,
                shape = RoundedCornerShape(2.dp)
            )
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            fontSize = fontSize * 0.75f,
            fontWeight = FontWeight.ExtraBold,
            color = Color.White,
            letterSpacing = 0.5.sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Places 40dp gradient strips at each side, from 30% black to transparent, and needs the BoxScope
 * receiver for align. Being composed after the ticker, the strips are drawn on top of the
 * scrolling text.
 */
@Composable
private fun BoxScope.EdgeFadeOverlay() {
    // Left fade
    Box(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .width(40.dp)
            .fillMaxHeight()
            .background(
                Brush.horizontalGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = 0.3f),
                        Color.Transparent
                    )
                )
            )
    )
    
    // Right fade
    Box(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .width(40.dp)
            .fillMaxHeight()
            .background(
                Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.3f)
                    )
                )
            )
    )
}

// Parses rgba(), rgb() and hex color strings; anything unparsable becomes white
private fun parseColorString(colorString: String): Color {
    // android.graphics.Color.parseColor throws on bad hex digits such as "#GGG", and the catch
    // turns that into white.
    return try {
        when {
            colorString.startsWith("rgba(") -> {
                val values = colorString.removePrefix("rgba(").removeSuffix(")")
                    .split(",").map { it.trim() }
                // An rgba value needs at least four comma-separated parts. Non-integer channels
                // become 255 and a non-float alpha becomes 1, so "rgba(255, 0, 0, 0.5)" gives red
                // at half alpha.
                if (values.size >= 4) {
                    val r = values[0].toIntOrNull() ?: 255
                    val g = values[1].toIntOrNull() ?: 255
                    val b = values[2].toIntOrNull() ?: 255
                    val a = values[3].toFloatOrNull() ?: 1f
                    Color(r / 255f, g / 255f, b / 255f, a)
                } else {
                    Color.White
                }
            }
            // "rgb(10%, 0, 0)" gets 255 for its first channel, because "10%" is not an integer.
            colorString.startsWith("rgb(") -> {
                val values = colorString.removePrefix("rgb(").removeSuffix(")")
                    .split(",").map { it.trim() }
                if (values.size >= 3) {
                    val r = values[0].toIntOrNull() ?: 255
                    val g = values[1].toIntOrNull() ?: 255
                    val b = values[2].toIntOrNull() ?: 255
                    Color(r / 255f, g / 255f, b / 255f)
                } else {
                    Color.White
                }
            }
            colorString.startsWith("#") -> {
                val hex = colorString.removePrefix("#")
                when (hex.length) {
                    // A three-digit form doubles each digit and adds an opaque alpha, so "#f0a"
                    // becomes "#FFff00aa".
                    3 -> {
                        val r = hex[0].toString().repeat(2)
                        val g = hex[1].toString().repeat(2)
                        val b = hex[2].toString().repeat(2)
                        Color(android.graphics.Color.parseColor("#FF$r$g$b"))
                    }
                    // A six-digit value gets an opaque FF alpha prefix, while an eight-digit value
                    // is passed as is and read by parseColor as alpha first.
                    6 -> Color(android.graphics.Color.parseColor("#FF$hex"))
                    8 -> Color(android.graphics.Color.parseColor("#$hex"))
                    else -> Color.White
                }
            }
            else -> Color.White
        }
    } catch (e: Exception) {
        Color.White
    }
}
