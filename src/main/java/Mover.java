/**
 * Moves a point toward a target using a motion mode chosen when a move starts. startTimed sets
 * mode 1, which applyTime interpolates from the time passed in. startSteps sets any other mode,
 * and step advances it once per call. Targets are stored shifted left by 8 and compared with x and
 * y directly, so x and y must be kept in the same 256ths. moving tells whether the last update
 * left the point short of its target, and direction holds an eight-way heading code computed when
 * the move starts.
 */
final class Mover {

    int x;
    int y;

    int baseSpeed;

    int targetX;

    int targetY;

    int lastStep;

    int startX;

    int startY;

    long duration;

    long endTime;

    boolean moving;

    int mode;

    int kind;

    int steps;

    int stepsLeft;

    int direction;

    int pauseLength;

    Mover() {
    }

    Mover(int x, int y) {
        this.x = x;
        this.y = y;
        this.mode = -1;
    }

    final void startTimed(int targetX, int targetY, long duration) {
        this.mode = 1;
        this.startX = this.x;
        this.startY = this.y;
        this.targetX = targetX << 8;
        this.targetY = targetY << 8;
        this.duration = duration;
        this.endTime = GameScreen.elapsedNow() + duration;
        // A non-positive duration jumps straight to the target. applyTime() divides only while
        // time remains, so it never divides by a zero duration.
        if (duration <= 0L) {
            this.x = this.targetX;
            this.y = this.targetY;
        }
        this.moving = true;
        // When duration is non-positive, x and y already equal the target here, so
        // computeDirection sees no offset and the previous direction is kept.
        this.computeDirection();
    }

    final void startSteps(int targetX, int targetY, int mode, int steps) {
        this.mode = mode;
        this.targetX = targetX << 8;
        this.targetY = targetY << 8;
        // steps is only recorded. step reads stepsLeft: mode 2 counts it down, mode 3 doubles it,
        // and modes 0 and 4 use it unchanged as a rate or divisor.
        this.steps = steps;
        this.stepsLeft = steps;
        if (steps == 0) {
            this.x = this.targetX;
            this.y = this.targetY;
        }
        this.moving = true;
        this.computeDirection();
    }

    private void computeDirection() {
        // The signs of the offset pick one of eight codes; dx below zero means the target lies at
        // larger x. When both offsets are zero, direction is left as it was.
        int dx = this.x - this.targetX;
        int dy = this.y - this.targetY;
        if (dx < 0) {
            if (dy < 0) {
                this.direction = 5;
                return;
            } else if (dy > 0) {
                this.direction = 6;
                return;
            } else {
                this.direction = 1;
                return;
            }
        } else if (dx > 0) {
            if (dy < 0) {
                this.direction = 4;
                return;
            } else if (dy > 0) {
                this.direction = 7;
                return;
            } else {
                this.direction = 3;
                return;
            }
        } else if (dy < 0) {
            this.direction = 2;
            return;
        } else if (dy > 0) {
            this.direction = 0;
            return;
        } else {
            return;
        }
    }

    final void step() {
        // Mode 1 belongs to applyTime. The -1 set by the two-argument constructor, like any
        // unlisted mode, makes this a no-op.
        switch (this.mode) {
            case 0:
                // Modes 0 and 2 recompute moving on every call. Modes 3 and 4 stay idle once
                // moving is false, until a new move starts.
                this.moving = false;
                if (this.x != this.targetX || this.y != this.targetY) {
                    this.moving = true;
                    int distX = Math.abs(this.targetX - this.x);
                    int distY = Math.abs(this.targetY - this.y);
                    // Splits stepsLeft between the axes in proportion to the distance on each.
                    // With distX=300 and distY=100, x gets 192/256 and y gets 64/256 of the step.
                    int dx = (distX << 8) / (distX + distY) * this.stepsLeft >> 8;
                    int dy = (distY << 8) / (distX + distY) * this.stepsLeft >> 8;
                    // stepsLeft is never decremented in this mode, so it acts as the per-tick
                    // speed. The min and max calls stop each axis on the target rather than past
                    // it.
                    if (this.targetX - this.x > 0) {
                        this.x = Math.min(this.x + dx, this.targetX);
                    } else {
                        this.x = Math.max(this.x - dx, this.targetX);
                    }
                    if (this.targetY - this.y > 0) {
                        this.y = Math.min(this.y + dy, this.targetY);
                    } else {
                        this.y = Math.max(this.y - dy, this.targetY);
                    }
                    if (this.x == this.targetX && this.y == this.targetY) {
                        this.moving = false;
                    }
                    return;
                } else {
                    return;
                }
            case 1:
            default:
                return;
            case 2:
                this.moving = false;
                if (this.stepsLeft <= 0) {
                    return;
                } else {
                    this.moving = true;
                    // Each tick covers 1/(stepsLeft + 1) of what remains, this tick counted, so the
                    // point lands on the target exactly when the count reaches zero.
                    this.stepsLeft--;
                    if (this.stepsLeft <= 0) {
                        this.x = this.targetX;
                        this.y = this.targetY;
                        return;
                    } else if (this.stepsLeft != 0) {
                        // From x 0 to 1000 with 4 steps, x goes 250, 500, 750, then exactly 1000
                        // on the last tick.
                        this.x += (this.targetX - this.x) / (this.stepsLeft + 1);
                        this.y += (this.targetY - this.y) / (this.stepsLeft + 1);
                        return;
                    } else {
                        return;
                    }
                }
            case 3:
                if (!this.moving) {
                    return;
                }
                this.moving = false;
                if (this.x != this.targetX || this.y != this.targetY) {
                    this.moving = true;
                    if (this.targetX - this.x > 0) {
                        // Each axis moves on its own by at least 15 units, so a diagonal path need
                        // not be straight. stepsLeft doubles after every tick, so a start of 20
                        // moves 20, then 40, then 80.
                        this.x = Math.min(this.x + Math.max(this.stepsLeft, 15), this.targetX);
                    } else {
                        this.x = Math.max(this.x - Math.max(this.stepsLeft, 15), this.targetX);
                    }
                    if (this.targetY - this.y > 0) {
                        this.y = Math.min(this.y + Math.max(this.stepsLeft, 15), this.targetY);
                    } else {
                        this.y = Math.max(this.y - Math.max(this.stepsLeft, 15), this.targetY);
                    }
                    this.stepsLeft = this.stepsLeft + this.stepsLeft;
                    if (this.x == this.targetX && this.y == this.targetY) {
                        this.moving = false;
                    }
                    return;
                } else {
                    return;
                }
            case 4:
                if (!this.moving) {
                    return;
                }
                this.moving = false;
                if (this.x != this.targetX || this.y != this.targetY) {
                    this.moving = true;
                    int distX = Math.abs(this.targetX - this.x);
                    int distY = Math.abs(this.targetY - this.y);
                    // Each axis covers its remaining distance divided by stepsLeft, with a floor
                    // of 15, so steps shrink near the target. With 3000 to go and stepsLeft 4,
                    // moves are 750, 562, then 422.
                    if (this.targetX - this.x > 0) {
                        this.x = Math.min(
                                this.x + Math.max(distX / this.stepsLeft, 15),
                                this.targetX);
                    } else {
                        this.x = Math.max(
                                this.x - Math.max(distX / this.stepsLeft, 15),
                                this.targetX);
                    }
                    if (this.targetY - this.y > 0) {
                        this.y = Math.min(
                                this.y + Math.max(distY / this.stepsLeft, 15),
                                this.targetY);
                    } else {
                        this.y = Math.max(
                                this.y - Math.max(distY / this.stepsLeft, 15),
                                this.targetY);
                    }
                    if (this.x == this.targetX && this.y == this.targetY) {
                        this.moving = false;
                    }
                    return;
                } else {
                    return;
                }
        }
    }

    final void applyTime(long now) {
        if (this.mode == 1) {
            long remaining;
            if ((remaining = this.endTime - now) > 0L) {
                this.moving = true;
                // This works out to 256 - 256*remaining/duration. With duration 1000 and 250
                // remaining it is 192, placing the point three quarters of the way from start to
                // target.
                long fraction = 256L - (remaining << 8 << 8) / (this.duration << 8);
                this.x = this.startX
                        + ((this.targetX - this.startX) * (int) fraction >> 8);
                this.y = this.startY
                        + ((this.targetY - this.startY) * (int) fraction >> 8);
                return;
            } else {
                // Once time is up the point snaps exactly to the target. A non-positive duration
                // lands here at once, since endTime was not after the start time.
                this.moving = false;
                this.x = this.targetX;
                this.y = this.targetY;
                return;
            }
        } else {
            return;
        }
    }

    // Approximates the distance with shifts instead of a square root.
    final int approxDistance(int px, int py) {
        // The result is 246*larger + 102*smaller, roughly the true distance times 256. For offsets
        // 3 and 4 it gives 1290, about 5.04 * 256.
        int dx = Math.abs(px - this.x);
        int dy = Math.abs(py - this.y);
        int small;
        int large;
        if (dx < dy) {
            small = dx;
            large = dy;
        } else {
            small = dy;
            large = dx;
        }
        return (large << 8) + (large << 3) - (large << 4) - (large << 1)
                + (small << 7) - (small << 5) + (small << 3) - (small << 1);
    }
}
