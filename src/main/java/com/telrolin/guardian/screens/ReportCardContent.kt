package com.telrolin.guardian.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrolin.guardian.ui.theme.lineGlow
import com.telrolin.guardian.ui.theme.ok

// Shows a confirmation once the report was sent, otherwise the button that
// opens the report form.
private class ReportCardContent(private val reportSent: MutableState<Boolean>, private val showReport: MutableState<Boolean>) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Once reportSent is true the button is no longer shown, so this card cannot reopen the
        // form for another report.
        if (reportSent.value) {
            Text(
                text = "Thank you. Your report was filed and will be reviewed.",
                fontSize = 13.sp,
                color = ok,
            )
        } else {
            // Opens the report form; remember reuses the same click lambda across recompositions
            // instead of creating a new one.
            OutlinedButton(
                onClick = remember {
                    {
                        showReport.value = true
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, lineGlow),
                content = ComposableSingletons12SafetyToolsScreenKt.lambda24,
            )
        }
    }
}
