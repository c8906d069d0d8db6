/*
 * Draws the account screen: an ID card built from the nullable user, a responder-mode switch, a
 * menu of navigation rows and a sign-out row. Every navigation action goes to a callback from the
 * caller, so the screen holds only two pieces of local state: the switch value and a tap counter
 * on the card. Moving the switch updates the screen first, then stores the value through the user
 * repository in a coroutine, and puts the old value back if that call throws. MenuRow, MenuDivider
 * and SpacedTitle are private helpers that keep the menu rows and the title styled alike.
 */
package com.telrolin.guardian.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import com.telrolin.guardian.R
import com.telrolin.guardian.ServiceLocator
import com.telrolin.guardian.model.User
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.blueDeep
import com.telrolin.guardian.ui.theme.blueElectric
import com.telrolin.guardian.ui.theme.gold
import com.telrolin.guardian.ui.theme.lineGlow
import com.telrolin.guardian.ui.theme.lineSoft
import com.telrolin.guardian.ui.theme.ok
import com.telrolin.guardian.ui.theme.sky
import com.telrolin.guardian.ui.theme.sosRed
import com.telrolin.guardian.ui.theme.surface1
import com.telrolin.guardian.ui.theme.surface2
import com.telrolin.guardian.ui.theme.textDim
import com.telrolin.guardian.ui.theme.textHigh
import com.telrolin.guardian.ui.theme.textMid

/** Guardian ID card + settings menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
  me: User?,
  onBack: () -> Unit,
  onLogout: () -> Unit,
  onOpenAdmin: () -> Unit = {},
  onOpenContacts: () -> Unit = {},
  onOpenSettings: () -> Unit = {},
  onOpenDashboard: () -> Unit = {},
  onOpenHotspots: () -> Unit = {},
  onOpenPrivacy: () -> Unit = {},
  onOpenSavedLocations: () -> Unit = {},
  onOpenVerify: () -> Unit = {},
) {
  // The scope belongs to this composition, so a repository write started by the switch runs off
  // the UI thread's call stack, and Compose cancels it when the screen leaves the composition.
  val scope = rememberCoroutineScope()
  // Starts on when no user is loaded. Keyed on the loaded mode, so a later me is shown; the switch
  // below stores each change in the profile.
  var guardianMode by remember(me?.guardianMode) { mutableStateOf(me?.guardianMode ?: true) }
  // Hidden admin entry: repeated taps on the header card open the admin dashboard.
  var secretTaps by remember { mutableStateOf(0) }
  // Scaffold passes the top bar's space as pad, and the column applies it first so content starts
  // below the bar.
  Scaffold(
    topBar = {
      TopAppBar(
        title = { SpacedTitle("ACCOUNT", color = textHigh) },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back", tint = textHigh) } },
        colors = TopAppBarDefaults.topAppBarColors(
          containerColor = bgBlack,
          titleContentColor = textHigh,
        ),
      )
    },
    containerColor = bgBlack,
  ) { pad ->
    Column(
      Modifier
        .padding(pad)
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp),
    ) {
      Spacer(Modifier.height(4.dp))

      // ── Guardian ID card ──
      Column(
        Modifier
          .fillMaxWidth()
          .pointerInput(Unit) {
            // This loop waits for every pointer event on the card and never consumes any, so it
            // only counts them. Placing pointerInput before background and padding makes the whole
            // card, padding included, the touch area.
            awaitPointerEventScope {
              while (true) {
                val e = awaitPointerEvent()
                // Only Press events count, so a press and its release add one tap, not two. The
                // counter never resets between taps. For example, the seventh press, however long
                // after the first, sets it back to 0 and calls onOpenAdmin, and the count then
                // starts again.
                if (e.type == PointerEventType.Press) {
                  secretTaps++
                  if (secretTaps >= 7) { secretTaps = 0; onOpenAdmin() }
                }
              }
            }
          }
          .background(
            Brush.linearGradient(listOf(blueDeep, surface2)),
            RoundedCornerShape(24.dp),
          )
          .border(1.dp, lineGlow, RoundedCornerShape(24.dp))
          .padding(22.dp),
      ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Image(painterResource(R.drawable.telrolin_logo), null,
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)))
          Spacer(Modifier.width(10.dp))
          Text("GUARDIAN ID", color = sky, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
            style = MaterialTheme.typography.labelMedium)
          // The weighted spacer takes the leftover width, which pushes the check mark to the right
          // edge.
          Spacer(Modifier.weight(1f))
          // The check mark shows only when emailVerified is true. A null user, or a null or false
          // flag, hides it.
          if (me?.emailVerified == true)
            Icon(Icons.Default.CheckCircle, "Verified", tint = ok, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.height(14.dp))
        // When there is no user or no guardianId, a dash stands in. The name and email lines fall
        // back to empty text.
        Text(me?.guardianId ?: "—", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(me?.name ?: "", color = textHigh, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(me?.email ?: "", color = textMid, style = MaterialTheme.typography.bodyMedium)
      }

      Spacer(Modifier.height(16.dp))

      // ── Responder mode toggle ──
      Row(
        Modifier
          .fillMaxWidth()
          .background(surface1, RoundedCornerShape(18.dp))
          .border(1.dp, lineSoft, RoundedCornerShape(18.dp))
          .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The shield's tint reads the local switch state, so it changes colour at the same moment
        // as the switch, before any save finishes.
        Box(
          Modifier.size(40.dp).background(surface2, CircleShape),
          contentAlignment = Alignment.Center,
        ) { Icon(Icons.Default.Shield, null,
          tint = if (guardianMode) ok else textDim, modifier = Modifier.size(20.dp)) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
          Text("Guardian (responder) mode", color = textHigh, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
          Text("Receive nearby SOS alerts", color = textMid, fontSize = 12.5.sp)
        }
        // The UI changes first and the save follows. When me is null, the change stays local and
        // is not saved. If setGuardianMode throws, the state is set to the opposite of the
        // requested value, which restores the old one. For example, turning the switch off with a
        // failing repository shows it off for a moment and then on again.
        Switch(
          checked = guardianMode,
          onCheckedChange = {
            guardianMode = it
            me?.let { u -> scope.launch {
              try { ServiceLocator.userRepo.setGuardianMode(u.uid, it) } catch (_: Exception) { guardianMode = !it }
            } }
          },
          colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = blueElectric),
        )
      }

      Spacer(Modifier.height(16.dp))

      // ── Menu ──
      Column(
        Modifier
          .fillMaxWidth()
          .background(surface1, RoundedCornerShape(18.dp))
          .border(1.dp, lineSoft, RoundedCornerShape(18.dp)),
      ) {
        // The dividers split the menu into groups: dashboard, contacts, then danger zones through
        // verification as one group, then settings.
        MenuRow(Icons.Default.Insights, "My Guardian Dashboard", "Your SOS history & people you helped", gold, onClick = onOpenDashboard)
        MenuDivider()
        MenuRow(Icons.Default.Contacts, "Emergency Contacts", "Who gets SMS when you trigger SOS", blueElectric, onClick = onOpenContacts)
        MenuDivider()
        MenuRow(Icons.Default.Warning, "Danger Zones", "Auto safety-checks in flagged areas", gold, onClick = onOpenHotspots)
        MenuRow(Icons.Default.Place, "My Saved Places", "Get alerts near home, work, family even when away", blueElectric, onClick = onOpenSavedLocations)
        MenuRow(Icons.Default.Lock, "Privacy & Your Data", "How your data is collected and protected", sky, onClick = onOpenPrivacy)
        MenuRow(Icons.Default.Shield, "Verified Responder", "Verify your phone and ID to help others", ok, onClick = onOpenVerify)
        MenuDivider()
        MenuRow(Icons.Default.Settings, "Settings", "SOS PIN, quiet mode & more", sky, onClick = onOpenSettings)
      }

      Spacer(Modifier.height(16.dp))

      // ── Logout ──
      Row(
        Modifier
          .fillMaxWidth()
          .background(surface1, RoundedCornerShape(18.dp))
          .border(1.dp, sosRed.copy(0.3f), RoundedCornerShape(18.dp))
          .clickable(onClick = onLogout)
          .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(Icons.AutoMirrored.Filled.Logout, null, tint = sosRed, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text("Sign out", color = sosRed, fontWeight = FontWeight.SemiBold)
      }

      Spacer(Modifier.height(24.dp))
    }
  }
}

/**
 * MenuRow is a single menu entry: a tinted icon in a circle, a title with a subtitle, and a
 * trailing arrow. Because clickable comes before padding, the full width and the 14dp vertical
 * padding all count as the touch target.
 */
@Composable
private fun MenuRow(icon: ImageVector, title: String, sub: String, tint: Color, onClick: () -> Unit) {
  Row(
    Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 14.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      Modifier.size(40.dp).background(surface2, CircleShape),
      contentAlignment = Alignment.Center,
    ) { Icon(icon, null, tint = tint, modifier = Modifier.size(20.dp)) }
    Spacer(Modifier.width(12.dp))
    // The weighted column fills the width between the icon and the arrow, which keeps the arrow at
    // the right edge whatever the text length.
    Column(Modifier.weight(1f)) {
      Text(title, color = textHigh, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
      Text(sub, color = textMid, fontSize = 12.5.sp)
    }
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = textDim)
  }
}

@Composable
private fun MenuDivider() {
  // The 68dp start inset equals the row's 16dp padding plus the 40dp icon circle plus the 12dp
  // spacer, so the line starts under the titles and not under the icons.
  Box(Modifier.fillMaxWidth().padding(start = 68.dp).height(1.dp).background(lineSoft))
}

/**
 * SpacedTitle is used only for the top bar title, with the colour passed in by the caller.
 */
@Composable
private fun SpacedTitle(text: String, color: Color) {
  // Wide letter spacing for the bar title, in the style of the "GUARDIAN ID" label.
  Text(text, color = color, fontWeight = FontWeight.Bold, letterSpacing = 3.sp, fontSize = 16.sp)
}
