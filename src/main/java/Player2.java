/**
 * Player-controlled sprite that turns direction and action input into movement, animation and
 * attack effects on each tick. update() first lets updateAi choose a state code, a facing and 8.8
 * fixed-point velocities. It then applies those velocities pixel by pixel with collision, camera
 * and bounds checks before committing the position. updateAi runs one of two schemes: a
 * free-roaming state machine (idle, walk, dash, wall hold, ice slide, attack and others) when
 * GameMap.scrollYEnabled is off, and a reduced one for the auto-scrolling map when it is on. Much
 * of the state is shared through GameMap and GameCanvas statics, including the single
 * GameMap.shadow sprite that the constructor creates and that attacks spawn.
 */
public final class Player2 extends Monster {

    /**
     * Per-tick movement limit in 8.8 fixed point. It is recomputed from dtNorm at the start of
     * every update, then overridden inside updateAi for wall hold, dash and diagonal walking.
     * Because it is static, one value is shared by all instances.
     */
    private static int speed;

    /**
     * Velocity in 8.8 fixed point, where 256 is one pixel per tick. updateAi sets it and update
     * turns it into movement; the field is public, so it is visible outside this class.
     */
    public int velocityX = 0;
    public int velocityY = 0;

    /**
     * Per-tick step used for both accelerating and braking. It is 192 on tiles that GameMap
     * reports as kind three, or kind five unless the player is hit, and 0 everywhere else. It is
     * recomputed on each free-roaming updateAi tick.
     */
    private int frictionX = 0;
    private int frictionY = 0;

    /**
     * Loads level table 11 just before reset() calls setup(11, 0), and table 4 just before the
     * shared shadow is set up with setup(4, 0). The shadow is left looping animation 0 but
     * inactive.
     */
    Player2() {
        GameCanvas.loadLevelTable(11, 0);
        reset();
        GameCanvas.loadLevelTable(4, 0);
        GameMap.shadow = new Monster(4);
        GameMap.shadow.setup(4, 0);
        GameMap.shadow.setAnimation(0, true, 0);
        // The shadow starts inactive; the idle and attack blocks in updateAi spawn it only while
        // it is inactive.
        GameMap.shadow.active = false;
    }

    /**
     * Restores the default look: setup from table 11, looping animation 1 in variant 0, and facing
     * right (direction 1).
     */
    public final void reset() {
        setup(11, 0);
        setAnimation(1, true, 0);
        direction = 1;
    }

    /**
     * Unloads table 11, which the constructor loaded for this sprite.
     */
    public final void release() {
        GameCanvas.unloadLevelTable(11, 0);
    }

    /**
     * One tick scaled by dtNorm, in this order: AI decision, hazard damping, rounding to pixels,
     * movement with collision, bounds clamp, then setPosition and timers. Any exception is printed
     * and ends the tick early, so setPosition and updateTimers are skipped for that tick.
     */
    public final void update(int dtNorm) {
        try {

        // Base walk speed. For dtNorm 48, 48 / 24 = 2, which shifts to 512, so two pixels per
        // tick. Integer division makes any dtNorm below 24 give 0.
        speed = (dtNorm / 24) << 8;

        setStance(3);
        updateAi(dtNorm);

        // Hazard tiles quarter whatever velocity updateAi chose, using tile coordinates of pixel /
        // 8. The shift is arithmetic: 512 becomes 128 and -300 becomes -75, while -1 stays -1,
        // which still rounds to 0 pixels below.
        if (!playerHit && state != 9 && GameMap.isHazard(x / 8, y / 8)) {
            velocityX = velocityX >> 2;
            velocityY = velocityY >> 2;
        }

        // velocities are 8.8 fixed point; round to whole pixels
        int vx = velocityX + 128 >> 8;
        // Addition binds tighter than the shift. So 383 gives 511 >> 8 = 1 and 384 gives 2.
        // Negative values round the same way: -128 gives 0 and -129 gives -1.
        int vy = velocityY + 128 >> 8;

        // Auto-scroll mode. First the sprite is pushed right by dtNorm / scrollYStep pixels. If
        // that push collides it is undone and GameMap.scrollYBlocked is set. A scrollYStep of 0
        // would throw ArithmeticException, which the catch below prints.
        if (GameMap.scrollYEnabled) {
            int speedMod = dtNorm / GameMap.scrollYStep;
            x += speedMod;
            GameMap.scrollYBlocked = false;
            if (!GameCanvas.canSpriteMove(this)) {
                x -= speedMod;
                GameMap.scrollYBlocked = true;
            }

            // Both axes then move together. Each axis whose new value lands on or past a camera
            // edge (cameraX to cameraX + viewWidth, cameraY to cameraY + viewHeight) has its move
            // undone on its own.
            x += vx;
            y += vy;

            if (x <= GameMap.cameraX || x >= GameMap.cameraX + GameMap.viewWidth) {
                x -= vx;
            }

            if (y <= GameMap.cameraY || y >= GameMap.cameraY + GameMap.viewHeight) {
                y -= vy;
            }

            // A collision after the combined move undoes both nonzero components at once. This
            // differs from the per-axis block below, where one axis can be kept while the other is
            // blocked.
            if (!GameCanvas.canSpriteMove(this)) {
                if (vy != 0) {
                    y -= vy;
                }

                if (vx != 0) {
                    x -= vx;
                }
            }
        }

        // Walking, wall hold, dash and ice slide move one axis at a time. Each axis is tested
        // against sprite collision and against a nonzero tile at the new position. Example: with
        // vx 2 and vy 1 beside a wall on the right, x is reverted but y + 1 is kept, so the sprite
        // slides along the wall.
        if (state == 1 || state == 3 || state == 2 || state == 5) {
            if (vx != 0) {
                x += vx;
                if (!GameCanvas.canSpriteMove(this) || GameMap.tileAt(x, y) != 0) {
                    x -= vx;
                }
            }

            if (vy != 0) {
                y += vy;
                if (!GameCanvas.canSpriteMove(this) || GameMap.tileAt(x, y) != 0) {
                    y -= vy;
                }
            }
        }

        // Optional hard clamp. It runs after all movement, so the bounds win over whatever the
        // collision steps left.
        if (GameMap.useBounds) {
            if (x < GameMap.boundsMinX) {
                x = GameMap.boundsMinX;
            } else if (x > GameMap.boundsMaxX) {
                x = GameMap.boundsMaxX;
            }

            if (y < GameMap.boundsMinY) {
                y = GameMap.boundsMinY;
            } else if (y > GameMap.boundsMaxY) {
                y = GameMap.boundsMaxY;
            }
        }

        setPosition(x, y);

        updateTimers(dtNorm);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses state, facing, animation and velocity for this tick. It writes velocityX/velocityY,
     * and changes x directly only while holding a wall. Facing codes follow the velocity signs
     * used below: 0 up, 1 right, 2 down, 3 left. Direction keys 4 to 7 are up-left, up-right,
     * down-left and down-right. Variant 2 picks the left-facing version of animations shared by
     * left and right. Early returns skip the later blocks, so block order decides which
     * transitions take effect within one tick.
     */
    private void updateAi(int dtNorm) {
        // Once the game is over, only the state 9 ending is driven. After its animation finishes,
        // animation 21 starts (variant 2 when facing left or up) and event 102 is raised. Every
        // other state returns with the velocities left as they were.
        if (GameMap.gameOver) {
            if (state == 9 && isFinished()) {
                if (direction != 3 && direction != 0) {
                    setAnimation(21, true, 0);
                } else {
                    setAnimation(21, true, 2);
                }

                GameMap.handleEvent(102);
            }

            return;
        }

        int xoff = 0;
        int yoff = 0;

        // Free-roaming mode. The probe point is the middle of the sprite's leading edge. For
        // example, a 16-pixel-high sprite facing up probes 8 pixels above its position.
        if (!GameMap.scrollYEnabled) {
            if (direction == 0) {
                yoff = -(height >> 1);
            } else if (direction == 2) {
                yoff = height >> 1;
            } else if (direction == 3) {
                xoff = -(width >> 1);
            } else if (direction == 1) {
                xoff = width >> 1;
            }

            GameMap.probeAt(x + xoff, y + yoff);

            boolean hold = false;
            // A wall at the probe point forces wall hold (state 3) for this tick, whatever the
            // previous state was.
            if (GameMap.isWall(x + xoff, y + yoff)) {
                state = 3;
                hold = true;
            }

            if (state == 3) {
                if (hold) {
                    // Wall hold uses double the base speed: dtNorm 48 gives 4 << 8 = 1024.
                    speed = (dtNorm / 12) << 8;
                    // Pressing up leaves the hold. The sprite faces up, switches to walking (state
                    // 1) and climbs at half the base speed. For dtNorm 48 that is (2 >> 1) << 8 =
                    // 256, one pixel per tick; dtNorm below 48 gives 0.
                    if (GameCanvas.getDirectionKey() == 0) {
                        if (state != 1) {
                            direction = 0;
                            if (animation != 3) {
                                setAnimation(3, true, 0);
                            }

                            state = 1;
                        }

                        speed = (dtNorm / 24 >> 1) << 8;
                        velocityX = 0;
                        velocityY = -speed;
                        return;
                    }

                    // Any other input while holding makes the sprite face down with animation 16.
                    // Its vertical speed is the base speed when the spot speed >> 8 pixels below
                    // the probe is free, and the doubled hold speed when that spot is a wall.
                    direction = 2;
                    if (animation != 16) {
                        setAnimation(16, true, 0);
                    }

                    velocityX = 0;
                    if (!GameMap.isWall(x + xoff, y + yoff + (speed >> 8))) {
                        velocityY = (dtNorm / 24) << 8;
                    } else {
                        velocityY = speed;
                    }

                    // The sideways step is the hold speed in half pixels: 1024 >> 9 = 2 for dtNorm
                    // 48.
                    int stepX = speed >> 9;
                    if (GameCanvas.getDirectionKey() == 3) {
                        // x is moved once to test isEdgeBlocked on the shifted box. It is put back
                        // so isAtEdge and GameMap.scrollBy see the old position, then moved again.
                        // The net result is a step of stepX when not blocked and no change when
                        // blocked.
                        x -= stepX;
                        if (!GameCanvas.isEdgeBlocked(3, x - (width >> 1), y - (height >> 1), width, height)) {
                            x += stepX;
                            if (GameCanvas.isAtEdge(this)) {
                                GameMap.scrollBy(-stepX, 0);
                            }

                            x -= stepX;
                        } else {
                            x += stepX;
                        }
                    } else if (GameCanvas.getDirectionKey() == 1) {
                        x += stepX;
                        if (!GameCanvas.isEdgeBlocked(1, x - (width >> 1), y - (height >> 1), width, height)) {
                            x -= stepX;
                            if (GameCanvas.isAtEdge(this)) {
                                GameMap.scrollBy(stepX, 0);
                            }

                            x += stepX;
                        } else {
                            x -= stepX;
                        }
                    }

                    // Returning here skips cooldowns, friction and every other state block for
                    // this tick.
                    return;
                }

                // The hold ends because no wall is at the probe any more. The sprite goes back to
                // idle with the idle animation for its facing and no velocity.
                if (direction == 3) {
                    setAnimation(1, true, 2);
                } else if (direction == 0) {
                    setAnimation(0, true, 0);
                } else if (direction == 2) {
                    setAnimation(2, true, 0);
                } else if (direction == 1) {
                    setAnimation(1, true, 0);
                }

                state = 0;
                velocityX = 0;
                velocityY = 0;
            }

            // Every cooldown grows by dtNorm on each free-roaming tick that gets this far. That
            // includes walking ticks, but not wall-hold ticks, which returned above.
            for (int i = 0; i < GameCanvas.cooldowns.length; ++i) {
                GameCanvas.cooldowns[i] += dtNorm;
            }

            frictionX = 0;
            frictionY = 0;
            boolean onGround;
            // The assignment inside the condition keeps the kind-three result in onGround. The
            // acceleration code below uses it to choose between ramping and instant speed.
            if (onGround = GameMap.isTileKindThree(x / 8, y / 8)) {
                frictionX = 192;
                frictionY = 192;
            }

            // Ice is ignored while the player is hit. Both surfaces set the same 192 friction.
            boolean isIceAt = GameMap.isTileKindFive(x / 8, y / 8);
            if (playerHit) {
                isIceAt = false;
            }

            if (isIceAt) {
                frictionX = 192;
                frictionY = 192;
            }

            // State 6 skips all input and friction handling; it ends only through its own block
            // near the end.
            if (state != 6) {
                if (isIceAt) {
                    // Coasting on ice with no key held. Components below 192 snap to zero and
                    // larger ones lose 192. So 500 becomes 308, then 116, then 0. Because the snap
                    // limit equals the step, the sign never flips.
                    if (state != 8 && !GameCanvas.hasAnyKey()) {
                        if (Math.abs(velocityX) < 192) {
                            velocityX = 0;
                        }

                        if (Math.abs(velocityY) < 192) {
                            velocityY = 0;
                        }

                        if (velocityX > 0) {
                            velocityX -= frictionX;
                        } else if (velocityX < 0) {
                            velocityX += frictionX;
                        }

                        if (velocityY > 0) {
                            velocityY -= frictionY;
                        } else if (velocityY < 0) {
                            velocityY += frictionY;
                        }

                        // Fully stopped on ice becomes state 8. Still sliding becomes state 5,
                        // with the slide animation for the facing: 18 for left and right, 17 for
                        // up, 19 for down.
                        if (velocityX == 0 && velocityY == 0) {
                            state = 8;
                        } else {
                            state = 5;
                            if (direction == 3 && (animation != 18 || animation == 18 && animationVariant != 2)) {
                                setAnimation(18, true, 2);
                            } else if (direction == 1 && (animation != 18 || animation == 18 && animationVariant != 0)) {
                                setAnimation(18, true, 0);
                            } else if (direction == 0 && animation != 17) {
                                setAnimation(17, true, 0);
                            } else if (direction == 2 && animation != 19) {
                                setAnimation(19, true, 0);
                            }
                        }
                    } else {
                        // State 8, or any held key on ice, leads to state 5, and the state 5 block
                        // below then accelerates toward the held direction.
                        state = 5;
                    }
                } else if (state != 0 && state != 4 && state != 7 && state != 3 && state != 10 && !GameCanvas.hasAnyKey()) {
                    if (onGround) {
                        if (Math.abs(velocityX) < 192) {
                            velocityX = 0;
                        }

                        if (Math.abs(velocityY) < 192) {
                            velocityY = 0;
                        }

                        if (velocityX > 0) {
                            velocityX -= frictionX;
                        } else if (velocityX < 0) {
                            velocityX += frictionX;
                        }

                        if (velocityY > 0) {
                            velocityY -= frictionY;
                        } else if (velocityY < 0) {
                            velocityY += frictionY;
                        }

                        if (velocityX == 0 && velocityY == 0) {
                            state = 0;
                        }
                    } else {
                        state = 0;
                        velocityX = 0;
                        velocityY = 0;
                    }

                    // The idle animation for the facing is set on every braking tick, even while
                    // the sprite is still coasting.
                    if (direction == 3) {
                        setAnimation(1, true, 2);
                    } else if (direction == 0) {
                        setAnimation(0, true, 0);
                    } else if (direction == 2) {
                        setAnimation(2, true, 0);
                    } else if (direction == 1) {
                        setAnimation(1, true, 0);
                    }
                } else if (state != 2 && state != 10 && GameCanvas.isDoubleTap(GameCanvas.getDirectionPressed() == 3, GameCanvas.getDirectionPressed() == 1, GameCanvas.getDirectionPressed() == 0, GameCanvas.getDirectionPressed() == 2)) {
                    state = 2;
                    if (GameCanvas.getDirectionPressed() == 3) {
                        direction = 3;
                    } else if (GameCanvas.getDirectionPressed() == 1) {
                        direction = 1;
                        setAnimation(7, true, 0);
                    } else if (GameCanvas.getDirectionPressed() == 0) {
                        direction = 0;
                        setAnimation(6, true, 0);
                    } else if (GameCanvas.getDirectionPressed() == 2) {
                        direction = 2;
                        setAnimation(8, true, 0);
                    }
                } else if (state == 5) {
                    state = 0;
                }
            }

            // While the player stands on a hazard tile, GameMap.updateTurn runs each tick, under
            // the same conditions that make update() quarter the velocity.
            if (!playerHit && state != 9 && GameMap.isHazard(x / 8, y / 8)) {
                GameMap.updateTurn();
            }

            // Dash. A diagonal key ends it into walking. Otherwise the speed becomes dtNorm / 18
            // per tick, faster than the walking base: dtNorm 54 gives 3 << 8 = 768.
            if (state == 2) {
                if (GameCanvas.getDirectionKey() == 4 || GameCanvas.getDirectionKey() == 5 || GameCanvas.getDirectionKey() == 6 || GameCanvas.getDirectionKey() == 7) {
                    state = 1;
                } else {
                    speed = (dtNorm / 18) << 8;
                    if (GameCanvas.getDirectionKey() == 3) {
                        // A key that differs from the dash facing ends the dash, but this tick
                        // still moves that way at dash speed.
                        if (direction != 3) {
                            state = 1;
                        }

                        if (animation != 7 || animation == 7 && animationVariant != 2) {
                            setAnimation(7, true, 2);
                        }

                        if (onGround) {
                            // On kind-three tiles the component ramps by friction toward -speed.
                            // With speed 768 and friction 192, velocityX goes 0, -192, -384, -576,
                            // then -768: at -576, speed + velocityX = 192 is no longer above 192,
                            // so the value clamps. Other tiles set full speed at once and zero the
                            // other axis.
                            if (speed + velocityX > frictionX) {
                                velocityX -= frictionX;
                            } else {
                                velocityX = -speed;
                            }

                            if (velocityY != 0) {
                                if (velocityY > 0) {
                                    velocityY -= frictionY;
                                } else if (velocityY < 0) {
                                    velocityY += frictionY;
                                }

                                // The perpendicular component decays by friction and snaps to 0
                                // once it is within one friction step.
                                if (Math.abs(velocityY) <= frictionY) {
                                    velocityY = 0;
                                }
                            }
                        } else {
                            velocityX = -speed;
                            velocityY = 0;
                        }
                    } else if (GameCanvas.getDirectionKey() == 1) {
                        if (direction != 1) {
                            state = 1;
                        }

                        if (animation != 7 || animation == 7 && animationVariant != 0) {
                            setAnimation(7, true, 0);
                        }

                        // Same ramp mirrored, with velocityX rising toward +speed while speed -
                        // velocityX stays above friction.
                        if (onGround) {
                            if (speed - velocityX > frictionX) {
                                velocityX += frictionX;
                            } else {
                                velocityX = speed;
                            }

                            if (velocityY != 0) {
                                if (velocityY > 0) {
                                    velocityY -= frictionY;
                                } else if (velocityY < 0) {
                                    velocityY += frictionY;
                                }

                                if (Math.abs(velocityY) <= frictionY) {
                                    velocityY = 0;
                                }
                            }
                        } else {
                            velocityX = speed;
                            velocityY = 0;
                        }
                    } else if (GameCanvas.getDirectionKey() == 0) {
                        if (direction != 0) {
                            state = 1;
                        }

                        if (animation != 6) {
                            setAnimation(6, true, 0);
                        }

                        if (onGround) {
                            if (speed + velocityY > frictionY) {
                                velocityY -= frictionY;
                            } else {
                                velocityY = -speed;
                            }

                            if (velocityX != 0) {
                                if (velocityX > 0) {
                                    velocityX -= frictionX;
                                } else if (velocityX < 0) {
                                    velocityX += frictionX;
                                }

                                if (Math.abs(velocityX) <= frictionX) {
                                    velocityX = 0;
                                }
                            }
                        } else {
                            velocityX = 0;
                            velocityY = -speed;
                        }
                    } else if (GameCanvas.getDirectionKey() == 2) {
                        if (direction != 2) {
                            state = 1;
                        }

                        if (animation != 8) {
                            setAnimation(8, true, 0);
                        }

                        if (onGround) {
                            if (speed - velocityY > frictionY) {
                                velocityY += frictionY;
                            } else {
                                velocityY = speed;
                            }

                            if (velocityX != 0) {
                                if (velocityX > 0) {
                                    velocityX -= frictionX;
                                } else if (velocityX < 0) {
                                    velocityX += frictionX;
                                }

                                if (Math.abs(velocityX) <= frictionX) {
                                    velocityX = 0;
                                }
                            }
                        } else {
                            velocityX = 0;
                            velocityY = speed;
                        }
                    }
                }
            }

            // Stopped on ice: velocity is held at 0 and the ice idle animation for the facing is
            // kept.
            if (state == 8) {
                velocityX = 0;
                velocityY = 0;
                if (direction == 3 && (animation != 18 || animation == 18 && animationVariant != 2)) {
                    setAnimation(18, true, 2);
                } else if (direction == 1 && (animation != 18 || animation == 18 && animationVariant == 2)) {
                    setAnimation(18, true, 0);
                } else if (direction == 0 && animation != 17) {
                    setAnimation(17, true, 0);
                } else if (direction == 2 && animation != 19) {
                    setAnimation(19, true, 0);
                }
            }

            // Sliding on ice. The held key ramps that axis by friction toward the base speed,
            // using the same test as walking, while the other axis decays. The facing and slide
            // animation follow the key.
            if (state == 5) {
                if (GameCanvas.getDirectionKey() == 3) {
                    direction = 3;
                    if (speed + velocityX > frictionX) {
                        velocityX -= frictionX;
                    } else {
                        velocityX = -speed;
                    }

                    if (velocityY != 0) {
                        if (velocityY > 0) {
                            velocityY -= frictionY;
                        } else if (velocityY < 0) {
                            velocityY += frictionY;
                        }

                        if (Math.abs(velocityY) <= frictionY) {
                            velocityY = 0;
                        }
                    }

                    if (animation != 18 || animation == 18 && animationVariant != 2) {
                        setAnimation(18, true, 2);
                    }
                } else if (GameCanvas.getDirectionKey() == 0) {
                    direction = 0;
                    if (speed + velocityY > frictionY) {
                        velocityY -= frictionY;
                    } else {
                        velocityY = -speed;
                    }

                    if (velocityX != 0) {
                        if (velocityX > 0) {
                            velocityX -= frictionX;
                        } else if (velocityX < 0) {
                            velocityX += frictionX;
                        }

                        if (Math.abs(velocityX) <= frictionX) {
                            velocityX = 0;
                        }
                    }

                    if (animation != 17) {
                        setAnimation(17, true, 0);
                    }
                } else if (GameCanvas.getDirectionKey() == 2) {
                    direction = 2;
                    if (speed - velocityY > frictionY) {
                        velocityY += frictionY;
                    } else {
                        velocityY = speed;
                    }

                    if (velocityX != 0) {
                        if (velocityX > 0) {
                            velocityX -= frictionX;
                        } else if (velocityX < 0) {
                            velocityX += frictionX;
                        }

                        if (Math.abs(velocityX) <= frictionX) {
                            velocityX = 0;
                        }
                    }

                    if (animation != 19) {
                        setAnimation(19, true, 0);
                    }
                } else if (GameCanvas.getDirectionKey() == 1) {
                    direction = 1;
                    if (speed - velocityX > frictionX) {
                        velocityX += frictionX;
                    } else {
                        velocityX = speed;
                    }

                    if (velocityY != 0) {
                        if (velocityY > 0) {
                            velocityY -= frictionY;
                        } else if (velocityY < 0) {
                            velocityY += frictionY;
                        }

                        if (Math.abs(velocityY) <= frictionY) {
                            velocityY = 0;
                        }
                    }

                    if (animation != 18 || animation == 18 && animationVariant == 2) {
                        setAnimation(18, true, 0);
                    }
                } else if (GameCanvas.getDirectionKey() == 6 || GameCanvas.getDirectionKey() == 4) {
                    if (GameCanvas.getDirectionKey() == 6) {
                        if (speed + velocityX > frictionX) {
                            velocityX -= frictionX;
                        } else {
                            velocityX = -speed;
                        }

                        if (speed - velocityY > frictionY) {
                            velocityY += frictionY;
                        } else {
                            velocityY = speed;
                        }
                    } else {
                        if (speed + velocityX > frictionX) {
                            velocityX -= frictionX;
                        } else {
                            velocityX = -speed;
                        }

                        if (speed + velocityY > frictionY) {
                            velocityY -= frictionY;
                        } else {
                            velocityY = -speed;
                        }
                    }

                    if (animation != 18 || animationVariant != 2) {
                        setAnimation(18, true, 2);
                    }

                    direction = 3;
                } else if (GameCanvas.getDirectionKey() == 7 || GameCanvas.getDirectionKey() == 5) {
                    if (GameCanvas.getDirectionKey() == 7) {
                        if (speed - velocityX > frictionX) {
                            velocityX += frictionX;
                        } else {
                            velocityX = speed;
                        }

                        if (speed - velocityY > frictionY) {
                            velocityY += frictionY;
                        } else {
                            velocityY = speed;
                        }
                    } else {
                        if (speed - velocityX > frictionX) {
                            velocityX += frictionX;
                        } else {
                            velocityX = speed;
                        }

                        if (speed + velocityY > frictionY) {
                            velocityY -= frictionY;
                        } else {
                            velocityY = -speed;
                        }
                    }

                    if (animation != 18 || animationVariant == 2) {
                        setAnimation(18, true, 0);
                    }

                    direction = 1;
                }
            }

            // Idle holds still. Any key switches to walking, which the state 1 block below handles
            // in this same tick. Action starts an attack only when no shadow is active.
            if (state == 0) {
                velocityX = 0;
                velocityY = 0;
                if (GameCanvas.hasAnyKey()) {
                    state = 1;
                } else if (GameCanvas.isActionPressed() && !GameMap.shadow.active) {
                    state = 7;
                    GameMap.holdTime = 0;
                }
            }

            // Walking. Cardinal keys use the base speed, with the same friction ramp as the dash
            // on kind-three tiles and instant speed elsewhere.
            if (state == 1) {
                if (GameCanvas.getDirectionKey() == 3) {
                    direction = 3;
                    if (onGround) {
                        if (speed + velocityX > frictionX) {
                            velocityX -= frictionX;
                        } else {
                            velocityX = -speed;
                        }

                        if (velocityY != 0) {
                            if (velocityY > 0) {
                                velocityY -= frictionY;
                            } else if (velocityY < 0) {
                                velocityY += frictionY;
                            }

                            if (Math.abs(velocityY) <= frictionY) {
                                velocityY = 0;
                            }
                        }
                    } else {
                        velocityX = -speed;
                        velocityY = 0;
                    }

                    if (animation != 4 || animation == 4 && animationVariant != 2) {
                        setAnimation(4, true, 2);
                    }
                } else if (GameCanvas.getDirectionKey() == 1) {
                    direction = 1;
                    if (onGround) {
                        if (speed - velocityX > frictionX) {
                            velocityX += frictionX;
                        } else {
                            velocityX = speed;
                        }

                        if (velocityY != 0) {
                            if (velocityY > 0) {
                                velocityY -= frictionY;
                            } else if (velocityY < 0) {
                                velocityY += frictionY;
                            }

                            if (Math.abs(velocityY) <= frictionY) {
                                velocityY = 0;
                            }
                        }
                    } else {
                        velocityX = speed;
                        velocityY = 0;
                    }

                    if (animation != 4 || animation == 4 && animationVariant != 0) {
                        setAnimation(4, true, 0);
                    }
                } else if (GameCanvas.getDirectionKey() == 0) {
                    direction = 0;
                    if (onGround) {
                        if (speed + velocityY > frictionY) {
                            velocityY -= frictionY;
                        } else {
                            velocityY = -speed;
                        }

                        if (velocityX != 0) {
                            if (velocityX > 0) {
                                velocityX -= frictionX;
                            } else if (velocityX < 0) {
                                velocityX += frictionX;
                            }

                            if (Math.abs(velocityX) <= frictionX) {
                                velocityX = 0;
                            }
                        }
                    } else {
                        velocityX = 0;
                        velocityY = -speed;
                    }

                    if (animation != 3) {
                        setAnimation(3, true, 0);
                    }
                } else if (GameCanvas.getDirectionKey() == 2) {
                    direction = 2;
                    if (onGround) {
                        if (speed - velocityY > frictionY) {
                            velocityY += frictionY;
                        } else {
                            velocityY = speed;
                        }

                        if (velocityX != 0) {
                            if (velocityX > 0) {
                                velocityX -= frictionX;
                            } else if (velocityX < 0) {
                                velocityX += frictionX;
                            }

                            if (Math.abs(velocityX) <= frictionX) {
                                velocityX = 0;
                            }
                        }
                    } else {
                        velocityX = 0;
                        velocityY = speed;
                    }

                    if (animation != 5) {
                        setAnimation(5, true, 0);
                    }
                } else if (GameCanvas.getDirectionKey() == 4) {
                    // Diagonal speed per axis is scaled by 100/141, about 1/√2, so the combined
                    // speed matches a straight walk. For example, 512 becomes 51200 / 141 = 363
                    // per axis, about 513 overall. The static speed keeps this scaled value for
                    // the rest of the tick.
                    speed = (speed * 100) / 141;
                    if (onGround) {
                        if (speed + velocityX > frictionX) {
                            velocityX -= frictionX;
                        } else {
                            velocityX = -speed;
                        }

                        if (speed + velocityY > frictionY) {
                            velocityY -= frictionY;
                        } else {
                            velocityY = -speed;
                        }
                    } else {
                        velocityX = -speed;
                        velocityY = -speed;
                    }

                    // The diagonal facing stays on one of the two keyed directions. Coming from
                    // down, or the down walk animation, it turns left. Coming from right, or the
                    // right walk animation, it turns up. Already facing up or left, it is kept.
                    if (direction == 2 || animation == 5) {
                        direction = 3;
                    } else if (direction == 1 || animation == 4 && animationVariant == 0) {
                        direction = 0;
                    }

                    if (direction == 3 && (animation != 4 || animation == 4 && animationVariant != 2)) {
                        setAnimation(4, true, 2);
                    } else if (direction == 0 && animation != 3) {
                        setAnimation(3, true, 0);
                    }
                } else if (GameCanvas.getDirectionKey() == 5) {
                    speed = (speed * 100) / 141;
                    if (onGround) {
                        if (speed - velocityX > frictionX) {
                            velocityX += frictionX;
                        } else {
                            velocityX = speed;
                        }

                        if (speed + velocityY > frictionY) {
                            velocityY -= frictionY;
                        } else {
                            velocityY = -speed;
                        }
                    } else {
                        velocityX = speed;
                        velocityY = -speed;
                    }

                    if (direction == 2 || animation == 5) {
                        direction = 1;
                    } else if (direction == 3 || animation == 4 && animationVariant == 2) {
                        direction = 0;
                    }

                    if (direction == 1 && (animation != 4 || animation == 4 && animationVariant == 2)) {
                        setAnimation(4, true, 0);
                    } else if (direction == 0 && animation != 3) {
                        setAnimation(3, true, 0);
                    }
                } else if (GameCanvas.getDirectionKey() == 6) {
                    speed = (speed * 100) / 141;
                    if (onGround) {
                        if (speed + velocityX > frictionX) {
                            velocityX -= frictionX;
                        } else {
                            velocityX = -speed;
                        }

                        if (speed - velocityY > frictionY) {
                            velocityY += frictionY;
                        } else {
                            velocityY = speed;
                        }
                    } else {
                        velocityX = -speed;
                        velocityY = speed;
                    }

                    if (direction == 0 || animation == 3) {
                        direction = 3;
                    } else if (direction == 1 || animation == 4 && animationVariant == 0) {
                        direction = 2;
                    }

                    if (direction == 3 && (animation != 4 || animation == 4 && animationVariant != 2)) {
                        setAnimation(4, true, 2);
                    } else if (direction == 2 && animation != 5) {
                        setAnimation(5, true, 0);
                    }
                } else if (GameCanvas.getDirectionKey() == 7) {
                    speed = (speed * 100) / 141;
                    if (onGround) {
                        if (speed - velocityX > frictionX) {
                            velocityX += frictionX;
                        } else {
                            velocityX = speed;
                        }

                        if (speed - velocityY > frictionY) {
                            velocityY += frictionY;
                        } else {
                            velocityY = speed;
                        }
                    } else {
                        velocityX = speed;
                        velocityY = speed;
                    }

                    if (direction == 0 || animation == 3) {
                        direction = 1;
                    } else if (direction == 3 || animation == 4 && animationVariant == 2) {
                        direction = 2;
                    }

                    if (direction == 1 && (animation != 4 || animation == 4 && animationVariant != 0)) {
                        setAnimation(4, true, 0);
                    } else if (direction == 2 && animation != 5) {
                        setAnimation(5, true, 0);
                    }
                } else if (GameCanvas.isActionPressed()) {
                    state = 7;
                    GameMap.holdTime = 0;
                }

                // walking ends this update; attack states are handled next tick
                return;
            }

            // Attack start lasts one tick. It adds this tick's dtNorm to holdTime and enters state
            // 4 with a non-looping attack animation for the facing: 9 down, 10 left or right, 11
            // up.
            if (state == 7) {
                if (direction == 3) {
                    if (animation != 13 || animation == 13 && animationVariant != 2) {
                        setAnimation(13, true, 2);
                    }
                } else if (direction == 0) {
                    if (animation != 14) {
                        setAnimation(14, true, 0);
                    }
                } else if (direction == 2) {
                    if (animation != 12) {
                        setAnimation(12, true, 0);
                    }
                } else if (direction == 1 && (animation != 13 || animation == 13 && animationVariant != 0)) {
                    setAnimation(13, true, 0);
                }

                GameMap.holdTime += dtNorm;
                state = 4;
                if (direction == 3) {
                    setAnimation(10, false, 2);
                } else if (direction == 0) {
                    setAnimation(11, false, 0);
                } else if (direction == 2) {
                    setAnimation(9, false, 0);
                } else if (direction == 1) {
                    setAnimation(10, false, 0);
                }
            }

            // Attack in progress. When the one-shot animation finishes, the sprite returns to
            // idle. Until then, if the shared shadow is inactive and countAdjacent() exceeds the
            // limit (1 sideways, 0 up or down), the shadow is activated at a fixed offset from the
            // player and faces the same way. No second shadow is placed while it stays active.
            if (state == 4) {
                if (direction == 3) {
                    if (isFinished()) {
                        setAnimation(1, true, 2);
                        state = 0;
                        velocityX = 0;
                        velocityY = 0;
                    } else if (!GameMap.shadow.active && countAdjacent() > 1) {
                        GameMap.shadow.active = true;
                        GameMap.shadow.direction = 3;
                        GameMap.shadow.x = x - 10;
                        GameMap.shadow.y = y - 10;
                        GameMap.shadow.setAnimation(3, true, 0);
                    }
                } else if (direction == 1) {
                    if (isFinished()) {
                        setAnimation(1, true, 0);
                        state = 0;
                        velocityX = 0;
                        velocityY = 0;
                    } else if (!GameMap.shadow.active && countAdjacent() > 1) {
                        GameMap.shadow.active = true;
                        GameMap.shadow.direction = 1;
                        GameMap.shadow.x = x + 10;
                        GameMap.shadow.y = y - 10;
                        GameMap.shadow.setAnimation(1, true, 0);
                    }
                } else if (direction == 0) {
                    if (isFinished()) {
                        setAnimation(0, true, 0);
                        state = 0;
                        velocityX = 0;
                        velocityY = 0;
                    } else if (!GameMap.shadow.active && countAdjacent() > 0) {
                        GameMap.shadow.active = true;
                        GameMap.shadow.direction = 0;
                        GameMap.shadow.x = x + 5;
                        GameMap.shadow.y = y - 20;
                        GameMap.shadow.setAnimation(0, true, 0);
                    }
                } else if (direction == 2) {
                    if (isFinished()) {
                        setAnimation(2, true, 0);
                        state = 0;
                        velocityX = 0;
                        velocityY = 0;
                    } else if (!GameMap.shadow.active && countAdjacent() > 0) {
                        GameMap.shadow.active = true;
                        GameMap.shadow.direction = 2;
                        GameMap.shadow.x = x - 5;
                        GameMap.shadow.y = y - 5;
                        GameMap.shadow.setAnimation(2, true, 0);
                    }
                }
            }

            // State 6 ends only when its animation finishes, returning to idle with the same
            // facing.
            if (state == 6 && isFinished()) {
                if (direction == 3) {
                    setAnimation(1, true, 2);
                } else if (direction == 0) {
                    setAnimation(0, true, 0);
                } else if (direction == 2) {
                    setAnimation(2, true, 0);
                } else if (direction == 1) {
                    setAnimation(1, true, 0);
                }

                state = 0;
            }

            // State 10 calls GameMap.checkKeys on each tick until GameCanvas.inputCount reaches 5.
            // Then it reactivates the sprite with invulnTimer 16, returns to idle and clears
            // selectorShown.
            if (state == 10) {
                GameMap.checkKeys();
                if (GameCanvas.inputCount >= 5) {
                    active = true;
                    invulnTimer = 16;
                    if (direction == 3) {
                        setAnimation(1, true, 2);
                    } else if (direction == 0) {
                        setAnimation(0, true, 0);
                    } else if (direction == 2) {
                        setAnimation(2, true, 0);
                    } else if (direction == 1) {
                        setAnimation(1, true, 0);
                    }

                    state = 0;
                    GameCanvas.selectorShown = false;
                }
            }

        } else {

            // Auto-scroll mode. Velocity is rebuilt from zero on every tick, so the sprite moves
            // under its own power only while a key is held.
            GameMap.probeAt(x, y);
            velocityX = 0;
            velocityY = 0;

            if (state != 11) {
                // State 12 waits for its one-shot animation 23, then returns to state 11 with
                // animation 22. Any other state code gets no input handling here.
                if (state == 12 && isFinished()) {
                    state = 11;
                    setAnimation(22, true, 0);
                }
            } else {
                // Player speed is 60% of the auto-scroll step, in 8.8. For dtNorm 48 with
                // scrollYStep 16: (3 << 8) * 60 / 100 = 460, which update rounds to 2 pixels. Only
                // one axis moves, checked in the order left, right, up, down. Action is read only
                // when no direction key is held.
                int velo = ((dtNorm / GameMap.scrollYStep << 8) * 60) / 100;
                if (GameCanvas.getDirectionKey() == 3) {
                    velocityX = -velo;
                } else if (GameCanvas.getDirectionKey() == 1) {
                    velocityX = velo;
                } else if (GameCanvas.getDirectionKey() == 0) {
                    velocityY = -velo;
                } else if (GameCanvas.getDirectionKey() == 2) {
                    velocityY = velo;
                } else if (GameCanvas.isActionPressed()) {
                    setAnimation(23, false, 0);
                    state = 12;
                }
            }
        }
    }

}
