// Stand-in for the Maps Compose library (not served by any registry here): GoogleMap draws a plain
// placeholder showing the camera target instead of map tiles. The map content (markers, lines,
// circles) is not run, since its icons need the Maps SDK, which cannot start without Google Play
// services; Marker, Polyline and Circle therefore draw nothing.
package com.google.maps.android.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

enum class MapType { NORMAL }

class MapProperties(
    mapType: MapType = MapType.NORMAL,
    isTrafficEnabled: Boolean = false,
)

class MapUiSettings(
    compassEnabled: Boolean = true,
    zoomControlsEnabled: Boolean = true,
    myLocationButtonEnabled: Boolean = true,
    mapToolbarEnabled: Boolean = true,
)

enum class CameraMoveStartedReason { NO_MOVEMENT_YET, GESTURE, DEVELOPER_ANIMATION }

class CameraPositionState(position: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)) {
    var position: CameraPosition by mutableStateOf(position)

    var cameraMoveStartedReason: CameraMoveStartedReason by mutableStateOf(CameraMoveStartedReason.NO_MOVEMENT_YET)
        private set

    /** The placeholder draws no map to drag and its animate() moves nothing, so the camera never moves. */
    val isMoving: Boolean = false

    /**
     * A CameraUpdate is opaque outside the Maps SDK, so the placeholder cannot apply it; the call
     * only records that the app moved the camera.
     */
    suspend fun animate(update: CameraUpdate, durationMs: Int = Int.MAX_VALUE) {
        cameraMoveStartedReason = CameraMoveStartedReason.DEVELOPER_ANIMATION
    }
}

@Composable
fun rememberCameraPositionState(init: CameraPositionState.() -> Unit = {}): CameraPositionState =
    remember { CameraPositionState().apply(init) }

class MarkerState(position: LatLng = LatLng(0.0, 0.0)) {
    var position: LatLng by mutableStateOf(position)
}

@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    properties: MapProperties = MapProperties(),
    uiSettings: MapUiSettings = MapUiSettings(),
    content: @Composable () -> Unit = {},
) {
    val target = cameraPositionState.position.target
    Box(modifier.background(Color(0xFF1B2333)), contentAlignment = Alignment.Center) {
        Text(
            String.format(Locale.US, "Map · %.5f, %.5f", target.latitude, target.longitude),
            color = Color(0xFF8A96AD), fontSize = 12.sp,
        )
    }
}

@Composable
fun Marker(
    state: MarkerState,
    icon: BitmapDescriptor? = null,
    title: String? = null,
    snippet: String? = null,
    zIndex: Float = 0f,
) {
}

@Composable
fun Polyline(
    points: List<LatLng>,
    color: Color = Color.Black,
    width: Float = 10f,
) {
}

@Composable
fun Circle(
    center: LatLng,
    radius: Double = 0.0,
    fillColor: Color = Color.Transparent,
    strokeColor: Color = Color.Black,
    strokeWidth: Float = 10f,
    zIndex: Float = 0f,
) {
}
