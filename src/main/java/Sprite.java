/**
 * Runs one football player's per-tick behaviour on top of Sprite2: decisions, key input, kicks,
 * tackles and animation stepping. updateState is the entry point. chooseAction sets a target and a
 * mode: positioning while GameScreen state 128 is set, key input for a selected on-screen player,
 * and otherwise AI driven by a random roll scaled by the stats. The mode switch then runs the
 * matching step, followed by avoidOthers, update, updateOffsets and clampToField. The AI imitates
 * input by writing GameCanvas2 key bits, which launchBall reads later. Shared state sits in
 * GameScreen statics and stage.players, where indices 0–8 and 9–17 form the two teams.
 */
public final class Sprite extends Sprite2
{
    /**
     * Distance to the ball. reset starts it at 1152, the largest field value, so no reach check
     * such as tryTakeBall's 16 or a jump's reactionTime * 6 passes at first.
     */
    public int ballDistance;
    /**
     * Point the player steers to. Nearly every decision writes targetX/targetY and then calls
     * moveToTarget, startKick or a jump or slide, which read it.
     */
    public int targetX;
    public int targetY;
    /**
     * Spot the player returns to while GameScreen state 128 is set, except in period 2, which uses
     * anchorX/anchorY instead.
     */
    public int homeX;
    public int homeY;
    /**
     * Zone centre, used as the pivot for the midpoint, lane and mirroring arithmetic in
     * assignBehind, assignAhead and setClampedTarget.
     */
    public int centerX;
    public int centerY;
    /**
     * Zone bounds. clampX and clampY pin targets inside them and inZone tests against them. minY
     * and maxY are also the keeper's vertical limits in clampToField.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    /**
     * Random value from 0 to 255, drawn once per decision. Checks such as stats[7] >> 1 >= aiRoll
     * turn a stat into a chance: a stat of 160 passes 81 of 256 rolls. Single bits of the roll
     * pick between mirrored alternatives.
     */
    private int aiRoll;
    /**
     * Delay taken from levelRanges. It sets the jump reach (times 6), the chase reach (shifted
     * left by 3) and the tick at which windUp and finishWindup end the wind-up.
     */
    private int reactionTime;
    /**
     * Starts at 128 in resetStats and drops with each hit in attackEnemy, never below 0. At 0, the
     * end of a knockdown sends the player off.
     */
    public int energy;
    /**
     * Facing at construction, treated as the attacking facing. Side 0 attacks towards y 0 and any
     * other value towards y 1152, and settle turns the player back to it.
     */
    public int side;
    /**
     * Position class. Role 0 acts as keeper throughout. Higher values are compared when choosing
     * receivers; assignBehind and assignAhead count 4 as 3, and role 4 picks the winger slot
     * table.
     */
    public int role;
    /**
     * Squad values that resetStats copies into stats; stats are what hits and power-ups change.
     * Lookups such as reactionDelay index tables by (stat - 100) / 10, so they need stats of at
     * least 100, and attackEnemy never lowers a stat below 100.
     */
    public final short baseStats[] = new short[8];
    public final short stats[] = new short[8];
    public final short statBackups[] = new short[8];
    public int boostIndex;
    public int boostSaved;
    public int boostEffectValue;
    /**
     * Distances to the nine opposing players, slot 0–8 in stage.players order from the opposing
     * team's first index. The tackle, avoid and marking loops read them with a slot counter that
     * advances with the player index.
     */
    public short distances[] = new short[9];
    /**
     * Position at construction, used as the return spot in period 2 of the positioning phase.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Frame tables that update reads as frame numbers and negative control codes.
     */
    public static short homeFrames[], frameTable3[], frameTable4[], frameTable5[];
    public static short awayFrames[], frameTable7[], frameTable8[], frameTable9[];
    public static short frameTable10[], frameTable11[], frameTable12[], frameTable13[];
    public static short frameTable14[], frameTable15[], frameTable16[], frameTable17[];
    public static short frameTable18[], frameTable19[], frameTable20[], frameTable21[];
    public static short frameTable22[], frameTable23[], frameTable24[], frameTable25[];
    public static short frameTable26[], frameTable27[], frameTable28[], frameTable29[];
    public static short frameTable30[], frameTable31[], frameTable32[], frameTable33[];
    public static short frameTable34[], frameTable35[], frameTable36[], frameTable37[];
    public static short frameTable38[], frameTable39[], frameTable40[], frameTable41[];
    public static short frameTable42[], frameTable43[], frameTable44[], frameTable45[];
    public static short frameTable46[], frameTable47[], frameTable48[], frameTable49[];
    public static short frameTable50[], frameTable51[], frameTable52[], frameTable53[];
    public static short frameTable54[], frameTable55[], frameTable56[], frameTable57[];
    public static short frameTable58[], sentOffAnim[], carriedAnim[], frameTable62[];
    public static short frameTable63[], frameTable64[], frameTable65[], frameTable66[];
    public static short frameTable67[], frameTable68[], frameTable69[], homeKeeperFrames[];
    public static short frameTable71[], frameTable72[], awayKeeperFrames[], frameTable74[];
    public static short frameTable75[], frameTable76[], frameTable77[];
    /**
     * Sets built by initAnimationSets, each holding one table per facing 0–7, so callers pick an
     * entry by facing.
     */
    public static short idleAnims[][];
    public static short slideAnims[][];
    public static short tackleAnims[][];
    public static short runAnims[][];
    public static short kickAnims[][];
    public static short jumpAnims[][];
    public static short knockdownAnims[][];
    public static short trapAnims[][];
    public static short bottomKeeperCatchAnims[][];
    public static short topKeeperCatchAnims[][];
    public static short bottomKeeperIdleAnims[][];
    public static short bottomKeeperRunAnims[][];
    public static short topKeeperIdleAnims[][];
    public static short topKeeperRunAnims[][];
    public static short bottomKeeperDiveAnims[][];
    public static short topKeeperDiveAnims[][];
    public static short restartAnims[][];
    public static short restartKickAnims[][];
    /**
     * Two entries per frame, x then y, which updateOffsets copies into offsetX and offsetY.
     */
    public static short frameOffsets[];
    /**
     * Maps a facing to a ball direction for dive deflections in dribble. Side 0 uses the first
     * eight entries and any other side the last eight; for example, side 0 facing 3 sends the ball
     * in direction 2.
     */
    private static final int directionIndex[] = {
        0, 0, 1, 2, 0, 6, 7, 0, 4, 2, 
        3, 4, 4, 4, 5, 6
    };

    /**
     * params[0..3] go to Sprite2, and entries 4–10 give the home spot, zone bounds and role, so
     * params needs at least 11 entries and squadStats at least 8. stats stays zero until
     * resetStats copies baseStats into it.
     */
    public Sprite(GameScreen screen, TileImage tiles[], int params[], short sequence[], short squadStats[])
    {
        super(screen, tiles, params, sequence);
        homeX = params[4];
        homeY = params[5];
        minX = params[6];
        maxX = params[7];
        minY = params[8];
        maxY = params[9];
        role = params[10];
        for(int i = 0; i < stats.length; i++)
            baseStats[i] = squadStats[i];

        for(int j = 0; j < statBackups.length; j++)
            statBackups[j] = 0;

        // side and the anchor read facing and position right after the Sprite2 constructor, so
        // they keep the starting values.
        side = facing;
        anchorX = posX;
        anchorY = posY;
    }

    /**
     * Clears the decision state before Sprite2.reset. Timers and rolls restart at 0 and
     * ballDistance starts at its maximum.
     */
    public final void reset()
    {
        ballDistance = 1152;
        targetY = 0;
        targetX = 0;
        aiRoll = 0;
        reactionTime = 0;
        super.reset();
    }

    /**
     * Each set copies the current references of the static frame tables, so this must run after
     * those tables are assigned; reassigning a table later leaves the sets unchanged.
     * knockdownAnims repeats one table for every facing, and the restart sets fill only facings 0
     * and 4.
     */
    public static void initAnimationSets()
    {
        idleAnims = new short[][] {
            homeFrames, frameTable3, frameTable4, frameTable5, awayFrames, frameTable7, frameTable8, frameTable9
        };
        slideAnims = new short[][] {
            frameTable10, frameTable11, frameTable12, frameTable13, frameTable14, frameTable15, frameTable16, frameTable17
        };
        tackleAnims = new short[][] {
            frameTable18, frameTable19, frameTable20, frameTable21, frameTable22, frameTable23, frameTable24, frameTable25
        };
        runAnims = new short[][] {
            frameTable26, frameTable27, frameTable28, frameTable29, frameTable30, frameTable31, frameTable32, frameTable33
        };
        kickAnims = new short[][] {
            frameTable34, frameTable35, frameTable36, frameTable37, frameTable38, frameTable39, frameTable40, frameTable41
        };
        jumpAnims = new short[][] {
            frameTable42, frameTable43, frameTable44, frameTable45, frameTable46, frameTable47, frameTable48, frameTable49
        };
        knockdownAnims = new short[][] {
            frameTable58, frameTable58, frameTable58, frameTable58, frameTable58, frameTable58, frameTable58, frameTable58
        };
        trapAnims = new short[][] {
            frameTable50, frameTable51, frameTable52, frameTable53, frameTable54, frameTable55, frameTable56, frameTable57
        };
        bottomKeeperCatchAnims = new short[][] {
            frameTable72, frameTable72, frameTable52, frameTable72, frameTable72, frameTable72, frameTable56, frameTable72
        };
        topKeeperCatchAnims = new short[][] {
            frameTable75, frameTable75, frameTable52, frameTable75, frameTable75, frameTable75, frameTable56, frameTable75
        };
        bottomKeeperIdleAnims = new short[][] {
            homeKeeperFrames, frameTable3, frameTable4, frameTable5, awayFrames, frameTable7, frameTable8, frameTable9
        };
        bottomKeeperRunAnims = new short[][] {
            frameTable26, frameTable27, frameTable71, frameTable71, frameTable76, frameTable71, frameTable71, frameTable33
        };
        topKeeperIdleAnims = new short[][] {
            homeFrames, frameTable3, frameTable4, frameTable5, awayKeeperFrames, frameTable7, frameTable8, frameTable9
        };
        topKeeperRunAnims = new short[][] {
            frameTable77, frameTable74, frameTable74, frameTable29, frameTable30, frameTable31, frameTable74, frameTable74
        };
        bottomKeeperDiveAnims = new short[][] {
            frameTable10, frameTable66, frameTable66, frameTable66, frameTable14, frameTable67, frameTable67, frameTable67
        };
        topKeeperDiveAnims = new short[][] {
            frameTable10, frameTable68, frameTable68, frameTable68, frameTable14, frameTable69, frameTable69, frameTable69
        };
        restartAnims = new short[][] {
            frameTable63, null, null, null, frameTable62, null, null, null
        };
        restartKickAnims = new short[][] {
            frameTable65, null, null, null, frameTable64, null, null, null
        };
    }

    /**
     * Restores full energy and the squad stats, undoing losses from attackEnemy. statBackups is
     * left as it is.
     */
    public final void resetStats()
    {
        energy = 128;
        System.arraycopy(baseStats, 0, stats, 0, stats.length);
        boostIndex = 0;
    }

    /**
     * Shows animation[tick], then inspects the next entry. Negative entries are control codes: -1
     * loops, -2 holds, -5 ends a knockdown, -3 ends an action and -4 freezes. While flag 128 is
     * set, every call returns at once.
     */
    public final void update()
    {
        if(hasFlag(128))
            return;
        currentFrame = animation[tick];
        tick++;
        short code;
        // -1 keeps the last frame shown this tick, and the next call starts again at entry 0.
        if((code = animation[tick]) == -1)
        {
            tick = 0;
            return;
        }
        // -2 steps back, so the next call shows the same frame and meets -2 again, holding the
        // pose until another animation is set.
        if(code == -2)
        {
            tick--;
            return;
        }
        // -5 ends a knockdown. Movement stops and flags 2, 4, 16 and 32 clear, since each negative
        // mask clears one bit. A player with no energy is sent off; otherwise sentOffAnim plays
        // and flag 1 is released.
        if(code == -5)
        {
            velocityY = 0;
            velocityX = 0;
            tick--;
            flags &= -3;
            flags &= -5;
            flags &= -17;
            flags &= -33;
            mode = 0;
            if(energy == 0)
				stage.sendOff(this);
            else
            {
                animation = sentOffAnim;
                tick = 0;
                flags &= -2;
            }
            return;
        }
        // -3 ends an action. Mode 9 makes the next tick settle, but a kicker (flag 4) that no
        // longer carries the ball gets mode 7 and heads for its target. Flags 1, 2, 4, 16 and 32
        // clear so new actions can start.
        if(code == -3)
        {
            mode = 9;
            if(GameScreen.ballCarrier != this && hasFlag(4))
                mode = 7;
            flags &= -2;
            flags &= -3;
            flags &= -5;
            flags &= -17;
            flags &= -33;
            return;
        }
        // -4 sets flag 128 and rewinds, and update then does nothing until flag 128 is cleared.
        if(code == -4)
        {
            flags |= 0x80;
            tick = 0;
        }
    }

    /**
     * The order matters: the decision comes first, then the mode step, spacing against opponents,
     * the animation step, the frame offsets, and clampToField last, after every other position
     * change this tick.
     */
    public final void updateState()
    {
        chooseAction();
        // timer counts down to 0 and stays there; the decision code acts only when it reads 0.
        if(--timer < 0)
            timer = 0;
        switch(mode)
        {
        case 1:
            launchBall();
            break;

        case 2:
            windUp();
            break;

        case 3:
            continueDive();
            break;

        case 4:
            continueSlide();
            break;

        case 5:
            finishWindup();
            break;

        case 6:
            tryTackle();
            break;

        case 7:
            moveToTarget();
            break;

        case 8:
            walkToTarget();
            break;

        case 9:
            settle();
            break;

        default:
            break;
        }
        avoidOthers();
        update();
        updateOffsets();
        clampToField();
    }

    /**
     * Picks who decides for this player: the positioning phase (state 128), the home or away
     * selected player, or the team AI. A selected player tries to take the ball every tick, while
     * planMove runs only when timer is 0, except for the auto keeper.
     */
    private void chooseAction()
    {
        if(GameScreen.hasState(128))
        {
            // A busy player (flag 1) or one with a running timer keeps what it is doing. Otherwise
            // it goes back to its home spot, or to its anchor in period 2.
            if(!hasFlag(1) && timer == 0)
            {
                setActionDelay();
                if(stage.period != 2)
                {
                    targetX = homeX;
                    targetY = homeY;
                } else
                {
                    targetX = anchorX;
                    targetY = anchorY;
                }
                // With flag 128 set, the player is placed on the spot directly instead of walking
                // there.
                if(hasFlag(128))
                {
                    posX = targetX;
                    posY = targetY;
                    moveToTarget();
                    return;
                }
                // Refreshes visibility against the camera. Only a player with flag 64 whose spot
                // is off screen is placed there directly; in every case moveToTarget then sets
                // facing and mode.
                updateVisibility(stage.cameraX, stage.cameraY);
                if(!hasFlag(64))
                {
                    moveToTarget();
                    return;
                }
                if(!stage.isOnScreen(targetX, targetY))
                {
                    posX = targetX;
                    posY = targetY;
                }
                moveToTarget();
                return;
            }
        } else
        if(this == GameScreen.homeSelected)
        {
            tryTakeBall();
            if(!GameScreen.hasState(1))
            {
                // With the auto-keeper option, planMove steers the home keeper every tick even
                // while it is selected. Otherwise an on-screen selected player follows the keys.
                if(GameCanvas2.autoKeeper && role == 0)
                {
                    planMove();
                    return;
                }
                if(isOnScreen(stage.cameraX, stage.cameraY))
                {
                    requestMove();
                    return;
                }
            }
            if(timer == 0)
                planMove();
        } else
        if(this == GameScreen.awaySelected)
        {
            tryTakeBall();
            if(!GameScreen.hasState(2) && isOnScreen(stage.cameraX, stage.cameraY))
            {
                requestMove();
                return;
            }
            if(timer == 0)
                planMove();
        } else
        if(timer == 0)
            chooseAiAction();
    }

    /**
     * Decision for a non-selected player whose timer has run out. It first reacts to nearby
     * opponents. Keepers position through chaseBallLoose. Others mark the nearest free opponent in
     * their zone on a stats[7] roll, or else support the selected teammate.
     */
    private void chooseAiAction()
    {
        if(hasFlag(1))
            return;
        // Keeping the low 8 bits gives a roll of 0–255, the same scale as the stats.
        aiRoll = GameCanvas2.random.nextInt() & 0xff;
        setActionDelay();
        if(tryPickTarget())
            return;
        if(role == 0)
        {
            chaseBallLoose();
            return;
        }
        Sprite nearest;
        // Marking needs flag 64 clear, a passed roll against half of stats[7], and an opponent
        // inside the zone. The target leads that opponent by its velocity through clampXOf and
        // clampYOf.
        if(!hasFlag(64) && stats[7] >> 1 >= aiRoll && (nearest = findNearestFree()) != null)
        {
            targetX = clampXOf(nearest);
            targetY = clampYOf(nearest);
        } else
        {
            Sprite selected = hasFlag(8) ? GameScreen.homeSelected : GameScreen.awaySelected;
            // When the selected teammate has flag 16 and shows frame 94, the player heads for the
            // ball's next position, but only if that y lies inside its zone.
            if(selected.hasFlag(16) && selected.currentFrame == 94)
            {
                int i = stage.ball.posX + stage.ball.velocityX;
                int j;
                if((j = stage.ball.posY + stage.ball.velocityY) >= minY && j <= maxY)
                {
                    targetX = i;
                    targetY = j;
                    moveToTarget();
                    return;
                }
            }
            int x = selected.posX + selected.velocityX;
            int y = selected.posY + selected.velocityY;
            // When both players have role 3 or more, the spot comes from the position-slot tables
            // instead of from the teammate's position.
            if(selected.role >= 3 && role >= 3)
            {
                aimAtSlot(selected, x, y);
                moveToTarget();
                return;
            }
            // Role 1 stays behind the selected teammate, or behind the team's first player when
            // that teammate has role 2 or more. Other roles move ahead of the teammate while its
            // projected x is inside this zone, and behind it otherwise.
            if(role == 1)
                assignBehind(pickReceiver(selected));
            else
            if(x > minX && x < maxX)
                assignAhead(selected);
            else
                assignBehind(selected);
        }
        moveToTarget();
    }

    /**
     * Sets timer to 1 so that the decrement in updateState brings it back to 0 this tick. Key
     * input is applied only when no action is running (flag 1 clear).
     */
    private void requestMove()
    {
        timer = 1;
        if(!hasFlag(1))
        {
            mode = 0;
            decideAction();
        }
    }

    /**
     * Decision for a selected player under AI control, or for the auto keeper. Without the ball it
     * tackles, chases, or closes on the ball or the rival. With the ball it computes blocked
     * directions, then tries edge kicks, running into an open lane, shooting and passing, in that
     * order.
     */
    private void planMove()
    {
        if(hasFlag(1))
            return;
        aiRoll = GameCanvas2.random.nextInt() & 0xff;
        setActionDelay();
        // The reaction to nearby opponents is tried only when this player does not carry the ball.
        if(GameScreen.ballCarrier != this && tryPickTarget())
            return;
        // rival is the other team's selected player. In the branches below, a pickup or the ball
        // can replace it as the target.
        Sprite rival = hasFlag(8) ? GameScreen.awaySelected : GameScreen.homeSelected;
        Sprite2 target = rival;
        if(GameScreen.ballCarrier != this)
        {
            if(role == 0)
            {
                chaseBall();
                return;
            }
            if(isOnScreen(stage.cameraX, stage.cameraY))
            {
                Sprite2 closest;
                // A visible pickup becomes the target only while the ball lies within ballDistance
                // of the current target point; otherwise it is dropped.
                if((closest = stage.targetVisiblePickup(this)) != null)
                {
                    if(stage.ball.distanceTo(targetX, targetY) > ballDistance)
                        closest = null;
                    else
                        target = closest;
                }
                // Without a pickup, the ball becomes the target when the rival does not carry it
                // and state 4 is clear. One more condition must hold: the rival has flag 16, the
                // roll fails, or this player is no farther from the ball than the rival.
                if(closest == null && rival != GameScreen.ballCarrier && !GameScreen.hasState(4) && (rival.hasFlag(16) || stats[7] >> 1 < aiRoll || ballDistance <= rival.ballDistance))
                    target = stage.ball;
                // On a passed roll against half of stats[7], the player commits to a jump or slide
                // at the target. Otherwise it runs to the target's projected point.
                if(stats[7] >> 1 >= aiRoll)
                {
                    jumpOrSlideTo(target);
                    return;
                }
            } else
            {
                target = stage.ball;
            }
            targetX = clampXOf(target);
            targetY = clampYOf(target);
            moveToTarget();
            return;
        }
        // From here on, this player carries the ball.
        int blocked = computeBlockedDirections(rival);
        if(role == 0)
        {
            chooseBestTarget(blocked);
            return;
        }
        if(handleEdges(blocked))
            return;
        // With the rival down or at least 64 from the ball, the carrier first tries to run into
        // space. stats[6] is the chance, halved for roles above 2.
        if(rival.hasFlag(16) || rival.ballDistance >= 64)
        {
            int chance = stats[6];
            if(role > 2)
                chance >>= 1;
            if(chance >= aiRoll && stage.targetVisiblePickup(this) != null)
            {
                moveToTarget();
                return;
            }
            // Side 0 attacks towards lower y: a carrier past centerY aims halfway to minY, and one
            // already beyond the centre shoots or passes instead. Other sides mirror this using
            // maxY.
            int laneY = posY;
            if(side == 0)
            {
                if(laneY > centerY)
					laneY = laneY + minY >> 1;
                else
                {
                    if(role >= 3)
                    {
                        attackGoal(rival);
                        return;
                    }
                    chooseBestTarget(blocked);
                    return;
                }
            } else
            {
                if(laneY < centerY)
					laneY = laneY + maxY >> 1;
                else
                {
                    if(role >= 3)
                    {
                        attackGoal(rival);
                        return;
                    }
                    chooseBestTarget(blocked);
                    return;
                }
            }
            targetY = laneY;
            // Bit 8 of the roll picks which of two mirrored searches tries which side first. Both
            // leave targetX/targetY on the last candidate tried, and the player runs there only if
            // that direction is not blocked.
            if((aiRoll & 8) != 0)
            {
                if(!GameScreen.containsPacked(blocked, findSafeTarget(blocked)))
                {
                    moveToTarget();
                    return;
                }
            } else
            if(!GameScreen.containsPacked(blocked, findSafeTargetAlt(blocked)))
            {
                moveToTarget();
                return;
            }
        }
        if(role >= 3)
        {
            attackGoal(rival);
            return;
        } else
        {
            chooseBestTarget(blocked);
            return;
        }
    }

    /**
     * Position-based kicks for the carrier; it returns true once a kick has started. The first
     * block applies unless the team multiplier is 2. The second lobs towards (32, 464) from the
     * left third or (608, 688) from the right third. The last tries two fixed points on a stats[7]
     * roll.
     */
    private boolean handleEdges(int blocked)
    {
        if((hasFlag(8) ? stage.homeMultiplier : stage.awayMultiplier) != 2)
        {
            boolean flag = false;
            if(posX > 64)
            {
                // Near x 576–592 with y outside 512–576, or at x 48–64 with y outside 576–640, the
                // target becomes y 576 on the current x.
                if(posX >= 576 && posX <= 592 && (posY > 576 || posY < 512))
                    flag = true;
            } else
            if(posX >= 48)
            {
                if(posY > 640 || posY < 576)
                    flag = true;
            }
            if(flag)
            {
                targetX = posX;
                targetY = 576;
                int dir = GameScreen.directionBetween(posX, posY, targetX, targetY);
                // The kick goes ahead when the ball has flag 8 or the direction is not among the
                // blocked ones.
                if(stage.ball.hasFlag(8) || !GameScreen.containsPacked(blocked, dir))
                {
                    kickToTarget();
                    return true;
                }
            }
        }
        boolean flag1 = false;
        if(posX < 213)
        {
            targetX = 32;
            targetY = 464;
            flag1 = true;
        } else
        if(posX > 426)
        {
            targetX = 608;
            targetY = 688;
            flag1 = true;
        }
        if(flag1)
        {
            int dir = GameScreen.directionBetween(posX, posY, targetX, targetY);
            if(stage.ball.hasFlag(8) || !GameScreen.containsPacked(blocked, dir))
            {
                int index = GameScreen.directionIndex(dir);
                // The lob needs direction index 1 or 7 for side 0, or 3 or 5 for side 4; any other
                // combination falls through.
                if(side == 0 && (index == 1 || index == 7))
                {
                    lobToTarget();
                    return true;
                }
                if(side == 4 && (index == 3 || index == 5))
                {
                    lobToTarget();
                    return true;
                }
            }
        }
        if(stage.ball.hasFlag(8))
            return false;
        // The two fixed points are tried only on a passed roll against half of stats[7], and only
        // when the ball lacks flag 8.
        if(stats[7] >> 1 < aiRoll)
            return false;
        if(tryKickAtPost(20, 880, blocked))
            return true;
        return tryKickAtPost(620, 272, blocked);
    }

    /**
     * Kicks at (x, y) when isOutsideRect puts the player within 106 of it, the direction is not
     * blocked, and the direction index is neither 0 nor 4.
     */
    private boolean tryKickAtPost(int x, int y, int blocked)
    {
        if(!GameScreen.isOutsideRect(posX, posY, x, y, 106))
        {
            targetX = x;
            targetY = y;
            int dir = GameScreen.directionBetween(posX, posY, x, y);
            if(!GameScreen.containsPacked(blocked, dir))
            {
                int index;
                if((index = GameScreen.directionIndex(dir)) != 0 && index != 4)
                {
                    kickToTarget();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries up to seven points and returns the direction of the first unblocked one; the seventh
     * is returned unchecked. It tries the near point at the current targetY, then halfway towards
     * minX and towards maxX. It repeats the two midpoints with targetY moved halfway to centerY,
     * then halfway to maxY for side 0 or minY otherwise.
     */
    private int findSafeTarget(int blocked)
    {
        int dir = candidateNear();
        if(!GameScreen.containsPacked(blocked, dir))
            return dir;
        dir = candidateMidLeft();
        if(!GameScreen.containsPacked(blocked, dir))
            return dir;
        dir = candidateMidRight();
        if(!GameScreen.containsPacked(blocked, dir))
            return dir;
        // Moves the row halfway between the player's y and the zone centre. Each candidate then
        // rewrites targetX.
        targetY = posY + centerY >> 1;
        dir = candidateMidLeft();
        if(!GameScreen.containsPacked(blocked, dir))
            return dir;
        dir = candidateMidRight();
        if(!GameScreen.containsPacked(blocked, dir))
            return dir;
        targetY = posY + (side == 0 ? maxY : minY) >> 1;
        dir = candidateMidLeft();
        if(!GameScreen.containsPacked(blocked, dir))
            return dir;
        else
            return candidateMidRight();
    }

    /**
     * Same search as findSafeTarget, but each row tries the maxX side before the minX side.
     */
    private int findSafeTargetAlt(int blocked)
    {
        int dir = candidateNear();
        if(!GameScreen.containsPacked(blocked, dir))
            return dir;
        dir = candidateMidRight();
        if(!GameScreen.containsPacked(blocked, dir))
            return dir;
        dir = candidateMidLeft();
        if(!GameScreen.containsPacked(blocked, dir))
            return dir;
        targetY = posY + centerY >> 1;
        dir = candidateMidRight();
        if(!GameScreen.containsPacked(blocked, dir))
            return dir;
        dir = candidateMidLeft();
        if(!GameScreen.containsPacked(blocked, dir))
            return dir;
        targetY = posY + (side == 0 ? maxY : minY) >> 1;
        dir = candidateMidRight();
        if(!GameScreen.containsPacked(blocked, dir))
            return dir;
        else
            return candidateMidLeft();
    }

    /**
     * Clamps x into the zone, snaps values of 96 or less to 56 and of 544 or more to 584, then
     * clamps again. For example, posX 80 in a zone starting at 64 becomes 56 and is clamped back
     * to 64.
     */
    private int candidateNear()
    {
        int i;
        if((i = clampX(posX)) > 96)
        {
            if(i >= 544)
                i = 584;
        } else
        {
            i = 56;
        }
        targetX = clampX(i);
        return GameScreen.directionBetween(posX, posY, targetX, targetY);
    }

    /**
     * Point halfway between the player and minX; targetY stays as it is.
     */
    private int candidateMidLeft()
    {
        targetX = posX + minX >> 1;
        return GameScreen.directionBetween(posX, posY, targetX, targetY);
    }

    private int candidateMidRight()
    {
        targetX = posX + maxX >> 1;
        return GameScreen.directionBetween(posX, posY, targetX, targetY);
    }

    private int clampX(int i)
    {
        if(i < minX)
			return minX;
        if(i > maxX)
			return maxX;
        else
            return i;
    }

    private int clampY(int i)
    {
        if(i < minY)
			return minY;
        if(i > maxY)
			return maxY;
        else
            return i;
    }

    /**
     * Passes to the teammate with the smallest ballDistance within budget and role at least
     * minLevel, lowering minLevel when no one qualifies. With nobody found, fallbackTarget sends
     * the ball towards goal.
     */
    private void chooseBestTarget(int blocked)
    {
        // A ball with flag 8 ignores blocked directions.
        if(stage.ball.hasFlag(8))
			blocked = 0;
        Sprite best = null;
        // Twice stats[6] limits how far from the ball a receiver may be; 150 allows 300. Each
        // accepted candidate lowers the limit, so the nearest wins and a later tie replaces an
        // earlier one.
        int budget = distanceBudget();
        int minLevel = role == 0 ? 2 : role + 1;
        // The team with flag 8 has its players at indices 0–8, the other team at 9–17.
        int first = hasFlag(8) ? 0 : 9;
        int last = first + 9;
        // The loop repeats only while nothing is found and minLevel, not yet below role, can still
        // drop to a nonzero value. Role 2 therefore tries levels 3, 2 and 1, and the keeper tries
        // 2 then 1. The budget carries over unchanged because no candidate lowered it.
        do
        {
            for(int n = first; n < last; n++)
            {
                Sprite candidate = stage.players[n];
                if(minLevel <= candidate.role && !candidate.hasFlag(16) && candidate != this && !isBlocked(candidate, blocked) && budget >= candidate.ballDistance)
                {
                    best = stage.players[n];
                    budget = candidate.ballDistance;
                }
            }
        } while((best != null || minLevel >= role && --minLevel != 0) && best == null);
        if(best == null)
        {
            fallbackTarget();
            return;
        }
        targetX = clampXOf(best);
        targetY = clampYOf(best);
        // The keeper lobs to anyone except a role-1 player. Others lob when the receiver is beyond
        // twice stats[3] (240 for a stat of 120) and kick along the ground otherwise.
        if(role == 0 && best.role != 1)
        {
            lobToTarget();
            return;
        }
        if(stats[3] << 1 < best.ballDistance)
        {
            lobToTarget();
            return;
        } else
        {
            kickToTarget();
            return;
        }
    }

    /**
     * Lobs at goal when the goal direction differs from the rival's direction (low half of
     * blockedDirections) and either state 1 is clear or the rival is more than 40 from the ball.
     * Otherwise it lobs towards side line x 608 or 32, chosen by roll bit 4. y moves towards the
     * opponent goal by the horizontal gap, so posX 400 to 608 moves y by 208.
     */
    private void fallbackTarget()
    {
        targetX = pickGoalX();
        targetY = opponentGoalY();
        if(GameScreen.directionBetween(posX, posY, targetX, targetY) != (stage.blockedDirections & 0xffff))
        {
            if(!GameScreen.hasState(1))
            {
                lobToTarget();
                return;
            }
            Sprite rival = hasFlag(8) ? GameScreen.awaySelected : GameScreen.homeSelected;
            if(rival.ballDistance > 40)
            {
                lobToTarget();
                return;
            }
        }
        targetX = (aiRoll & 4) == 0 ? 608 : 32;
        int i = Math.abs(targetX - posX);
        targetY = posY + (side == 0 ? -i : i);
        lobToTarget();
    }

    /**
     * Shoots when the ball has flag 8, or when the goal direction is not the rival's and has a
     * vertical component (bit 1 or 2). Otherwise, with the rival down or far, it moves to a
     * position slot if that way is open. Failing that, it passes to the nearest teammate with role
     * 3 or more, then role 2 or more, and shoots if there is neither.
     */
    private void attackGoal(Sprite rival)
    {
        if(stage.ball.hasFlag(8))
        {
            shootAtGoal();
            return;
        }
        int saved = stage.blockedDirections;
        int sideX = pickGoalX();
        int sideY = opponentGoalY();
        int dir;
        if((dir = GameScreen.directionBetween(posX, posY, sideX, sideY)) != (saved & 0xffff) && ((dir & 1) != 0 || (dir & 2) != 0))
        {
            shootAtGoal();
            return;
        }
        if(rival.hasFlag(16) || rival.ballDistance >= 64)
        {
            aimAtSlot(this, posX, posY);
            int slotDir;
            // A zero direction means the player already stands on the slot, so it passes or shoots
            // instead.
            if((slotDir = GameScreen.directionBetween(posX, posY, targetX, targetY)) != 0 && !GameScreen.containsPacked(saved, slotDir))
            {
                moveToTarget();
                return;
            }
        }
        Sprite best = null;
        int budget = distanceBudget();
        int first = hasFlag(8) ? 0 : 9;
        int last = first + 9;
        for(int n = first; n < last; n++)
        {
            Sprite candidate = stage.players[n];
            if(3 <= candidate.role && !candidate.hasFlag(16) && candidate != this && !isBlocked(candidate, saved) && budget >= candidate.ballDistance)
            {
                budget = candidate.ballDistance;
                best = stage.players[n];
            }
        }
        // The second scan reuses the budget from the first, which found nothing and so left it
        // unchanged.
        if(best == null)
        {
            for(int n = first; n < last; n++)
            {
                Sprite candidate = stage.players[n];
                if(2 <= candidate.role && !candidate.hasFlag(16) && candidate != this && !isBlocked(candidate, saved) && budget >= candidate.ballDistance)
                {
                    budget = candidate.ballDistance;
                    best = stage.players[n];
                }
            }
            if(best == null)
            {
                shootAtGoal();
                return;
            }
        }
        targetX = clampXOf(best);
        targetY = clampYOf(best);
        if(stats[3] << 1 < best.ballDistance)
        {
            lobToTarget();
            return;
        } else
        {
            kickToTarget();
            return;
        }
    }

    /**
     * Kicks along the ground when the goal point is within twice stats[3], and lobs beyond that.
     */
    private void shootAtGoal()
    {
        targetX = pickGoalX();
        targetY = opponentGoalY();
        if(distanceTo(targetX, targetY) > stats[3] << 1)
        {
            lobToTarget();
            return;
        } else
        {
            kickToTarget();
            return;
        }
    }

    /**
     * Clearing key bit 0x20 in the team's key state marks a ground kick; launchBall reads that bit
     * when the ball leaves.
     */
    private void kickToTarget()
    {
        if(hasFlag(8))
            GameCanvas2.keyState &= -33;
        else
            GameCanvas2.awayKeyState &= -33;
        startKick();
    }

    /**
     * Setting key bit 0x20 marks a lob, and launchBall then gives the ball its lob animation.
     */
    private void lobToTarget()
    {
        if(hasFlag(8))
            GameCanvas2.keyState |= 0x20;
        else
            GameCanvas2.awayKeyState |= 0x20;
        startKick();
    }

    /**
     * Faces the target, or the attacking facing when already on it, and starts the kick animation.
     * Mode 1 makes launchBall release the ball once tick reaches 4.
     */
    private void startKick()
    {
        int dir;
        if((dir = GameScreen.directionBetween(posX, posY, targetX, targetY)) == 0)
        {
            facing = side;
        } else
        {
            facing = GameScreen.directionIndex(dir);
        }
        tick = 0;
        setAnimation(kickAnims, 0);
        flags |= 1;
        flags |= 4;
        mode = 1;
        GameScreen.lastTouch = this;
    }

    /**
     * Tests whether the direction to the projected position of piece is one of the packed blocked
     * directions.
     */
    private boolean isBlocked(Sprite piece, int blocked)
    {
        int x = clampXOf(piece);
        int y = clampYOf(piece);
        int dir = GameScreen.directionBetween(posX, posY, x, y);
        return GameScreen.containsPacked(blocked, dir);
    }

    /**
     * Aims 16 past the 320 midline on the far side from the player: 304 from the right, 336 from
     * the left, and 272 or 368 by roll bit 0x40 when exactly on it. It sets horizontal key bit 4
     * or 8 to match, and clears both when the roll is at least half of stats[6]. launchBall turns
     * a remaining bit into sideways speed on a straight kick.
     */
    private int pickGoalX()
    {
        int keys = hasFlag(8) ? GameCanvas2.keyState : GameCanvas2.awayKeyState;
        int x;
        if(320 < posX)
        {
            x = 320 - 16;
            keys |= 4;
        } else
        if(320 > posX)
        {
            x = 320 + 16;
            keys |= 8;
        } else
        if((aiRoll & 0x40) == 0)
        {
            x = 272;
            keys |= 4;
        } else
        {
            x = 368;
            keys |= 8;
        }
        if(stats[6] >> 1 <= aiRoll)
			keys &= -13;
        if(hasFlag(8))
            GameCanvas2.keyState = keys;
        else
            GameCanvas2.awayKeyState = keys;
        return x;
    }

    /**
     * Goal line under attack: y 0 for side 0, 1152 for any other side.
     */
    private int opponentGoalY()
    {
        if(side == 0)
			return 0;
        else
            return 1152;
    }

    // Collects the directions towards the rival and the nearest free opponent and stores them for later checks.
    private int computeBlockedDirections(Sprite rival)
    {
        int dirs = 0;
        // A rival with flag 16 contributes no direction.
        if(!rival.hasFlag(16))
        {
            int x = clampXOf(rival);
            int y = clampYOf(rival);
            dirs = GameScreen.directionBetween(posX, posY, x, y);
        }
        // The swaps keep the rival's direction and the nearest opponent's in separate halves of
        // the packed value. fallbackTarget and attackGoal compare the rival's half using & 0xffff.
        dirs = GameScreen.swapPackedHalves(dirs);
        int budget = distanceBudget();
        // Scans the opposing team, skipping the rival and players with flag 16. Only players
        // strictly nearer the ball than the stats[6] budget count, and the nearest wins.
        int first = hasFlag(8) ? 9 : 0;
        int last = first + 9;
        Sprite nearest = null;
        for(int n = first; n < last; n++)
        {
            Sprite candidate;
            if((candidate = stage.players[n]).ballDistance < budget && candidate != rival && !candidate.hasFlag(16))
            {
                nearest = stage.players[n];
                budget = candidate.ballDistance;
            }
        }
        if(nearest != null)
        {
            int x = clampXOf(nearest);
            int y = clampYOf(nearest);
            dirs |= GameScreen.directionBetween(posX, posY, x, y);
        }
        dirs = GameScreen.swapPackedHalves(dirs);
        // Stored on the stage for attackGoal and fallbackTarget; the caller gets the same value.
        stage.blockedDirections = dirs;
        return dirs;
    }

    /**
     * Returns the nearest opponent by this player's distances entry that has neither flag 16 nor
     * 64 and whose projected position lies inside the zone. The budget starts at twice stats[6],
     * and the result is null when no one qualifies.
     */
    private Sprite findNearestFree()
    {
        int first = hasFlag(8) ? 9 : 0;
        int last = first + 9;
        int budget = distanceBudget();
        Sprite best = null;
        int slot = 0;
        for(int n = first; n < last; n++)
        {
            Sprite candidate;
            if(!(candidate = stage.players[n]).hasFlag(16) && !candidate.hasFlag(64) && inZone(clampXOf(candidate), clampYOf(candidate)) && distances[slot] <= budget)
            {
                best = stage.players[n];
                budget = distances[slot];
            }
            slot++;
        }
        return best;
    }

    private boolean inZone(int i, int j)
    {
        if(i < minX)
			return false;
        if(i > maxX)
			return false;
        if(j < minY)
			return false;
        return j <= maxY;
    }

    /**
     * Twice stats[6]; for example, 150 gives 300.
     */
    private int distanceBudget()
    {
        return stats[6] << 1;
    }

    /**
     * Positioning for a selected keeper. Against an opponent carrier or a loose ball it first
     * decides whether to dive in. Otherwise it stands between the predicted ball and its own goal
     * line.
     */
    private void chaseBall()
    {
        boolean sameSide = false;
        Sprite2 target;
        if(GameScreen.ballCarrier == null)
        {
            target = stage.ball;
        } else
        {
            target = GameScreen.ballCarrier;
            if(GameScreen.ballCarrier.side == side)
				sameSide = true;
        }
        if(!sameSide)
        {
            // reactionTime is refreshed only when flag 64 is clear. Out of reach (reactionTime <<
            // 3 below ballDistance, or flag 64 set), the keeper steps straight to a stationary
            // target on a stats[7] roll. Within reach, it jumps or slides at the target's
            // predicted point.
            if(!hasFlag(64))
				reactionTime = reactionDelay();
            if(hasFlag(64) || reactionTime << 3 < ballDistance)
            {
                if(!target.isMoving() && stats[7] >> 1 >= aiRoll)
                {
                    targetX = clampX(target.posX);
                    targetY = clampY(target.posY);
                    moveToTarget();
                    return;
                }
            } else
            {
                int leadShift = ballLeadShift(target);
                int leadX = target.posX + (target.velocityX << leadShift);
                int leadY = target.posY + (target.velocityY << leadShift);
                jumpOrSlideTo(leadX, leadY);
                return;
            }
        }
        // Predicts the target by its velocity shifted by ballLeadShift. targetY is then the
        // midpoint between that point and goal edge 1120 or 32.
        int shift = ballLeadShift(target);
        int x = target.posX + (target.velocityX << shift);
        int y = target.posY + (target.velocityY << shift);
        int edgeY = homeEdgeY();
        // Left of 272, x is averaged with a point pushed outward by the vertical gap, kept in
        // 272–368 (values above 368 become 320). With x 200, y 1000 and edge 1120: fwd is 320,
        // target x 260 before clamping, target y 1060.
        if(x < 272)
        {
            int fwd;
            if((fwd = ballDistanceFwd(x, y, edgeY)) > 368)
            {
                fwd = 320;
            } else
            {
                if(fwd <= 272)
					fwd = 272;
            }
            targetX = clampX(fwd + x >> 1);
            targetY = clampY(y + edgeY >> 1);
            moveToTarget();
        } else
        if(x > 368)
        {
            // Right of 368 mirrors this with ballDistanceBack: kept at most 368, and values below
            // 272 become 320.
            int back;
            if((back = ballDistanceBack(x, y, edgeY)) < 272)
            {
                back = 320;
            } else
            {
                if(back >= 368)
					back = 368;
            }
            targetX = clampX(back + x >> 1);
            targetY = clampY(y + edgeY >> 1);
            moveToTarget();
        } else
        if(side == 0 && y < 1024 || side != 0 && y > 128)
        {
            // Away from the goal end (y below 1024 for side 0, above 128 otherwise), the keeper
            // simply follows the ball's x.
            targetX = clampX(x);
            targetY = clampY(y + edgeY >> 1);
            moveToTarget();
        } else
        if(side == 0 && target.facing == 3 || side != 0 && target.facing == 1)
        {
            // Near the goal end, x depends on the target's facing. A loose ball or a kicking
            // carrier (mode 1) draws the keeper halfway to the offset point, while a running
            // carrier draws it only a quarter of the way.
            int fwd;
            if((fwd = ballDistanceFwd(x, y, edgeY)) <= 368)
			{
				if(target == stage.ball || target.mode == 1)
				{
					targetX = clampX(fwd + x >> 1);
				} else
				{
					targetX = clampX(x + (fwd + x >> 1) >> 1);
				}
			} else
			{
				int back;
				if((back = ballDistanceBack(x, y, edgeY)) < 272)
				{
					targetX = clampX(x);
				} else
				{
					targetX = clampX(x + (back + x >> 1) >> 1);
				}
			}
            targetY = clampY(y + edgeY >> 1);
            moveToTarget();
        } else
        if(side == 0 && target.facing == 5 || side != 0 && target.facing == 7)
        {
            int back;
            if((back = ballDistanceBack(x, y, edgeY)) < 272)
			{
				int fwd;
				if((fwd = ballDistanceFwd(x, y, edgeY)) <= 368)
				{
					targetX = clampX(x + (fwd + x >> 1) >> 1);
				} else
				{
					targetX = clampX(x);
				}
			} else
			if(target == stage.ball || target.mode == 1)
			{
				targetX = clampX(back + x >> 1);
			} else
			{
				targetX = clampX(x + (back + x >> 1) >> 1);
			}
            targetY = clampY(y + edgeY >> 1);
            moveToTarget();
        } else
        if((side == 0 && target.facing == 4 || side != 0 && target.facing == 0) && (target == stage.ball || target.mode == 1))
        {
            targetX = clampX(x);
            targetY = clampY(y + edgeY >> 1);
            moveToTarget();
        } else
        {
            if(ballDistanceBack(x, y, edgeY) >= 272)
            {
                if(ballDistanceFwd(x, y, edgeY) <= 352)
                    targetX = clampX(x);
                else
                    targetX = clampX(x + (ballDistanceBack(x, y, edgeY) + x >> 1) >> 1);
            } else
            {
                int fwd = ballDistanceFwd(x, y, edgeY);
                targetX = fwd <= 368 ? clampX(x + (fwd + x >> 1) >> 1) : clampX(x);
            }
            targetY = clampY(y + edgeY >> 1);
            moveToTarget();
        }
    }

    /**
     * Positioning for a non-selected keeper, banded like chaseBall but with bands 256–352 and
     * 288–384. targetY stays on the rear zone edge (maxY for side 0), and x moves halfway rather
     * than a quarter of the way.
     */
    private void chaseBallLoose()
    {
        Sprite2 target = GameScreen.ballCarrier == null ? stage.ball : GameScreen.ballCarrier;
        int shift = ballLeadShift(target);
        int x = target.posX + (target.velocityX << shift);
        int y = target.posY + (target.velocityY << shift);
        int edgeY = farEdgeY();
        if(x < 272)
        {
            int fwd;
            if((fwd = ballDistanceFwd(x, y, edgeY)) > 352)
            {
                fwd = 320;
            } else
            {
                if(fwd <= 256)
					fwd = 256;
            }
            targetX = clampX(fwd);
            targetY = edgeY;
            moveToTarget();
        } else
        if(x > 368)
        {
            int back;
            if((back = ballDistanceBack(x, y, edgeY)) < 288)
            {
                back = 320;
            } else
            {
                if(back >= 384)
					back = 384;
            }
            targetX = clampX(back);
            targetY = edgeY;
            moveToTarget();
        } else
        if(side == 0 && y < 1024 || side != 0 && y > 128)
        {
            targetX = clampX(x);
            targetY = edgeY;
            moveToTarget();
        } else
        if(side == 0 && target.facing == 3 || side != 0 && target.facing == 1)
        {
            int fwd;
            if((fwd = ballDistanceFwd(x, y, edgeY)) <= 352)
			{
				if(target == stage.ball || target.mode == 1)
				{
					targetX = clampX(fwd);
				} else
				{
					targetX = clampX(fwd + x >> 1);
				}
			} else
			{
				int back;
				if((back = ballDistanceBack(x, y, edgeY)) < 288)
				{
					targetX = clampX(x);
				} else
				{
					targetX = clampX(back + x >> 1);
				}
			}
            targetY = edgeY;
            moveToTarget();
        } else
        if(side == 0 && target.facing == 5 || side != 0 && target.facing == 7)
        {
            int back;
            if((back = ballDistanceBack(x, y, edgeY)) < 288)
			{
				int fwd;
				if((fwd = ballDistanceFwd(x, y, edgeY)) <= 352)
				{
					targetX = clampX(fwd + x >> 1);
				} else
				{
					targetX = clampX(x);
				}
			} else
			if(target == stage.ball || target.mode == 1)
			{
				targetX = clampX(back);
			} else
			{
				targetX = clampX(back + x >> 1);
			}
            targetY = edgeY;
            moveToTarget();
        } else
        if((side == 0 && target.facing == 4 || side != 0 && target.facing == 0) && (target == stage.ball || target.mode == 1))
        {
            targetX = clampX(x);
            targetY = edgeY;
            moveToTarget();
        } else
        {
            if(ballDistanceBack(x, y, edgeY) >= 288)
            {
                if(ballDistanceFwd(x, y, edgeY) <= 352)
                    targetX = clampX(x);
                else
                    targetX = clampX(ballDistanceBack(x, y, edgeY) + x >> 1);
            } else
            {
                int fwd = ballDistanceFwd(x, y, edgeY);
                targetX = fwd <= 352 ? clampX(fwd + x >> 1) : clampX(x);
            }
            targetY = edgeY;
            moveToTarget();
        }
    }

    /**
     * Starts from the levelGroups shift for stats[6] and lowers it while the predicted y
     * overshoots the rear zone edge, stopping at 0. With posY 900, velocityY 40, shift 2 and maxY
     * 1000, 1060 overshoots, so shift 1 gives 980 and is returned.
     */
    private int ballLeadShift(Sprite2 target)
    {
        int i = GameScreen.levelGroups[(stats[6] - 100) / 10];
        do
        {
            boolean flag = false;
            int j = target.velocityY << i;
            if(i != 0)
            {
                int k = target.posY + j;
                if(side == 0 && k > maxY || side != 0 && k < minY)
                {
                    i--;
                    flag = true;
                }
            }
            if(!flag)
				return i;
        } while(true);
    }

    private int farEdgeY()
    {
        if(side == 0)
			return maxY;
        else
            return minY;
    }

    /**
     * Own goal line for chaseBall: 1120 for side 0 and 32 otherwise, the same limits reflectY
     * mirrors at.
     */
    private int homeEdgeY()
    {
        if(side == 0)
			return 1120;
        else
            return 32;
    }

    /**
     * x minus the vertical gap to edgeY. With x 250, y 1000 and edgeY 1120 this gives 130, and
     * ballDistanceFwd gives 370.
     */
    private static int ballDistanceBack(int x, int y, int edgeY)
    {
        return -Math.abs(edgeY - y) + x;
    }

    private static int ballDistanceFwd(int x, int y, int edgeY)
    {
        return Math.abs(edgeY - y) + x;
    }

    /**
     * Applies the team's key state. Any direction starts a run that way; no direction leaves the
     * idle pose at its first step. Fire (bit 32) is read only for the team with flag 8. The
     * carrier kicks, a player within jump reach of a loose ball whose frame is above 2 jumps, a
     * moving player slides, and a standing player tackles.
     */
    private void decideAction()
    {
        int dir = GameScreen.directionIndex(hasFlag(8) ? GameCanvas2.keyState : GameCanvas2.awayKeyState);
        setIdleAnim();
        if(dir != -1)
        {
            // Power-up 1 owned by the other side reverses input; XOR 4 turns facing 1 into 5.
            if(stage.activePowerUp == 1 && stage.powerUpOwner.side != side)
                facing = dir ^ 4;
            else
                facing = dir;
            setRunAnim();
        } else
        {
            tick = 0;
        }
        if(hasFlag(8) && GameCanvas2.wasPressed(32))
        {
            if(GameScreen.ballCarrier == this)
            {
                setAnimation(kickAnims, 0);
                flags |= 1;
                flags |= 4;
                tick = 0;
                mode = 1;
                GameScreen.lastTouch = this;
                return;
            }
            reactionTime = reactionDelay();
            // Jump reach is reactionTime times 6, compared against ballDistance.
            if(reactionTime * 6 >= ballDistance && GameScreen.ballCarrier == null && !GameScreen.hasState(4) && stage.ball.currentFrame > 2)
            {
                setAnimation(jumpAnims, 0);
                flags |= 1;
                flags |= 2;
                tick = 0;
                mode = 2;
                return;
            }
            flags |= 1;
            if(isMoving())
            {
                setSlideAnim();
                return;
            }
            setAnimation(tackleAnims, 0);
            mode = 6;
        }
    }

    /**
     * Reads index (stats[2] - 100) / 10, so a stat of 150 reads entry 5.
     */
    private int reactionDelay()
    {
        return GameScreen.levelRanges[(stats[2] - 100) / 10];
    }

    /**
     * Outside state 128, keepers face their attacking direction and use the idle set for their
     * side.
     */
    private void setIdleAnim()
    {
        if(role == 0 && !GameScreen.hasState(128))
        {
            facing = side;
            setAnimation(side == 0 ? bottomKeeperIdleAnims : topKeeperIdleAnims, 0);
        } else
        {
            setAnimation(idleAnims, 0);
        }
    }

    /**
     * The value passed with the run set starts at 64 and gains 16 for stats[2] above 140, 16 above
     * 200, and 16 when not carrying the ball. A non-carrier with 210 gets 112; a carrier with 150
     * gets 80. Masking tick with 7 keeps it inside the first eight steps, so turning continues the
     * run cycle.
     */
    private void setRunAnim()
    {
        int i = 64;
        if(stats[2] > 140)
			i += 16;
        if(stats[2] > 200)
			i += 16;
        if(GameScreen.ballCarrier != this && i != 112)
			i += 16;
        if(role == 0 && !GameScreen.hasState(128))
            setAnimation(side == 0 ? bottomKeeperRunAnims : topKeeperRunAnims, i);
        else
			setAnimation(runAnims, i);
        tick &= 7;
    }

    /**
     * Keepers dive (value 128, mode 3) at a loose moving ball unless facing is 0 or 4, the only
     * facings where facing & 0xb is zero. Others slide in mode 4 with a value from 80, rising by
     * 16 above stats[2] 140, 170 and 200. Flag 0x20 raises tackle chance and gives the victim
     * knockdown value 64.
     */
    private void setSlideAnim()
    {
        flags |= 0x20;
        tick = 0;
        if(role == 0 && GameScreen.ballCarrier == null && stage.ball.isMoving() && (facing & 0xb) != 0)
        {
            setAnimation(side == 0 ? bottomKeeperDiveAnims : topKeeperDiveAnims, 128);
            mode = 3;
            return;
        }
        int i = 80;
        if(stats[2] > 140)
			i += 16;
        if(stats[2] > 170)
			i += 16;
        if(stats[2] > 200)
			i += 16;
        setAnimation(slideAnims, i);
        mode = 4;
    }

    /**
     * Frame n reads entries 2n and 2n + 1.
     */
    private void updateOffsets()
    {
        offsetX = frameOffsets[currentFrame << 1];
        offsetY = frameOffsets[(currentFrame << 1) + 1];
    }

    /**
     * During state 128, a player not facing its side turns one step per call, upward for sides
     * other than 0 and downward for side 0, wrapping at 8. It then waits two ticks; side 4 facing
     * 1 becomes 2. Every call ends idle in mode 0.
     */
    private void settle()
    {
        if(GameScreen.hasState(128) && facing != side)
        {
            if(side != 0)
				facing++;
            else
				facing--;
            facing &= 7;
            timer = 2;
        }
        setIdleAnim();
        tick = 0;
        mode = 0;
    }

    /**
     * At tick 4 of the kick the ball is released: it is freed outside state 128, its speed comes
     * from stats[3], and its velocity comes from the velocityTable pair at 128 + 2 * facing. Both
     * switch delays reset.
     */
    private void launchBall()
    {
        if(tick < 4)
			return;
        stage.awaySwitchDelay = 0;
        stage.homeSwitchDelay = 0;
        if(!GameScreen.hasState(128))
			GameScreen.ballCarrier = null;
        stage.setBallSpeed(stats[3]);
        stage.ball.facing = facing;
        stage.ball.velocityX = velocityTable[128 + (stage.ball.facing << 1)];
        stage.ball.velocityY = velocityTable[128 + (stage.ball.facing << 1) + 1];
        stage.ball.animation = GameScreen.ballKickAnim;
        stage.ball.tick = 0;
        int keys;
        // Power hits are set to the team multiplier plus one. With state 1 (state 2 for away), the
        // lob and sideways bits are cleared right after being read so they do not carry into the
        // next kick.
        if(hasFlag(8))
        {
            stage.powerHitsLeft = stage.homeMultiplier;
            stage.powerHitsLeft++;
            keys = GameCanvas2.keyState;
            if(GameScreen.hasState(1))
            {
                GameCanvas2.keyState &= -33;
                GameCanvas2.keyState &= -13;
            }
        } else
        {
            stage.powerHitsLeft = stage.awayMultiplier;
            stage.powerHitsLeft++;
            keys = GameCanvas2.awayKeyState;
            if(GameScreen.hasState(2))
            {
                GameCanvas2.awayKeyState &= -33;
                GameCanvas2.awayKeyState &= -13;
            }
        }
        if((keys & 0x20) != 0)
			stage.ball.animation = GameScreen.ballLobAnim;
        // A sideways key bit adds ±4 only to a kick with zero x velocity. An up or down bit adds
        // ±4 only when x is nonzero and y is zero. Diagonal kicks stay unchanged.
        if(stage.ball.velocityX == 0)
        {
            if((keys & 4) != 0)
				stage.ball.velocityX = -4;
            else
            if((keys & 8) != 0)
				stage.ball.velocityX = 4;
        } else
        if(stage.ball.velocityY == 0)
            if((keys & 1) != 0)
				stage.ball.velocityY = -4;
            else
            if((keys & 2) != 0)
				stage.ball.velocityY = 4;
        mode = 0;
    }

    /**
     * Takes a free ball within 16 while state 4 is clear and the player has none of flags 16, 4 or
     * 128.
     */
    private void tryTakeBall()
    {
        if(GameScreen.ballCarrier != null)
			return;
        if(hasFlag(16) || hasFlag(4) || hasFlag(128))
            return;
        if(ballDistance > 16)
			return;
        if(GameScreen.hasState(4))
			return;
        // A diving keeper (mode 3) deflects the ball through dribble instead of holding it.
        if(mode == 3)
        {
            dribble();
            return;
        }
        // A ball whose frame is above 2 can only be taken by a jumping player (flag 2).
        if(stage.ball.currentFrame > 2 && !hasFlag(2))
			return;
        // A powered ball (flag 8) with hits left knocks down an unprotected player whose side did
        // not touch it last.
        if(stage.ball.hasFlag(8) && stage.powerHitsLeft != 0 && !isProtected() && GameScreen.lastTouch.side != side)
        {
            hitByPowerBall();
            return;
        }
        if(hasFlag(2))
        {
            stage.ball.animation = GameScreen.ballJumpAnim;
        } else
        {
            stage.ball.animation = GameScreen.ballRollAnim;
            // A player standing idle who receives a moving ball turns towards it and plays the
            // trap or keeper catch set.
            if(!hasFlag(1) && !isMoving() && stage.ball.isMoving())
				turnToBall();
        }
        stage.ball.tick = tick;
        GameScreen.ballCarrier = this;
        // Taking a moving ball last touched by the other side ends its power flag, and counts a
        // save when a keeper takes it.
        if(stage.ball.isMoving() && side != GameScreen.lastTouch.side)
        {
            if(role == 0)
            {
                if(hasFlag(8))
					GameScreen.homeSaves++;
                else
					GameScreen.awaySaves++;
            }
            stage.ball.flags &= -9;
        }
    }

    /**
     * When standing exactly on the ball the mode simply ends. Otherwise the catch or trap table
     * for the new facing starts, with flag 1 set.
     */
    private void turnToBall()
    {
        int ballX = stage.ball.posX;
        int ballY = stage.ball.posY;
        int dir;
        if((dir = GameScreen.directionBetween(posX, posY, ballX, ballY)) == 0)
        {
            mode = 0;
            return;
        }
        facing = GameScreen.directionIndex(dir);
        if(role == 0)
			animation = side == 0 ? bottomKeeperCatchAnims[facing] : topKeeperCatchAnims[facing];
        else
			animation = trapAnims[facing];
        tick = 0;
        flags |= 1;
        mode = 0;
    }

    /**
     * Deflects a ball reached during a dive. The direction comes from the directionIndex table by
     * side and facing. Speed is (stats[3] >> 1 | stats[3]) >> 1, so 120 gives 60 | 120 = 124, then
     * 62.
     */
    private void dribble()
    {
        if(stage.ball.currentFrame > 2)
			return;
        if(stage.ball.hasFlag(8) && stage.powerHitsLeft != 0 && side != GameScreen.lastTouch.side)
        {
            hitByPowerBall();
            return;
        }
        if(side != GameScreen.lastTouch.side)
        {
            if(role == 0)
            {
                if(hasFlag(8))
					GameScreen.homeSaves++;
                else
					GameScreen.awaySaves++;
            }
            stage.ball.flags &= -9;
        }
        int dir = directionIndex[(side == 0 ? 0 : 8) + facing];
        int speed = stats[3] >> 1 | stats[3];
        speed >>= 1;
        stage.setBallSpeed(speed);
        stage.ball.facing = dir;
        stage.ball.animation = GameScreen.ballLobAnim;
        stage.ball.velocityX = velocityTable[128 + (stage.ball.facing << 1)];
        stage.ball.velocityY = velocityTable[128 + (stage.ball.facing << 1) + 1];
        stage.ball.tick = 0;
    }

    /**
     * Uses one power hit, faces the way the ball travels, and damages the player using its own
     * stats against itself. The knockdown set then plays with value 48.
     */
    private void hitByPowerBall()
    {
        stage.powerHitsLeft--;
        facing = stage.ball.facing;
        attackEnemy(this);
        tick = 0;
        flags |= 1;
        flags |= 0x10;
        mode = 0;
        setAnimation(knockdownAnims, 48);
    }

    /**
     * Mode 2 (jump): once tick reaches reactionTime + 2 (tick 5 for a delay of 3), the animation
     * skips to step 18, a carried ball follows, and the jump flag clears.
     */
    private void windUp()
    {
        if(reactionTime + 2 <= tick)
        {
            tick = 18;
            if(GameScreen.ballCarrier == this)
				stage.ball.tick = 18;
            mode = 0;
            flags &= -3;
        }
    }

    private void continueDive()
    {
        finishWindup();
        tryTackle();
    }

    private void continueSlide()
    {
        finishWindup();
        tryTackle();
    }

    /**
     * Once tick reaches reactionTime - 1, the animation skips to step 15 and the mode ends.
     */
    private void finishWindup()
    {
        if(reactionTime - 1 <= tick)
        {
            tick = 15;
            mode = 0;
        }
    }

    /**
     * Tackles are checked against the opposing team only while flag 64 is clear and state 128 is
     * not set.
     */
    private void tryTackle()
    {
        if(hasFlag(64) || GameScreen.hasState(128))
			return;
        tryTackleTargets(hasFlag(8) ? 9 : 0);
    }

    /**
     * Only the first opponent within 30 that is standing, lacks flag 64 and is unprotected is
     * tried each tick, and every outcome ends the loop. mode returns to 0 before the roll, so a
     * miss also ends the attempt.
     */
    private void tryTackleTargets(int first)
    {
        int last = first + 9;
        int slot = 0;
        for(int n = first; n < last; n++)
        {
            Sprite victim;
            if((victim = stage.players[n]).hasFlag(64) || victim.hasFlag(16) || distances[slot] > 30 || victim.isProtected())
            {
                slot++;
                continue;
            }
            mode = 0;
            if(tackleChance(victim) < (GameCanvas2.random.nextInt() & 0xff))
				break;
            // Every landed tackle counts as a foul for the tackler's team.
            if(hasFlag(8))
				GameScreen.homeFouls++;
            else
				GameScreen.awayFouls++;
            attackEnemy(victim);
            victim.tick = 0;
            victim.flags |= 1;
            victim.flags |= 0x10;
            // A victim already diving, sliding or tackling (modes 3, 4, 6) keeps its mode.
            if(victim.mode != 3 && victim.mode != 4 && victim.mode != 6)
				victim.mode = 0;
            // A tackler that is itself down (flag 16) sends the victim facing the opposite way:
            // facing 6 gives 2.
            if(hasFlag(16))
				victim.facing = facing + 4 & 7;
            else
				victim.facing = facing;
            if(!hasFlag(32))
				victim.setAnimation(knockdownAnims, 48);
            else
				victim.setAnimation(knockdownAnims, 64);
            // If the victim carried the ball, a standing tackler takes it with the roll animation,
            // while a downed tackler leaves it loose.
            if(victim != GameScreen.ballCarrier)
				break;
            if(hasFlag(16))
            {
                GameScreen.ballCarrier = null;
                break;
            }
            GameScreen.ballCarrier = this;
            stage.ball.animation = GameScreen.ballRollAnim;
            stage.ball.tick = 0;
            break;
        }
    }

    /**
     * Chance out of 256 is (256 + attack - defence) >> 1. defence is the victim's stats[1], raised
     * by a quarter for keepers and capped at 255, minus levelOffsets for the facing difference. It
     * falls by a further 16 when the tackler slides and 32 when the victim jumps. Attack 150
     * against defence 160 gives 123.
     */
    private int tackleChance(Sprite victim)
    {
        short attack = stats[0];
        int i = victim.stats[1];
        if(victim.role == 0)
        {
            if((i += i >> 2) > 255)
                i = 255;
        }
        int j = victim.facing - facing & 7;
        int k = i - GameScreen.levelOffsets[j];
        if(hasFlag(32))
			k -= 16;
        if(victim.hasFlag(2))
			k -= 32;
        return 256 + attack - k >> 1;
    }

    /**
     * Damage is (stats[4] + 150 - victim.stats[5]) >> 4, with zero raised to 1; 180 against 130
     * takes 12 energy. Every victim stat then falls by half of that (at least 1), here 6, never
     * below 100.
     */
    public final void attackEnemy(Sprite victim)
    {
        int i = stats[4] + 150 - victim.stats[5] >> 4;
        if(i == 0)
			i = 1;
        victim.energy -= i;
        if(victim.energy < 0)
			victim.energy = 0;
        int j = i >> 1;
        if(j == 0)
			j = 1;
        for(int k = stats.length; k-- != 0;)
        {
            victim.stats[k] -= j;
            if(victim.stats[k] < 100)
				victim.stats[k] = 100;
        }

        // The stage then drops the victim's boost. A hit on the home selected player vibrates the
        // device unless game mode is 4 or state 1 is set.
        stage.dropBoost(victim);
        if(GameScreen.gameMode != 4 && !GameScreen.hasState(1) && victim == GameScreen.homeSelected)
			GameView.vibrate(200);
    }

    /**
     * Faces directly away from target (index + 4, wrapped), or the attacking facing when standing
     * on it, and runs.
     */
    private void runAwayFrom(Sprite2 target)
    {
        int dir;
        if((dir = GameScreen.directionBetween(posX, posY, target.posX, target.posY)) == 0)
        {
            facing = side;
        } else
        {
            facing = GameScreen.directionIndex(dir) + 4 & 7;
        }
        setRunAnim();
        mode = 0;
    }

    /**
     * Within 4 on an axis, the player snaps to the target and that axis's bits leave the
     * direction. From (100, 200) to (102, 300), x snaps to 102 and the run goes straight along y.
     * Reaching both coordinates settles the player; otherwise mode 8 keeps walking.
     */
    public final void moveToTarget()
    {
        int dir;
        if((dir = GameScreen.directionBetween(posX, posY, targetX, targetY)) == 0)
        {
            settle();
            return;
        }
        if(Math.abs(targetX - posX) < 4)
        {
            posX = targetX;
            dir &= -13;
        }
        if(Math.abs(targetY - posY) < 4)
        {
            posY = targetY;
            dir &= -4;
        }
        if(posX == targetX && posY == targetY)
        {
            settle();
            return;
        }
        facing = GameScreen.directionIndex(dir);
        setRunAnim();
        mode = 8;
    }

    /**
     * Inside the 32 range, the direction is recomputed every tick with directionTo; farther out,
     * only at tick 0 of the run cycle. On arrival, outside state 128, a selected non-keeper
     * follows another player carrying the ball; everyone else settles.
     */
    private void walkToTarget()
    {
        int dir;
        if(!GameScreen.isOutsideRect(posX, posY, targetX, targetY, 32))
        {
            dir = directionTo(targetX, targetY);
        } else
        {
            if(tick != 0)
                return;
            dir = GameScreen.directionBetween(posX, posY, targetX, targetY);
        }
        if(dir != 0)
        {
            if(Math.abs(targetX - posX) < 4)
            {
                posX = targetX;
                dir &= -13;
            }
            if(Math.abs(targetY - posY) < 4)
            {
                posY = targetY;
                dir &= -4;
            }
            if(posX != targetX || posY != targetY)
            {
                facing = GameScreen.directionIndex(dir);
                setRunAnim();
                return;
            }
        }
        if(this != GameScreen.homeSelected && this != GameScreen.awaySelected)
        {
            settle();
            return;
        }
        if(role != 0 && GameScreen.ballCarrier != null && GameScreen.ballCarrier != this && !GameScreen.hasState(128))
        {
            targetX = clampXOf(GameScreen.ballCarrier);
            targetY = clampYOf(GameScreen.ballCarrier);
            moveToTarget();
            return;
        }
        settle();
    }

    /**
     * timer comes from levelDelays by stats[6]. Players without flag 8 get awayDelay added, unless
     * game mode 1 and state 1 hold together.
     */
    private void setActionDelay()
    {
        timer = GameScreen.levelDelays[(stats[6] - 100) / 10];
        if((GameScreen.gameMode != 1 || !GameScreen.hasState(1)) && !hasFlag(8))
            timer += GameScreen.awayDelay;
    }

    /**
     * Projects target by its velocity shifted by the stats[6] level group, then mirrors any
     * overshoot back into the field.
     */
    private int clampXOf(Sprite2 target)
    {
        int shift = GameScreen.levelGroups[(stats[6] - 100) / 10];
        return reflectX(target.posX + (target.velocityX << shift));
    }

    private int clampYOf(Sprite2 target)
    {
        int shift = GameScreen.levelGroups[(stats[6] - 100) / 10];
        return reflectY(target.posY + (target.velocityY << shift));
    }

    // Mirrors a position that lies beyond the side lines back into the field.
    private static int reflectX(int x)
    {
        // x 20 becomes 44 and x 620 becomes 596, each as far inside 32 or 608 as it was outside.
        if(x <= 32)
        {
            x = -x;
            x += 64;
        } else
        if(x >= 608)
        {
            x = -x + 1216;
        }
        return x;
    }

    // Mirrors a position that lies beyond the goal lines back into the field.
    private static int reflectY(int y)
    {
        // y 10 becomes 54 and y 1130 becomes 1110.
        if(y <= 32)
        {
            y = -y;
            y += 64;
        } else
        if(y >= 1120)
        {
            y = -y + 2240;
        }
        return y;
    }

    /**
     * Returns true once an action has started; it does nothing in state 128 or with flag 64. Near
     * the first qualifying opponent, a non-carrier attacks when it is a keeper, when that opponent
     * carries the ball, or when a fresh roll is at most stats[7]. Selected players jump or slide
     * and others tackle standing; carriers and failed rolls run away.
     */
    private boolean tryPickTarget()
    {
        if(!GameScreen.hasState(128) && !hasFlag(64))
        {
            int first = hasFlag(8) ? 9 : 0;
            int last = first + 9;
            int slot = 0;
            for(int n = first; n < last; n++)
            {
                Sprite other;
                if(!(other = stage.players[n]).hasFlag(64) && !other.hasFlag(16) && distances[slot] <= 30)
                {
                    if(GameScreen.ballCarrier != this)
                    {
                        int roll = GameCanvas2.random.nextInt() & 0xff;
                        if(role == 0 || GameScreen.ballCarrier == other || stats[7] >= roll)
                        {
                            if(GameScreen.homeSelected == this)
                            {
                                jumpOrSlideTo(other);
                                return true;
                            }
                            if(GameScreen.awaySelected != this)
                            {
                                startTackle(other);
                                return true;
                            }
                            jumpOrSlideTo(other);
                            return true;
                        }
                    }
                    runAwayFrom(other);
                    return true;
                }
                slot++;
            }
            // A player too close to its own selected teammate (within 30 by isOutsideRect and
            // within 32 by distance) runs away from it to keep spacing.
            Sprite selected;
            if(!(selected = hasFlag(8) ? GameScreen.homeSelected : GameScreen.awaySelected).hasFlag(16) && selected != this)
            {
                if(GameScreen.isOutsideRect(posX, posY, selected.posX + selected.offsetX, selected.posY + selected.offsetY, 30))
                    return false;
                if(distanceTo(selected.posX + selected.offsetX, selected.posY + selected.offsetY) > 32)
                    return false;
                runAwayFrom(selected);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Faces the target, or the attacking facing when standing on it, and starts a standing tackle.
     * Mode 6 makes the following ticks call tryTackle.
     */
    private void startTackle(Sprite2 target)
    {
        int dir;
        if((dir = GameScreen.directionBetween(posX, posY, target.posX, target.posY)) == 0)
        {
            facing = side;
        } else
        {
            facing = GameScreen.directionIndex(dir);
        }
        tick = 0;
        flags |= 1;
        setAnimation(tackleAnims, 0);
        mode = 6;
    }

    private void jumpOrSlideTo(Sprite2 target)
    {
        jumpOrSlideTo(clampXOf(target), clampYOf(target));
    }

    /**
     * Jumps when nobody carries the ball, state 4 is clear, the ball's frame is above 2, and
     * reactionTime * 6 covers ballDistance. The jump value is 64 plus 16 for stats[2] above each
     * of 140, 170 and 200, or 0 when already on the spot. Otherwise it slides towards the point;
     * flag 1 is set either way.
     */
    private void jumpOrSlideTo(int x, int y)
    {
        targetX = x;
        targetY = y;
        flags |= 1;
        int delay = reactionDelay();
        reactionTime = delay;
        int reach = delay * 6;
        int dir = GameScreen.directionBetween(posX, posY, x, y);
        if(reach >= ballDistance && GameScreen.ballCarrier == null && !GameScreen.hasState(4) && stage.ball.currentFrame > 2)
        {
            int speed;
            if(dir == 0)
            {
                speed = 0;
            } else
            {
                facing = GameScreen.directionIndex(dir);
                speed = 64;
                if(stats[2] > 140)
                    speed += 16;
                if(stats[2] > 170)
                    speed += 16;
                if(stats[2] > 200)
                    speed += 16;
            }
            setAnimation(jumpAnims, speed);
            tick = 0;
            flags |= 2;
            mode = 2;
            return;
        }
        if(dir == 0)
            facing = side;
        else
            facing = GameScreen.directionIndex(dir);
        setSlideAnim();
    }

    /**
     * Looks up a spot in a table of (x, y) pairs laid out as a 9-column grid of 32-unit cells. x
     * is folded into the left half and y is mirrored for sides other than 0. Only y below 208 uses
     * the table; further back, assignBehind is used.
     */
    private void aimAtSlot(Sprite other, int x, int y)
    {
        if(x >= 320)
			x = 640 - x - 1;
        if(side != 0)
			y = 1152 - y - 1;
        if(y < 208)
        {
            // x 100 and y 150 give col 2 and row 3, so index 4 + 54 = 58 reads entries 58 and 59.
            // With x at most 319 and y below 208 the index peaks at 106, so each table needs 108
            // entries.
            int col = Math.max(0, x - 32) >> 5;
            int row = Math.max(0, y - 32) >> 5;
            col <<= 1;
            row = row * 2 * 9;
            short slots[] = role == 4 ? GameScreen.wingerSlots : GameScreen.supportSlots;
            int index = col + row;
            int slotX = slots[index];
            int slotY = slots[index + 1];
            // The slot is mirrored back using other's half of the field and the team side, and
            // only x is clamped to the zone.
            if(other.posX >= 320)
				slotX = 640 - slotX - 1;
            if(side != 0)
				slotY = 1152 - slotY - 1;
            targetX = clampX(slotX);
            targetY = slotY;
            return;
        } else
        {
            assignBehind(other);
            return;
        }
    }

    /**
     * A teammate with role below 2 receives directly. Otherwise the team's first player, index 0
     * or 9, is used.
     */
    private Sprite pickReceiver(Sprite other)
    {
        if(other.role < 2)
			return other;
        if(hasFlag(8))
			return stage.players[0];
        else
			return stage.players[9];
    }

    /**
     * x is halfway between other's projected x and centerX, clamped. y is either the projected y
     * clamped to the zone, or that y shifted by the x offset and passed through setClampedTarget.
     * The choice depends on whether other's role (4 counted as 3) is above this one's, the team
     * side, and which half of the zone y lies in.
     */
    private void assignBehind(Sprite other)
    {
        int x = other.posX + other.velocityX;
        int y = other.posY + other.velocityY;
        int midX = midpointX(x);
        int offset = Math.abs(midX - other.posX);
        int level;
        if((level = other.role) == 4)
			level = 3;
        if(level > role)
        {
            if(side == 0)
            {
                if(y > centerY)
                {
                    targetX = midX;
                    targetY = clampY(y);
                } else
                {
					setClampedTarget(midX, y + offset);
                }
            } else
            if(y < centerY)
            {
                targetX = midX;
                targetY = clampY(y);
            } else
            {
				setClampedTarget(midX, y - offset);
            }
        } else
        if(side == 0)
        {
            if(y < centerY)
            {
                targetX = midX;
                targetY = clampY(y);
            } else
            {
				setClampedTarget(midX, y - offset);
            }
        } else
        if(y > centerY)
        {
            targetX = midX;
            targetY = clampY(y);
        } else
        {
			setClampedTarget(midX, y + offset);
        }
    }

    /**
     * Keeps other's projected x and moves y halfway towards centerY or towards a zone edge, chosen
     * by relative role, side and half. For side 0 at equal or lower level, y 900 with centerY 600
     * gives 750.
     */
    private void assignAhead(Sprite other)
    {
        int x = other.posX + other.velocityX;
        int y = other.posY + other.velocityY;
        int level;
        if((level = other.role) == 4)
			level = 3;
        if(level <= role)
        {
            if(side == 0)
            {
                if(y > centerY)
                    y = y + centerY >> 1;
                else
					y = y + minY >> 1;
            } else
            if(y < centerY)
                y = y + centerY >> 1;
            else
				y = y + maxY >> 1;
        } else
        if(side == 0)
        {
            if(y < centerY)
                y = y + centerY >> 1;
            else
				y = y + maxY >> 1;
        } else
        if(y > centerY)
			y = y + centerY >> 1;
        else
			y = y + minY >> 1;
        targetX = x;
        targetY = clampY(y);
    }

    private int midpointX(int i)
    {
        return clampX(i + centerX >> 1);
    }

    /**
     * When y leaves the zone, it is pinned to that edge and x moves towards centerX by the
     * overshoot. minY 200, y 150, x 400 and centerX 320 give (350, 200) before x is clamped.
     */
    private void setClampedTarget(int x, int y)
    {
        int edge;
        if(y < minY)
        {
            edge = minY;
        } else
        {
            if(y > maxY)
            {
                edge = maxY;
            } else
            {
                targetX = x;
                targetY = y;
                return;
            }
        }
        int offset = Math.abs(y - edge);
        int newX;
        if(x > centerX)
        {
            newX = x - offset;
        } else
        {
            newX = x + offset;
        }
        targetX = clampX(newX);
        targetY = edge;
    }

    /**
     * Runs pushAway against each opponent within 30 that lacks flags 64 and 16. It is skipped in
     * state 128 or when this player has flag 64.
     */
    private void avoidOthers()
    {
        if(GameScreen.hasState(128) || hasFlag(64))
			return;
        int first = hasFlag(8) ? 9 : 0;
        int last = first + 9;
        int slot = 0;
        for(int n = first; n < last; n++)
        {
            Sprite other;
            if(!(other = stage.players[n]).hasFlag(64) && !other.hasFlag(16) && distances[slot] <= 30)
				pushAway(other);
            slot++;
        }

    }

    /**
     * A downed player past step 18 is held at 18 and stopped. On each axis where the velocity
     * points towards other (bits 1/2 for y, 4/8 for x), one step of that velocity is taken back.
     * For example, velocityY -3 with other above adds 3 to posY.
     */
    private void pushAway(Sprite other)
    {
        if(hasFlag(16) && tick >= 18)
        {
            tick = 18;
            velocityX = 0;
            velocityY = 0;
        }
        int dir = GameScreen.directionBetween(posX, posY, other.posX, other.posY);
        if(velocityY != 0)
        {
            if(velocityY < 0)
            {
                if((dir & 1) != 0)
					posY -= velocityY;
            } else
            if((dir & 2) != 0)
				posY -= velocityY;
        }
        if(velocityX != 0)
        {
            if(velocityX < 0)
            {
                if((dir & 4) != 0)
                    posX -= velocityX;
            } else
            if((dir & 8) != 0)
				posX -= velocityX;
        }
    }

    /**
     * Keepers cannot step past minY or maxY. While power-up 0 is active and owned by the other
     * side, the player's whole velocity step is taken back.
     */
    private void clampToField()
    {
        if(GameScreen.hasState(128) || hasFlag(16))
			return;
        if(role == 0)
            if(velocityY != 0)
                if(velocityY > 0)
                {
                    if(posY + velocityY > maxY)
						posY -= velocityY;
                } else
                if(velocityY < 0 && posY + velocityY < minY)
					posY -= velocityY;
        if(stage.activePowerUp == 0 && stage.powerUpOwner.side != side)
        {
            posX -= velocityX;
            posY -= velocityY;
        }
    }

    /**
     * Returns 17 for a player with flag 16 or 2. Otherwise a y gap, then an x gap, over 16 is
     * returned as it is. Only when both gaps are 16 or less does other.distanceTo give the exact
     * value.
     */
    public final int distanceToObject(Sprite2 other)
    {
        if(hasFlag(16) || hasFlag(2))
            return 17;
        int i;
        if((i = Math.abs(posY - other.posY)) > 16)
			return i;
        int j;
        if((j = Math.abs(posX - other.posX)) > 16)
			return j;
        else
			return other.distanceTo(posX, posY);
    }

    /**
     * Power-up 9 owned by this side protects the player from tackles and from the power ball.
     */
    public final boolean isProtected()
    {
        if(stage.activePowerUp == 9 && stage.powerUpOwner.side == side)
			return true;
        else
			return false;
    }

    /**
     * Saves the current stats in statBackups and sets all of them to value; endEffect undoes this.
     */
    public final void setEffectStats(int value)
    {
        System.arraycopy(stats, 0, statBackups, 0, stats.length);
        int j=stats.length;
        while(j--!= 0){
            stats[j] = (short)value;
        }
    }

    /**
     * Restores the saved stats and zeroes the backups, so it must follow setEffectStats.
     */
    public final void endEffect()
    {
        System.arraycopy(statBackups, 0, stats, 0, stats.length);
        int i=stats.length;
        while(i--!= 0){
            statBackups[i] = 0;
        }
    }

    /**
     * Saves only stats[2] and sets it to 100, the lowest table level. endSpecial restores it from
     * statBackups[2], so the two calls must pair up.
     */
    public final void applySpecial()
    {
        statBackups[2] = stats[2];
        stats[2] = 100;
    }

    public final void endSpecial()
    {
        stats[2] = statBackups[2];
        statBackups[2] = 0;
    }
}
