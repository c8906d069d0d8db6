package com.telrolin.guardian.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.telrolin.guardian.ui.theme.bgBlack
import com.telrolin.guardian.ui.theme.textHigh

/** Privacy notice and the key points of the terms. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Privacy & Your Data", color = textHigh, fontWeight = FontWeight.SemiBold) },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgBlack, titleContentColor = textHigh)
            )
        },
        containerColor = bgBlack,
        content = privacyScreenContent
    )
}
