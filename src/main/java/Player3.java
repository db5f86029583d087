/**
 * Moves the player sprite one frame at a time, in one of two modes picked by
 * GameMap.scrollXEnabled. update() first resets the shared static speed3 from the frame time, then
 * calls updateAi, which turns keys, tiles and animation progress into velocityX/velocityY (8.8
 * fixed point) and an integer state. update() then rounds those velocities to whole pixels, moves
 * and collides the sprite, clamps it to map bounds and commits the position. In the scrolling mode
 * the map drifts sideways and states 7 to 11 run a descend, wait and rise cycle. In the other mode
 * states 0 to 4, 6, 12 and 13 cover idle, walking, wall handling, a tile-triggered dash, timed
 * animations and a key-input phase.
 */
public final class Player3 extends Monster {
    /** Current movement speed (8.8 fixed point), derived from the frame time. */
    private static int speed3;

    /** Current horizontal speed (8.8 fixed-point pixels per frame). */
    public int velocityX = 0;
    /** Current vertical speed (8.8 fixed-point pixels per frame). */
    public int velocityY = 0;
    /**
     * Per-frame velocity step in 8.8: 192 (three quarters of a pixel) while on a kind-three tile,
     * 0 elsewhere. It is the acceleration step while walking and the deceleration step while
     * sliding.
     */
    private int frictionX = 0;
    private int frictionY = 0;

    /**
     * Loads the level table first, then reset() applies the starting pose. release() unloads the
     * same (-1, -1) table.
     */
    Player3() {
        GameCanvas.loadLevelTable(-1, -1);
        reset();
    }

    /** Resets the player to its starting pose and direction. */
    public final void reset() {
        setup(-1, -1);
        setAnimation(-1, true, 0);
        direction = 1;
        // State 0 is the resting state that updateAi leaves for state 1 as soon as a key is held.
        state = 0;
    }

    /** Unloads the level data. */
    public final void release() {
        GameCanvas.unloadLevelTable(-1, -1);
    }

    /** Updates the player's movement and position for one frame. */
    public final void update(int _time) {
        // speed3 is rebuilt here every frame, which discards any doubling or diagonal scaling
        // updateAi applied last frame. Example: _time 48 gives (48/24)<<8 = 512, i.e. 2 px per
        // frame.
        speed3 = (_time / 24) << 8;
        setStance(3);
        // updateAi must run before the movement code below, because it sets the velocities and
        // state this frame uses.
        updateAi(_time);

        // On a hazard tile the velocity set by updateAi is cut to a quarter, except while hit or
        // in states 2 and 12.
        if (!playerHit && state != 2 && state != 12) {
            boolean blocked = GameMap.isHazard(x / 8, y / 8),
                    water = GameMap.isHazard(x / 8, y / 8);
            if (blocked || water) {
                // Arithmetic shift: 384 becomes 96 and -384 becomes -96, while small negatives
                // such as -3 become -1 rather than 0.
                velocityX = velocityX >> 2;
                velocityY = velocityY >> 2;
            }
        }
        // Adding 128 (half a pixel in 8.8) before the shift rounds to the nearest pixel. Example:
        // 384 (1.5 px) gives 2, and 614 gives 2.
        int dx = (velocityX + 128) >> 8;
        int dy = (velocityY + 128) >> 8;

        if (GameMap.scrollXEnabled) {
            // Automatic horizontal drift: one pixel per scrollXStep units of frame time, applied
            // whatever the keys say.
            int dt = _time / GameMap.scrollXStep;
            int vStep = _time / 12;
            x += dt;

            x += dx;
            y += dy;

            // The step is undone when it lands within 8 px of the left or right camera edge, so
            // the sprite stays in view while the map drifts.
            if (x <= GameMap.cameraX + 8 || x >= GameMap.cameraX + GameMap.viewWidth - 8)
                x -= dx;
            // The vertical limit lets the sprite rise no closer than 20 px above its y to the
            // camera top, and keeps it above the view bottom.
            if ((y - 20) <= GameMap.cameraY || y >= GameMap.cameraY + GameMap.viewHeight)
                y -= dy;

            // State 10 rises vStep per frame until it reaches baseY, then snaps to baseY and
            // returns control in state 7.
            if (state == 10) {
                if (y > baseY)
                    y -= vStep;
                else {
                    y = baseY;
                    state = 7;
                }
            } else if (state == 8) {
                // State 8 sinks vStep per frame below baseY, where updateAi stored the starting
                // height.
                y += vStep;

                int cx = x / 8, cy = y / 8;
                // h is the depth below the start. Under 12 px it never stops; at 12 to 19 it stops
                // only on tile type 2; at 20 to 27 on any type of 1 or more; at 28 or deeper
                // always. Example: h 22 over tile type 1 stops.
                int h = y - baseY;
                boolean stop = false;

                // Reaching 16 px above the screen bottom stops the descent and undoes this frame's
                // step.
                if (y - GameMap.cameraY >= GameCanvas.screenHeight - 16) {
                    stop = true;
                    y -= vStep;
                } else if (h < 12) {
                } else if (h < 20) {
                    if (GameMap.tileType(cx, cy) == 2)
                        stop = true;
                } else if (h < 28) {
                    if (GameMap.tileType(cx, cy) >= 1)
                        stop = true;
                } else
                    stop = true;

                // A stop plays a one-shot animation in state 9.
                if (stop) {
                    setAnimation(-1, false, 0);
                    state = 9;
                }
            }
            else if (state == 9) {
                // State 9 only waits for that one-shot to finish before rising.
                if (isFinished()) {
                    setAnimation(-1, true, 0);
                    state = 10;
                }
            }
            else if (state == 11 && isFinished()) {
                // State 11 likewise waits for its animation, then returns to state 7.
                setAnimation(-1, true, 0);
                state = 7;
            }
        }

        // Walking (1), wall handling (3) and dash (2) move one axis at a time and undo an axis
        // that canSpriteMove rejects, so the sprite can still slide along a wall.
        if (state == 1 || state == 3 || state == 2) {
            if (dx != 0) {
                x += dx;
                // The dash skips the horizontal collision check, so it can carry the sprite across
                // a tile that would otherwise block it.
                if (state != 2 && !GameCanvas.canSpriteMove(this))
                    x -= dx;
            }

            if (dy != 0) {
                y += dy;
                if (!GameCanvas.canSpriteMove(this))
                    y -= dy;
            }
        }

        // The clamp runs after all movement, so neither drift nor the dash can leave the map
        // bounds.
        if (GameMap.useBounds) {
            if (x < GameMap.boundsMinX)
                x = GameMap.boundsMinX;
            else if (x > GameMap.boundsMaxX)
                x = GameMap.boundsMaxX;

            if (y < GameMap.boundsMinY)
                y = GameMap.boundsMinY;
            else if (y > GameMap.boundsMaxY)
                y = GameMap.boundsMaxY;
        }

        // setPosition takes the final x and y only once, after every adjustment above.
        setPosition(x, y);
        updateTimers(_time);

        // During state 4 or 9 the player's hitbox knocks back overlapping kind-2 monsters not
        // already in state 6.
        if (state == 4 || state == 9) {
            Entity ref = this;

            for (int i = 0; i < GameMap.monsters.length; i++) {
                // The monster array is read as packed: the first null ends the scan.
                if (GameMap.monsters[i] == null)
                    break;
                if (GameMap.monsters[i].kind == 2 && GameMap.monsters[i].state != 6) {
                    Monster o = GameMap.monsters[i];
                    if (o.overlaps((ref.x + ref.hitOffsetX), (ref.y + ref.hitOffsetY), ref.hitWidth, ref.hitHeight)) {
                        // Only monsters with positive speed react.
                        if (o.speed > 0) {
                            // A monster to the right of the player gets direction 3 and one to the
                            // left gets 1, matching the left and right probe offsets used in
                            // updateAi.
                            if (o.x > ref.x) {
                                o.direction = 3;
                                o.setAnimation(27, true, 2);
                            } else {
                                o.direction = 1;
                                o.setAnimation(27, true, 0);
                            }
                            // Clearing stateTime restarts the monster's timing for its new state
                            // 6.
                            o.stateTime = 0;
                            o.state = 6;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets velocities, facing, animation and state from input and tiles. It never moves x or y
     * directly except for the sideways steps in the wall-handling branch.
     */
    private void updateAi(int _time) {
        // During game over nothing responds to input. Once the state-12 animation ends, event 102
        // is raised, and it is raised again on every later frame while state 12 stays finished.
        if (GameMap.gameOver) {
            if (state == 12 && isFinished()) {
                if (direction == 3 || direction == 0)
                    setAnimation(-1, true, 0);
                else
                    setAnimation(-1, true, 0);
                GameMap.handleEvent(102);
            }
            return;
        }

        if (GameMap.scrollXEnabled) {
            GameMap.probeAt(x, y);

            // Velocities are zeroed every frame, so movement in this mode lasts only while a key
            // is held.
            velocityX = 0;
            velocityY = 0;
            if (state == 7) {
                // Division binds before the shift, so this is 60% of the drift speed. Example:
                // _time 48, scrollXStep 12 gives 4<<8 = 1024, *60/100 = 614, about 2 px.
                int vStep = (_time / GameMap.scrollXStep << 8) * 60 / 100;

                if (GameCanvas.getDirectionKey() == 3)
                    velocityX = -vStep;
                else if (GameCanvas.getDirectionKey() == 1)
                    velocityX = vStep;
                else if (GameCanvas.getDirectionKey() == 0)
                    velocityY = -vStep;
                else if (GameCanvas.getDirectionKey() == 2)
                    velocityY = vStep;
                else if (GameCanvas.isActionPressed()) {
                    setAnimation(-1, true, 0);
                    state = 8;
                    // baseY records the starting height that states 8 and 10 measure against.
                    baseY = y;
                }
            }
            return;
        }

        // The probe point sits half the sprite's size ahead in the facing direction: 0 up, 1
        // right, 2 down, 3 left.
        int isx = 0, isy = 0;

        if (direction == 0)
            isy = -(height >> 1);
        else if (direction == 2)
            isy = height >> 1;
        else if (direction == 3)
            isx = -(width >> 1);
        else if (direction == 1)
            isx = width >> 1;

        GameMap.probeAt(x + isx, y + isy);

        boolean inFront;
        // A wall at the probe point forces state 3 whatever the current state is.
        if (inFront = GameMap.isWall(x + isx, y + isy)) {
            state = 3;
        }

        // State 3 ends, back to idle, as soon as the probe no longer hits a wall.
        if (state == 3) {
            if (!inFront) {
                if (direction == 3)
                    setAnimation(-1, true);
                else if (direction == 0)
                    setAnimation(-1, true);
                else if (direction == 2)
                    setAnimation(-1, true);
                else if (direction == 1)
                    setAnimation(-1, true);
                state = 0;
            } else {
                // Blocked ahead: move up on the up key, otherwise move down with optional sideways steps
                speed3 = (_time / 12) << 8;
                // Holding up against the wall walks up at half the normal speed. The early return
                // skips all later processing this frame. Example: _time 48 gives (2>>1)<<8 = 256,
                // 1 px per frame.
                if (GameCanvas.getDirectionKey() == 0) {
                    if (state != 1) {
                        direction = 0;
                        if (animation != -1)
                            setAnimation(-1, true);
                        state = 1;
                    }
                    speed3 = ((_time / 24) >> 1) << 8;
                    velocityX = 0;
                    velocityY = -speed3;
                    return;
                }

                // Any other input faces the sprite down and moves it down.
                direction = 2;
                if (animation != -1)
                    setAnimation(-1, true);

                velocityX = 0;
                // Checks speed3 pixels below the probe: when clear, the normal speed is used; when
                // walled, the doubled speed3 is used.
                if (!GameMap.isWall(x + isx, y + isy + (speed3 >> 8)))
                    velocityY = (_time / 24) << 8;
                else
                    velocityY = speed3;

                // move is half of speed3's whole pixels. Example: _time 24 gives speed3 512, so
                // move is 1.
                int move = (speed3 >> 9);
                if (GameCanvas.getDirectionKey() == 3) {
                    // Trial step: if the shifted box is not edge-blocked, x is restored so
                    // isAtEdge sees the old position, the map may scroll by the same amount, and
                    // then the step is reapplied. If it is blocked, the step is undone.
                    x -= move;
                    if (!GameCanvas.isEdgeBlocked(3, -(width >> 1) + x, -(height >> 1) + y, width, height)) {
                        x += move;
                        if (GameCanvas.isAtEdge(this))
                            GameMap.scrollBy(-move, 0);
                        x -= move;
                    } else
                        x += move;
                } else if (GameCanvas.getDirectionKey() == 1) {
                    // Mirror of the left-key case for moving right.
                    x += move;
                    if (!GameCanvas.isEdgeBlocked(1, -(width >> 1) + x, -(height >> 1) + y, width, height)) {
                        x -= move;
                        if (GameCanvas.isAtEdge(this))
                            GameMap.scrollBy(move, 0);
                        x += move;
                    } else
                        x -= move;
                }
            }
        }

        int ground = GameMap.tileAt(x, y);
        // The selector is hidden each frame unless a condition below shows it again.
        GameCanvas.selectorShown = false;
        if (ground > 0) {
            if (GameCanvas.isActionPressed()) {
                // Tile 2 works only when facing right and tile 3 only when facing left. Pressing
                // action then starts the one-shot dash state 2.
                if (ground == 2 && direction == 1) {
                    setAnimation(-1, false);
                    direction = 1;
                    state = 2;
                }
                else if (ground == 3 && direction == 3) {
                    setAnimation(-1, false);
                    direction = 3;
                    state = 2;
                }
            } else if ((ground == 2 && direction == 1) || (ground == 3 && direction == 3)) {
                // Facing a usable tile without pressing action shows the selector and restarts the
                // cursor animation.
                GameCanvas.selectorShown = true;
                if (GameMap.cursorMonster.animation != -1)
                    GameMap.cursorMonster.setAnimation(-1, true, 0);
            }
        }

        boolean water;
        // Tile coordinates are pixels divided by 8.
        if (water = GameMap.isTileKindThree(x / 8, y / 8)) {
            frictionX = 192;
            frictionY = 192;
        } else {
            frictionX = 0;
            frictionY = 0;
        }

        // Same hazard test as in update(), here advancing GameMap's turn.
        if (!playerHit && state != 2 && state != 12) {
            boolean blocked = GameMap.isHazard(x / 8, y / 8),
                    hazard = GameMap.isHazard(x / 8, y / 8);
            if (blocked || hazard)
                GameMap.updateTurn();
        }

        // The dash runs at twice the normal speed in the facing direction until its animation
        // ends, then stops in state 0.
        if (state == 2) {
            if (isFinished()) {
                if (direction == 1)
                    setAnimation(-1, true);
                else if (direction == 3)
                    setAnimation(-1, true);
                velocityX = 0;
                velocityY = 0;
                state = 0;
                GameCanvas.clearKeys();
                GameCanvas.clearKeys();
                GameCanvas.clearKeys();
                GameCanvas.clearKeys();
                GameCanvas.clearKeys();
            } else {
                // Example: _time 24 gives (24/24... (24/12)<<8 = 512, 2 px per frame.
                speed3 = (_time / 12) << 8;
                if (direction == 1)
                    velocityX = speed3;
                else
                    velocityX = -speed3;

                velocityY = 0;
            }
        }

        // Slide to a stop in water, stop at once elsewhere, when no key is held
        if (state != 0 && state != 4 && state != 12 && state != 2 && state != 3 && state != 6
                && state != 13 && !GameCanvas.hasAnyKey()) {
            // On water, each frame snaps to zero any component smaller than the friction, then
            // moves the rest toward zero by the friction. Example: 500, 308, 116, then 0. The
            // state becomes 0 only once both components are zero.
            if (water) {
                if (Math.abs(velocityX) < frictionX)
                    velocityX = 0;
                if (Math.abs(velocityY) < frictionY)
                    velocityY = 0;

                if (velocityX > 0)
                    velocityX -= frictionX;
                else {
                    if (velocityX < 0)
                        velocityX += frictionX;
                }

                if (velocityY > 0)
                    velocityY -= frictionY;
                else if (velocityY < 0)
                    velocityY += frictionY;

                if (velocityX == 0 && velocityY == 0)
                    state = 0;
            } else {
                // Off water, releasing all keys stops the sprite at once.
                state = 0;
                velocityX = 0;
                velocityY = 0;
            }

            if (direction == 3)
                setAnimation(-1, true);
            else if (direction == 0)
                setAnimation(-1, true);
            else if (direction == 2)
                setAnimation(-1, true);
            else if (direction == 1)
                setAnimation(-1, true);
        }

        // From idle, a held key starts walking; otherwise action starts the one-shot state 4 with
        // no motion.
        if (state == 0) {
            if (GameCanvas.hasAnyKey())
                state = 1;
            else if (GameCanvas.isActionPressed()) {
                if (direction == 3)
                    setAnimation(-1, false);
                else if (direction == 0)
                    setAnimation(-1, false);
                else if (direction == 2)
                    setAnimation(-1, false);
                else if (direction == 1)
                    setAnimation(-1, false);
                state = 4;
                velocityX = 0;
                velocityY = 0;
            }
        }
        // Walking maps direction codes to velocity. Codes 0 to 3 are up, right, down and left; 4
        // to 7 are up-left, up-right, down-left and down-right.
        if (state == 1) {
            if (GameCanvas.getDirectionKey() == 3) {
                direction = 3;
                if (water) {
                    // On water the speed builds by frictionX per frame, clamped at -speed3.
                    // Example: speed3 512 gives -192, -384, then -512.
                    if (speed3 + velocityX > frictionX)
                        velocityX -= frictionX;
                    else
                        velocityX = -speed3;

                    // The off-axis component decays by the friction and snaps to zero once it is
                    // within one step.
                    if (velocityY != 0) {
                        if (velocityY > 0)
                            velocityY -= frictionY;
                        else if (velocityY < 0)
                            velocityY += frictionY;
                        if (Math.abs(velocityY) <= frictionY)
                            velocityY = 0;
                    }
                } else {
                    // Off water the velocity is set outright and the other axis is zeroed.
                    velocityX = -speed3;
                    velocityY = 0;
                }
                if (animation != -1)
                    setAnimation(-1, true);
            } else if (GameCanvas.getDirectionKey() == 1) {
                direction = 1;
                if (water) {
                    if (speed3 - velocityX > frictionX)
                        velocityX += frictionX;
                    else
                        velocityX = speed3;

                    if (velocityY != 0) {
                        if (velocityY > 0)
                            velocityY -= frictionY;
                        else if (velocityY < 0)
                            velocityY += frictionY;
                        if (Math.abs(velocityY) <= frictionY)
                            velocityY = 0;
                    }
                } else {
                    velocityX = speed3;
                    velocityY = 0;
                }
                if (animation != -1)
                    setAnimation(-1, true);
            } else if (GameCanvas.getDirectionKey() == 0) {
                direction = 0;
                if (water) {
                    if (speed3 + velocityY > frictionY)
                        velocityY -= frictionY;
                    else
                        velocityY = -speed3;

                    if (velocityX != 0) {
                        if (velocityX > 0)
                            velocityX -= frictionX;
                        else if (velocityX < 0)
                            velocityX += frictionX;
                        if (Math.abs(velocityX) <= frictionX)
                            velocityX = 0;
                    }
                } else {
                    velocityX = 0;
                    velocityY = -speed3;
                }
                if (animation != -1)
                    setAnimation(-1, true);
            } else if (GameCanvas.getDirectionKey() == 2) {
                direction = 2;
                if (water) {
                    if (speed3 - velocityY > frictionY)
                        velocityY += frictionY;
                    else
                        velocityY = speed3;

                    if (velocityX != 0) {
                        if (velocityX > 0)
                            velocityX -= frictionX;
                        else if (velocityX < 0)
                            velocityX += frictionX;

                        if (Math.abs(velocityX) <= frictionX)
                            velocityX = 0;
                    }
                } else {
                    velocityX = 0;
                    velocityY = speed3;
                }
                if (animation != -1)
                    setAnimation(-1, true);
            } else if (GameCanvas.getDirectionKey() == 4) {
                // Scaling by 100/141, about 1/sqrt(2), keeps diagonal speed near straight speed.
                // Example: 512 becomes 363. This rescale does not compound, because update()
                // rebuilds speed3 every frame.
                speed3 = speed3 * 100 / 141;
                if (water) {
                    if (speed3 + velocityX > frictionX)
                        velocityX -= frictionX;
                    else
                        velocityX = -speed3;
                    if (speed3 + velocityY > frictionY)
                        velocityY -= frictionY;
                    else
                        velocityY = -speed3;
                } else {
                    velocityX = -speed3;
                    velocityY = -speed3;
                }
                // The facing changes only when it lies on neither axis of the diagonal. Example:
                // facing down turns left and facing right turns up, while facing up or left is
                // kept.
                if (direction == 2 || animation == -1)
                    direction = 3;
                else if (direction == 1 || animation == -1)
                    direction = 0;
                if (direction == 3 && animation != -1)
                    setAnimation(-1, true);
                else if (direction == 0 && animation != -1)
                    setAnimation(-1, true);
            } else if (GameCanvas.getDirectionKey() == 5) {
                speed3 = speed3 * 100 / 141; // diagonal movement
                if (water) {
                    if (speed3 - velocityX > frictionX)
                        velocityX += frictionX;
                    else
                        velocityX = speed3;
                    if (speed3 + velocityY > frictionY)
                        velocityY -= frictionY;
                    else
                        velocityY = -speed3;
                } else {
                    velocityX = speed3;
                    velocityY = -speed3;
                }
                if (direction == 2 || animation == -1)
                    direction = 1;
                else if (direction == 3 || animation == -1)
                    direction = 0;
                if (direction == 1 && animation != -1)
                    setAnimation(-1, true);
                else if (direction == 0 && animation != -1)
                    setAnimation(-1, true);
            } else if (GameCanvas.getDirectionKey() == 6) {
                speed3 = speed3 * 100 / 141;
                if (water) {
                    if (speed3 + velocityX > frictionX)
                        velocityX -= frictionX;
                    else
                        velocityX = -speed3;
                    if (speed3 - velocityY > frictionY)
                        velocityY += frictionY;
                    else
                        velocityY = speed3;
                } else {
                    velocityX = -speed3;
                    velocityY = speed3;
                }
                if (direction == 0 || animation == -1)
                    direction = 3;
                else if (direction == 1 || animation == -1)
                    direction = 2;
                if (direction == 3 && animation != -1)
                    setAnimation(-1, true, 0);
                else if (direction == 2 && animation != -1)
                    setAnimation(-1, true, 0);
            } else if (GameCanvas.getDirectionKey() == 7) {
                speed3 = speed3 * 100 / 141; // diagonal movement
                if (water) {
                    if (speed3 - velocityX > frictionX)
                        velocityX += frictionX;
                    else
                        velocityX = speed3;

                    if (speed3 - velocityY > frictionY)
                        velocityY += frictionY;
                    else
                        velocityY = speed3;
                } else {
                    velocityX = speed3;
                    velocityY = speed3;
                }
                if (direction == 0 || animation == -1)
                    direction = 1;
                else if (direction == 3 || animation == -1)
                    direction = 2;
                if (direction == 1 && animation != -1)
                    setAnimation(-1, true, 0);
                else if (direction == 2 && animation != -1)
                    setAnimation(-1, true, 0);
            } else if (GameCanvas.isActionPressed()) {
                if (direction == 3)
                    setAnimation(-1, false, 0);
                else if (direction == 0)
                    setAnimation(-1, false, 0);
                else if (direction == 2)
                    setAnimation(-1, false, 0);
                else if (direction == 1)
                    setAnimation(-1, false, 0);
                state = 4;
                velocityX = 0;
                velocityY = 0;
            }
        } else if ((state == 6 || state == 4) && isFinished()) {
            // States 4 and 6 return to idle once their one-shot animation finishes.
            state = 0;
            if (direction == 3)
                setAnimation(-1, true);
            else if (direction == 0)
                setAnimation(-1, true);
            else if (direction == 2)
                setAnimation(-1, true);
            else if (direction == 1)
                setAnimation(-1, true);
        }

        // State 13 polls keys through GameMap with the selector shown until GameCanvas counts at
        // least five inputs.
        if (state == 13) {
            GameMap.checkKeys();

            GameCanvas.selectorShown = true;
            if (GameCanvas.inputCount >= 5) {
                active = true;
                // On completion the sprite is activated with an invulnerability timer of 16 and
                // returns to idle.
                invulnTimer = 16;
                if (direction == 3)
                    setAnimation(-1, true, 0);
                else if (direction == 0)
                    setAnimation(-1, true, 0);
                else if (direction == 2)
                    setAnimation(-1, true, 0);
                else if (direction == 1)
                    setAnimation(-1, true, 0);
                state = 0;
                GameCanvas.selectorShown = false;
            }
        }
    }
}
