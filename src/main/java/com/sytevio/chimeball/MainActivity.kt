/*
 * Builds the whole chime-ball screen in Compose: a board of nine notched shelves between two
 * animated trapdoor floors, a canvas of balls above it, and a control panel below. Every layout
 * length is derived once per size from the available height and shared by the shelves, the drop
 * zones, the touch handler and the physics engine, so all of them agree on the notch positions.
 * Two coroutines started in composition run the physics frames and the chime sweep. The frame loop
 * fills the BallState list the canvas draws from, while touch gestures change the engine's Ball
 * objects directly and snap them into drop zones. Door buttons drive transitions whose angles are
 * read both by the floors and by the frame loop.
 */
package com.sytevio.chimeball

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.sqrt

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = ColorMintBg) {
                    ChimeBallApp()
                }
            }
        }
    }
}

/**
 * Palette shared by the composables below. The two greens alternate between shelves, and the even
 * green also tints the play highlight.
 */
val ColorMintBg = Color(0xFFC3FFE8)
val ColorWhite = Color(0xFFFFFFFF)
val ColorTeal = Color(0xFF4BE2DC)
val ColorHinge = Color(0xFFD9FFF0)
val ColorPink = Color(0xFFFFA7F8)
val ColorOrange = Color(0xFFFFC266)
val ColorGreenOdd = Color(0xFF30CC90)
val ColorGreenEven = Color(0xFF7FE2BB)
val ColorRed = Color(0xFFFD7E8E)
val ColorBall = Color(0xFF1F83C1)

/**
 * Straight-line distance between two points; for example, (0,0) to (3,4) gives 5. Used both for
 * picking balls and for snapping them to zones.
 */
fun dist(x1: Float, y1: Float, x2: Float, y2: Float) = sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))

/**
 * Computes the layout from the column height, then wires the engine, both effect loops, the drag
 * handler and the drawing layers to the same coordinates. zIndex stacks the layers in this order:
 * board 0, highlight 0.5, shelves 1, balls 2, floors 3, controls 4.
 */
@Composable
fun ChimeBallApp() {
    val density = LocalDensity.current
    // Remembered so that one bridge lasts while this composable stays composed. It is shared by
    // the engine's collision callback, the snap on release and the chime loop.
    val bridge = remember { AudioBridge() }
    
    // Keyed on Unit, so the engine starts once on entry. The result of AudioStopOnDispose is what
    // runs when the composable leaves composition.
    DisposableEffect(Unit) { 
        bridge.startEngine()
        AudioStopOnDispose(bridge)
    }

    // Door open flags, set directly from the hold state of the pink and orange buttons.
    var topOpen by remember { mutableStateOf(false) }
    var bottomOpen by remember { mutableStateOf(false) }

    val topTransition = updateTransition(topOpen, "TopDoor")
    // Opening swings the door to 90° immediately and tilts the floor to 10° only after a 300 ms
    // delay. Closing reverses the order, so the floor levels before the door shuts. Each direction
    // takes 600 ms.
    val topDoorAngle = topTransition.animateFloat(transitionSpec = { if (targetState) tween(300, delayMillis = 0) else tween(300, delayMillis = 300) }, label = "TDA") { if (it) 90f else 0f }
    val topFloorTilt = topTransition.animateFloat(transitionSpec = { if (targetState) tween(300, delayMillis = 300) else tween(300, delayMillis = 0) }, label = "TFT") { if (it) 10f else 0f }

    val bottomTransition = updateTransition(bottomOpen, "BottomDoor")
    // Same sequencing as the top pair, applied to the lower floor.
    val bottomDoorAngle = bottomTransition.animateFloat(transitionSpec = { if (targetState) tween(300, delayMillis = 0) else tween(300, delayMillis = 300) }, label = "BDA") { if (it) 90f else 0f }
    val bottomFloorTilt = bottomTransition.animateFloat(transitionSpec = { if (targetState) tween(300, delayMillis = 300) else tween(300, delayMillis = 0) }, label = "BFT") { if (it) 10f else 0f }

    // Handed to the frame loop; the canvas draws only from this list, never from the engine's Ball
    // objects.
    val balls = remember { mutableStateOf(listOf<BallState>()) }
    // playing is flipped by the play button and keys the chime loop. playIndex picks the
    // highlighted notch column, with 0 meaning none.
    val playing = remember { mutableStateOf(false) }
    val playIndex = remember { mutableIntStateOf(0) }

    Box(modifier = Modifier.fillMaxSize().background(ColorMintBg), contentAlignment = Alignment.Center) {
        // The width is held at 0.45 of the full height, so every length below scales with screen
        // height.
        BoxWithConstraints(modifier = Modifier.fillMaxHeight().aspectRatio(0.45f)) {
            with(density) {
                val w = maxWidth.toPx()
                val h = maxHeight.toPx()
                
                val paddingPx = 24.dp.toPx()
                
                // The height left after top and bottom padding is split into ninths: one for the
                // top drawer, six for the board, two for the controls. With 900 px available that
                // gives 100, 600 and 200 px.
                val availableHeight = h - paddingPx * 2
                val tdHeightPx = availableHeight * (1f / 9f)
                val boardHeightPx = availableHeight * (6f / 9f)
                val controlBoxHeightPx = availableHeight * (2f / 9f)
                
                // The board starts below the top padding and the drawer. bottomTop is its lower
                // edge, where the bottom trapdoor sits. hingeX is the same three-quarter point
                // that TrapdoorFloor pivots on.
                val boardTop = paddingPx + tdHeightPx
                val bottomTop = boardTop + boardHeightPx
                val hingeX = w * (3f / 4f)

                val ballRadiusPx = 12.dp.toPx()
                val shelfPaddingPx = 24.dp.toPx()
                // The inner width is split into five lanes, and the four boundaries between them
                // are the notch x positions. This matches ChimeShelf, which draws with the same 24
                // dp side inset and size.width / 5.
                val laneWidth = (w - shelfPaddingPx * 2) / 5
                val gapPx = 24.dp.toPx() 
                // Ten rows and nine gaps fill the board. With a 600 px board and 24 px gaps, each
                // row is (600 − 216) / 10 = 38.4 px.
                val rowHeightPx = (boardHeightPx - gapPx * 9) / 10 

                // Builds 36 zones, four notches on each of nine shelves, placed on the shelves'
                // top edges. The y formula must stay identical to the shelf placement below, or
                // snapped balls will miss the notches. For example, shelf 1 sits at boardTop +
                // 2·rowHeight + gap.
                val zones = remember(w, h) {
                    buildList {
                        for (r in 0 until 9) {
                            val shelfY = boardTop + (r + 1) * rowHeightPx + r * gapPx
                            for (l in 1 until 5) {
                                add(DropZone(r, l - 1, shelfPaddingPx + l * laneWidth, shelfY))
                            }
                        }
                    }
                }

                // Zone under the dragged ball. It is updated on each move, drawn as an orange
                // disc, and read again on release to snap the ball.
                val activeDropZone = remember { mutableStateOf<DropZone?>(null) }

                // Rebuilt whenever the size changes, and null until a nonzero width is measured,
                // so every use below goes through ?. — collisions sound note 0, using the value
                // the engine reports as velocity.
                val engine = remember(w, h) {
                    if (w > 0f) PhysicsEngine(w, h, tdHeightPx, bottomTop, hingeX, paddingPx, ballRadiusPx, onCollision = { bridge.triggerNote(0, it) }) else null
                }

                // Sweeps the four notch columns, sounding the balls snapped in the current one
                LaunchedEffect(playing.value) {
                    // Keyed on playing.value, so every toggle cancels the running sweep and starts
                    // a new one that sees the new value.
                    chimeStepLoop(engine, playing, playIndex, bridge)
                }

                LaunchedEffect(engine) {
                    // Keyed on engine, so a rebuilt engine restarts the loop. The animated State
                    // objects are passed instead of their values, which lets the loop read the
                    // current door and tilt angles on each frame.
                    physicsFrameLoop(engine, topDoorAngle, topFloorTilt, bottomDoorAngle, bottomFloorTilt, balls, h)
                }

                // White board backdrop at zIndex 0, beneath the highlight, the shelves and the
                // balls.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(boardHeightPx.toDp())
                    .offset(y = boardTop.toDp())
                    .background(ColorWhite)
                    .zIndex(0f))

                // Centres a 24 dp bar on a notch column: x = shelfPadding + playIndex·laneWidth is
                // the x of the zones with notchIndex playIndex − 1, so playIndex 2 marks
                // notchIndex 1. A value of 0 hides the bar.
                if (playIndex.intValue > 0) {
                    val highlightX = shelfPaddingPx + playIndex.intValue * laneWidth
                    val highlightWidth = 24.dp
                    
                    Box(modifier = Modifier
                        .width(highlightWidth)
                        .height(boardHeightPx.toDp())
                        .offset(x = (highlightX - highlightWidth.toPx() / 2).toDp(), y = boardTop.toDp())
                        .zIndex(0.5f)
                        .background(ColorGreenEven.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    )
                }

                Box(modifier = Modifier.fillMaxSize().zIndex(1f)) {
                    for (r in 0 until 9) {
                        val yOffset = boardTop + (r + 1) * rowHeightPx + r * gapPx
                        // Shelf 0 (r + 1 = 1) takes the darker odd green and shelf 1 the lighter
                        // even green, alternating down the board.
                        val c = if ((r + 1) % 2 != 0) ColorGreenOdd else ColorGreenEven
                        Box(modifier = Modifier.fillMaxWidth().offset(y = yOffset.toDp())) { 
                            ChimeShelf(c) 
                        }
                    }
                }

                // Ball layer and touch target, drawn above the shelves but below the trapdoors.
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(2f)
                        .pointerInput(Unit) {
                            awaitEachGesture {
                                val down = awaitFirstDown()
                                var dragged: Ball? = null
                                engine?.let { curEngine ->
                                    for (i in curEngine.balls.indices.reversed()) {
                                        val b = curEngine.balls[i]
                                        if (b.y >= tdHeightPx + paddingPx && b.y <= bottomTop && dist(b.x, b.y, down.position.x, down.position.y) <= b.radius * 3.5f) {
                                            dragged = b
                                            b.isDragged = true
                                            b.snappedShelf = null
                                            b.snappedNotch = null
                                            break
                                        }
                                    }
                                }
                                // Marks the down as consumed whether or not a ball was picked.
                                down.consume()
                                
                                do {
                                    val event = awaitPointerEvent()
                                    // Follows the pointer that started the gesture, falling back
                                    // to any change. The gesture ends once no pointer is pressed.
                                    val change = event.changes.firstOrNull { it.id == down.id } ?: event.changes.firstOrNull()
                                    
                                    if (change == null || event.changes.all { c -> !c.pressed }) break
                                    
                                    dragged?.let { b ->
                                        b.x = change.position.x
                                        b.y = change.position.y
                                        b.vx = 0f
                                        b.vy = 0f
                                        if (b.x < paddingPx + b.radius) b.x = paddingPx + b.radius
                                        if (b.x > size.width - paddingPx - b.radius) b.x = size.width - paddingPx - b.radius
                                        if (b.y < tdHeightPx + paddingPx + b.radius) b.y = tdHeightPx + paddingPx + b.radius
                                        if (b.y > bottomTop - b.radius) b.y = bottomTop - b.radius
                                        
                                        // The first zone in build order within two radii wins, so
                                        // where reaches overlap the upper shelf and the left notch
                                        // take priority. A null result clears the highlight once
                                        // the ball leaves every zone.
                                        var zoneInRange: DropZone? = null
                                        for (z in zones) {
                                            if (dist(b.x, b.y, z.x, z.y) <= b.radius * 2f) { 
                                                zoneInRange = z
                                                break 
                                            }
                                        }
                                        activeDropZone.value = zoneInRange
                                    }
                                } while (true)
                                
                                // Last zone seen during moves. A tap with no move events keeps the
                                // null left by the previous reset, so it does not snap.
                                val finalZone = activeDropZone.value
                                dragged?.let { b ->
                                    b.isDragged = false
                                    // Snap: the ball sits exactly on the notch at rest and records
                                    // its shelf and notch, which makes isFree false.
                                    if (finalZone != null) {
                                        b.x = finalZone.x
                                        b.y = finalZone.y
                                        b.vx = 0f
                                        b.vy = 0f
                                        b.snappedShelf = finalZone.shelfIndex
                                        b.snappedNotch = finalZone.notchIndex
                                        // Pitch index runs opposite to shelf order: shelf 0 at the
                                        // top plays 8, and shelf 8 at the bottom plays 0.
                                        bridge.triggerNote(8 - finalZone.shelfIndex, 0.6f)
                                    } else { 
                                        // A ball released away from every zone leaves with vy 400,
                                        // the same positive sign the dump button uses.
                                        b.vy = 400f 
                                    }
                                }
                                // Reset so the disc disappears and the next gesture starts with no
                                // zone.
                                activeDropZone.value = null
                            }
                        }
                ) {
                    // A stroke twice the radius wide, centred on a circle of radius r, fills a
                    // disc from 0 to 2r, the same two-radius reach used for snapping.
                    activeDropZone.value?.let { dz -> 
                        drawCircle(ColorOrange, ballRadiusPx, Offset(dz.x, dz.y), style = Stroke(ballRadiusPx * 2)) 
                    }
                    // Drawn from the snapshot list. Dragged balls get a translucent 2.5-radius
                    // halo underneath.
                    balls.value.forEach { b ->
                        if (b.isDragged) drawCircle(ColorOrange.copy(alpha = 0.4f), b.radius * 2.5f, Offset(b.x, b.y))
                        drawCircle(ColorBall, b.radius, Offset(b.x, b.y))
                    }
                }

                // Stacked explicitly on Z above the white box (zIndex 0)
                Box(modifier = Modifier.fillMaxWidth().offset(y = tdHeightPx.toDp()).zIndex(3f)) { 
                    // Reading the animated values here recomposes the floor on every animation
                    // frame. This floor sits at tdHeightPx, the bottom one at bottomTop.
                    TrapdoorFloor(ColorPink, topDoorAngle.value, topFloorTilt.value) 
                }
                
                Box(modifier = Modifier.fillMaxWidth().offset(y = bottomTop.toDp()).zIndex(3f)) { 
                    TrapdoorFloor(ColorOrange, bottomDoorAngle.value, bottomFloorTilt.value) 
                }

                // The control strip starts one padding below the bottom floor and is drawn above
                // everything else.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(controlBoxHeightPx.toDp())
                    .offset(y = (bottomTop + paddingPx).toDp())
                    .padding(bottom = 24.dp)
                    .zIndex(4f), contentAlignment = Alignment.Center) {
                    ControlPanel(
                        onTopPress = { topOpen = it },
                        onBottomPress = { bottomOpen = it },
                        onDumpPress = { engine?.balls?.forEach { if (it.snappedShelf != null) { it.snappedShelf = null; it.snappedNotch = null; it.isDragged = false; it.vy = 200f } } },
                        playing = playing.value,
                        onPlayToggle = { playing.value = !playing.value }
                    )
                }
            }
        }
    }
}

/**
 * Draws a 24 dp floor: a teal slab over the left three quarters and a coloured door over the rest.
 * The two overlap by hingeGap and both pivot on x = 0.75·width. With width 400 and gap 30, the
 * slab is 330 wide with its origin at 300/330, and the door is 130 wide starting at 270 with its
 * origin at 30/130; both land on x = 300. Positive rotationZ turns clockwise, so the door swings
 * down and the slab's left end lifts.
 */
@Composable
fun TrapdoorFloor(doorColor: Color, doorAngle: Float, floorTilt: Float) {
    val density = LocalDensity.current
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(24.dp)) {
        with(density) {
            val boxWidthPx = maxWidth.toPx()
            val hingeGapPx = 12.dp.toPx()
            
            val tealWidthPx = (boxWidthPx * 0.75f) + hingeGapPx
            val tealFraction = (boxWidthPx * 0.75f) / tealWidthPx 
            
            val doorWidthPx = boxWidthPx - (boxWidthPx * 0.75f) + hingeGapPx
            val doorFraction = hingeGapPx / doorWidthPx
            
            Box(modifier = Modifier
                .width(tealWidthPx.toDp()) 
                .fillMaxHeight()
                .zIndex(1f)
                .graphicsLayer { transformOrigin = TransformOrigin(tealFraction, 0.5f); rotationZ = floorTilt }
                .background(ColorTeal, CircleShape))
            
            Box(modifier = Modifier
                .width(doorWidthPx.toDp()) 
                .offset(x = ((boxWidthPx * 0.75f) - hingeGapPx).toDp())
                .fillMaxHeight()
                .zIndex(2f)
                .graphicsLayer { transformOrigin = TransformOrigin(doorFraction, 0.5f); rotationZ = doorAngle }
                .background(doorColor, CircleShape))
                
            // A 16 dp dot shifted left by half its width so it is centred on the shared pivot.
            Box(modifier = Modifier.size(16.dp).offset(x = (boxWidthPx * 0.75f - 8.dp.toPx()).toDp(), y = 4.dp).zIndex(3f).background(ColorHinge, CircleShape))
        }
    }
}

/**
 * A 24 dp bar inset 24 dp on each side, with white 12 dp notch circles centred on its top edge at
 * the four inner fifths. These are the same x and y the drop zones use.
 */
@Composable
fun ChimeShelf(color: Color) {
    Canvas(modifier = Modifier.fillMaxWidth().height(24.dp).padding(horizontal = 24.dp)) {
        drawRect(color)
        val lw = size.width / 5
        for (i in 1 until 5) { 
            drawCircle(ColorWhite, 12.dp.toPx(), Offset(i * lw, 0f)) 
        }
    }
}

/**
 * Buttons from left to right: top door, play/pause, dump, bottom door. The dump button fires on
 * press only and ignores the release.
 */
@Composable
fun ControlPanel(onTopPress: (Boolean) -> Unit, onBottomPress: (Boolean) -> Unit, onDumpPress: () -> Unit, playing: Boolean, onPlayToggle: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth(0.9f).height(80.dp).background(ColorTeal, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) { 
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) { 
            ControlButton(ColorPink, onTopPress)
            PlayPauseButton(playing, onPlayToggle)
            ControlButton(ColorRed) { isPressed -> if (isPressed) onDumpPress() }
            ControlButton(ColorOrange, onBottomPress)
        } 
    }
}

/**
 * A 56 dp pad with a coloured dot. Each gesture is passed to detectHoldGesture along with the
 * Boolean hold callback. The handler is keyed on Unit, so it keeps the callback from the first
 * composition.
 */
@Composable
fun ControlButton(color: Color, onHoldStateChange: ((Boolean) -> Unit)? = null) {
    Box(modifier = Modifier.size(56.dp).background(ColorHinge, RoundedCornerShape(12.dp)).pointerInput(Unit) {
        awaitEachGesture { detectHoldGesture(onHoldStateChange) }
    }, contentAlignment = Alignment.Center) { 
        Box(modifier = Modifier.size(28.dp).background(color, CircleShape)) 
    }
}

/**
 * While playing, shows two pause bars spanning 10–40% and 60–90% of the width; otherwise shows a
 * right-pointing triangle. Taps go to detectPressGesture with onClick.
 */
@Composable
fun PlayPauseButton(playing: Boolean, onClick: () -> Unit) {
    Box(modifier = Modifier.size(56.dp).background(ColorHinge, RoundedCornerShape(12.dp)).pointerInput(Unit) {
        awaitEachGesture { detectPressGesture(onClick) }
    }, contentAlignment = Alignment.Center) { 
        Canvas(modifier = Modifier.size(24.dp)) { 
            if (playing) { 
                drawRoundRect(ColorGreenOdd, topLeft = Offset(size.width * 0.1f, 0f), size = androidx.compose.ui.geometry.Size(size.width * 0.3f, size.height), cornerRadius = CornerRadius(4f))
                drawRoundRect(ColorGreenOdd, topLeft = Offset(size.width * 0.6f, 0f), size = androidx.compose.ui.geometry.Size(size.width * 0.3f, size.height), cornerRadius = CornerRadius(4f)) 
            } else { 
                val path = Path().apply { moveTo(size.width * 0.2f, 0f); lineTo(size.width * 0.9f, size.height / 2f); lineTo(size.width * 0.2f, size.height); close() }
                drawPath(path, ColorGreenOdd) 
            } 
        } 
    }
}
