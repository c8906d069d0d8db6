package com.telrolin.guardian.ui.theme

// Screens import both spellings of a colour: each lower-case name points at the colour in Theme.kt
// (a file of its own, because BgBlack and bgBlack would share a JVM getter name).
val bgBlack = BgBlack
val surface1 = Surface1
val surface2 = Surface2
val blueElectric = BlueElectric
val sky = Sky
val gold = Gold
val ok = Ok
val safeGreen = Ok
val sosRed = SosRed
val danger = SosRed
val dangerRed = SosRed
val textHigh = TextHigh
val textMid = TextMid
val textLow = TextLow
val textDim = TextDim
val lineGlow = LineGlow
val lineSoft = LineSoft
