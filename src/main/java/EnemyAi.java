/**
 * Drives one Unit per game tick. updateEntity reads and writes static state shared on Unit and
 * GameCanvas (turnOpen, passTimer, possession, paused, idleTicks, interceptSlot and others), and
 * from states 0 and 29 it starts the action handlers; other states go to Unit.updateMotion or
 * updateShootout. The handlers share one pattern. The first call, made while unit.state still
 * differs, does setup and enters the handler's state: 27 for updateJump, 29 for updateTarget, 5
 * for updateSteal, 1 for updateDodge, 3 for updatePass, 31 for updateSetScreen, 24 for
 * chooseAction and 25 for updateShoot. Later calls advance by phase and animDone until another
 * state is set. Unit.turnOpen is a shared gate: the handler that queues a ball action clears it,
 * nothing here sets it back, and every later test of it fails. Because these statics are shared by
 * all units, the order of unit updates changes the results.
 */
public final class EnemyAi
{
    public EnemyAi()
    {
    }

    /**
     * Runs one tick for unit in four stages. First comes a ball pickup check. Then comes zone
     * bookkeeping: the zone-2 branch cycles the pass receiver and reacts to the holder crossing
     * lines, and the other branch lets input switch the controlled unit and keeps markedBy links
     * consistent. Then a switch on unit.state handles movement and actions. Last come physics and
     * piece placement. Several paths return early, so the last stage only runs when none of them
     * fire.
     */
    public static void updateEntity(Unit unit)
    {
        // The starting position is kept so the final placePiece call can be told whether the unit
        // moved this tick.
        int i = unit.posX;
        int j = unit.posY;
        // The ball is taken only when every listed gate holds. Clearing turnOpen at once makes
        // this test, and the other turnOpen tests in this class, fail for every unit updated after
        // this one. Stat 22 goes to the scene owner only when the scene was defending.
        if(!unit.hasBall && Unit.turnOpen && unit.state == 0 && GameCanvas.activeScene.height <= 0 && GameCanvas.activeScene.owner != unit.index && !GameCanvas.activeScene.hasFlag(4209) && unit.canReach(null, GameCanvas.activeScene))
        {
            unit.hasBall = true;
            Unit.turnOpen = false;
            unit.queueAction(1, 1);
            if(GameCanvas.activeScene.isDefending())
                GameCanvas.recordStat(GameCanvas.activeScene.owner, 22, 1);
        }
        // selectedUnit is cleared every tick and is set again only when a receiver or forced pass
        // target is chosen below, so within this method it never carries over from an earlier
        // tick.
        GameCanvas.selectedUnit = -1;
        GameCanvas.activeUnit = unit.index;
        // This is the gate for the direction keys and several action keys below; difficulty 3
        // forces it false before the state switch.
        boolean flag = Unit.isHeld(8);
        // The zone-2 branch handles receiver choice and holder bookkeeping. Any other zone,
        // including the 0x20000 and 0x40000 values that the control switch below assigns, takes
        // the else branch.
        if(unit.zone == 2)
        {
            // With the held gate and key mask 0x40000, a holder on difficulty 0 enters possession
            // mode. passTimer -1 skips the countdown and makes the receiver test below fire on
            // this same tick.
            if(flag && GameCanvas.isKeyPressed(0x40000) && unit.zone == 2 && unit.hasBall && GameCanvas.difficulty == 0)
            {
                Unit.possession = true;
                Unit.passTimer = -1;
            }
            // Under possession the countdown is frozen, so the receiver is only redrawn when
            // passTimer is forced to -1, here or by the key press. A receiver equal to the unit
            // itself is therefore replaced at once.
            if(Unit.possession && unit.receiver == unit.index)
                Unit.passTimer = -1;
            if(unit.state != 3 && unit.state != 10)
            {
                // Outside possession and gameMode 32, passTimer is reset to 3 on each choice and
                // counts down to 0, so findTarget is asked again every third tick.
                if(Unit.passTimer >= 0 && !Unit.possession && GameCanvas.gameMode != 32)
                    Unit.passTimer--;
                // This is a post-decrement, so passDelay keeps falling below zero every tick and
                // the test reads the old value. After updatePass sets it to 12, the next 12 ticks
                // force the receiver to passTarget, and only for indices 0-4.
                if(Unit.passDelay-- > 0 && Unit.passTarget != unit.index && Unit.passTarget <= 4)
                {
                    // Setting passTimer to 3 keeps the test below from replacing the forced
                    // receiver on this same tick.
                    Unit.passTimer = 3;
                    GameCanvas.selectedUnit = unit.receiver = Unit.passTarget;
                }
                if(Unit.passTimer <= 0)
                {
                    Unit.passTimer = 3;
                    if(false == Unit.possession)
                        unit.receiver = GameCanvas.findTarget(unit.index, true);
                    else
                    {
                        // With possession the receiver is drawn at random from the unit's own
                        // side: the draw is reduced mod 5, then offset by 5 for units that are not
                        // ours, giving slots 0-4 for ours and 5-9 otherwise. The draw repeats
                        // until it differs from both the previous receiver and the unit itself.
                        // Example: ours unit 2 with previous receiver 3 rejects draws of 2 and 3
                        // and accepts 1.
                        int i1 = unit.receiver;
                        do
                        {
                            unit.receiver = Unit.randomInt(0, 100) % 5;
                            unit.receiver += unit.ours ? 0 : 5;
                        } while(i1 == unit.receiver || unit.receiver == unit.index);
                    }
                }
            }
            if(unit.hasBall)
            {
                // lastOwner is the index that updateSetScreen later searches for when choosing
                // whom to screen.
                Unit.lastOwner = unit.index;
                unit.actionTimer = 0;
                // While interruptCount is zero or below, the chosen receiver is highlighted by
                // becoming the selectedUnit.
                if(Unit.interruptCount <= 0)
                    if(unit.receiver != unit.index)
                        GameCanvas.selectedUnit = unit.receiver;
                if(Unit.interceptSlot >= 0)
                {
                    // Tracking ends once the unit crosses the mirrored line (74720 when atRight,
                    // 48160 otherwise). Until then ticks are counted. Each 18th tick resets the
                    // count and, outside gameMode 32, ends tracking. updatePass reads the count
                    // windows 5-6 and 14-15.
                    if(unit.atRight ? unit.posX <= 74720 : unit.posX >= 48160)
                        Unit.interceptSlot = -1;
                    else
                    {
                        Unit.receiveCount++;
                        if(Unit.receiveCount > 17)
                        {
                            if(GameCanvas.gameMode != 32)
                                Unit.interceptSlot = -1;
                            Unit.receiveCount = 0;
                        }
                    }
                }
                // The marking reaction fires when the holder is past 83020 (atRight) or below
                // 39860. It also fires when shotClockStart and shotClock differ by 8 or more
                // without pastHalfCourt, while checkbox 1 is on and both clocks run. Because &&
                // binds tighter than ||, the position test alone is enough.
                if((unit.atRight ? unit.posX > 83020 : unit.posX < 39860) || GameCanvas.shotClockStart - GameCanvas.shotClock >= 8 && !GameCanvas.pastHalfCourt && GameCanvas.checkboxes[1] == 1 && GameCanvas.clockRunning && GameCanvas.shotClockRunning)
                {
                    int i2 = -1;
                    // Scans slots 5-9 for the unit tied to this holder, by assignedTo when flagsB
                    // & 0x180 is zero and by markedBy otherwise; the first match wins.
                    for(int j2 = 5; j2 <= 9; j2++)
                        if((GameCanvas.flagsB & 0x180) == 0 ? GameCanvas.units[j2].assignedTo == unit.index : GameCanvas.units[j2].markedBy == unit.index)
                        {
                            i2 = j2;
                            break;
                        }
                    
                    // If no one is tied and the assignedTo style is in use, the slot returned by
                    // pickSlot(!ours, -1, true) is assigned to the holder; that result is used as
                    // an index, so it must be a valid slot. If a unit is tied and canCover reports
                    // true, that unit is unmarked instead.
                    if(i2 == -1 && (GameCanvas.flagsB & 0x180) == 0)
                    {
                        int k2 = unit.pickSlot(!unit.ours, -1, true);
                        GameCanvas.units[k2].assignedTo = unit.index;
                    } else
                    if(i2 != -1 && GameCanvas.units[i2].canCover(unit.index))
                        GameCanvas.units[i2].unmark();
                }
            } else
            {
                // A zone-2 unit without the ball resets the idle counter, any pending event and
                // intercept tracking, so none of them carry over to the next holder.
                Unit.idleTicks = 0;
                unit.pendingEvent = 0;
                Unit.interceptSlot = -1;
            }
            // paused is cleared for every zone-2 unit, so a latched pause only lasts while the
            // updated unit is outside zone 2.
            Unit.paused = false;
        } else
        {
            // Outside zone 2, passDelay, idleTicks and pendingEvent are reset every tick, so a
            // forced pass target or an idle count cannot linger here.
            Unit.passDelay = 0;
            Unit.idleTicks = 0;
            unit.pendingEvent = 0;
            // l records this tick's control input: -1 for none, 0 for a key press while already in
            // possession, 1 for a key press that started possession, and 2 for a switch request
            // while the target is far away. k1 is the scene unit to guard: the owner while
            // charging, the target while defending, and -1 otherwise.
            int l = -1;
            int k1 = -1;
            if(GameCanvas.activeScene.isCharging())
                k1 = GameCanvas.activeScene.owner;
            else
            if(GameCanvas.activeScene.isDefending())
                k1 = GameCanvas.activeScene.target;
            if(unit.cooldown > 0)
                unit.cooldown--;
            // Three input paths re-attach the unit to k1, or clear guardCell when flagsA & 0x180
            // is set: key mask 0x40000 with the held gate, key mask 0x2010 with isHeld(32), and
            // any touch with the held gate. Only the first turns on possession.
            if(GameCanvas.isKeyPressed(0x40000) && flag && GameCanvas.gameMode != 32)
            {
                Unit.paused = false;
                l = 0;
                if(!Unit.possession)
                    l = 1;
                Unit.possession = true;
                if((GameCanvas.flagsA & 0x180) != 0)
                    unit.guardCell = -1;
                else
                    unit.assignedTo = k1;
            } else
            if(GameCanvas.isKeyHeld(0x2010) && Unit.isHeld(32))
            {
                // paused latches on the first tick of the 0x2010 hold, so the distance test runs
                // once per hold. l becomes 2 only under possession, when k1 is more than 5120 away
                // in Y and outside an X window (atRight: dx below -20480 or above 10240; otherwise
                // below -10240 or above 20480), and k1's own pickSlot does not name this unit.
                // Example: atRight, dx -25000 and dy 6000 qualifies.
                if(!Unit.paused)
                {
                    Unit.paused = true;
                    if(Unit.possession && k1 != -1 && ((unit.posY - GameCanvas.units[k1].posY < -5120 || unit.posY - GameCanvas.units[k1].posY > 5120) && (unit.atRight ? unit.posX - GameCanvas.units[k1].posX < -20480 || unit.posX - GameCanvas.units[k1].posX > 10240 : unit.posX - GameCanvas.units[k1].posX < -10240 || unit.posX - GameCanvas.units[k1].posX > 20480) && GameCanvas.units[k1].pickSlot(true, -1, true) != unit.index))
                        l = 2;
                }
                if((GameCanvas.flagsA & 0x180) != 0)
                    unit.guardCell = -1;
                else
                    unit.assignedTo = k1;
            } else
            if(GameCanvas.touchState != 0 && flag)
            {
                Unit.paused = false;
                if((GameCanvas.flagsA & 0x180) != 0)
                    unit.guardCell = -1;
                else
                    unit.assignedTo = k1;
            } else
            if(unit.guardCell != -1 && unit.assignedTo == -1 && (unit.state == 0 || unit.state == 19))
            {
                // Unassigned guard-cell units move only once actionTimer, read before its
                // decrement, has reached zero; after that they move every tick, and before it they
                // play anim 0. moveToTarget gets mode 1 while atRight ? posX > 48160 : posX <
                // 74720, and 64 otherwise.
                if(unit.actionTimer-- <= 0)
                    moveToTarget(unit, (unit.atRight ? unit.posX > 48160 : unit.posX < 74720) ? 1 : 64);
                else
                    unit.playAnim(0, unit.dir);
                // A stuck unit with the held gate on either drops its guard cell and is placed
                // again by moveUnit, or takes k1 as its assignment, depending on flagsA & 0x180.
                if(unit.stuck && flag)
                    if((GameCanvas.flagsA & 0x180) != 0)
                    {
                        unit.guardCell = -1;
                        GameCanvas.moveUnit(unit.index, -20, 20, -10, 10);
                    } else
                    {
                        unit.assignedTo = k1;
                    }
            }
            if((GameCanvas.flagsA & 0x180) == 0 && k1 != -1)
                unit.markedBy = k1;
            // This passTimer is the same counter the zone-2 receiver logic uses. Under possession,
            // any key event (l of 0 or above) sets it to -1 so the switch check runs now;
            // otherwise it is pinned at 6 and no switch happens. Without possession it is reset to
            // 6 after each check and counts down: 5, 4, 3, 2, 1, 0, -1. That gives a check every
            // seventh tick.
            if(k1 != -1 && GameCanvas.units[k1].state != 25)
            {
                Unit.passTimer--;
                if(Unit.possession)
                    if(l >= 0)
                    {
                        Unit.passTimer = -1;
                        GameCanvas.clearKeyState();
                    } else
                    {
                        Unit.passTimer = 6;
                    }
                if(GameCanvas.gameMode != 32 && Unit.passTimer < 0)
                {
                    Unit.passTimer = 6;
                    int l1;
                    label0:
                    {
                        // label0 picks l1, the unit that should guard k1. Under possession it is
                        // k1's pickSlot with this unit excluded.
                        if(Unit.possession)
                        {
                            l1 = GameCanvas.units[k1].pickSlot(true, unit.index, true);
                            break label0;
                        }
                        // In the guard-cell style the unit keeps k1 when k1's cell has the same
                        // getStatB as its own guard cell. Otherwise the first other slot 0-4 takes
                        // k1 if its guard cell matches k1's cell and it lies within distanceSq
                        // 1600 of k1. A found other unit, or this unit when canCover(k1) is false,
                        // ends the choice; any other case falls to pickSlot.
                        if((GameCanvas.flagsA & 0x180) == 0 && unit.guardCell != -1)
                        {
                            int i3 = GameCanvas.getStatB(unit.guardCell);
                            l1 = unit.index;
                            if(GameCanvas.getStatB(GameCanvas.units[k1].cell) != i3)
                            {
                                l1 = -1;
                                for(int i4 = 0; i4 <= 4; i4++)
                                    if(i4 != unit.index && GameCanvas.getStatB(GameCanvas.units[i4].guardCell) == GameCanvas.getStatB(GameCanvas.units[k1].cell) && Unit.distanceSq(GameCanvas.units[i4].posX, GameCanvas.units[i4].posY, GameCanvas.units[k1].posX, GameCanvas.units[k1].posY) < 1600)
                                    {
                                        l1 = i4;
                                        break;
                                    }
                                
                            }
                            if(l1 != -1 && (l1 != unit.index || !unit.canCover(k1)))
                                break label0;
                        } else
                        if(Unit.inZone(unit.atRight ? 1 : 3, unit.posX, unit.posY, GameCanvas.units[k1].posX, GameCanvas.units[k1].posY, 0))
                        {
                            l1 = unit.index;
                            break label0;
                        }
                        l1 = GameCanvas.units[k1].pickSlot(true, -1, true);
                    }
                    // Handing k1 to another unit moves control: this unit gets zone 0x40000 and l1
                    // gets zone 0x20000, the zone the state switch treats as the controlled unit.
                    // paused survives only for the far-switch request (l of 2).
                    if(l1 != unit.index)
                    {
                        unit.zone = 0x40000;
                        GameCanvas.units[l1].zone = 0x20000;
                        if(l != 2)
                            Unit.paused = false;
                        if((GameCanvas.flagsA & 0x180) != 0)
                        {
                            // Mark swap in the markedBy style: whoever marked k1 takes l1's old
                            // mark, and l1 takes k1. Example: l1 marks 7 and unit 3 marks k1 = 6;
                            // afterwards unit 3 marks 7 and l1 marks 6.
                            if(GameCanvas.units[l1].markedBy != k1)
                            {
                                for(int j3 = 0; j3 <= 4; j3++)
                                    if(GameCanvas.units[j3].markedBy == k1)
                                        GameCanvas.units[j3].markedBy = GameCanvas.units[l1].markedBy;
                                
                                GameCanvas.units[l1].markedBy = k1;
                            }
                        } else
                        {
                            // In the assignedTo style this unit drops its assignment and is given
                            // a new spot by moveUnit.
                            unit.assignedTo = -1;
                            GameCanvas.moveUnit(unit.index, -20, 20, -10, 10);
                        }
                        // The two units trade formationSlot and resetPose runs with updatesOn off.
                        // The return then skips the state switch, physics and placePiece for this
                        // unit on this tick.
                        int k3 = GameCanvas.units[l1].formationSlot;
                        GameCanvas.units[l1].formationSlot = unit.formationSlot;
                        unit.formationSlot = k3;
                        unit.updatesOn = false;
                        unit.resetPose();
                        unit.updatesOn = true;
                        return;
                    }
                    // When this unit keeps k1, the same swap makes it k1's only marker among slots
                    // 0-4: each other marker takes this unit's old mark.
                    if(unit.markedBy != k1)
                    {
                        for(int k4 = 0; k4 <= 4; k4++)
                            if(GameCanvas.units[k4].markedBy == k1)
                                GameCanvas.units[k4].markedBy = unit.markedBy;
                        
                        unit.markedBy = k1;
                    }
                } else
                if(GameCanvas.units[k1].hasBall && Unit.canSee(k1) && Unit.getRole(k1) == 1)
                    unit.assignMark(k1);
            }
            // pressured is raised while the marked unit holds the ball in state 24, 25, 4 or 15,
            // lies inside zone 6 of this unit's aimDir and is within distanceSq 1089. The state
            // switch reads it to allow a jump. markedBy indexes units without a check here, so it
            // must be a valid slot.
            if(unit.state == 0 || unit.state == 19)
            {
                if(GameCanvas.units[unit.markedBy].hasBall && Unit.inZone(unit.aimDir, unit.posX, unit.posY, GameCanvas.units[unit.markedBy].posX, GameCanvas.units[unit.markedBy].posY, 6) && Unit.distanceSq(unit.posX, unit.posY, GameCanvas.units[unit.markedBy].posX, GameCanvas.units[unit.markedBy].posY) < 1089 && (GameCanvas.units[unit.markedBy].state == 24 || GameCanvas.units[unit.markedBy].state == 25 || GameCanvas.units[unit.markedBy].state == 4 || GameCanvas.units[unit.markedBy].state == 15))
                    Unit.pressured = true;
                // Unassigned guard-cell units in state 0 or 19 get physics and stop here, which
                // skips the state switch and placePiece.
                if(unit.guardCell != -1 && unit.assignedTo == -1 && (unit.state == 0 || unit.state == 19))
                {
                    unit.applyPhysics();
                    return;
                }
            }
        }
        switch(unit.state)
        {
        case 0:
        case 29:
        {
            // k becomes 1 when a direction was taken this tick; the movement, idle count and
            // bonusCount logic below depend on it.
            int k = 0;
            // Difficulty 3 turns off the held gate and sends every tick to the action branch
            // further down.
            if(GameCanvas.difficulty == 3)
                flag = false;
            if(!GameCanvas.isKeyHeld(0x2010) && !Unit.paused && GameCanvas.difficulty != 3)
            {
                // Key mask 256 starts an action depending on difficulty. On 9 it applies to any
                // unit; on 4, 7 or 0 to a zone-2 holder; and on 0 also to the 0x20000 unit. A
                // zone-2 unit then gets chooseAction and any other unit gets updateJump.
                if(GameCanvas.isKeyHeld(256) && GameCanvas.difficulty == 9 || GameCanvas.isKeyHeld(256) && (GameCanvas.difficulty == 4 || GameCanvas.difficulty == 7 || GameCanvas.difficulty == 0) && unit.zone == 2 && unit.hasBall || GameCanvas.isKeyHeld(256) && GameCanvas.difficulty == 0 && unit.zone == 0x20000)
                {
                    if(unit.zone == 2)
                    {
                        chooseAction(unit);
                        return;
                    } else
                    {
                        updateJump(unit);
                        return;
                    }
                }
                // Eight direction masks are tested in order and the first held one wins. It sets a
                // unit step in dashX and dashY and 8 ticks of dashTimer. Example: if both 1025 and
                // 0x4008 report held, only the (0, -1) step is used.
                if(flag && GameCanvas.isKeyHeld(1025))
                {
                    Unit.dashX = 0;
                    Unit.dashY = -1;
                    Unit.dashTimer = 8;
                    k = 1;
                } else
                if(flag && GameCanvas.isKeyHeld(0x10002))
                {
                    Unit.dashX = 0;
                    Unit.dashY = 1;
                    Unit.dashTimer = 8;
                    k = 1;
                } else
                if(flag && GameCanvas.isKeyHeld(4100))
                {
                    Unit.dashX = -1;
                    Unit.dashY = 0;
                    Unit.dashTimer = 8;
                    k = 1;
                } else
                if(flag && GameCanvas.isKeyHeld(0x4008))
                {
                    Unit.dashX = 1;
                    Unit.dashY = 0;
                    Unit.dashTimer = 8;
                    k = 1;
                } else
                if(flag && GameCanvas.isKeyHeld(512))
                {
                    Unit.dashX = -1;
                    Unit.dashY = -1;
                    Unit.dashTimer = 8;
                    k = 1;
                } else
                if(flag && GameCanvas.isKeyHeld(2048))
                {
                    Unit.dashX = 1;
                    Unit.dashY = -1;
                    Unit.dashTimer = 8;
                    k = 1;
                } else
                if(flag && GameCanvas.isKeyHeld(0x8000))
                {
                    Unit.dashX = -1;
                    Unit.dashY = 1;
                    Unit.dashTimer = 8;
                    k = 1;
                } else
                if(flag && GameCanvas.isKeyHeld(0x20000))
                {
                    Unit.dashX = 1;
                    Unit.dashY = 1;
                    Unit.dashTimer = 8;
                    k = 1;
                } else
                {
                    // With no direction held, a pending event shows anim 160 for event 3 and anim
                    // 161 for any other event.
                    if(unit.pendingEvent != 0)
                    {
                        unit.playAnim(unit.pendingEvent == 3 ? 160 : 161, unit.dir);
                    } else
                    if(!unit.lockedOut && unit.state == 0)
                    {
                        // After release the step continues while dashTimer, read before its
                        // decrement, is 0 or more, the unit is in zone 2 and anim is 2-7. From 8
                        // that gives nine further steps of 1280. Otherwise velocity and the dash
                        // are zeroed.
                        if(Unit.dashTimer-- >= 0 && unit.zone == 2 && unit.anim >= 2 && unit.anim <= 7)
                        {
                            unit.stepMove(1280, 1);
                        } else
                        {
                            unit.velX = 0;
                            unit.velY = 0;
                            Unit.dashX = 0;
                            Unit.dashY = 0;
                            Unit.dashTimer = 0;
                            unit.setVelocity(Unit.dashX, Unit.dashY, 4);
                        }
                    } else
                    if(unit.zone == 2 && unit.hasBall && unit.state == 29)
                    {
                        // A zone-2 holder in state 29 that reaches this point shows anim 179.
                        unit.playAnim(179, unit.dir);
                    }
                }
            } else
            {
                // The action branch: a holder whose receiver is another unit passes, and
                // clearHeldFlags runs before returning.
                if(unit.zone == 2 && unit.hasBall && unit.receiver != unit.index)
                {
                    updatePass(unit);
                    GameCanvas.clearHeldFlags();
                    return;
                }
                if(unit.zone == 0x20000)
                {
                    // The controlled unit acts only while its marked unit holds the ball outside
                    // state 10. Key mask 256 under pressure, or difficulty 9, jumps. Otherwise
                    // updateSteal is tried when isHeld(32), the marked unit lies inside zone 5 of
                    // aimDir, and the unit is either not paused or faces its atRight direction.
                    // Any other case clears key state.
                    if(GameCanvas.units[unit.markedBy].hasBall && GameCanvas.units[unit.markedBy].state != 10)
                    {
                        if(Unit.pressured && GameCanvas.isKeyHeld(256) || GameCanvas.difficulty == 9)
                        {
                            updateJump(unit);
                            return;
                        }
                        if(Unit.isHeld(32) && Unit.inZone(unit.aimDir, unit.posX, unit.posY, GameCanvas.units[unit.markedBy].posX, GameCanvas.units[unit.markedBy].posY, 5) && (!Unit.paused || (unit.atRight ? unit.aimDir == 1 : unit.aimDir == 3)))
                        {
                            // Rolls 0-99 against the side's shootChance (ours use selectedTeam,
                            // others 2 - selectedTeam). A roll at or above it, or facing the same
                            // way as the marked unit, gives anim 30. Anything else gives 152.
                            // updateSteal handles both.
                            updateSteal(unit, Unit.randomInt(0, 1000) % 100 >= Unit.shootChance[unit.ours ? GameCanvas.selectedTeam : 2 - GameCanvas.selectedTeam] || unit.aimDir == GameCanvas.units[unit.markedBy].aimDir ? 30 : 152);
                            Unit.paused = false;
                            return;
                        }
                    }
                    GameCanvas.clearKeyState();
                }
            }
            if(unit.zone == 0x20000)
            {
                // Movement for the controlled unit: state 29 keeps running updateTarget. The unit
                // stands still on a latched pause, on a dash whose X step points to the marked
                // unit's side (dashX 1 with the marked posX at or above its own, -1 with it
                // below), or in gameMode 32 on a vertical dash while Y differs. Other dashes step
                // at unit.speed with mode 64 when atRight ? posX < 48160 : posX > 74720, and mode
                // 1 otherwise.
                if(unit.state == 29)
                    updateTarget(unit);
                else
                if(Unit.paused || k != 0 && (Unit.dashX == 1 && GameCanvas.units[unit.markedBy].posX >= unit.posX || Unit.dashX == -1 && GameCanvas.units[unit.markedBy].posX < unit.posX || GameCanvas.gameMode == 32 && (Unit.dashY == 1 || Unit.dashY == -1) && GameCanvas.units[unit.markedBy].posY != unit.posY))
                    unit.standStill();
                else
                if(k != 0)
                {
                    unit.stepMove(unit.speed, (unit.atRight ? unit.posX < 48160 : unit.posX > 74720) ? 64 : 1);
                }
            } else
            if(unit.zone == 2 && unit.hasBall)
            {
                if(unit.pendingEvent != 0)
                    unit.playAnim(unit.pendingEvent == 3 ? 160 : 161, unit.dir);
                // A holder that can shoot under the held flag goes to updateDodge. pendingEvent 1
                // becomes action 30 with pendingTarget 7, and pendingEvent is cleared either way.
                if(flag && unit.canShoot())
                {
                    Unit.idleTicks = 0;
                    updateDodge(unit);
                    if(unit.pendingEvent == 1)
                    {
                        GameCanvas.pendingTarget = 7;
                        unit.queueAction(30, 1);
                    }
                    unit.pendingEvent = 0;
                    return;
                }
                // idleTicks counts ticks in which the holder neither moved nor had pendingEvent 1;
                // any of those resets it.
                if(unit.pendingEvent != 1 && k == 0)
                {
                    Unit.idleTicks++;
                    // More than 20 idle ticks with the ball send the nearest opponent into
                    // updateSetScreen. updateSetScreen drops ours back to state 0 once idleTicks is 20
                    // or less.
                    if(Unit.idleTicks > 20)
                    {
                        int k3 = unit.findScreener();
                        if(k3 != -1)
                            updateSetScreen(GameCanvas.units[k3]);
                    }
                } else
                {
                    Unit.idleTicks = 0;
                }
                if(k != 0)
                {
                    // The step uses unit.speed with mode 1 unless bonusCount or the state-29 rules
                    // below change it.
                    int i1 = unit.speed;
                    int j1 = 1;
                    if(Unit.bonusCount > 0)
                    {
                        Unit.bonusCount--;
                        // bonusCount steps at double speed. updateDodge sets it to 2, so the next
                        // two moves are doubled, and any tick without a direction clears it.
                        i1 = unit.speed << 1;
                    }
                    // In state 29, moving along the aim is slowed. Moving horizontally toward
                    // aimDir 1 or 3, speed is 256 with mode 128 while the unit stays more than
                    // 2560 short of targetSlot's X, and 10 once closer or with no target. Moving
                    // vertically toward aimDir 0 or 2, speed is 10. Example: aimDir 1, posX 50000,
                    // target posX 53000: 50000 < 50440, so 256.
                    if(unit.state == 29)
                        if(unit.aimDir == 3 && Unit.dashX == -1 || unit.aimDir == 1 && Unit.dashX == 1)
                        {
                            if(unit.targetSlot != -1)
                            {
                                i1 = (unit.aimDir == 3 ? unit.posX > GameCanvas.units[unit.targetSlot].posX + 2560 : unit.posX < GameCanvas.units[unit.targetSlot].posX - 2560) ? 256 : 10;
                                j1 = 128;
                            } else
                            {
                                i1 = 10;
                            }
                        } else
                        if(unit.aimDir == 0 && Unit.dashY == -1 || unit.aimDir == 2 && Unit.dashY == 1)
                            i1 = 10;
                    unit.stepMove(i1, j1);
                    // pendingEvent 1 after a step queues action 30 with pendingTarget 7, as the
                    // dodge path does, and the event is cleared after every step.
                    if(unit.pendingEvent == 1)
                    {
                        GameCanvas.pendingTarget = 7;
                        unit.queueAction(30, 1);
                    }
                    unit.pendingEvent = 0;
                } else
                {
                    Unit.bonusCount = 0;
                }
                // When idle in state 0 or 29, j2 is set if any slot 5-9 not in state 2 lies in
                // zone 0 toward the aim side; this is tested only when aimDir already faces that
                // side. countNearby above 0 sends the holder into updateTarget. Otherwise a
                // state-29 holder with no such slot drops targetSlot, returns to state 0 and
                // chases if no direction was taken.
                if(unit.pendingEvent == 0 && (unit.state == 0 || unit.state == 29))
                {
                    int j2 = 0;
                    int l2 = unit.atRight ? 1 : 3;
                    if(unit.aimDir == l2)
                    {
                        for(int l4 = 5; l4 <= 9; l4++)
                            if(Unit.inZone(l2, unit.posX, unit.posY, GameCanvas.units[l4].posX, GameCanvas.units[l4].posY, 0) && GameCanvas.units[l4].state != 2)
                                j2 = 1;
                        
                    }
                    if(unit.countNearby() > 0)
                        updateTarget(unit);
                    else
                    if(unit.state == 29 && j2 == 0)
                    {
                        unit.targetSlot = -1;
                        unit.setState(0);
                        if(k == 0)
                            unit.chase();
                    }
                }
            }
            break;
        }

        // State 32 goes to updateShootout, and every other state not handled above goes to
        // updateMotion.
        case 32:
            unit.updateShootout();
            break;

        default:
            unit.updateMotion();
            break;
        }
        // This is reached only when no branch returned early. placePiece runs for zone-2 units
        // outside state 19 and is told whether the position changed since the start of the tick.
        unit.applyPhysics();
        if(unit.state != 19 && unit.zone == 2)
            GameCanvas.placePiece(unit.index, unit.posX != i || unit.posY != j);
    }

    /**
     * Jump state machine. Setup faces the scene owner (flag 7) or the scene, plays anim 33 with a
     * 20-tick timer as phase 40 and enters state 27. Later calls run phase 40 (wait for the anim),
     * 41 (airborne with a block attempt), 42 (fall) and 43 (landing).
     */
    public static void updateJump(Unit unit)
    {
        if(unit.state != 27)
        {
            if(GameCanvas.activeScene.hasFlag(7))
                unit.aimDir = GameCanvas.units[GameCanvas.activeScene.owner].posX > unit.posX ? 1 : 3;
            else
                unit.aimDir = GameCanvas.activeScene.posX > unit.posX ? 1 : 3;
            unit.dir = unit.aimDir == 1 ? 0 : 1;
            unit.playAnim(33, unit.dir);
            unit.setTimer(20);
            unit.phase = 40;
            unit.setState(27);
            // For ours, holdLeft and holdRight are reset at setup. In state 27, key mask 256
            // latches holdLeft and 0x2010 latches holdRight, each clearing the other.
            if(unit.ours)
            {
                Unit.holdLeft = false;
                Unit.holdRight = false;
            }
            return;
        }
        if(GameCanvas.isKeyHeld(256) && unit.ours)
        {
            Unit.holdLeft = true;
            Unit.holdRight = false;
        } else
        if(GameCanvas.isKeyHeld(0x2010) && unit.ours)
        {
            Unit.holdRight = true;
            Unit.holdLeft = false;
        }
        if(unit.phase == 40)
        {
            // When the first anim ends the unit leaves the ground. velocityZ is turnSpeed for
            // selectedTeam shifted left by 8. Rolls of 70 and above give anim 36, others 34, and
            // gameMode 32 always gives 34. The air time is airTime at 2 - selectedTeam for ours
            // and at selectedTeam otherwise.
            if(unit.animDone)
            {
                unit.velocityZ = Unit.turnSpeed[GameCanvas.selectedTeam] << 8;
                unit.phase = 41;
                int i = Unit.randomInt(0, 100) >= 70 ? 36 : 34;
                if(GameCanvas.gameMode == 32)
                    i = 34;
                unit.playAnim(i, unit.dir);
                unit.timer = unit.ours ? Unit.airTime[2 - GameCanvas.selectedTeam] : Unit.airTime[GameCanvas.selectedTeam];
                unit.moveSpeed = 1024;
            }
        } else
        if(unit.phase == 41)
        {
            // Phase 41 steers toward a point 1280 short of the scene on the aim side, and drops to
            // speed 256 once that point lies behind the facing dir.
            unit.targetX = GameCanvas.activeScene.posX + (unit.aimDir == 1 ? -1280 : 1280);
            unit.targetY = GameCanvas.activeScene.posY;
            if(unit.dir == 0 ? unit.targetX < unit.posX : unit.targetX > unit.posX)
                unit.moveSpeed = 256;
            unit.moveTo(unit.targetX, unit.targetY, unit.moveSpeed);
            unit.canMove = false;
            // Arriving calls reachedTarget; if that put the unit in state 25, the rest of the
            // phase, including the height update, is skipped.
            if(unit.arrive())
            {
                unit.reachedTarget();
                if(unit.state == 25)
                    return;
            } else
            if(!unit.hasBall && unit.markedBy != -1 && GameCanvas.units[unit.markedBy].state == 25 && GameCanvas.units[unit.markedBy].phase == 1 && unit.canReach(null, GameCanvas.activeScene) && GameCanvas.activeScene.height <= unit.height + 24320 && Unit.turnOpen)
            {
                // Block attempt against a marked unit in state 25 phase 1 that is in reach, with
                // the scene at most 24320 above this unit and turnOpen set. A rank at or above the
                // marked unit's gives outcome 1; otherwise (rank ± skillStep) * passChance below a
                // randomInt(0, 10000) roll gives 2. Example: rank 60, skillStep 5, preferUp,
                // passChance 80: 65 * 80 = 5200, so a roll above 5200 gives 2. Outcome 0 sets
                // tactic 7.
                int i1 = 0;
                if(unit.rank >= GameCanvas.units[unit.markedBy].rank)
                    i1 = 1;
                else
                if((unit.rank + (unit.preferUp ? Unit.skillStep : -Unit.skillStep)) * Unit.passChance[unit.ours ? GameCanvas.selectedTeam : 2 - GameCanvas.selectedTeam] < Unit.randomInt(0, 10000))
                    i1 = 2;
                if(i1 > 0)
                {
                    Unit.turnOpen = false;
                    unit.queueAction(1, 1);
                    // Outcome 1, or outcome 2 with checkbox 4 on, records stat 18, applies
                    // adjustStat 7, sets canvas state 13 for ours, queues action 34 and plays
                    // sound 6. A plain outcome 2 instead queues action 30 with pendingTarget 4
                    // aimed at the marked unit.
                    if(i1 == 1 || GameCanvas.checkboxes[4] == 1)
                    {
                        GameCanvas.recordStat(unit.index, 18, 1);
                        GameCanvas.adjustStat(7, unit.index);
                        if(unit.ours)
                            GameCanvas.setState(13);
                        unit.queueAction(34, 1);
                        GameCanvas.vibrate(0);
                    } else
                    {
                        GameCanvas.pendingTarget = 4;
                        GameCanvas.currentIndex = unit.markedBy;
                        unit.queueAction(30, 1);
                    }
                    unit.playAnim(40, unit.dir);
                    if(i1 == 1 || GameCanvas.checkboxes[4] == 1)
                        SoundManager.playEffect(6);
                } else
                {
                    unit.setTactic(7);
                }
            }
            // Height integrates velocityZ, which changes each tick by accel for selectedTeam
            // shifted left by 8 and is floored at 0. When the air timer, decremented first,
            // reaches 0, the fall phase starts at -512.
            unit.height += unit.velocityZ;
            unit.velocityZ += Unit.accel[GameCanvas.selectedTeam] << 8;
            if(unit.velocityZ < 0)
                unit.velocityZ = 0;
            if(--unit.timer == 0)
            {
                unit.phase = 42;
                unit.velocityZ = -512;
            }
        } else
        if(unit.phase == 42)
        {
            // Falling doubles velocityZ each tick, so from -512 the drops are 512, 1024, 2048. A
            // height of 3000 therefore lands on the third tick and is clamped to 0. The landing
            // anim is the next anim, or 146 from anim 144.
            unit.canMove = false;
            unit.height += unit.velocityZ;
            unit.velocityZ <<= 1;
            if(unit.height <= 0)
            {
                unit.height = 0;
                unit.playAnim(unit.anim != 144 ? unit.anim + 1 : 146, unit.dir);
                unit.phase = 43;
                unit.refreshFace();
            }
        } else
        if(unit.phase == 43 && unit.animDone)
        {
            // After landing the unit is in state 0, with anim 1 (160 for pendingEvent 3) when it
            // holds the ball and anim 0 otherwise.
            unit.setState(0);
            unit.playAnim(unit.hasBall ? unit.pendingEvent != 3 ? 1 : 160 : 0, unit.dir);
        }
    }

    /**
     * A queued anim is played once and queuedAnim is cleared, returning without motion. Otherwise,
     * during frames up to 4 of anims 165-167, posX shifts by speed each tick, toward lower X for
     * dir 0.
     */
    static void applyPendingMove(Unit unit)
    {
        if(unit.queuedAnim >= 0)
        {
            unit.playAnim(unit.queuedAnim, unit.dir);
            unit.queuedAnim = -1;
            return;
        }
        if(unit.anim == 165 && unit.frame <= 4 || unit.anim == 166 && unit.frame <= 4 || unit.anim == 167 && unit.frame <= 4)
            unit.posX += unit.dir == 0 ? -unit.speed : unit.speed;
        unit.canMove = false;
    }

    /**
     * State 29 handler. Entry sets height 0 and state 29, then primes the unit by role: a holder
     * with a targetSlot shows anim 158, a holder that is not ours gets a timer from its cell, and
     * a non-holder with a mark faces it with anim 26. Later calls either stay in state 29 by
     * returning or fall through to setState(0) at the end.
     */
    public static void updateTarget(Unit unit)
    {
        if(unit.state != 29)
        {
            unit.height = 0;
            unit.setState(29);
            if(unit.hasBall)
            {
                if(unit.targetSlot != -1)
                    unit.playAnim(158, unit.dir);
                if(!unit.ours)
                {
                    // The timer for holders that are not ours comes from getStatA of their cell.
                    // In cells 16 and above when atRight (below 16 otherwise), excluding cell 32,
                    // statA 1 gives 0, statA 2 gives 2 and anything else 4. Outside that range the
                    // timer is 5.
                    int i = GameCanvas.getStatA(unit.cell);
                    if((unit.atRight ? unit.cell >= 16 : unit.cell < 16) && unit.cell != 32)
                    {
                        if(i == 1)
                        {
                            unit.timer = 0;
                            return;
                        }
                        if(i == 2)
                        {
                            unit.timer = 2;
                            return;
                        } else
                        {
                            unit.timer = 4;
                            return;
                        }
                    }
                    unit.timer = 5;
                    return;
                }
            } else
            if(unit.markedBy != -1)
            {
                unit.aimDir = GameCanvas.units[unit.markedBy].posX > unit.posX ? 1 : 3;
                unit.dir = GameCanvas.units[unit.markedBy].posX > unit.posX ? 0 : 1;
                unit.playAnim(26, unit.dir);
                return;
            }
        } else
        {
            if(unit.hasBall)
            {
                // Ours holders never leave state 29 here. While velX points toward targetSlot and
                // the holder's rank is lower, targetSlot's rank * blockChance at selectedTeam
                // below a randomInt(0, 10000) roll sets targetSlot's tactic to 5 and queues action
                // 30 with pendingTarget 5.
                if(unit.ours)
                {
                    if(unit.targetSlot == -1)
                        return;
                    if((unit.velX > 0 && GameCanvas.units[unit.targetSlot].posX > unit.posX || unit.velX < 0 && GameCanvas.units[unit.targetSlot].posX < unit.posX) && unit.rank < GameCanvas.units[unit.targetSlot].rank && GameCanvas.units[unit.targetSlot].rank * Unit.blockChance[GameCanvas.selectedTeam] < Unit.randomInt(0, 10000))
                    {
                        GameCanvas.units[unit.targetSlot].setTactic(5);
                        GameCanvas.pendingTarget = 5;
                        GameCanvas.currentIndex = unit.targetSlot;
                        unit.queueAction(30, 1);
                    }
                    return;
                }
                // Holders that are not ours count the timer down. Positive values show anim 158.
                // At 0 one chance roll keeps state 29 on success and ends it otherwise. From -1 to
                // -4 the holder presses toward targetX/Y. At -5 and below it falls through to
                // state 0. Example: entry timer 2 gives one tick of 158, the roll, four pressing
                // ticks, then state 0; entry 0 goes straight to pressing.
                unit.timer--;
                if(unit.timer > 0)
                {
                    unit.playAnim(158, unit.dir);
                    return;
                }
                if(unit.timer != 0)
                {
                    if(unit.timer > -5)
                    {
                        unit.moveTowards(unit.targetX, unit.targetY, 256, 128);
                        // Pressing uses blockChance at 2 - selectedTeam, the mirror of the index
                        // ours use; a failed roll sets this unit's tactic to 0.
                        if(unit.rank < GameCanvas.units[unit.targetSlot].rank)
                        {
                            if(GameCanvas.units[unit.targetSlot].rank * Unit.blockChance[2 - GameCanvas.selectedTeam] < Unit.randomInt(0, 10000))
                            {
                                GameCanvas.units[unit.targetSlot].setTactic(5);
                                GameCanvas.pendingTarget = 5;
                                GameCanvas.currentIndex = unit.targetSlot;
                                unit.queueAction(30, 1);
                                return;
                            }
                            unit.setTactic(0);
                        }
                        return;
                    }
                } else
                {
                    int j = GameCanvas.getStatA(unit.cell);
                    // The chance to keep going at timer 0 is 50 in the cell range above with statA
                    // 1, 30 elsewhere in that range and 0 outside it. A randomInt(0, 100) roll at
                    // or below it keeps state 29 with anim 158.
                    int k = (unit.atRight ? unit.cell >= 16 : unit.cell < 16) && unit.cell != 32 ? j == 1 ? 50 : 30 : 0;
                    if(Unit.randomInt(0, 100) <= k)
                    {
                        unit.playAnim(158, unit.dir);
                        return;
                    }
                }
            } else
            {
                // A non-holder stays in state 29 only while ahead of a marked unit that is itself
                // in state 29. A marked unit in state 2 makes it chase, and any other marked state
                // or a missing mark gives anim 26 or a chase; all of these then reach setState(0).
                if(unit.markedBy != -1)
                {
                    if(GameCanvas.units[unit.markedBy].state == 29 || GameCanvas.units[unit.markedBy].state == 2)
                        if(GameCanvas.units[unit.markedBy].state == 29)
                        {
                            // A marker ahead of a marked unit in state 29 holds 7680 in front
                            // along that unit's aimDir. Non-ours units use their cooldown to time
                            // updateSteal with anim 30, only in gameMode 4 or below.
                            if(GameCanvas.units[unit.markedBy].aimDir == 3 ? unit.posX < GameCanvas.units[unit.markedBy].posX : unit.posX > GameCanvas.units[unit.markedBy].posX)
                            {
                                // Example: a marked unit at posX 60000 facing 3 puts the target at
                                // 52320.
                                unit.targetX = GameCanvas.units[unit.markedBy].posX + (GameCanvas.units[unit.markedBy].aimDir == 3 ? -7680 : 7680);
                                unit.targetY = GameCanvas.units[unit.markedBy].posY;
                                unit.clampTarget();
                                unit.moveTowards(unit.targetX, unit.targetY, 256, 256);
                                if(!unit.ours)
                                {
                                    if(unit.cooldown > 0)
                                        unit.cooldown--;
                                    if(unit.cooldown <= 0 && GameCanvas.gameMode <= 4)
                                    {
                                        updateSteal(unit, 30);
                                        return;
                                    }
                                }
                                return;
                            }
                            unit.playAnim(26, unit.dir);
                        } else
                        {
                            unit.chase();
                        }
                    else
                        unit.playAnim(26, unit.dir);
                } else
                {
                    unit.chase();
                }
            }
            unit.setState(0);
        }
    }

    /**
     * State 5 handler; i is the anim played on entry, 30 or 152 from the callers in this class.
     * Entry faces the scene and loads cooldown from cooldownTable (selectedTeam for ours, 2 -
     * selectedTeam otherwise). It assigns state 5 directly and clears shotTaken, which the anim-30
     * test sets on its first success.
     */
    public static void updateSteal(Unit unit, int i)
    {
        if(unit.state != 5)
        {
            unit.playAnim(i, unit.dir);
            unit.aimDir = GameCanvas.activeScene.posX > unit.posX ? 1 : 3;
            unit.dir = unit.aimDir == 1 ? 0 : 1;
            unit.cooldown = Unit.cooldownTable[unit.ours ? GameCanvas.selectedTeam : 2 - GameCanvas.selectedTeam];
            unit.state = 5;
            unit.shotTaken = false;
        }
        // A holder only lets anim 32 play out, then returns to state 0 with anim 1 and clears key
        // state; any other anim returns it to state 0 at once.
        if(unit.hasBall)
        {
            if(unit.anim != 32)
            {
                unit.setState(0);
                return;
            }
            if(unit.animDone)
            {
                unit.setState(0);
                unit.playAnim(1, unit.dir);
                GameCanvas.clearKeyState();
                return;
            }
        } else
        {
            if(unit.anim == 30)
            {
                // The reach window is 2560 wide and ends at the tip of the current frame's width
                // in the aim direction. Example: aimDir 1, posX 60000, frame width 3000: the tip
                // is 63000 and the window runs from 60440 to 63000.
                int j = unit.aimDir == 1 ? 1 : -1;
                int k = unit.posX + j * GameCanvas.sprites[unit.spriteSet].getFrameWidth(unit.anim, unit.frame);
                int i1 = unit.aimDir == 1 ? k - 2560 : k;
                int j1 = unit.aimDir == 1 ? k : k + 2560;
                // Because && binds tighter than ||, gameMode 32 with difficulty 6 enters this
                // block whatever shotTaken, turnOpen and the reach test say.
                if(!unit.shotTaken && (unit.zone & 0x7fff0000) != 0 && Unit.inBounds(i1, j1, unit.posY, GameCanvas.activeScene) && Unit.turnOpen && GameCanvas.activeScene.isCharging() && GameCanvas.activeScene.height <= 11008 || GameCanvas.gameMode == 32 && GameCanvas.difficulty == 6)
                {
                    unit.shotTaken = true;
                    // Outcome: gameMode 32 always gives 1. Otherwise outcome 1 needs i2 =
                    // confidence * aimSkill / 100 + 10 above the roll (aimSkillA for ours,
                    // aimSkillB for others), and outcome 2 needs the roll below shootChance ±
                    // skillStep; anything else is 0. Example: confidence 50 and aimSkill 60 give
                    // i2 40. Roll 25 is 1; roll 55 with shootChance 70, skillStep 5 and preferUp
                    // is 2; roll 90 is 0.
                    int k1 = 0;
                    int l1 = Unit.randomInt(0, 10000) % 100;
                    int i2 = unit.confidence * (unit.ours ? Unit.aimSkillA[GameCanvas.selectedTeam] : Unit.aimSkillB[GameCanvas.selectedTeam]) / 100 + 10;
                    if(GameCanvas.gameMode == 32)
                        k1 = 1;
                    else
                    if(i2 > l1)
                        k1 = 1;
                    else
                    if(l1 < Unit.shootChance[unit.ours ? GameCanvas.selectedTeam : 2 - GameCanvas.selectedTeam] + (unit.preferUp ? Unit.skillStep : -Unit.skillStep))
                        k1 = 2;
                    if(k1 > 0)
                    {
                        // Any success closes turnOpen, queues action 1 and plays anim 32 with a
                        // 10-tick timer. Outcome 1, or 2 with checkbox 6 on, records stats 17 and
                        // 8, sets canvas state 14 for ours and plays sound -1. A plain 2 queues
                        // action 30 with pendingTarget 6 against the scene owner.
                        Unit.turnOpen = false;
                        unit.queueAction(1, 1);
                        unit.playAnim(32, unit.dir);
                        unit.setTimer(10);
                        if(k1 == 1 || GameCanvas.checkboxes[6] == 1)
                        {
                            GameCanvas.recordStat(unit.index, 17, 1);
                            GameCanvas.adjustStat(8, unit.index);
                            if(unit.ours)
                                GameCanvas.setState(14);
                        } else
                        {
                            GameCanvas.pendingTarget = 6;
                            GameCanvas.currentIndex = GameCanvas.activeScene.owner;
                            unit.queueAction(30, 1);
                        }
                        if(k1 == 1 || GameCanvas.checkboxes[6] == 1)
                            SoundManager.playEffect(-1);
                    }
                }
                // Anim 30 moves on to the next anim when done and stays in state 5. If the unit
                // still has no ball, that next anim takes the plain path below and returns to
                // state 0 when it finishes.
                if(!unit.animDone)
                    return;
                unit.playAnim(unit.anim + 1, unit.dir);
                return;
            }
            if(unit.anim == 152)
            {
                // Anim 152 probes a single point at the frame tip against the marked unit. A hit
                // on a grounded holder while the scene is charging queues action 30 with
                // pendingTarget 6, sets that holder's tactic to 0 and vibrates. The test runs on
                // every tick of the anim.
                int k2 = unit.aimDir == 1 ? 1 : -1;
                int l2 = unit.posX + k2 * GameCanvas.sprites[unit.spriteSet].getFrameWidth(unit.anim, unit.frame);
                if(unit.markedBy != -1 && Unit.inBounds(l2, l2, unit.posY, GameCanvas.units[unit.markedBy]) && GameCanvas.units[unit.markedBy].hasBall && GameCanvas.units[unit.markedBy].height == 0 && GameCanvas.activeScene.isCharging())
                {
                    GameCanvas.pendingTarget = 6;
                    GameCanvas.currentIndex = unit.markedBy;
                    unit.queueAction(30, 1);
                    GameCanvas.units[unit.markedBy].setTactic(0);
                    GameCanvas.vibrate(0);
                }
                if(!unit.animDone)
                    return;
            } else
            if(!unit.animDone)
                return;
            unit.setState(0);
            unit.playAnim(0, unit.dir);
        }
    }

    /**
     * State 1 handler for the holder. Entry picks either a feint anim from the near or far table
     * (dodgeSide -1) or a directed move, records the anim in lastFeintAnim so the next feint draw
     * differs from it, and sets a 10-tick timer. Later ticks move toward the target on set frames
     * and release the unit when the anim ends.
     */
    public static void updateDodge(Unit unit)
    {
        if(unit.state != 1)
        {
            unit.setState(1);
            int i = Unit.randomInt(0, 10000) % 100;
            if(Unit.dodgeSide == -1)
            {
                if(unit.isNearGoal(0, unit.posX, unit.posY))
                    unit.playAnim(pickRandomExcept(Unit.feintAnimsNear, Unit.lastFeintAnim), unit.dir);
                else
                    unit.playAnim(pickRandomExcept(Unit.feintAnimsFar, Unit.lastFeintAnim), unit.dir);
            } else
            {
                // Directed move: a roll below 50 goes 10240 toward the atRight side with anim 175.
                // Other rolls go 12800, with anim 173 below 75 and 174 from 75. The side offset is
                // 7680: ours choose it by dodgeSide, and others step -7680 at posY 39552 or above
                // and +7680 below. Rolls below 33 add half speed. Example: roll 20 and speed 512
                // give 10240, anim 175 and moveSpeed 768.
                int j = i < 50 ? 10240 : 12800;
                unit.targetX = unit.posX + (unit.atRight ? j : -j);
                int k;
                if(unit.ours)
                    k = Unit.dodgeSide != 0 ? 7680 : -7680;
                else
                    k = unit.posY >= 39552 ? -7680 : 7680;
                unit.targetY = unit.posY + k;
                unit.clampTarget();
                unit.aimDir = unit.atRight ? 1 : 3;
                unit.dir = unit.aimDir == 1 ? 0 : 1;
                unit.playAnim(i < 50 ? 175 : i < 75 ? 173 : 174, unit.dir);
                unit.moveSpeed = unit.speed + (i < 33 ? unit.speed >> 1 : 0);
            }
            Unit.lastFeintAnim = unit.anim;
            unit.setTimer(10);
            return;
        }
        // Movement happens only on the listed frames of anims 173-178, at the moveSpeed set on
        // entry.
        if(unit.anim == 173 && unit.frame <= 3 || unit.anim == 174 || unit.anim == 175 || unit.anim == 176 && unit.frame >= 6 || unit.anim == 177 && unit.frame <= 8 || unit.anim == 178)
            unit.moveTo(unit.targetX, unit.targetY, unit.moveSpeed);
        if(!unit.animDone)
            return;
        // When the anim ends, ours return to state 0 and others to 7. Ours also set canvas state
        // 25 after a directed move, or after a feint when canReachSpot passes. A feint that ends
        // facing the atRight direction with the matching key mask held grants bonusCount 2.
        if(unit.ours && (Unit.dodgeSide != -1 || Unit.dodgeSide == -1 && unit.canReachSpot(0, unit.posX, unit.posY)))
            GameCanvas.setState(25);
        unit.setState(unit.ours ? 0 : 7);
        unit.playAnim(1, unit.dir);
        if(unit.ours && Unit.dodgeSide == -1 && (unit.atRight ? unit.aimDir == 1 && GameCanvas.isKeyHeld(149512) : unit.aimDir == 3 && GameCanvas.isKeyHeld(37380)))
            Unit.bonusCount = 2;
    }

    /**
     * State 25 handler for the shot. Entry chooses the shot anim and aims at a fixed point: X
     * 113920 or 8960 less Sprite.baseX, and Y 37888 plus an offset. It decides shotResult for
     * units that are not ours and sets moveSpeed so the flight spans the anim's frames. Phase 1
     * rises toward the target, phase 3 handles the descent with a button tracking the unit, and
     * phase 4 finishes into state 33 in gameMode 16 or state 0 otherwise.
     */
    public static void updateShoot(Unit unit)
    {
        if(unit.state != 25)
        {
            GameCanvas.activeScene.kickMode = 2;
            int i = Unit.randomInt(0, 100);
            int j = 0;
            Unit.interceptSlot = -1;
            int k;
            // Anim 40, which updateJump plays on a block attempt, always becomes 113, facing the
            // atRight direction.
            if(unit.anim == 40)
            {
                k = 113;
                unit.aimDir = unit.atRight ? 1 : 3;
                unit.dir = unit.atRight ? 0 : 1;
            } else
            if(GameCanvas.gameMode == 16)
            {
                // gameMode 16 picks by selectedTeam. After anim 110, team 0 gets 113, team 1 gets
                // 111 and other teams 115 or 117 by roll. After any other anim, team 0 gets 120 or
                // 122 (rolls of 66 and above) and other teams get 124.
                if(unit.anim == 110)
                    if(GameCanvas.selectedTeam == 0)
                        k = 113;
                    else
                    if(GameCanvas.selectedTeam == 1)
                        k = 111;
                    else
                        k = i >= 50 ? 117 : 115;
                else
                if(GameCanvas.selectedTeam == 0)
                    k = i >= 66 ? 122 : 120;
                else
                    k = 124;
            } else
            if(unit.anim == 110)
            {
                // Anims 110 and 119 draw from a table chosen by skill tier: 90, 70, 50, 30 and
                // below 30. Example: skill 72 uses the 70 table.
                if(90 <= unit.skill)
                    k = pickRandomExcept(Unit.shotAnimsA90, -1);
                else
                if(70 <= unit.skill)
                    k = pickRandomExcept(Unit.shotAnimsA70, -1);
                else
                if(50 <= unit.skill)
                    k = pickRandomExcept(Unit.shotAnimsA50, -1);
                else
                if(30 <= unit.skill)
                    k = pickRandomExcept(Unit.shotAnimsA30, -1);
                else
                    k = pickRandomExcept(Unit.shotAnimsA0, -1);
            } else
            if(unit.anim == 119)
            {
                if(90 <= unit.skill)
                    k = pickRandomExcept(Unit.shotAnimsB90, -1);
                else
                if(70 <= unit.skill)
                    k = pickRandomExcept(Unit.shotAnimsB70, -1);
                else
                if(50 <= unit.skill)
                    k = pickRandomExcept(Unit.shotAnimsB50, -1);
                else
                if(30 <= unit.skill)
                    k = pickRandomExcept(Unit.shotAnimsB30, -1);
                else
                    k = pickRandomExcept(Unit.shotAnimsB0, -1);
            } else
            {
                // Any other anim uses its successor; 126 and 129 also shift the target Y by +1024
                // and -1024.
                k = unit.anim + 1;
                if(unit.anim == 126)
                    j = 1024;
                else
                if(unit.anim == 129)
                    j = -1024;
            }
            GameCanvas.sprites[unit.spriteSet].setAnim(k, unit.dir);
            unit.targetX = (unit.atRight ? 113920 : 8960) - Sprite.baseX;
            unit.targetY = 37888 + j;
            unit.playAnim(k, unit.dir);
            GameCanvas.scrollStep = 1;
            // Entry from state 15 always sets shotResult 1. Otherwise ours set the shot pose and
            // canvas mode (2 in gameMode 16, else 1). Others get shotResult 2 when skill *
            // scoreChance / 100 is at or below a randomInt(0, 100) roll, and 1 otherwise. Example:
            // skill 80 and scoreChance 75 give 60, so rolls of 60 or more give 2.
            if(unit.state != 15)
            {
                if(unit.ours)
                {
                    unit.setShootPose();
                    GameCanvas.setMode(GameCanvas.gameMode == 16 ? 2 : 1);
                } else
                {
                    GameCanvas.shotResult = unit.skill * Unit.scoreChance[GameCanvas.selectedTeam] / 100 <= Unit.randomInt(0, 100) ? 2 : 1;
                }
            } else
            {
                GameCanvas.shotResult = 1;
            }
            // Entry from states 27 and 15 keeps the current vertical speed; any other state
            // launches at 5120.
            if(unit.state != 27 && unit.state != 15)
                unit.velocityZ = 5120;
            unit.setState(25);
            // moveSpeed spreads the distance over the anim's frame count minus one, using at least
            // 2 frames. Example: 30000 away with 11 frames gives 3000 per tick. timer then
            // restarts at 0 to count ticks in phase 1.
            unit.timer = GameCanvas.sprites[unit.spriteSet].getFrameCount(k);
            if(unit.timer <= 1)
                unit.timer = 2;
            unit.moveSpeed = Unit.distance(unit.targetX - unit.posX, unit.targetY - unit.posY) / (unit.timer - 1);
            unit.timer = 0;
            unit.phase = 1;
            Unit.shotFlag = false;
        }
        // Phase 3 runs before the animDone check, so a finishing tick does both. The button picked
        // by posX (index 0 at 0xf000 or below) follows the unit's height minus the frame trim
        // while the trim is nonzero. Once the trim is 0 or the anim ends, the button is parked at
        // 20480 and the unit falls, doubling velocityZ, until height is 1280 or less. It then
        // lands with anim 109 in phase 4.
        if(unit.phase == 3)
        {
            unit.canMove = false;
            int l = GameCanvas.sprites[unit.spriteSet].getFrameTrim(unit.anim, unit.frame);
            int i1 = unit.posX <= 0xf000 ? 0 : 1;
            if(l == 0 || unit.animDone)
            {
                if(GameCanvas.buttons[i1].anim == 26)
                    GameCanvas.buttons[i1].playAnim(0, GameCanvas.buttons[i1].dir);
                GameCanvas.buttons[i1].height = 20480;
                unit.height += unit.velocityZ;
                unit.velocityZ <<= 1;
                if(unit.height <= 1280)
                {
                    unit.height = 0;
                    unit.playAnim(109, unit.dir);
                    unit.phase = 4;
                    GameCanvas.setMode(0);
                    GameCanvas.scrollStep = 0;
                }
            } else
            {
                GameCanvas.buttons[i1].height = unit.height - l;
                if(GameCanvas.buttons[i1].anim == 0)
                    GameCanvas.buttons[i1].playAnim(26, GameCanvas.buttons[i1].dir);
            }
        }
        if(unit.animDone)
        {
            // The end of the rising anim fixes the result. Ours succeed only with shotResult 1.
            // Others succeed unless, in gameMode 16, a roll falls below saveChance[stage * 7 + 6 -
            // selectedTeam]; for stage 1 and team 0 that is index 13. A failure resets mode and
            // scroll and plays sound 10.
            if(unit.phase == 1)
            {
                unit.velocityZ = -256;
                unit.playAnim(unit.anim + 1, unit.dir);
                boolean flag1 = unit.ours ? GameCanvas.shotResult == 1 : true;
                if(!unit.ours && GameCanvas.gameMode == 16 && Unit.randomInt(0, 100) < Unit.saveChance[GameCanvas.stage * 7 + 6 - GameCanvas.selectedTeam])
                    flag1 = false;
                if(!flag1)
                {
                    GameCanvas.setMode(0);
                    GameCanvas.scrollStep = 0;
                    SoundManager.playEffect(10);
                    if(GameCanvas.difficulty == 14)
                        GameCanvas.bannerShown = false;
                }
                // The scene is told who shot and the outcome, the unit loses the ball and moves to
                // phase 3. With a nonzero frame trim it is snapped to height 20480 + trim, at X
                // 112896 - width when atRight or 9984 + width otherwise.
                GameCanvas.activeScene.assign(unit.index, flag1);
                unit.hasBall = false;
                unit.phase = 3;
                int j1 = GameCanvas.sprites[unit.spriteSet].getFrameWidth(unit.anim, unit.frame);
                int k1;
                if((k1 = GameCanvas.sprites[unit.spriteSet].getFrameTrim(unit.anim, unit.frame)) != 0)
                {
                    unit.height = 20480 + k1;
                    unit.posX = unit.atRight ? 112896 - j1 : 9984 + j1;
                }
                GameCanvas.overlayTimer = 6;
                GameCanvas.vibrate(1);
                return;
            }
            if(unit.phase == 3)
            {
                unit.height = 0;
                unit.playAnim(109, unit.dir);
                unit.phase = 4;
                return;
            }
            // Phase 4 ends the shot. In gameMode 16 it moves to state 33 phase 111 with anim 163
            // plus randomInt(0, 2) when the scene has flag 4096, and anim 0 otherwise. In any
            // other mode it resets the canvas mode and idles in state 0.
            if(unit.phase == 4)
            {
                if(GameCanvas.gameMode == 16)
                {
                    unit.setState(33);
                    unit.phase = 111;
                    GameCanvas.pendingFlags = 0;
                    unit.playAnim(GameCanvas.activeScene.hasFlag(4096) ? 163 + Unit.randomInt(0, 2) : 0, unit.dir);
                } else
                {
                    GameCanvas.setMode(0);
                    unit.setState(0);
                    unit.playAnim(0, unit.dir);
                }
                GameCanvas.scrollStep = 0;
                return;
            }
        } else
        if(unit.phase == 1)
        {
            // While rising, the unit moves at moveSpeed and velocityZ falls by 2560 a tick to a
            // floor of 0, so from 5120 it gains 5120, then 2560, then nothing. Height is capped so
            // that height + spriteHeight stays at or below 23040. On the fifth tick (timer read as
            // 4 before its increment), with gameMode 4 or less and turnOpen set, action 7 is
            // queued and turnOpen closed.
            unit.canMove = false;
            unit.moveTo(unit.targetX, unit.targetY, unit.moveSpeed);
            unit.height += unit.velocityZ;
            unit.velocityZ -= 2560;
            if(unit.velocityZ < 0)
                unit.velocityZ = 0;
            if(unit.height + Sprite.spriteHeight > 23040)
                unit.height = 23040 - Sprite.spriteHeight;
            if(unit.timer++ == 4 && GameCanvas.gameMode <= 4 && Unit.turnOpen)
            {
                unit.queueAction(7, 1);
                Unit.turnOpen = false;
            }
        }
    }

    /**
     * Positions unit relative to units[markedBy], which must be a valid slot. A Y window of
     * offsets i..j, in steps of 256 around the marked unit's posY, bounds acceptable targets. One
     * of three targeting rules then applies, and moveTowards finally runs, marking the unit stuck
     * on arrival.
     */
    public static void updateApproach(Unit unit)
    {
        int i = -5;
        int j = 5;
        // formationSlot 0 or above widens the window from ±5 to ±30, which is ±1280 to ±7680 in
        // position units.
        if(unit.formationSlot >= 0)
        {
            i = -30;
            j = 30;
        }
        // When the marked unit's posX is at most 28240 (atRight; the tighter of the two bounds) or
        // at least 0x171b0 otherwise, the window is cut at the marked unit on the side toward posY
        // 39552. j is 0 when the marked posY is above 39552, and i is 0 otherwise.
        if((unit.atRight ? GameCanvas.units[unit.markedBy].posX <= 39860 : GameCanvas.units[unit.markedBy].posX >= 83020) && (unit.atRight ? GameCanvas.units[unit.markedBy].posX <= 28240 : GameCanvas.units[unit.markedBy].posX >= 0x171b0))
            if(GameCanvas.units[unit.markedBy].posY > 39552)
                j = 0;
            else
                i = 0;
        // The old target is saved so the man-marking rule can restore it.
        int k = unit.targetX;
        int l = unit.targetY;
        // Line-holding rule. It applies when flagsA & 0x180 is set, the marked posX is above 48160
        // (atRight) or below 74720, and the shot-clock pressure that updateEntity tests is not
        // active. The line is 83020 or 39860, swapped when flagsA & 0x100 is set. Without the ball
        // the target is the line at the unit's own Y. With it, a new target is drawn at the marked
        // unit's Y in the band [line, line + 5120] (atRight) or [line - 5120, line] whenever the
        // unit leaves that band or the old target leaves the window.
        if((GameCanvas.flagsA & 0x180) != 0 && (unit.atRight ? GameCanvas.units[unit.markedBy].posX > 48160 : GameCanvas.units[unit.markedBy].posX < 74720) && (GameCanvas.shotClockStart - GameCanvas.shotClock < 8 || GameCanvas.checkboxes[1] != 1 || !GameCanvas.clockRunning || !GameCanvas.shotClockRunning))
        {
            int i1 = !unit.atRight ? 83020 : 39860;
            if((GameCanvas.flagsA & 0x100) != 0)
                i1 = !unit.atRight ? 39860 : 83020;
            if(!GameCanvas.units[unit.markedBy].hasBall)
            {
                unit.targetX = i1;
                unit.targetY = unit.posY;
                unit.clampTarget();
            } else
            {
                if((unit.atRight ? unit.posX - i1 > 5120 || unit.posX - i1 < 0 : i1 - unit.posX > 5120 || i1 - unit.posX < 0) || unit.targetY < GameCanvas.units[unit.markedBy].posY + (i << 8) || unit.targetY > GameCanvas.units[unit.markedBy].posY + (j << 8))
                {
                    int j1 = Unit.randomInt(0, 5120);
                    unit.targetX = i1 + (unit.atRight ? j1 : -j1);
                    unit.targetY = GameCanvas.units[unit.markedBy].posY;
                    unit.clampTarget();
                }
                unit.moveSpeed = unit.speed;
            }
        } else
        if(unit.stuck && !GameCanvas.units[unit.markedBy].hasBall && GameCanvas.differs(unit.atRight, unit.posX > GameCanvas.units[unit.markedBy].posX) && Unit.distanceSq(unit.posX, unit.posY, GameCanvas.units[unit.markedBy].posX, GameCanvas.units[unit.markedBy].posY) < 900)
        {
            // A stuck unit within distanceSq 900 of a marked unit without the ball, where
            // GameCanvas.differs passes, slows to slowSpeed and gets a new spot from moveUnit.
            unit.moveSpeed = unit.slowSpeed;
            GameCanvas.moveUnit(unit.index, 30, 40, i, j);
        } else
        if((unit.atRight ? unit.targetX >= GameCanvas.units[unit.markedBy].posX || unit.targetX <= GameCanvas.units[unit.markedBy].posX - 10240 : unit.targetX <= GameCanvas.units[unit.markedBy].posX || unit.targetX >= GameCanvas.units[unit.markedBy].posX + 10240) || unit.targetY < GameCanvas.units[unit.markedBy].posY + (i << 8) || unit.targetY > GameCanvas.units[unit.markedBy].posY + (j << 8))
        {
            // Otherwise the target must lie strictly between markedX - 10240 and markedX when
            // atRight, or between markedX and markedX + 10240 otherwise, and inside the Y window;
            // if not, moveUnit picks a new one. If the new target still fails the X test while the
            // unit itself is inside the Y window, the old target is put back.
            GameCanvas.moveUnit(unit.index, 30, 40, i, j);
            if((unit.atRight ? unit.targetX >= GameCanvas.units[unit.markedBy].posX || unit.targetX <= GameCanvas.units[unit.markedBy].posX - 10240 : unit.targetX <= GameCanvas.units[unit.markedBy].posX || unit.targetX >= GameCanvas.units[unit.markedBy].posX + 10240) && unit.posY >= GameCanvas.units[unit.markedBy].posY + (i << 8) && unit.posY <= GameCanvas.units[unit.markedBy].posY + (j << 8))
            {
                unit.targetX = k;
                unit.targetY = l;
            }
            unit.moveSpeed = unit.speed;
        }
        // The moveTowards mode is 1 while atRight ? posX > 0xf000 : posX < 0xf000, 2 at slowSpeed,
        // and 64 otherwise.
        int k1 = 64;
        if(unit.atRight ? unit.posX > 0xf000 : unit.posX < 0xf000)
            k1 = 1;
        else
        if(unit.moveSpeed == unit.slowSpeed)
            k1 = 2;
        int l1;
        // Arrival (0), or a lockedOut unit within 1536, marks the unit stuck and turns it to the
        // scene. It shows anim 26 if the marked unit holds the ball, and otherwise 8 or 0
        // depending on idleStyle.
        if((l1 = unit.moveTowards(unit.targetX, unit.targetY, unit.moveSpeed, k1)) == 0 || unit.lockedOut && l1 <= 1536)
        {
            unit.stuck = true;
            unit.aimDir = GameCanvas.activeScene.posX < unit.posX ? 3 : 1;
            unit.dir = unit.aimDir == 1 ? 0 : 1;
            unit.playAnim(GameCanvas.units[unit.markedBy].hasBall ? 26 : unit.idleStyle != 0 ? 0 : 8, unit.dir);
        }
    }

    /**
     * Runs while the scene has flag 8204; without it the unit idles in state 0. Phases 50 and 52
     * chase the scene's target point and take the ball when it is low and in reach. Phase 51 waits
     * under a high ball for a random time and then jumps. Any path that sets hasBall ends in state
     * 11 with takeBall.
     */
    public static void updateRebound(Unit unit)
    {
        unit.moveSpeed = unit.speed;
        if(!GameCanvas.activeScene.hasFlag(8204))
        {
            unit.playAnim(0, unit.dir);
            unit.setState(0);
        } else
        {
            if(unit.phase == 50 || unit.phase == 52)
            {
                // Close to a high ball (height above 12800 and distanceSq under 576), the unit
                // waits in phase 51. The wait is drawn from the waitRange pair at selectedTeam * 2
                // and selectedTeam * 2 + 1; for example, team 1 uses entries 2 and 3.
                if(GameCanvas.activeScene.height > 12800 && GameCanvas.activeScene.findBall() && Unit.distanceSq(unit.posX, unit.posY, GameCanvas.activeScene.posX, GameCanvas.activeScene.posY) < 576)
                {
                    unit.playAnim(33, unit.dir);
                    unit.phase = 51;
                    int[] ai = unit.ours ? Unit.waitRangeOurs : Unit.waitRangeTheirs;
                    unit.timer = Unit.randomInt(ai[GameCanvas.selectedTeam << 1], ai[(GameCanvas.selectedTeam << 1) + 1]);
                } else
                {
                    int i = unit.moveTowards(GameCanvas.activeScene.targetX, GameCanvas.activeScene.targetY, unit.moveSpeed, 1);
                    // Push apart the first overlapping unit in state 12; the lower-ranked one gives way
                    for(int j = 0; j < 10; j++)
                    {
                        if(j == unit.index || GameCanvas.units[j].state != 12 || !unit.overlapsBox(GameCanvas.units[j]))
                            continue;
                        int k;
                        int l;
                        if(unit.rank >= GameCanvas.units[j].rank)
                        {
                            k = j;
                            l = unit.index;
                        } else
                        {
                            l = j;
                            k = unit.index;
                        }
                        if(GameCanvas.flipX ? GameCanvas.units[k].posX > GameCanvas.units[l].posX : GameCanvas.units[k].posX < GameCanvas.units[l].posX)
                            GameCanvas.units[k].posY += GameCanvas.units[k].posY < GameCanvas.units[l].posY ? -768 : 768;
                        else
                            GameCanvas.units[k].posX += GameCanvas.units[k].posX <= GameCanvas.units[l].posX ? -1280 : 1280;
                        // The pushed unit goes to phase 52 when the other is already in anim 33;
                        // phase 52 then shows anim 33 on each of its ticks.
                        if(GameCanvas.units[l].anim == 33)
                            GameCanvas.units[k].phase = 52;
                        break;
                    }

                    // Arrival (0) or phase 52 shows anim 33. The ball is taken when turnOpen,
                    // findBall and reach all hold and the ball is below 12800.
                    if(i == 0 || unit.phase == 52)
                        unit.playAnim(33, unit.dir);
                    if(Unit.turnOpen && GameCanvas.activeScene.findBall() && unit.canReach(null, GameCanvas.activeScene) && GameCanvas.activeScene.height < 12800)
                        unit.hasBall = true;
                }
            } else
            if(unit.phase == 51)
            {
                // Phase 51 takes the ball if it comes into reach below 12800, goes back to phase
                // 50 if the ball drops below 12800 without being taken, or jumps when the wait
                // timer, read before its decrement, reaches 0.
                if(Unit.turnOpen && GameCanvas.activeScene.findBall() && unit.canReach(null, GameCanvas.activeScene) && GameCanvas.activeScene.height < 12800)
                {
                    unit.hasBall = true;
                } else
                if(GameCanvas.activeScene.height < 12800)
                {
                    unit.phase = 50;
                } else
                if(unit.timer-- == 0)
                {
                    // The state is not yet 27 here, so updateJump only runs its setup and
                    // returns: state 27, phase 40, anim 33, timer 20. The lines below then
                    // overwrite phase, anim, timer and speed, so the jump starts straight in the
                    // airborne phase 41 and skips the wind-up.
                    updateJump(unit);
                    // velocityZ is jumpPower * 5 / 15 with integer division; for example, 3000
                    // gives 1000.
                    unit.velocityZ = (unit.jumpPower * 5) / 15;
                    unit.phase = 41;
                    unit.playAnim(34, unit.dir);
                    unit.timer = unit.ours ? Unit.airTime[2 - GameCanvas.selectedTeam] : Unit.airTime[GameCanvas.selectedTeam];
                    unit.moveSpeed = 1024;
                }
            }
            // Taking the ball closes turnOpen, queues action 1, plays anim 64 when the scene
            // height is nonzero and 24 otherwise, and moves the unit to state 11.
            if(unit.hasBall)
            {
                Unit.turnOpen = false;
                unit.queueAction(1, 1);
                unit.playAnim(GameCanvas.activeScene.height != 0 ? 64 : 24, unit.dir);
                unit.setState(11);
                unit.takeBall();
            }
        }
    }

    /**
     * State 3 handler; it runs only while isHeld(1). Entry picks the pass anim from the receiver's
     * position and the current anim, then sets phase 21. At the end of phase 21 the ball is
     * released if turnOpen still holds; phase 22 then plays out and returns the unit to state 0.
     */
    public static void updatePass(Unit unit)
    {
        if(!Unit.isHeld(1))
            return;
        if(unit.state != 3)
        {
            // Units that are not ours recompute the receiver, falling back to pickSlot when
            // findTarget returns the unit itself.
            if(!unit.ours)
            {
                unit.receiver = GameCanvas.findTarget(unit.index, true);
                if(unit.receiver == unit.index)
                    unit.receiver = unit.pickSlot(unit.ours, unit.index, false);
            }
            // i is the pass anim. Receiver behind the aim (lower X while aiming 1, higher while
            // aiming 3) gives 58 from anim 3 and 47 otherwise; a forward pass gives 56 from anim 3
            // and 45 otherwise. Aiming 0 from anim 5 gives 60, and aiming 2 from anim 7 gives 62.
            // The 56-59 anims later step posX by 1280 per tick and the 60-63 anims step posY.
            int i;
            // A pass to the tracked intercept slot uses anim 140 and ends tracking. counterFlag is
            // always set for units that are not ours. For ours it is set, together with bonus 4,
            // in gameMode 32 or when the receiveCount window's roll is under counterChanceA or
            // counterChanceB.
            if(unit.receiver == Unit.interceptSlot)
            {
                i = 140;
                Unit.interceptSlot = -1;
                Unit.counterFlag = false;
                int j = GameCanvas.gameMode != 32 ? Unit.randomInt(0, 100) : 0;
                if(!unit.ours)
                {
                    Unit.counterFlag = true;
                } else
                if(GameCanvas.gameMode == 32 || Unit.receiveCount >= 5 && Unit.receiveCount <= 6 && j < Unit.counterChanceA[GameCanvas.selectedTeam] || Unit.receiveCount >= 14 && Unit.receiveCount <= 15 && j < Unit.counterChanceB[GameCanvas.selectedTeam])
                {
                    Unit.counterFlag = true;
                    GameCanvas.bonus = 4;
                }
                unit.aimDir = GameCanvas.units[unit.receiver].posX > unit.posX ? 1 : 3;
                unit.dir = GameCanvas.units[unit.receiver].posX > unit.posX ? 0 : 1;
            } else
            if(GameCanvas.units[unit.receiver].posX + 0 < unit.posX && unit.aimDir == 1 || GameCanvas.units[unit.receiver].posX + 0 > unit.posX && unit.aimDir == 3)
                i = unit.anim != 3 ? 47 : 58;
            else
            if(unit.aimDir == 0 && unit.anim == 5)
                i = 60;
            else
            if(unit.aimDir == 2 && unit.anim == 7)
                i = 62;
            else
            {
                // A forward pass while aiming 0 or 2 first turns the unit to face its atRight
                // direction.
                if(unit.aimDir == 0 || unit.aimDir == 2)
                {
                    unit.aimDir = unit.atRight ? 1 : 3;
                    unit.dir = unit.atRight ? 0 : 1;
                }
                i = unit.anim != 3 ? 45 : 56;
            }
            unit.playAnim(i, unit.dir);
            unit.setState(3);
            Unit.holdRight = false;
            // passDelay 0 cancels any forced receiver left over from an earlier pass.
            Unit.passDelay = 0;
            unit.phase = 21;
            if(unit.ours)
                unit.setMirror(false, false);
            return;
        }
        if(GameCanvas.isKeyPressed(0x2010) && unit.ours && unit.phase == 21)
        {
            Unit.passDelay = 12;
            Unit.passTarget = unit.index;
        }
        if(unit.animDone)
        {
            // At the end of the first anim the release happens only if turnOpen is still set:
            // actions 2 and 5 are queued, a 4-tick timer is set and sound 11 plays. The next anim
            // then runs as phase 22, after which the unit returns to state 0.
            if(unit.phase == 21)
            {
                if(Unit.turnOpen)
                {
                    unit.queueAction(2, 1);
                    unit.queueAction(5, 1);
                    unit.setTimer(4);
                    Unit.turnOpen = false;
                    SoundManager.playEffect(11);
                }
                unit.playAnim(unit.anim + 1, unit.dir);
                unit.phase = 22;
            } else
            {
                unit.playAnim(0, unit.dir);
                unit.setState(0);
            }
        } else
        if(unit.anim >= 56 && unit.anim <= 59)
            unit.posX += unit.dir != 0 ? -1280 : 1280;
        else
        if(unit.anim >= 60 && unit.anim <= 63)
            unit.posY += unit.anim <= 61 ? -1280 : 1280;
        // refreshFace runs on every tick of state 3 after the entry tick.
        unit.refreshFace();
    }

    /**
     * State 31 handler that sends a unit beside the unit tied to lastOwner. Entry searches slots
     * 5-9 for ours and 0-4 otherwise for the one whose markedBy, or assignedTo when flagsB (ours)
     * or flagsA has bits 0x180 clear, equals lastOwner. With no match nothing changes. Phase 401
     * walks to the spot, and phase 402 holds and applies tactic 5 to a unit that comes close.
     */
    public static void updateSetScreen(Unit unit)
    {
        if(unit.state != 31)
        {
            unit.targetSlot = -1;
            int i = unit.ours ? GameCanvas.flagsB : GameCanvas.flagsA;
            for(int i2 = unit.ours ? 5 : 0; i2 <= (unit.ours ? 9 : 4); i2++)
            {
                if(Unit.lastOwner != ((i & 0x180) != 0 ? GameCanvas.units[i2].markedBy : GameCanvas.units[i2].assignedTo))
                    continue;
                unit.targetSlot = i2;
                break;
            }

            if(unit.targetSlot == -1)
                return;
            // The spot is 3840 off that unit in Y (plus when lastOwner's posY is below 39552,
            // minus otherwise) and 2560 toward the atRight direction in X.
            unit.targetY = GameCanvas.units[unit.targetSlot].posY + (GameCanvas.units[Unit.lastOwner].posY < 39552 ? 3840 : -3840);
            unit.targetX = GameCanvas.units[unit.targetSlot].posX + (unit.atRight ? 2560 : -2560);
            unit.clampTarget();
            unit.playAnim(0, unit.dir);
            unit.setState(31);
            unit.phase = 401;
            return;
        }
        // Any zone with bits in 0x7fff0000 set, such as 0x20000 or 0x40000, ends the screen at
        // once.
        if((unit.zone & 0x7fff0000) != 0)
        {
            unit.setState(0);
            return;
        }
        if(unit.phase == 401)
        {
            int j;
            if((j = unit.moveTowards(unit.targetX, unit.targetY, unit.moveSpeed, 1)) != 0)
            {
                if(unit.ours ? Unit.idleTicks <= 20 : unit.findScreener() == -1)
                {
                    unit.clearTarget();
                    unit.playAnim(0, unit.dir);
                    unit.setState(0);
                }
                return;
            }
            // On arrival the unit turns away from its atRight direction, shows anim 159 and holds
            // with timer 20. Read before its decrement, that timer ends the hold on the 21st tick.
            unit.phase = 402;
            unit.playAnim(159, unit.dir);
            unit.aimDir = unit.atRight ? 3 : 1;
            unit.dir = unit.aimDir == 1 ? 0 : 1;
            unit.timer = 20;
            return;
        }
        // During the hold, a unit in state 0 that comes close gets tactic 5, and the remaining
        // hold drops to 5. For ours that is the target slot within 3840 on both axes; for others
        // it is the active unit if in reach. Ending the hold resets idleTicks, so updateEntity's
        // idle trigger must count past 20 again.
        if(unit.timer-- <= 0 || !unit.ours && unit.findScreener() == -1)
        {
            Unit.idleTicks = 0;
            unit.clearTarget();
            unit.playAnim(0, unit.dir);
            unit.setState(0);
        } else
        if(unit.ours && unit.targetSlot != -1)
        {
            int k = GameCanvas.units[unit.targetSlot].posX - unit.posX;
            int l = GameCanvas.units[unit.targetSlot].posY - unit.posY;
            k = k >= 0 ? k : -k;
            l = l >= 0 ? l : -l;
            if(GameCanvas.units[unit.targetSlot].state == 0 && l < 3840 && k <= 3840)
            {
                GameCanvas.units[unit.targetSlot].setTactic(5);
                unit.timer = 5;
            }
        } else
        if(!unit.ours && GameCanvas.units[GameCanvas.activeUnit].state == 0 && unit.canReach(null, GameCanvas.units[GameCanvas.activeUnit]))
        {
            GameCanvas.units[GameCanvas.activeUnit].setTactic(5);
            unit.timer = 5;
        }
    }

    /**
     * State 24 handler for the holder's action; it runs only while isHeld(2). Entry faces the
     * fixed point updateShoot also aims at, picks an anim from the offset to it and a skill-based
     * reach, and sets state 24. Later ticks allow a switch to anim 101 or 102, hand finished shot
     * anims to updateShoot and reset the stance after the other anims.
     */
    public static void chooseAction(Unit unit)
    {
        if(!Unit.isHeld(2))
        {
            GameCanvas.clearKeyState();
            return;
        }
        // In gameMode 8, hintTimer is refreshed every fifth frame.
        if(GameCanvas.gameMode == 8 && GameCanvas.frameCount % 5 == 0)
            Unit.hintTimer = 4;
        int i = -1;
        if(unit.state != 24)
        {
            int k;
            if(unit.atRight)
            {
                unit.aimDir = 1;
                unit.dir = 0;
                k = 113920;
            } else
            {
                unit.aimDir = 3;
                unit.dir = 1;
                k = 8960;
            }
            // l and i1 are the X and Y offsets to the point, and k1 and j1 their magnitudes. l1
            // counts Y twice, as distance(|dx|, 2 * dy). k2 is the reach, (rangeBase + skill *
            // rangeSkill / rangeDiv) << 8. Example: base 40, skill 70, rangeSkill 30 and rangeDiv
            // 100 give 61 << 8 = 15616.
            int l = k - unit.posX;
            int i1 = 37888 - unit.posY;
            int j1 = i1 < 0 ? -i1 : i1;
            int k1 = l < 0 ? -l : l;
            int l1 = Unit.distance(k1, i1 << 1);
            int i2 = 0;
            int j2 = 0;
            boolean flag = unit.canReachSpot(0, unit.posX, unit.posY);
            int k2 = (Unit.rangeBase[GameCanvas.selectedTeam] + (unit.skill * Unit.rangeSkill[GameCanvas.selectedTeam]) / Unit.rangeDiv[GameCanvas.selectedTeam]) << 8;
            // A shot (i2) is forced in gameMode 16 and allowed in gameMode 32 only on difficulty
            // 7. Elsewhere it is chosen within reach, unless skill is under 65 and canReachSpot
            // passes; then only l1 under 12800 sets j2 (anim 104).
            if(GameCanvas.gameMode == 16)
                i2 = 1;
            else
            if(GameCanvas.gameMode == 32)
            {
                if(GameCanvas.difficulty == 7)
                    i2 = 1;
            } else
            if(l1 < k2)
                if(unit.skill < 65 && flag)
                {
                    if(l1 < 12800)
                        j2 = 1;
                } else
                {
                    i2 = 1;
                }
            // hasGoal takes priority and gives anim 97.
            if(unit.hasGoal())
                i = 97;
            else
            if(i2 != 0)
            {
                int l2 = Unit.randomInt(0, 100);
                // Shot anim: in gameMode 16, team 0 gets 110 on rolls under 40 and team 1 on rolls
                // under 60, else 119, and other teams always get 110. Elsewhere, a point no
                // farther in X than in Y gives 129 for positive dy and 126 otherwise, which
                // updateShoot turns into a Y offset. Any other point gives 110, or 119 inside half
                // the reach.
                if(GameCanvas.gameMode == 16)
                    if(GameCanvas.selectedTeam == 0)
                        i = l2 >= 40 ? 119 : 110;
                    else
                    if(GameCanvas.selectedTeam == 1)
                        i = l2 >= 60 ? 119 : 110;
                    else
                        i = 110;
                else
                if(k1 <= j1)
                {
                    i = i1 > 0 ? 129 : 126;
                } else
                {
                    i = 110;
                    if(l1 < k2 >> 1)
                        i = 119;
                }
            } else
            {
                // Non-shot anim, first match wins. j2 gives 104. Positive dy with |dx| below it
                // gives 85. Negative dy with 2|dx| below -dy, or standing beyond 8960 or 113920
                // while facing that way, gives 81. Negative dy with |dx| below -2dy gives 76;
                // anything else gives 71. Example: dx 10000 and dy -6000 miss 81, and 10000 <
                // 12000, so 76.
                i = j2 != 0 ? 104 : i1 > 0 && k1 < i1 ? 85 : i1 < 0 && 2 * k1 < -i1 || 8960 > unit.posX && unit.aimDir == 3 || 113920 < unit.posX && unit.aimDir == 1 ? 81 : i1 < 0 && k1 < -2 * i1 ? 76 : 71;
            }
            unit.setState(24);
        } else
        if(!unit.animDone && GameCanvas.gameMode <= 4 && (unit.anim == 71 || unit.anim == 76 || unit.anim == 71))
        {
            // Mid-anim 71 or 76 in gameMode 4 or below, ours who release key mask 256 switch to
            // 101 (from 71) or 102 by setting anim directly. pendingEvent then becomes 1 if it was
            // 0 or 1, and 2 otherwise.
            if(unit.ours && !GameCanvas.isKeyHeld(256))
            {
                unit.anim = unit.anim != 71 ? 102 : 101;
                unit.pendingEvent = unit.pendingEvent == 0 || unit.pendingEvent == 1 ? 1 : 2;
            }
            unit.setTimer(10);
        } else
        if(unit.animDone && (unit.anim == 85 || unit.anim == 81 || unit.anim == 71 || unit.anim == 76 || unit.anim == 97 || unit.anim == 104))
            unit.resetStance();
        else
        if(unit.animDone && (unit.anim == 110 || unit.anim == 119 || unit.anim == 126 || unit.anim == 129))
        {
            updateShoot(unit);
            unit.setTimer(30);
            GameCanvas.recordStat(unit.index, 8, 1);
        } else
        if((unit.anim == 101 || unit.anim == 102) && unit.animDone)
        {
            unit.setState(0);
            i = 161;
        }
        unit.playAnim(i, unit.dir);
    }

    /**
     * Walks toward targetX/Y at unit.speed with the given mode until moveTowards reports 0. It
     * then sets stuck, which makes later calls here do nothing until stuck is cleared. A holder
     * whose zone has low 16 bits set shows anim 1; any other unit turns to the scene and shows 8
     * or 0 depending on idleStyle.
     */
    static void moveToTarget(Unit unit, int i)
    {
        unit.moveSpeed = unit.speed;
        int j;
        if(!unit.stuck && (j = unit.moveTowards(unit.targetX, unit.targetY, unit.moveSpeed, i)) == 0)
        {
            unit.stuck = true;
            int k;
            if((unit.zone & 0xffff) != 0 && unit.hasBall)
            {
                k = 1;
            } else
            {
                unit.aimDir = GameCanvas.activeScene.posX < unit.posX ? 3 : 1;
                unit.dir = unit.aimDir == 1 ? 0 : 1;
                k = unit.idleStyle != 0 ? 0 : 8;
            }
            unit.playAnim(k, unit.dir);
        }
    }

    /**
     * Returns a random entry of ai that differs from i. A null array gives 0, and a one-entry
     * array gives that entry even if it equals i; otherwise entries are drawn until one differs.
     * randomInt(0, k) is used as the index, so it must stay below k, and a table whose entries all
     * equal i would never return.
     */
    private static int pickRandomExcept(int ai[], int i)
    {
        int j = 0;
        int k;
        if(ai != null)
            if((k = ai.length) == 1)
                j = ai[0];
            else
                while((j = ai[Unit.randomInt(0, k)]) == i);
        return j;
    }
}
