/**
 * A monster with boss logic and turn-based attack patterns.
 */
public class Monster extends Entity {

    /**
     * Leaves every field at its declared initializer, so state starts at -1 and speed at 1; none
     * of the state machines below act on state -1 until something sets a real state.
     */
    Monster() {
    }

    Monster(int monsterKind) {
        // Passes the kind to the Entity constructor with a second argument of 0; the fields
        // declared in this class still take their initializers (state -1, speed 1).
        super(monsterKind, 0);
    }

    /**
     * Runs the per-frame kind-specific behavior.
     *
     * @param elapsed elapsed milliseconds since the last frame
     */
    private void updateAi(int elapsed) {
        // The player is passed into the Monster-typed parameters of updateAttackState and
        // updateState, so Player2 must be a Monster subtype for this to compile.
        Player2 player = GameMap.player;

        // Kind 2 runs the patrol-and-attack machine and returns, so none of the kind checks below
        // run for it.
        if (kind == 2) {
            updateAttackState(player, elapsed);
            return;
        }

        // Kind 3 runs the walk-and-jump machine and likewise skips everything below.
        if (kind == 3) {
            updateState(player, elapsed);
            return;
        }

        if (kind != -1 && kind != -1) {
            // Kind 7 is a pickup: touching it credits coins once, swaps its idle animation 0, 1 or
            // 2 for the one-shot 3, 4 or 5, and it goes inactive when that one-shot ends.
            if (kind == 7) {
                Monster mon = this;
                // The overlap test sits in the else branch, so once the pickup animation has
                // started no further coins are credited on later frames while it plays out.
                if (mon.animation == 3 || mon.animation == 4 || mon.animation == 5) {
                    if (mon.isFinished()) {
                        mon.active = false;
                    }
                } else {
                    // A touch counts only when horizontal scrolling is off, or when the player is
                    // in state 9, and only if the player's hit box gives a nonzero hitCount
                    // against this monster.
                    if ((!GameMap.scrollXEnabled || player.state == 9) && mon.hitCount(player.x + player.hitOffsetX, player.y + player.hitOffsetY, player.hitWidth, player.hitHeight) > 0) {
                        if (mon.animation == 0) {
                            mon.setAnimation(3, false, 0);
                        } else if (mon.animation == 1) {
                            mon.setAnimation(4, false, 0);
                        } else if (mon.animation == 2) {
                            mon.setAnimation(5, false, 0);
                            // Tested before the OR below, so the menu appears only while no level
                            // has set its bit yet, that is, on the first animation-2 pickup.
                            if (GameCanvas.goldenAcornMask == 0) {
                                GameMap.showStringMenu(570360105);
                            }
                            // Shift binds looser than subtraction, so this is 1 << (level - 1):
                            // level 1 sets bit value 1, level 3 sets bit value 4.
                            GameCanvas.goldenAcornMask |= (1 << GameMap.level - 1);
                        }

                        // The speed field doubles as the pickup's coin value; with its default of
                        // 1 each pickup adds one coin.
                        GameMap.coinProgress += mon.speed;
                        GameMap.coins += mon.speed;
                        GameMap.redrawAll = true;

                        // Each hundred coins of progress grants one extra max life, capped at 10,
                        // and refills lives. Example: progress 95 plus a value of 10 gives 105,
                        // which wraps to 5. Because the modulo keeps only the remainder, 250 still
                        // wraps to 50 and grants a single life.
                        if (GameMap.coinProgress >= 100) {
                            GameMap.coinProgress %= 100;

                            if (GameMap.maxLives < 10) {
                                GameMap.maxLives++;
                            }

                            GameMap.lives = GameMap.maxLives;
                        }

                        GameMap.playMusic(0);
                    }
                }
                // Returns so a kind 7 monster never reaches the generic branches below.
                return;
            }

            if (kind != -1) {
                if (kind == 10) {
                    // Kind 10 switches to looping animation 1 once the player holds at least 10
                    // coins; the animation check makes this happen once instead of every frame.
                    if ((GameMap.coins >= 10) && (animation != 1)) {
                        setAnimation(1, true, 0);
                    }
                } else if (kind == -1) {
                    if ((state == 0) && (stateTime > walkDelay)) {
                        state = 1;
                        setAnimation(-1, false, 0);
                    } else {
                        if (state == 1) {
                            if (isFinished()) {
                                state = 0;
                                setAnimation(-1, true, 0);
                                stateTime = 0;
                            }

                            if (GameMap.scrollXEnabled && (atkWidth > 0)) {
                                if (player.overlaps(x + atkOffsetX, y + atkOffsetY, atkWidth, atkHeight)) {
                                    GameMap.updateTurn();

                                    return;
                                }
                            }
                        }
                    }
                } else if (kind != 6 && kind != -1) {
                    if (kind != -1 && kind != -1) {
                        if (kind == -1) {
                            if ((hitWidth > 0) && player.overlaps(x + hitOffsetX, y + hitOffsetY, hitWidth, hitHeight)) {
                                player.playerHit = true;
                                contactHeld = true;
                            } else if ((state == 0) && !contactHeld) {
                                stateTime = 0;
                            }

                            if ((state == 0) && (stateTime > walkDelay)) {
                                state = 1;
                                setAnimation(-1, false, 0);
                            }

                            if ((state == 1) && isFinished()) {
                                state = 2;
                                stateTime = 0;
                                setAnimation(-1, true, 0);
                            }

                            if ((state == 2) && (stateTime > attackDelay)) {
                                state = 3;
                                setAnimation(-1, false, 0);
                            }

                            if ((state == 3) && isFinished()) {
                                state = 0;
                                setAnimation(-1, true, 0);
                                stateTime = 0;
                                contactHeld = false;
                            }
                        } else if (kind == -1) {
                            if (hitWidth > 0) {
                                if (player.overlaps(x + hitOffsetX, y + hitOffsetY, hitWidth, hitHeight)) {
                                    player.playerHit = true;
                                }
                            }

                            if ((state == 0) && (stateTime > walkDelay)) {
                                state = 1;
                                setAnimation(-1, false, 0);
                            }

                            if ((state == 1) && isFinished()) {
                                state = 2;
                                stateTime = 0;
                                setAnimation(-1, true, 0);
                            }

                            if ((state == 2) && (stateTime > attackDelay)) {
                                state = 3;
                                setAnimation(-1, false, 0);
                            }

                            if ((state == 3) && isFinished()) {
                                state = 0;
                                setAnimation(-1, true, 0);
                                stateTime = 0;
                            }
                        } else if (kind == -1) {
                            if ((hitWidth > 0) && player.overlaps(x + hitOffsetX, y + hitOffsetY, hitWidth, hitHeight)) {
                                player.playerHit = true;
                                contactHeld = true;
                            } else if ((state == 0) && !contactHeld) {
                                stateTime = 0;
                            }

                            if ((state == 0) && (stateTime > walkDelay)) {
                                state = 1;
                                setAnimation(-1, false, 0);
                            }

                            if ((state == 1) && isFinished()) {
                                state = 2;
                                stateTime = 0;
                                setAnimation(-1, true, 0);
                            }

                            if ((state == 2) && (stateTime > attackDelay)) {
                                state = 3;
                                setAnimation(-1, false, 0);
                            }

                            if ((state == 3) && isFinished()) {
                                state = 0;
                                setAnimation(-1, true, 0);
                                stateTime = 0;
                                contactHeld = false;
                            }
                        } else if (kind == -1) {
                            if (hitWidth > 0) {
                                if (player.overlaps(x + hitOffsetX, y + hitOffsetY, hitWidth, hitHeight)) {
                                    player.playerHit = true;
                                }
                            }

                            if ((state == 0) && (stateTime > walkDelay)) {
                                state = 1;
                                setAnimation(-1, false, 0);
                            }

                            if ((state == 1) && isFinished()) {
                                state = 2;
                                stateTime = 0;
                                setAnimation(-1, true, 0);
                            }

                            if ((state == 2) && (stateTime > attackDelay)) {
                                state = 3;
                                setAnimation(-1, false, 0);
                            }

                            if ((state == 3) && isFinished()) {
                                state = 0;
                                setAnimation(-1, true, 0);
                                stateTime = 0;
                            }
                        } else if (kind == -1) {
                            if ((state == 0) && (stateTime > walkDelay)) {
                                state = 1;
                                setAnimation(-1, false, 0);
                            }

                            if ((state == 1) && isFinished()) {
                                state = 2;
                                setAnimation(-1, true, 0);
                                stateTime = 0;
                            }

                            if (state == 2) {
                                if (stateTime > attackDelay) {
                                    state = 3;
                                    setAnimation(-1, false, 0);
                                } else if (((player.kind != -1) || !GameMap.scrollXEnabled) && player.overlaps(x + atkOffsetX, y + atkOffsetY, atkWidth, atkHeight)) {
                                    GameMap.endTurn();
                                }
                            }

                            if ((state == 3) && isFinished()) {
                                state = 0;
                                setAnimation(-1, true, 0);
                                stateTime = 0;
                            }
                        } else if ((kind == -1) && (GameMap.segmentCount > GameMap.segmentIndex)) {
                            moveAlongPath(elapsed);
                        }
                    } else if ((hitWidth > 0) && player.overlaps(x + hitOffsetX, y + hitOffsetY, hitWidth, hitHeight)) {
                        player.playerHit = true;
                        return;
                    }
                } else {
                    // Kind 6 alternates between looping animation 0 for walkDelay ms in state 0
                    // and one-shot animation 1 in state 1. With the initial state of -1 neither
                    // branch acts, so state must first be set to 0 elsewhere.
                    if ((state == 0) && (stateTime > walkDelay)) {
                        state = 1;
                        setAnimation(1, false, 0);
                    } else {
                        if (state == 1) {
                            // When the one-shot ends it returns to idle and resets stateTime, so
                            // the next attack waits a full walkDelay again.
                            if (isFinished()) {
                                state = 0;
                                setAnimation(0, true, 0);
                                stateTime = 0;
                            }

                            // The attack box hurts only while scrolling is off, the box has a
                            // width, and the player's invulnTimer has run out; all four conditions
                            // must hold.
                            if (!GameMap.scrollXEnabled && (atkWidth > 0) && (player.invulnTimer <= 0) && player.overlaps(x + atkOffsetX, y + atkOffsetY, atkWidth, atkHeight)) {
                                // For kind 6 a hit calls GameMap.updateTurn and ends this frame's
                                // AI at once.
                                if (kind == 6) {
                                    GameMap.updateTurn();

                                    return;
                                } else {
                                    if ((kind == -1) && (GameMap.player != null) && (GameMap.player.state != 10)) {
                                        GameMap.player.state = 10;

                                        if ((GameMap.player.direction == 3) || (GameMap.player.direction == 0)) {
                                            GameMap.player.setAnimation(24, false, 2);
                                        } else {
                                            GameMap.player.setAnimation(24, false, 0);
                                        }

                                        GameMap.countdownTurn();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the monster along the path data assigned to a puzzle actor.
     *
     * @param elapsed elapsed milliseconds since the last frame
     */
    private void moveAlongPath(int elapsed) {
        // Keeps the animation in step with the current path segment; the comparison avoids
        // restarting it on every frame.
        if (animation != GameMap.segmentAnims[GameMap.segmentIndex]) {
            setAnimation(GameMap.segmentAnims[GameMap.segmentIndex], true, 0);
        }

        // The path is built lazily from the current tile (row y/8, column x/8) to the segment's
        // target tile. It stays cached until the segment advances or the attack state clears it.
        if (path == null) {
            path = GameCanvas.findPath(y / 8, x / 8, GameMap.targetRows[GameMap.segmentIndex], GameMap.targetCols[GameMap.segmentIndex], false);
        }

        // The path is a flat array of row, column pairs with the next waypoint in the first pair,
        // so at least two entries are needed before moving.
        if ((path != null) && (path.length > 1)) {
            // segmentSpeeds acts as milliseconds per pixel. Example: 50 ms elapsed at speed 20
            // gives a 2 px step; if elapsed is below the speed the step is 0 and the actor does
            // not move that frame.
            int stepPx = elapsed / GameMap.segmentSpeeds[GameMap.segmentIndex];
            // Converts the waypoint tile to its pixel centre: column 5 gives 5 * 8 + 4 = 44.
            int newX = (path[1] << 3) + 4;
            int newY = (path[0] << 3) + 4;
            int oldX = x;
            int oldY = y;

            // On reaching the segment's target tile, the actor advances to the next segment and
            // replans, but only if another segment exists; on the last one the index stays put.
            if (((x / 8) == GameMap.targetCols[GameMap.segmentIndex]) && ((y / 8) == GameMap.targetRows[GameMap.segmentIndex]) && (GameMap.segmentCount > (GameMap.segmentIndex + 1))) {
                GameMap.segmentIndex++;
                path = GameCanvas.findPath(y / 8, x / 8, GameMap.targetRows[GameMap.segmentIndex], GameMap.targetCols[GameMap.segmentIndex], false);
            } else {
                // When the actor stands on the first waypoint, every pair shifts left by one, but
                // the array keeps its length. Example: [r0,c0,r1,c1,r2,c2] becomes
                // [r1,c1,r2,c2,r2,c2], so the last waypoint is repeated.
                if (((x / 8) == path[1]) && ((y / 8) == path[0])) {
                    for (int i = 0; i < (path.length - 2); i++) {
                        path[i] = path[i + 2];
                    }
                }
            }

            // Each axis moves only while the tile on that axis still differs from the waypoint, so
            // travel between tiles is one axis at a time unless both differ.
            if ((x / 8) != path[1]) {
                if (newX < oldX) {
                    x -= stepPx;
                } else if (newX > oldX) {
                    x += stepPx;
                }
            }

            if ((y / 8) != path[0]) {
                if (newY < oldY) {
                    y -= stepPx;
                } else if (newY > oldY) {
                    y += stepPx;
                }
            }
        }

        // Scanning stops at the first null entry, so the monsters array is expected to hold its
        // live entries before any empty slot.
        for (int i = 0; i < GameMap.monsters.length; i++) {
            if (GameMap.monsters[i] == null) {
                break;
            }

            // A kind 7 pickup is collected by the path actor when their positions are within 8 px
            // (squared distance at most 64) and the hit boxes overlap. Example: offsets of 6 and 5
            // give 36 + 25 = 61, which counts; offsets of 6 and 6 give 72, which does not.
            if ((GameMap.monsters[i].kind == 7) && ((((GameMap.monsters[i].x - x) * (GameMap.monsters[i].x - x)) + ((GameMap.monsters[i].y - y) * (GameMap.monsters[i].y - y))) <= 64) && (hitCount(GameMap.monsters[i].x + GameMap.monsters[i].hitOffsetX, GameMap.monsters[i].y + GameMap.monsters[i].hitOffsetY, GameMap.monsters[i].hitWidth, GameMap.monsters[i].hitHeight) > 0)) {
                // Only idle animations 0 and 2 are collected here, crediting actorCoins rather
                // than the player's coins. Switching them to 3 or 5 stops the same pickup being
                // credited again on the next frame.
                if (GameMap.monsters[i].animation == 0) {
                    GameMap.monsters[i].setAnimation(3, false, 0);
                    GameMap.actorCoins += GameMap.monsters[i].speed;
                } else {
                    if (GameMap.monsters[i].animation == 2) {
                        GameMap.monsters[i].setAnimation(5, false, 0);
                        GameMap.actorCoins += GameMap.monsters[i].speed;
                    }
                }
            }
        }
    }

    /**
     * Updates monster movement, timers, hit detection, and death handling.
     *
     * @param elapsed elapsed milliseconds since the last frame
     */
    public void update(int elapsed) {
        // Any exception from this monster's update is printed and swallowed, so the rest of this
        // monster's frame is skipped but the caller keeps running.
        try {
            // While a message is shown, only kinds 1, 2, 3, 7 and -1 keep counting stateTime and
            // animating; every other kind is frozen. No kind runs AI or updateTimers during a
            // message.
            if (GameMap.messageMode > 0) {
                if ((kind != -1) && (kind != -1) && (kind != -1) && (kind != 2) && (kind != -1) && (kind != 3) && (kind != -1) && (kind != -1) && (kind != -1) && (kind != 1) && (kind != -1) && (kind != 7) && (kind != 1)) {
                    return;
                }

                stateTime += elapsed;
                super.animate(elapsed);

                return;
            }

            // stateTime accumulates milliseconds in the current state; each state machine resets
            // it to 0 when it changes phase.
            stateTime += elapsed;

            if (active) {
                // Kind 4 is a pushed object that slides 3 px per frame in the direction its
                // animation encodes: 3 is left-and-down, 1 is right-and-down, 0 is up and 2 is
                // down. The step is not scaled by elapsed. The slide distance is tracked in
                // GameMap.pushTimer, which every kind 4 monster shares.
                if (kind == 4) {
                    Entity mon = this;
                    // The slide ends once pushTimer passes this threshold: 12 px sideways, 2 px up
                    // (one frame) or 22 px down. Example: sliding down reaches 24 after 8 frames,
                    // which exceeds 22.
                    int initSize = 12;

                    if (mon.animation == 3) {
                        mon.x -= 3;
                        mon.y += 2;
                        GameMap.pushTimer += 3;
                    } else if (mon.animation == 1) {
                        mon.x += 3;
                        mon.y += 2;
                        GameMap.pushTimer += 3;
                    } else if (mon.animation == 0) {
                        mon.y -= 3;
                        GameMap.pushTimer += 3;
                        initSize -= 10;
                    } else if (mon.animation == 2) {
                        mon.y += 3;
                        GameMap.pushTimer += 3;
                        initSize += 10;
                    } else if ((mon.animation == 4) || (mon.animation == 5)) {
                        // Landing animations 4 and 5 deactivate the object when they finish, and
                        // reset the shared push distance so the next push starts from 0.
                        if (mon.isFinished()) {
                            mon.active = false;
                            GameMap.pushTimer = 0;
                        }
                    }

                    // The landing choice is made only while the object is still sliding, so once 4
                    // or 5 is set it is not chosen again.
                    if ((mon.animation != 4) && (mon.animation != 5)) {
                        if (GameMap.pushTimer > initSize) {
                            // Landing on a hazard tile, looked up at column x/8 and row y/8, plays
                            // animation 5; any other tile plays animation 4.
                            if (GameMap.isHazard(mon.x / 8, mon.y / 8)) {
                                mon.setAnimation(5, false, 0);
                            } else {
                                mon.setAnimation(4, false, 0);
                            }
                        }
                    }

                    // While landing animation 4 plays, its attack box stuns kind 2 monsters.
                    if (mon.animation == 4) {
                        int hitIndex = -1;

                        for (int i = 0; i < GameMap.monsters.length; i++) {
                            Monster j = GameMap.monsters[i];

                            if (j != null) {
                                if (j.kind == 2) {
                                    // A kind 2 monster already in state 6, or showing animation 7,
                                    // is left alone. Otherwise it enters state 6 with looping
                                    // animation 27, mirrored when it faces direction 3, and its
                                    // stateTime is reset so the 5000 ms stun in updateAttackState
                                    // starts now.
                                    if ((j.state != 6) && (j.hitCount(mon.x + mon.atkOffsetX, mon.y + mon.atkOffsetY, mon.atkWidth, mon.atkHeight) > 0)) {
                                        if (j.animation != 7) {
                                            j.state = 6;

                                            if (j.direction == 3) {
                                                j.setAnimation(27, true, 2);
                                            } else {
                                                j.setAnimation(27, true, 0);
                                            }

                                            j.stateTime = 0;
                                        }
                                    }
                                } else if ((j.kind != -1) && ((j.kind == -1) || (j.kind == -1))
                                        && (j.hitCount(mon.x + mon.atkOffsetX, mon.y + mon.atkOffsetY, mon.atkWidth, mon.atkHeight) > 0)
                                        && (j.animation != -1) && (j.animation != -1)) {
                                    hitIndex = i;
                                }
                            }
                        }

                        if (mon.isFinished() && (hitIndex >= 0)) {
                            if (GameMap.monsters[hitIndex].animation == -1) {
                                GameMap.monsters[hitIndex].setAnimation(-1, true, 0);
                            } else if (GameMap.monsters[hitIndex].animation == -1) {
                                GameMap.monsters[hitIndex].setAnimation(-1, true, 0);
                            } else if (GameMap.monsters[hitIndex].animation == -1) {
                                GameMap.monsters[hitIndex].setAnimation(-1, true, 0);
                            } else if (GameMap.monsters[hitIndex].animation == -1) {
                                GameMap.monsters[hitIndex].setAnimation(-1, true, 0);
                            }
                        }
                    }
                } else {
                    setStance(3);
                    updateAi(elapsed);

                    Monster mon = this;
                    Entity player = GameMap.player;

                    // Builds a trigger zone of spriteWidth by spriteHeight on the side the monster
                    // faces: direction 3 to the left, 1 to the right, 0 above, 2 below. Example:
                    // at (100, 60) with a 40 by 20 zone facing 3, the box is at (60, 50). With any
                    // other direction the box stays at (0, 0).
                    if ((mon.kind != -1) && (mon.spriteWidth > 0) && (!mon.triggered)) {
                        int i = 0;
                        int j = 0;
                        int aoeW = mon.spriteWidth;
                        int aoeH = mon.spriteHeight;

                        if (mon.direction == 3) {
                            i = mon.x - aoeW;
                            j = mon.y - (aoeH / 2);
                        } else if (mon.direction == 1) {
                            i = mon.x;
                            j = mon.y - (aoeH / 2);
                        } else if (mon.direction == 0) {
                            i = mon.x - (aoeW / 2);
                            j = mon.y - aoeH;
                        } else if (mon.direction == 2) {
                            i = mon.x - (aoeW / 2);
                            j = mon.y;
                        }

                        // Once the player touches the zone, triggered stays set and stateTime
                        // restarts from 0. It is cleared only when updateTimers removes the
                        // monster.
                        if (player.hitCount(i, j, aoeW, aoeH) > 0) {
                            mon.triggered = true;
                            mon.stateTime = 0;
                        }
                    }
                }
            }

            // Runs for every monster outside message mode, active or not; updateTimers itself
            // skips animation for inactive ones.
            updateTimers(elapsed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the walk-and-jump behaviour.
     *
     * @param player the player entity used for hit tests
     * @param elapsed elapsed milliseconds since the last frame
     */
    private void updateState(Monster player, int elapsed) {
        // State 0 walks horizontally at elapsed / moveDivisor pixels, mirrored left when facing
        // direction 3, while drifting up toward baseY.
        if (state == 0) {
            int deltaX = elapsed / moveDivisor;

            if (direction == 3) {
                x -= deltaX;
            } else {
                x += deltaX;
            }

            // Rising can overshoot by one step before snapping. Example: with baseY 40, y of 45
            // and steps of 3, y goes to 42, then 39, then is set to 40.
            if (y > baseY) {
                y -= deltaX;
            } else {
                y = baseY;
            }

            // The move is made first and undone if it leaves bounds; the monster then pauses in
            // state 1 instead of walking on.
            if (GameCanvas.isOutOfBounds(this)) {
                if (direction == 3) {
                    x += deltaX;
                } else {
                    x -= deltaX;
                }

                state = 1;
                stateTime = 0;
            } else {
                // After attackDelay ms of walking it starts the dive: looping animation 1,
                // mirrored when facing 3, in state 2.
                if (stateTime > attackDelay) {
                    setAnimation(1, true, (direction == 3) ? 2 : 0);
                    state = 2;
                }
            }
        } else if (state == 1) {
            int deltaX = elapsed / moveDivisor;

            if (y > baseY) {
                y -= deltaX;
            } else {
                y = baseY;
            }

            // State 1 pauses for walkDelay ms, then flips the facing between 3 and 1, sets the
            // matching idle variant, and walks again.
            if (stateTime > walkDelay) {
                if (direction == 3) {
                    direction = 1;
                    setAnimation(0, true, 0);
                } else {
                    direction = 3;
                    setAnimation(0, true, 2);
                }

                stateTime = 0;
                state = 0;
            }
        } else if (state == 2) {
            int deltaX = elapsed / moveDivisor;
            // During the dive the horizontal step uses moveDivisor and the downward step uses
            // jumpDivisor, both in milliseconds per pixel.
            int deltaY = elapsed / jumpDivisor;
            // This local shadows the entity's active field and only flags a landing; it never
            // deactivates the monster.
            boolean active = false;

            if (direction == 3) {
                x -= deltaX;
            } else {
                x += deltaX;
            }

            if (GameCanvas.isOutOfBounds(this)) {
                if (direction == 3) {
                    x += deltaX;
                } else {
                    x -= deltaX;
                }
            }

            y += deltaY;

            int gridX = x / 8;
            int gridY = y / 8;
            // Depth below baseY decides where the dive may stop: 12 to 19 px lands only on tile
            // type 2, 20 to 27 px on any tile type of 1 or more, and 28 px or deeper always.
            // Example: baseY 40 and y 55 give depth 15, so it lands only on a type 2 tile.
            int depth = y - baseY;

            if ((depth >= 12) && (depth < 20)) {
                if (GameMap.tileType(gridX, gridY) == 2) {
                    active = true;
                }
            } else if ((depth >= 20) && (depth < 28)) {
                if (GameMap.tileType(gridX, gridY) >= 1) {
                    active = true;
                }
            } else if (depth >= 28) {
                active = true;
            }

            if (active) {
                if (direction == 3) {
                    setAnimation(2, false, 2);
                } else {
                    setAnimation(2, false, 0);
                }

                state = 3;
            }
        } else if (state == 3) {
            // While the landing one-shot plays, with scrolling off, the attack box touching the
            // player calls updateTurn; this can happen on several frames of the same landing.
            if (!GameMap.scrollXEnabled && (atkWidth > 0)) {
                if (player.overlaps(x + atkOffsetX, y + atkOffsetY, atkWidth, atkHeight)) {
                    GameMap.updateTurn();
                }
            }

            if (isFinished()) {
                if (direction == 3) {
                    setAnimation(0, true, 2);
                } else {
                    setAnimation(0, true, 0);
                }

                state = 0;
                stateTime = 0;
            }
        }

        // While scrolling, a walking or pausing monster calls updateTurn when the player is in
        // state 7 and its attack box overlaps the player.
        if (GameMap.scrollXEnabled && ((state == 0) || (state == 1))) {
            if (player.state == 7) {
                if (atkWidth > 0) {
                    if (player.overlaps(x + atkOffsetX, y + atkOffsetY, atkWidth, atkHeight)) {
                        GameMap.updateTurn();
                    }
                }
            }
        }
    }

    /**
     * Updates the patrol-and-attack behaviour.
     *
     * @param player the player entity used for targeting
     * @param elapsed elapsed milliseconds since the last frame
     */
    private void updateAttackState(Monster player, int elapsed) {
        Object o = null;

        // When GameCanvas.checkSecond() returns true, this frame's behaviour is skipped entirely.
        if (GameCanvas.checkSecond()) {
            return;
        }

        // Patrol: animation 3 walks sideways (variant 2 means leftwards), 19 walks up and 12 walks
        // down. Idle animations 0, 16 and 9 wait walkDelay ms before walking.
        if (state == 0) {
            int deltaX = elapsed / moveDivisor;
            // These hold the idle animation to fall back on when the walk is blocked. Walking left
            // returns to idle 0 variant 2, walking right to idle 0 variant 0, up to 16 and down to
            // 9, so blocked walks alternate the monster left and right, or up and down.
            int startAnim = 0;
            int startVariant = 0;

            if ((animation == 3) && (animationVariant == 2)) {
                x -= deltaX;
                startVariant = 2;
            } else if (animation == 3) {
                x += deltaX;
            } else if (animation == 19) {
                y -= deltaX;
                startAnim = 16;
            } else if (animation == 12) {
                y += deltaX;
                startAnim = 9;
            } else if (((animation == 0) || (animation == 16) || (animation == 9)) && (stateTime > walkDelay)) {
                if ((animation == 0) && (animationVariant != 2)) {
                    setAnimation(3, true, 2);
                    direction = 3;
                } else if ((animation == 0) && (animationVariant == 2)) {
                    setAnimation(3, true, 0);
                    direction = 1;
                } else if (animation == 9) {
                    setAnimation(19, true, 0);
                    direction = 0;
                } else if (animation == 16) {
                    setAnimation(12, true, 0);
                    direction = 2;
                }
            }

            if ((animation == 3) || (animation == 19) || (animation == 12)) {
                // A blocked or out-of-bounds step is undone along the current direction, the idle
                // is restored, and stateTime restarts the walkDelay wait.
                if (!GameCanvas.canActorMove(this, player, direction) || GameCanvas.isOutOfBounds(this)) {
                    if (direction == 3) {
                        x += deltaX;
                    } else if (direction == 1) {
                        x -= deltaX;
                    } else if (direction == 0) {
                        y += deltaX;
                    } else if (direction == 2) {
                        y -= deltaX;
                    }

                    setAnimation(startAnim, true, startVariant);
                    stateTime = 0;
                }
            }

            // Touching the player's hit box starts an attack. The locals named direction and
            // animation shadow the fields; the local direction is only the variant passed to
            // setAnimation.
            if (overlaps(player.x + player.hitOffsetX, player.y + player.hitOffsetY, player.hitWidth, player.hitHeight)) {
                int direction = 0;
                int animation = 6;

                // The larger axis distance picks the attack, with ties going vertical: player
                // below gives 15, above gives 22, and either side gives 6, mirrored to the left.
                // Example: dx -10 and dy 4 give 6 with variant 2. On an exact overlap neither
                // sub-branch runs, so the attack is 6 with variant 0 and targetDirection is
                // unchanged.
                if (Math.abs(player.y - y) >= Math.abs(player.x - x)) {
                    if (player.y > y) {
                        animation = 15;
                        targetDirection = 15;
                    } else if (player.y < y) {
                        animation = 22;
                        targetDirection = 22;
                    }
                } else {
                    if (player.x > x) {
                        animation = 6;
                        targetDirection = 6;
                    } else if (player.x < x) {
                        animation = 6;
                        direction = 2;
                        targetDirection = 6;
                    }
                }

                setAnimation(animation, false, direction);
                state = 4;
                // Clearing the path makes any later path lookup start from the current tile.
                path = null;

                return;
            }
        } else if (state == 4) {
            // When the attack ends, the idle is chosen from the facing field (not the attack
            // variant) and the monster resumes patrol.
            if (isFinished()) {
                if (direction == 3) {
                    setAnimation(0, true, 2);
                } else if (direction == 1) {
                    setAnimation(0, true, 0);
                } else if (direction == 0) {
                    setAnimation(16, true, 0);
                } else if (direction == 2) {
                    setAnimation(9, true, 0);
                }

                stateTime = 0;
                state = 0;
            } else {
                if (atkWidth > 0) {
                    if (player.overlaps(x + atkOffsetX, y + atkOffsetY, atkWidth, atkHeight)) {
                        GameMap.updateTurn();

                        return;
                    }
                }

                // An upward attack (22) also tests a box twice the attack height before the next
                // frame.
                if (targetDirection == 22) {
                    if (atkWidth > 0) {
                        if (player.overlaps(x + atkOffsetX, y + atkOffsetY, atkWidth, (atkHeight << 1))) {
                            GameMap.updateTurn();

                            return;
                        }
                    }
                }
            }
        } else if (state == 6) {
            // State 6 is the stun entered when a kind 4 object lands on this monster; after 5000
            // ms it returns to the idle that matches its facing.
            if (stateTime > 5000) {
                state = 0;

                if (direction == 3) {
                    setAnimation(0, true, 2);
                } else if (direction == 1) {
                    setAnimation(0, true, 0);
                } else if (direction == 0) {
                    setAnimation(16, true, 0);
                } else if (direction == 2) {
                    setAnimation(9, true, 0);
                }

                stateTime = 0;
            }
        }
    }

    /**
     * Updates invulnerability frames and death timers.
     *
     * @param elapsed elapsed milliseconds since the last frame
     */
    public final void updateTimers(int elapsed) {
        // The invulnerability timer counts frames, not milliseconds: it drops by one per call
        // whatever elapsed is.
        if (invulnTimer > 0) {
            invulnTimer--;
        } else {
            // The zero-speed check runs only once invulnerability has expired, so a monster
            // brought to zero while invulnerable stays active until the timer reaches 0.
            // Deactivating it also clears triggered.
            if (speed <= 0) {
                if (kind != -1) {
                    active = false;
                    triggered = false;
                } else {
                    if (state != 3) {
                        state = 3;
                        setAnimation(-1, true, 0);
                    }
                }
            }
        }

        // Inactive monsters stop animating but are still visited by update each frame.
        if (active) {
            super.animate(elapsed);
        }

    }

    /**
     * Defaults to 1; it is read as a kind 7 pickup's coin value, and as the removal test in
     * updateTimers when it is at or below zero.
     */
    int speed = 1;
    int startDelay;
    int pauseTimer;
    int moveTimer;
    int hitPoints;
    /**
     * Milliseconds per pixel for walking; elapsed is divided by it, so larger values mean slower
     * movement.
     */
    int moveDivisor;
    int jumpDivisor;
    /**
     * The resting height the walk-and-jump monster rises back to, and the reference for dive
     * depth.
     */
    int baseY;
    /**
     * Size of the facing-side trigger zone tested in update; a width of 0 disables the trigger.
     */
    int spriteWidth;
    int spriteHeight;
    int hitX;
    int hitY;
    int pendingCount;
    int cooldown;
    /**
     * Wait in milliseconds before a walk or pause phase ends; kind 3 uses it as the pause length
     * and kinds 2 and 6 use it as the idle wait.
     */
    int walkDelay;
    /**
     * Milliseconds kind 3 walks before diving.
     */
    int attackDelay;
    /**
     * Starts at -1, a value none of the state machines handle, until a real state is set.
     */
    int state = -1;
    /**
     * Flat row, column pairs from GameCanvas.findPath with the next waypoint first; null means it
     * must be recomputed.
     */
    int[] path = null;
    int stateTime;
    boolean playerHit;
    /**
     * Set while the player stays in contact; it stops state 0 from resetting stateTime and is
     * cleared when the attack cycle returns to state 0.
     */
    private boolean contactHeld;

    /**
     * The attack animation chosen on contact in patrol; 22 enables the double-height check during
     * the attack.
     */
    private int targetDirection = 0;
}
