/*
 * Simulates balls inside a box of the given width, with two hinged floors, each split at hingeX
 * into a left tilt segment and a right door segment. Each update runs four passes in a fixed
 * order: integrate gravity or drag-following under a per-step speed cap, clamp against the side
 * and top walls, separate overlapping ball pairs, and then push balls off the four rotated floor
 * segments. Impacts above a speed threshold are reported through onCollision as a strength from 0
 * to 1. update reads each ball's free, drag and shelf state and its drag targets, which this class
 * never sets itself.
 */
package com.sytevio.chimeball

import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class PhysicsEngine(
    private val width: Float,
    private val height: Float,
    private val topFloorY: Float,
    private val bottomFloorY: Float,
    private val hingeX: Float,
    private val floorThickness: Float,
    private val ballRadius: Float,
    private val onCollision: (Float) -> Unit
) {
    /**
     * Public and mutable; resetBalls replaces its contents.
     */
    val balls = mutableListOf<Ball>()
    /**
     * Added to vy each step, scaled by dt; positive y points down, because the top wall is at y =
     * 0.
     */
    private val gravity = 2500f
    /**
     * The three bounciness values are restitution fractions of the normal speed kept after a
     * bounce.
     */
    private val floorBounciness = 0.4f
    private val ballBounciness = 0.8f
    private val wallBounciness = 0.6f

    init {
        resetBalls()
    }

    /**
     * Clears the list before adding four balls at fixed fractions of the width, so repeated calls
     * never accumulate balls.
     */
    fun resetBalls() {
        balls.clear()
        balls.add(Ball(width * 0.2f, -50f, 100f, 0f, ballRadius))
        balls.add(Ball(width * 0.4f, -150f, -50f, 0f, ballRadius))
        balls.add(Ball(width * 0.6f, -100f, 0f, 0f, ballRadius))
        balls.add(Ball(width * 0.8f, -200f, 50f, 0f, ballRadius))
    }

    /**
     * Speeds of 50 or less are silent; above that the strength is speed/1000 capped at 1, so 400
     * gives 0.4 and 1500 gives 1.
     */
    private fun triggerAudio(impactSpeed: Float) {
        if (impactSpeed > 50f) {
            val norm = min(1f, impactSpeed / 1000f)
            onCollision(norm)
        }
    }

    /**
     * Angles are in degrees. The pass order matters: floors run last, so a ball pushed by a
     * neighbour is still kept out of the floors in the same step.
     */
    fun update(dt: Float, topDoorAngle: Float, topFloorTilt: Float, bottomDoorAngle: Float, bottomFloorTilt: Float) {
        // 1. Integrate & Follow
        for (b in balls) {
            // A ball that is neither free nor dragged keeps its position. A dragged ball gets a
            // velocity of 30 times its gap to the target, so it closes about 30*dt of that gap per
            // step.
            if (b.isFree) {
                b.vy += gravity * dt
            } else if (b.isDragged && b.dragTargetX != null && b.dragTargetY != null) {
                val dx = b.dragTargetX!! - b.x
                val dy = b.dragTargetY!! - b.y
                b.vx = dx * 30f
                b.vy = dy * 30f
            }
            if (b.isFree || b.isDragged) {
                // SPEED LIMIT: Max velocity allows crossing only 85% of radius per frame
                val maxSpeed = (b.radius * 0.85f) / dt
                val currentSpeedSq = b.vx * b.vx + b.vy * b.vy
                if (currentSpeedSq > maxSpeed * maxSpeed) {
                    val currentSpeed = sqrt(currentSpeedSq)
                    b.vx = (b.vx / currentSpeed) * maxSpeed
                    b.vy = (b.vy / currentSpeed) * maxSpeed
                }

                b.x += b.vx * dt
                b.y += b.vy * dt
            }
        }

        // 2. Wall Collisions
        for (b in balls) {
            if (b.isFree || b.isDragged) {
                // Only the left, right and top edges are clamped; the bottom is bounded by the
                // floor segments alone.
                if (b.x - b.radius < 0f) {
                    b.x = b.radius
                    if (b.isFree) {
                        // Negating gives the positive speed into the wall, and only free balls
                        // make sound, so dragging a ball into a wall is silent.
                        triggerAudio(-b.vx)
                    }
                    b.vx = -b.vx * wallBounciness
                }
                if (b.x + b.radius > width) {
                    b.x = width - b.radius
                    if (b.isFree) {
                        triggerAudio(b.vx)
                    }
                    b.vx = -b.vx * wallBounciness
                }
                if (b.y - b.radius < 0f) {
                    b.y = b.radius
                    if (b.isFree) {
                        triggerAudio(-b.vy)
                    }
                    b.vy = -b.vy * wallBounciness
                }
                // Floor is handled via line segments due to rotations
            }
        }

        // 3. Ball-to-Ball Collisions
        for (i in 0 until balls.size) {
            for (j in i + 1 until balls.size) {
                // A ball with a snappedShelf set takes part in no pair collision at all.
                if (balls[i].snappedShelf == null && balls[j].snappedShelf == null) {
                    resolveBallCollision(balls[i], balls[j])
                }
            }
        }

        // 4. Line Segments (Rotatable Floors)
        val topOrigin = Offset(hingeX, topFloorY + (floorThickness / 2f))
        val bottomOrigin = Offset(hingeX, bottomFloorY + (floorThickness / 2f))

        // NOTE: Since hingeX is offset into the screen, the open doors extend to the edges (0 and width)
        val topLeftEnd = rotatePoint(Offset(0f, topOrigin.y), topOrigin, topFloorTilt)
        val bottomLeftEnd = rotatePoint(Offset(0f, bottomOrigin.y), bottomOrigin, bottomFloorTilt)
        val topRightEnd = rotatePoint(Offset(width, topOrigin.y), topOrigin, topDoorAngle)
        val bottomRightEnd = rotatePoint(Offset(width, bottomOrigin.y), bottomOrigin, bottomDoorAngle)

        val effectiveRadius = ballRadius + (floorThickness / 2f)

        // Segments are resolved one after another, so each later check sees the position already
        // moved by the earlier ones.
        for (b in balls) {
            if (b.isFree || b.isDragged) {
                resolveLineCollision(b, topLeftEnd, topOrigin, effectiveRadius)
                resolveLineCollision(b, topOrigin, topRightEnd, effectiveRadius)

                resolveLineCollision(b, bottomLeftEnd, bottomOrigin, effectiveRadius)
                resolveLineCollision(b, bottomOrigin, bottomRightEnd, effectiveRadius)
            }
        }
    }

    /**
     * Rotates in screen coordinates with y down, so positive angles turn clockwise on screen;
     * rotating (width, y) by 90° about (hingeX, y) gives (hingeX, y + width - hingeX), which is
     * straight down.
     */
    private fun rotatePoint(p: Offset, pivot: Offset, angleDeg: Float): Offset {
        val rad = Math.toRadians(angleDeg.toDouble()).toFloat()
        val cos = cos(rad)
        val sin = sin(rad)
        val dx = p.x - pivot.x
        val dy = p.y - pivot.y
        return Offset(
            x = pivot.x + (dx * cos - dy * sin),
            y = pivot.y + (dx * sin + dy * cos)
        )
    }

    private fun resolveLineCollision(b: Ball, p1: Offset, p2: Offset, radius: Float) {
        val lx = p2.x - p1.x
        val ly = p2.y - p1.y
        val lengthSq = lx * lx + ly * ly
        // A zero-length segment would divide by zero in the projection, so it is skipped.
        if (lengthSq == 0f) return

        // Clamping t to [0,1] makes the segment ends act as round caps rather than an endless
        // line.
        val t = max(0f, min(1f, ((b.x - p1.x) * lx + (b.y - p1.y) * ly) / lengthSq))
        val closestX = p1.x + t * lx
        val closestY = p1.y + t * ly

        val dx = b.x - closestX
        val dy = b.y - closestY
        val distSq = dx * dx + dy * dy

        // A ball whose center lies exactly on the segment has no normal direction and is left
        // unresolved.
        if (distSq < radius * radius && distSq > 0f) {
            val dist = sqrt(distSq)
            val overlap = radius - dist

            val nx = dx / dist
            val ny = dy / dist

            b.x += nx * overlap
            b.y += ny * overlap

            val dot = b.vx * nx + b.vy * ny
            // Only motion into the segment is reflected. The normal speed becomes -0.4*dot, so dot
            // = -500 leaves the ball moving away at 200.
            if (dot < 0f) {
                if (b.isFree) {
                    triggerAudio(-dot)
                }
                b.vx = b.vx - (1f + floorBounciness) * dot * nx
                b.vy = b.vy - (1f + floorBounciness) * dot * ny
            }
        }
    }

    private fun resolveBallCollision(b1: Ball, b2: Ball) {
        val dx = b2.x - b1.x
        val dy = b2.y - b1.y
        val distSq = dx * dx + dy * dy
        val radiusSum = b1.radius + b2.radius

        if (distSq < radiusSum * radiusSum && distSq > 0f) {
            val dist = sqrt(distSq)
            val overlap = radiusSum - dist
            val nx = dx / dist
            val ny = dy / dist

            // A dragged ball has weight 0, so the free ball takes the whole push-out; if both are
            // dragged, each moves half the overlap.
            val p1 = if (!b1.isDragged) 1f else 0f
            val p2 = if (!b2.isDragged) 1f else 0f
            val pSum = p1 + p2
            val b1Share = if (pSum > 0) p1 / pSum else 0.5f
            val b2Share = if (pSum > 0) p2 / pSum else 0.5f

            b1.x -= nx * overlap * b1Share
            b1.y -= ny * overlap * b1Share
            b2.x += nx * overlap * b2Share
            b2.y += ny * overlap * b2Share

            val dvx = b2.vx - b1.vx
            val dvy = b2.vy - b1.vy
            val dot = dvx * nx + dvy * ny

            if (dot < 0f) {
                // Unlike walls and floors, this sounds even when a dragged ball is involved.
                triggerAudio(-dot)
                // Either way the relative normal speed ends at -0.8*dot (dot = -100 gives 80): two
                // free balls split j, and a lone free ball takes all of it. When both are dragged,
                // no velocity changes.
                val j = -(1f + ballBounciness) * dot / (if (pSum > 0) pSum else 1f)
                if (!b1.isDragged) {
                    b1.vx -= j * nx
                    b1.vy -= j * ny
                }
                if (!b2.isDragged) {
                    b2.vx += j * nx
                    b2.vy += j * ny
                }
            }
        }
    }
}
