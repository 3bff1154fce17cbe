/*
 * Builds the settings form that is used both at first launch and when settings are reopened later.
 * The form reads the stored values once through PreferencesManager and keeps them in remembered
 * Compose state. The two text fields and the SettingSwitch and SettingOptions rows edit that
 * state. Continue hands all eight values to onSetup. The server URL has no field of its own: a
 * dialog edits a temporary copy and writes it back to the form's state only when OK is pressed.
 * The other values reach onSetup only through Continue.
 */
package com.telvavo.cdm.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvavo.cdm.utils.PreferencesManager

/**
 * First-launch setup and later settings. onSetup gets the server URL, company slug, display name,
 * autostart, video view mode, image view mode, orientation and news ticker switch; the Close
 * button is shown only when onClose is given.
 */
@Composable
fun SettingsScreen(
    onSetup: (String, String, String, Boolean, String, String, String, Boolean) -> Unit,
    onClose: (() -> Unit)? = null,
    isFirstLaunch: Boolean
) {
    // The context is used only to build the PreferencesManager below.
    val context = LocalContext.current
    // remember creates the manager once, on the first composition, and does not rebuild it on
    // every recomposition.
    val prefsManager = remember { PreferencesManager(context) }

    // Every field starts from what is stored, so reopened settings show the current setup.
    var companySlug by remember { mutableStateOf(prefsManager.getCompanySlug() ?: "") }
    var displayName by remember { mutableStateOf(prefsManager.getDisplayName() ?: "") }
    var autostartEnabled by remember { mutableStateOf(prefsManager.autostartEnabled) }
    // A missing stored mode falls back to "fit", the first of the options offered for this setting
    // at the row below.
    var videoViewMode by remember { mutableStateOf(prefsManager.videoViewMode ?: "fit") }
    var imageViewMode by remember { mutableStateOf(prefsManager.imageViewMode ?: "fit") }
    // A missing orientation falls back to "auto", the first of the orientation options.
    var orientation by remember { mutableStateOf(prefsManager.displayOrientation ?: "auto") }
    var newsEnabled by remember { mutableStateOf(prefsManager.newsTickerEnabled) }
    // This URL is shown and sent until it is replaced through the Change Server dialog, because no
    // field on the main form edits it.
    var serverUrl by remember { mutableStateOf(prefsManager.getServerUrl() ?: "https://server.example") }

    // While this is true, the AlertDialog at the end of the screen is composed over the form.
    var showServerDialog by remember { mutableStateOf(false) }

    // The scroll position is remembered across recompositions. The form can be taller than the
    // card on short or landscape screens.
    val scrollState = rememberScrollState()

    // Fills the screen and centres the card, with 22dp of padding kept clear on every side.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF121212))
            .padding(22.dp),
        contentAlignment = Alignment.Center
    ) {
        // widthIn caps the maximum width at 550dp before fillMaxWidth takes 85% of it. On a wide
        // screen the card is 0.85 × 550 = 467.5dp. On a 400dp screen, 356dp is left after padding,
        // so the card is 302.6dp.
        Card(
            modifier = Modifier
                .widthIn(max = 550.dp)
                .fillMaxWidth(0.85f)
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF1E1E1E)
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // verticalScroll comes before padding, so the padding scrolls with the content. The
            // vertical padding is 0, so the two 18dp spacers provide the top and bottom gaps.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 28.dp, vertical = 0.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // Inside this group, spacedBy adds another 18dp after the Spacer, so the heading
                // sits 36dp below the top of the card.
                Column(
                    modifier = Modifier,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    Spacer(modifier = Modifier.height(18.dp))

                    Text(
                        text = "Enter your company details to continue",
                        color = Color(0xFFAAAAAA),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // The slug is stored exactly as typed. Surrounding spaces are not trimmed before
                // it is passed to onSetup.
                OutlinedTextField(
                    value = companySlug,
                    onValueChange = { companySlug = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Company Slug") },
                    placeholder = { Text("e.g., company") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFF4A90E2),
                        unfocusedBorderColor = Color(0xFF444444),
                        focusedLabelColor = Color(0xFF4A90E2),
                        unfocusedLabelColor = Color(0xFF888888),
                        cursorColor = Color(0xFF4A90E2),
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedPlaceholderColor = Color(0xFF666666),
                        unfocusedPlaceholderColor = Color(0xFF666666)
                    ),
                    shape = RoundedCornerShape(8.dp)
                )

                // The display name is kept untrimmed in the same way. Only the blank check at
                // Continue looks at its content.
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Display Name🥰") },
                    placeholder = { Text("e.g., John Doe") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFF4A90E2),
                        unfocusedBorderColor = Color(0xFF444444),
                        focusedLabelColor = Color(0xFF4A90E2),
                        unfocusedLabelColor = Color(0xFF888888),
                        cursorColor = Color(0xFF4A90E2),
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedPlaceholderColor = Color(0xFF666666),
                        unfocusedPlaceholderColor = Color(0xFF666666)
                    ),
                    shape = RoundedCornerShape(8.dp)
                )

                // Each row gets the current value and a lambda that writes back into this screen's
                // state. The rows themselves hold no state.
                SettingSwitch("Start on Boot", autostartEnabled) { autostartEnabled = it }
                // A row's choice is matched by string equality. A stored mode outside this list,
                // such as "crop", leaves no radio button selected until one is tapped.
                SettingOptions("Video View Mode", listOf("fit", "fill", "stretch"), videoViewMode) { videoViewMode = it }
                SettingOptions("Image View Mode", listOf("fit", "fill", "stretch"), imageViewMode) { imageViewMode = it }
                SettingOptions("Orientation", listOf("auto", "portrait", "landscape"), orientation) { orientation = it }
                SettingSwitch("News Ticker", newsEnabled) { newsEnabled = it }

                // Both enabled and onClick require a non-blank slug and name. Whitespace-only
                // input such as "  " counts as blank and keeps the button disabled.
                Button(
                    onClick = {
                        if (companySlug.isNotBlank() && displayName.isNotBlank()) {
                            // The argument order is server URL, company slug, display name, then
                            // the five settings, matching the parameters of onSetup.
                            onSetup(
                                serverUrl, companySlug, displayName, autostartEnabled,
                                videoViewMode, imageViewMode, orientation, newsEnabled
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = companySlug.isNotBlank() && displayName.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF4A90E2),
                        contentColor = Color.White,
                        disabledContainerColor = Color(0xFF333333),
                        disabledContentColor = Color(0xFF666666)
                    ),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text(
                        text = "Continue",
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // Only opens the dialog. The server URL changes when OK is pressed inside it.
                TextButton(
                    onClick = { showServerDialog = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = "Change Server",
                        color = Color(0xFF5B5BD6),
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // The Close button is omitted when no onClose is given, so the form can then only
                // be left through Continue.
                if (onClose != null) {
                    TextButton(
                        onClick = onClose,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(text = "Close", color = Color(0xFF8A8A9A))
                    }
                }

                // Matches the top spacer, so the last button does not touch the bottom edge of the
                // card.
                Spacer(modifier = Modifier.height(18.dp))
            }
        }
    }

    // The dialog is composed outside the Box, so it overlays the whole screen rather than sitting
    // inside the scrolling card.
    if (showServerDialog) {
        // This state is remembered inside the if block, so it is dropped whenever the dialog
        // closes. Each opening therefore starts from the current serverUrl, and Cancel throws away
        // whatever was typed.
        var tempServerUrl by remember { mutableStateOf(serverUrl) }

        // A back press or a tap outside the dialog closes it without saving, the same as Cancel.
        AlertDialog(
            onDismissRequest = { showServerDialog = false },
            title = { Text("Change Server URL") },
            text = {
                Column(
                    modifier = Modifier,
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = "Enter the server URL:",
                        color = Color(0xFFAAAAAA),
                        fontSize = 14.sp
                    )
                    OutlinedTextField(
                        value = tempServerUrl,
                        onValueChange = { tempServerUrl = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("https://server.example") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = Color(0xFF4A90E2),
                            unfocusedBorderColor = Color(0xFF444444),
                            cursorColor = Color(0xFF4A90E2),
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedPlaceholderColor = Color(0xFF666666),
                            unfocusedPlaceholderColor = Color(0xFF666666)
                        ),
                        shape = RoundedCornerShape(8.dp)
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // A blank entry keeps the current server URL
                        if (tempServerUrl.isNotBlank()) {
                            // This updates only the form's state. The new URL reaches the caller
                            // only when Continue is pressed afterwards.
                            serverUrl = tempServerUrl
                        }
                        showServerDialog = false
                    }
                ) {
                    Text("OK", color = Color(0xFF5B5BD6))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showServerDialog = false }
                ) {
                    Text("Cancel", color = Color(0xFF8A8A9A))
                }
            },
            containerColor = Color(0xFF1E1E1E)
        )
    }
}

/**
 * The whole row is the toggle target, so tapping the label flips the value as well. The new value
 * goes straight to onCheckedChange, and the caller redraws the row with it.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the label take all the free width, which pushes the Switch to the end of
        // the row.
        Text(text = label, color = Color.White, modifier = Modifier.weight(1f))
        // onCheckedChange is null, so the Switch only shows the state. Taps are handled once, by
        // the row's toggleable.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = Color(0xFF4A90E2))
        )
    }
}

/**
 * Lays the options out side by side as radio buttons and reports a tap through onSelect. Only one
 * option can be selected because the caller keeps a single String value.
 */
@Composable
private fun SettingOptions(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(text = label, color = Color(0xFF888888), style = MaterialTheme.typography.bodySmall)
        Row(modifier = Modifier.fillMaxWidth()) {
            // Each option gets an equal share of the width through weight(1f). With three options,
            // each takes a third of the row.
            options.forEach { option ->
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .selectable(selected = option == selected, onClick = { onSelect(option) }),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null, so the RadioButton is display-only. The selectable Row
                    // handles the tap for both the button and its text.
                    RadioButton(
                        selected = option == selected,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(selectedColor = Color(0xFF4A90E2))
                    )
                    // The raw option string is shown as the label, so the text the user sees is
                    // exactly the value passed to onSelect.
                    Text(text = option, color = Color.White)
                }
            }
        }
    }
}
