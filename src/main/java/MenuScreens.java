/**
 * Runs the per-frame update and drawing for the menu screens and the in-match overlays. Every
 * routine reads and writes static state on GameCanvas, SoundManager, Unit and LevelLogic, so each
 * routine depends on the values the others leave behind. runFrame first advances screenState,
 * drawing the current screen, and then handles input; a handled selection sets gameMode and
 * related fields and moves on with openScreen. The match overlays (drawGameHud, drawMessages,
 * drawNotice, updateTimingMeter, handlePendingEvent) advance counters such as replayAnim,
 * resultAnim, scoreboardFrame, tickerTime and tacticNotice once per call, so they must run once
 * per frame. Several screens draw their static parts only when needsRedraw is set, between
 * pushGraphics and popGraphics, and draw their moving parts on every call.
 */
final class MenuScreens {

     /**
      * Runs the transition before the input. In state 0 the transition draws the screen and sets
      * screenState to 1, so handleInput, which returns unless the state is 1, can act on the very
      * frame the screen first appears.
      */
     static void runFrame() {
        handleStateTransition();
        handleInput();
     }

     /**
      * Only states 0 and 1 are handled. A screen in any other state, such as 5 set by the in-match
      * menus, gets no drawing or menu update here.
      */
     private static void handleStateTransition()
      {
        // Preparation can take several frames. playTrack is called again each frame until trackIndex
        // matches, and only then is pendingLoad cleared to -1.
        if (GameCanvas.pendingLoad == 5 && GameCanvas.currentScreen == 12)
          {
                SoundManager.playTrack(GameCanvas.pendingLoad, false);
                if (SoundManager.trackIndex==GameCanvas.pendingLoad)
                    GameCanvas.pendingLoad=-1;
            }

    // With any screenState other than 0 or 1 the switch does nothing, and screenTimer is reset
    // only on the step from 0 to 1.
    switch (GameCanvas.screenState)
      {
        case 0:
            // screenState still moves to 1 when screenVisible is false; only the drawing is
            // skipped.
            if (GameCanvas.screenVisible) GameCanvas.drawScreen(GameCanvas.currentScreen,true);
            GameCanvas.screenState = 1;
            GameCanvas.screenTimer=0;
            break;

        case 1:
            if (GameCanvas.screenVisible) GameCanvas.drawScreen(GameCanvas.currentScreen,true);
            // Screen 32 skips updateMenu; handleInput reads its choice straight from menuIndex2.
            if(GameCanvas.currentScreen!=32)
                GameCanvas.updateMenu(16,21);
            break;

      }
      }

     /**
      * Acts only once the screen has settled in state 1. Every branch under key mask 2105360
      * returns, so handleNavigation and moveSelection run only on frames without that mask.
      */
     private static void handleInput()
      {
          if(GameCanvas.screenState!=1) return;
        // On screen 32, index 0 hides the screen by clearing screenVisible. Any other index
        // reopens screen 12, and neither case plays a sound.
        if(GameCanvas.isKeyPressed(2105360))
          {
            if(GameCanvas.currentScreen==32)
              {
                if(GameCanvas.menuIndex2==0)
                  {
                    GameCanvas.screenVisible=false;
                    return;
                  }

                GameCanvas.openScreen(12,0);
                return;
              }

            // Each selection on other screens stops all sound and plays effect 9 before the item
            // checks. An item that matches none of the checks below still gets the sound and then
            // returns.
            SoundManager.stopAll();
            SoundManager.playEffect(9);
            // Item 73 sets gameMode 2 and draws both teams at random. The % 5 keeps the index into
            // pickA and pickB within 0-4 for any non-negative roll from randomInt.
            if(GameCanvas.selectedItem==73)
              {
                GameCanvas.gameMode=2;
                GameScreen.loadHeader(0);
                GameCanvas.selectedTeam=GameCanvas.saveData[0];
                GameCanvas.selectedOption=GameCanvas.saveData[13];
                GameCanvas.selectedPlayer=GameCanvas.pickA[Unit.randomInt(0, 40) % 5];
                // This re-rolls until the away team differs from home, so it only ends if one of
                // pickB[0..4] differs from selectedPlayer.
                do
                    GameCanvas.targetY=GameCanvas.pickB[Unit.randomInt(0, 40) % 5];
                while(GameCanvas.selectedPlayer==GameCanvas.targetY);
                // The next screen depends on saveData[6]: 9 when it is 0, otherwise 47. The fields
                // set after openScreen are in place before the next frame's update.
                GameCanvas.openScreen(GameCanvas.saveData[6]==0?9:47,0);
                GameCanvas.playerIsHome=true;
                GameCanvas.playerTeam=GameCanvas.selectedPlayer;
                GameCanvas.matchPhase=0;
                return;
              }

            // Item 74 sets gameMode 1 and fixes the pairing at team 0 against team 1, with teamA
            // true so drawTeamSelect starts by editing the home column. saveData[0] and
            // saveData[13] fill selectedTeam and selectedOption, as for item 73.
            if(GameCanvas.selectedItem==74)
              {
                GameCanvas.menuIndex2=0;
                GameCanvas.gameMode=1;
                GameCanvas.setupMode(17);
                GameCanvas.selectedPlayer=0;
                GameCanvas.targetY=1;
                GameCanvas.teamA=true;
                GameScreen.loadHeader(0);
                GameCanvas.selectedTeam=GameCanvas.saveData[0];
                GameCanvas.selectedOption=GameCanvas.saveData[13];
                GameCanvas.playerIsHome=true;
                GameCanvas.matchPhase=0;
                return;
              }

            // Item 75 sets gameMode 4. It takes selectedTeam and selectedOption from saveData[41]
            // and saveData[42] instead of the 0 and 13 used by the other modes, and loads header 1
            // instead of 0.
            if(GameCanvas.selectedItem==75)
              {
                GameCanvas.gameMode=4;
                GameCanvas.setupMode(6);
                
                // The threshold of 30 in saveData[40] chooses the branch. Below it only world is
                // set to 0. At 30 or more world becomes 2, selectedPlayer is reset to 0,
                // LevelLogic state is reset and the record is written with loadOrSaveRecord(true).
                if(GameCanvas.saveData[40] < 30) {
                    GameCanvas.world=0;
                } else {
                    GameCanvas.world=2;
                    GameCanvas.selectedPlayer=0;
                    LevelLogic.resetState(true);
                    GameCanvas.loadOrSaveRecord(true);
                }
                
                GameCanvas.menuIndex2=0;
                GameScreen.loadHeader(1);
                GameCanvas.selectedTeam=GameCanvas.saveData[41];
                GameCanvas.selectedOption=GameCanvas.saveData[42];
                GameCanvas.matchPhase=0;
                return;
              }

            // Item 76 clears cupMode before opening screen 6, so that screen starts outside cup
            // play with the player at home.
            if(GameCanvas.selectedItem==76)
              {
                GameCanvas.cupMode=false;
                GameCanvas.openScreen(6,0);
                GameCanvas.playerIsHome=true;
                GameCanvas.matchPhase=0;
                return;
              }

            // Items 77, 78 and 79 only switch screens, to 34, 10 and 0, with second argument 0.
            if(GameCanvas.selectedItem==77)
              {
                GameCanvas.openScreen(34,0);
                return;
              }

			if(GameCanvas.selectedItem==78)
				{
				GameCanvas.openScreen(10,0);
				return;
				}

            if(GameCanvas.selectedItem==79)
              {
                GameCanvas.openScreen(0,0);
                return;
              }

            // Item 86 opens screen 32 with second argument 1, as handleMenuInput does for the same
            // item.
            if(GameCanvas.selectedItem==86)
              {
                GameCanvas.openScreen(32,1);
                return;
              }
 
            return;
          }

        // Screen 12 moves its selection with moveSelection, passing the count in column 1 of
        // menuTable for the current menuIndex. Every other screen uses the generic
        // handleNavigation.
        if(GameCanvas.currentScreen==12)
          {
            GameCanvas.moveSelection(GameCanvas.menuTable[GameCanvas.menuIndex][1]);
            return;
          }

        GameCanvas.handleNavigation();
      }
     
/**
 * Team-pairing screen for gameMode 1. teamA true means the home column (selectedPlayer) is being
 * edited, and false means the away column (targetY). The inactive column is drawn into the static
 * layer only when needsRedraw is set. The active column's icons and stat bars are redrawn on every
 * call, so changing a team needs no full redraw, while switching columns does.
 */
static void drawTeamSelect()
  {
    // n3 is the number of selectable teams, 30 or 32 depending on saveData[18], and all
    // wrap-arounds use it. With n3 = 30 and selectedPlayer 0, the icons beside it are (0+29)%30 =
    // 29 and (0+31)%30 = 1.
    int n3=GameCanvas.saveData[18]==0?30:32;
    if(GameCanvas.needsRedraw)
      {
        GameCanvas.pushGraphics();
        
        // arrowTimer goes down here and up again after drawBackdrop, so a frame that redraws
        // leaves it unchanged overall, while other frames advance it by one.
        GameCanvas.arrowTimer--;
        GameCanvas.drawScreen(7,true);
        
        // The header text is null while the home column is edited and textTable[139] while the
        // away column is edited.
        GameCanvas.drawText(GameCanvas.teamA?null:GameCanvas.textTable[139],7,3,false);
        
        // column 0 is the home team (layout base 6), column 1 the away team (base 16)
        for(int i2=0;i2<2;++i2)
          {
            boolean home=i2==0;
            int base=home?6:16;
            // The highlight frame marks the column being edited. The neighbour and centre icons
            // are drawn statically only for the other column, since the edited column's icons are
            // drawn on every frame further down.
            if(home==GameCanvas.teamA)
                GameCanvas.drawSpriteFrame(-1,7,base);
            GameCanvas.drawPart(7,base+2);
            GameCanvas.drawPart(7,base+3);
            if(home!=GameCanvas.teamA)
              {
                // Previous-team icon for the static column, wrapped with +n3-1 so team 0 shows
                // team n3-1. The next line gives the following team, (t+n3+1)%n3.
                GameCanvas.drawIcon(((home?GameCanvas.selectedPlayer:GameCanvas.targetY)+n3-1)%n3,7,base+4,false);
                GameCanvas.drawIcon(((home?GameCanvas.selectedPlayer:GameCanvas.targetY)+n3+1)%n3,7,base+5,false);
                GameCanvas.drawPart(7,base+6);
                GameCanvas.drawIcon(home?GameCanvas.selectedPlayer:GameCanvas.targetY,7,base+7,false);
              }

            GameCanvas.drawText(home?GameCanvas.textTable[180]:GameCanvas.textTable[181],7,base+1,false);
          }

        // The static bars always show the column not being edited. With teamA false these are
        // selectedPlayer's seven values at layout 48/41, and with teamA true targetY's at 69/62.
        // The edited column's bars are redrawn on every frame below.
        if(!GameCanvas.teamA)
          {
            for(int i=0;i<7;++i)
              {
                // The seven values come from offsets 12 to 18 of the team's sliceRecord. Each
                // value is printed with the frame chosen by starsFor, and forcedFrame is reset to
                // -1 straight away so later text is not affected.
                byte value=GameScreen.sliceRecord(GameCanvas.selectedPlayer)[12+i];
                GameCanvas.forcedFrame=GameScreen.starsFor(value);
                GameCanvas.drawString(""+value,7,48+i,false);
                GameCanvas.forcedFrame=-1;
                int pos=GameCanvas.getPosition(7,41+i);
                // getPosition packs x in the low 16 bits and y in the high 16. The clip keeps
                // value*40/100 pixels of the 4-pixel-high bar, so a value of 75 shows 30 pixels.
                // The next drawPart fills that width, and the clip is then restored to the full
                // 176x220 screen.
                GameCanvas.setClip(GameCanvas.graphics,pos & 65535,(pos&-65536)>>16,value*40/100,4);
                GameCanvas.drawPart(7,41+i);
                GameCanvas.setClip(GameCanvas.graphics,0,0,176,220);
              }
            
          }
        else
          {
            for(int i=0;i<7;++i)
              {
                byte value=GameScreen.sliceRecord(GameCanvas.targetY)[12+i];
                GameCanvas.forcedFrame=GameScreen.starsFor(value);
                GameCanvas.drawString(""+value,7,69+i,false);
                GameCanvas.forcedFrame=-1;
                int pos=GameCanvas.getPosition(7,62+i);
                GameCanvas.setClip(GameCanvas.graphics,pos & 65535,(pos&-65536)>>16,value*40/100,4);
                GameCanvas.drawPart(7,62+i);
                GameCanvas.setClip(GameCanvas.graphics,0,0,176,220);
              }
            
          }

        GameCanvas.popGraphics();
        GameCanvas.needsRedraw=false;
      }

    GameCanvas.drawBackdrop();
    GameCanvas.arrowTimer++;
    
    GameCanvas.drawPart(7,77);
    // n2 is the layout base of the edited column, 6 for home and 16 for away. Its two animated
    // frames sit at base+8 and base+9 and its icons at base+4 to base+7.
    int n2=GameCanvas.teamA?6:16;
    GameCanvas.drawLayoutFrame(-1,-1,7,n2+8);
    GameCanvas.drawLayoutFrame(-1,-1,7,n2+9);
    GameCanvas.drawIcon(((GameCanvas.teamA?GameCanvas.selectedPlayer:GameCanvas.targetY)+n3-1)%n3,7,n2+4,false);
    GameCanvas.drawIcon(((GameCanvas.teamA?GameCanvas.selectedPlayer:GameCanvas.targetY)+n3+1)%n3,7,n2+5,false);
    GameCanvas.drawPart(7,n2+6);
    GameCanvas.drawIcon(GameCanvas.teamA?GameCanvas.selectedPlayer:GameCanvas.targetY,7,n2+7,false);
    if(GameCanvas.teamA)
      {
        for(int i=0;i<7;++i)
          {
            byte value=GameScreen.sliceRecord(GameCanvas.selectedPlayer)[12+i];
            GameCanvas.forcedFrame=GameScreen.starsFor(value);
            GameCanvas.drawString(""+value,7,48+i,false);
            GameCanvas.forcedFrame=-1;
            int pos=GameCanvas.getPosition(7,41+i);
            GameCanvas.setClip(GameCanvas.graphics,pos & 65535,(pos&-65536)>>16,value*40/100,4);
            GameCanvas.drawPart(7,41+i);
            GameCanvas.setClip(GameCanvas.graphics,0,0,176,220);
          }
        
      }
    else
      {
        for(int i=0;i<7;++i)
          {
            byte value=GameScreen.sliceRecord(GameCanvas.targetY)[12+i];
            GameCanvas.forcedFrame=GameScreen.starsFor(value);
            GameCanvas.drawString(""+value,7,69+i,false);
            GameCanvas.forcedFrame=-1;
            int pos=GameCanvas.getPosition(7,62+i);
            GameCanvas.setClip(GameCanvas.graphics,pos & 65535,(pos&-65536)>>16,value*40/100,4);
            GameCanvas.drawPart(7,62+i);
            GameCanvas.setClip(GameCanvas.graphics,0,0,176,220);
          }
        
      }

    // Part 4 is shown only while the two teams differ, which is the same condition that lets the
    // next key check move on.
    if(GameCanvas.selectedPlayer!=GameCanvas.targetY)
        GameCanvas.drawPart(7,4);
    
    // Key mask 2105360 proceeds to screen 8 only when the teams differ. Pressing it with identical
    // teams falls into the other key checks.
    if(GameCanvas.isKeyPressed(2105360) && GameCanvas.selectedPlayer!=GameCanvas.targetY)
      {
        GameCanvas.openScreen(8,0);
        GameCanvas.needsRedraw=true;
        SoundManager.playEffect(9);
      }
    else
      {
        // Key mask 66563 switches the edited column. It forces a full redraw because the static
        // layer must now show the other column.
        if(GameCanvas.isKeyPressed(66563))
          {
            GameCanvas.teamA=!GameCanvas.teamA;
            GameCanvas.needsRedraw=true;
            return;
          }

        // A fresh press steps once. Holding steps on each repeat count divisible by 3 (3, 6,
        // 9...), so a held key moves one team every third repeat frame.
        if(GameCanvas.isKeyPressed(16392)||GameCanvas.isKeyHeld(16392)&&GameCanvas.keyRepeat>0&&GameCanvas.keyRepeat%3==0)
          {
            if(GameCanvas.teamA)
              {
                GameCanvas.selectedPlayer=(GameCanvas.selectedPlayer+1)%n3;
                return;
              }

            GameCanvas.targetY=(GameCanvas.targetY+1)%n3;
            return;
          }

        if(GameCanvas.isKeyPressed(4100)||GameCanvas.isKeyHeld(4100)&&GameCanvas.keyRepeat>0&&GameCanvas.keyRepeat%3==0)
          {
            if(GameCanvas.teamA)
              {
                // Adding n3 before the modulo keeps the result non-negative: with n3 = 32, team 0
                // steps back to (0-1+32)%32 = 31.
                GameCanvas.selectedPlayer=(GameCanvas.selectedPlayer-1+n3)%n3;
                return;
              }

            GameCanvas.targetY=(GameCanvas.targetY-1+n3)%n3;
            return;
          }

        // Only key mask 1048576 leaves for screen 12. Without any of the tested keys the method
        // returns here and skips invalidate.
        if(!GameCanvas.isKeyPressed(1048576))
            return;
        GameCanvas.openScreen(12,0);
        GameCanvas.needsRedraw=true;
      }

    // Reached only after one of the two openScreen paths, both of which also set needsRedraw for
    // the next time the screen is built.
    GameCanvas.invalidate();
  }

/**
 * Handles the in-match menu (screen 46), a paged text screen (45), and screens 40 and 32. The
 * screen is drawn first, then screen-specific extras, then exactly one input branch in priority
 * order: mask 2105360 on 46, mask 2105360 on 40/32, mask 1048576 elsewhere, paging on 45, then
 * navigation.
 */
static void handleMenuInput()
  {
    int n2;
    
    GameCanvas.drawScreen(GameCanvas.currentScreen,true);
    // n2 is the page count of screen 45 and stays 0 elsewhere. It is read only in the screen-45
    // branches, so the modulo in the paging code never sees 0.
    n2=0;
    if(GameCanvas.currentScreen==46)
        GameCanvas.updateMenu(11,16);
    else if(GameCanvas.currentScreen==45)
      {
        int n3;
        int n4;
        // gameMode 8 has one page below level 4 and two from level 4 on. Other modes from 8 to 16
        // have 5 pages and all remaining modes have 7. Each page shows a pair of texts starting at
        // base + menuIndex2*2.
        if(GameCanvas.gameMode>=8&&GameCanvas.gameMode<=16)
          {
            if(GameCanvas.gameMode==8)
              {
                n2=GameCanvas.level<4?1:2;
                n3=338+(GameCanvas.menuIndex2<<1);
                // For level below 4 this gives (339-338+1)%2 = 0, so n4 = 0. Otherwise
                // (340-338+1)%2 = 1, so n4 = 1.
                n4=((GameCanvas.level<4?339:340)-338+1)%2==1?1:0;
              }
            else
              {
                n3=329+(GameCanvas.menuIndex2<<1);
                n2=5;
                n4=1;
              }
          }
        else
          {
            n3=316+(GameCanvas.menuIndex2<<1);
            n2=7;
            n4=1;
          }

        GameCanvas.drawText(GameCanvas.textTable[n3],45,5,false);
        ++n3;
        // The second text of the pair is always drawn when n4 is 0. Otherwise it is left out on
        // the last page: with 5 pages, page 5 (menuIndex2 4) shows only the first text.
        if(n4 == 0 || GameCanvas.menuIndex2+1<n2)
          {
            GameCanvas.drawPart(45,6);
            GameCanvas.drawText(GameCanvas.textTable[n3],45,7,false);
          }

        if(n2>1)
          {
            // The indicator is 1-based, so menuIndex2 1 of 5 prints "2/5". The page arrows are
            // drawn only when there is more than one page.
            GameCanvas.drawString(""+(GameCanvas.menuIndex2+1)+"/"+n2,45,8,false);
            GameCanvas.drawPart(45,9);
            GameCanvas.drawPart(45,10);
          }
      }
    else if(GameCanvas.currentScreen==40)
        GameCanvas.drawText(GameCanvas.textTable[111],40,4,false);

    // With skipText set, the screen is invalidated on every frame.
    if(GameCanvas.skipText)
        GameCanvas.invalidate();
    // Effect 9 plays for any item chosen on screen 46, including items that match no case.
    if(GameCanvas.isKeyPressed(2105360)
          &&GameCanvas.currentScreen==46)
      {
        if(GameCanvas.selectedItem==104)
          {
            // Item 104 resumes play. It sets screenState 5, stamps stateTime with frameCount, sets
            // animTimer to 50, and sets hudDirty to 16 so drawMessages redraws the whole ticker.
            // The same set of fields resumes play in the other menus of this class.
            GameCanvas.screenState=5;
            GameCanvas.stateTime=GameCanvas.frameCount;
            GameCanvas.inputHandled=true;
            GameCanvas.animTimer=50;
            GameCanvas.hudDirty=16;
            GameCanvas.invalidate();
          }
        else if(GameCanvas.selectedItem==86)
            GameCanvas.openScreen(32,1);
        else if(GameCanvas.selectedItem==105)
            GameCanvas.openScreen(40,1);
        else if(GameCanvas.selectedItem==106)
          {
            // fromGame is set after openScreen. updateOptionsScreen and drawRosterScreen read it
            // to pick their header and exit, returning to 46 instead of the front menus.
            GameCanvas.openScreen(52,0);
            GameCanvas.fromGame = true;
          }
        else if(GameCanvas.selectedItem==356)
          {
            GameCanvas.openScreen(39,0);
            GameCanvas.fromGame = true;
          }
        else if(GameCanvas.selectedItem==364)
          {
            // resultType 0 marks this opening of screen 37. The result code elsewhere sets 1 or 2
            // before opening the same screen.
            GameCanvas.resultType=0;
            GameCanvas.openScreen(37,0);
          }
        else if(GameCanvas.selectedItem==77)
          {
            GameCanvas.fromGame=true;
            GameCanvas.openScreen(42,0);
          }
        else if(GameCanvas.selectedItem==78)
            GameCanvas.openScreen(45,0);

        SoundManager.playEffect(9);
        return;
      }
    else if(GameCanvas.isKeyPressed(2105360)
          &&(GameCanvas.currentScreen==40||GameCanvas.currentScreen==32))
      {
        // On screen 40 with index 0, a tutorial match is started: the match is reset, loadStep is
        // 5, the tutorial flags point at screen 12, and setupMode(8) is applied with cupMode off.
        // On screen 32 index 0 hides the screen. Every other choice returns to menu 46.
        if(GameCanvas.currentScreen==40&&GameCanvas.menuIndex2==0)
          {
            GameCanvas.resetMatch();
            GameCanvas.loadStep=5;
            GameCanvas.tutorialActive=true;
            GameCanvas.tutorialVisible=true;
            GameCanvas.tutorialScreen=12;
            GameCanvas.tutorialTarget=-1;
            GameCanvas.setupMode(8);
            GameCanvas.menuIndex2=0;
            SoundManager.playEffect(9);
            GameCanvas.cupMode=false;
          }
        else if(GameCanvas.currentScreen==32&&GameCanvas.menuIndex2==0)
            GameCanvas.screenVisible=false;
        else
            GameCanvas.openScreen(46,0);
        GameCanvas.invalidate();
        return;
      }
    else if(GameCanvas.isKeyPressed(1048576)
           &&GameCanvas.currentScreen!=40&&GameCanvas.currentScreen!=32)
      {
        if(GameCanvas.currentScreen==46)
          {
            GameCanvas.screenState=5;
            GameCanvas.stateTime=GameCanvas.frameCount;
            GameCanvas.animTimer=50;
            GameCanvas.hudDirty=16;
          }
        else
            GameCanvas.openScreen(46,0);
        GameCanvas.inputHandled=true;
      }
    else if(GameCanvas.currentScreen==45)
      {
        if(GameCanvas.isKeyPressed(4100))
          {
            // Adding n2-1 before the modulo wraps backwards without going negative: page 0 of 5
            // goes to (0+4)%5 = 4.
            GameCanvas.menuIndex2=(GameCanvas.menuIndex2+n2-1)%n2;
            GameCanvas.invalidate();
          }
        else if(GameCanvas.isKeyPressed(16392))
          {
            GameCanvas.menuIndex2=(GameCanvas.menuIndex2+1)%n2;
            GameCanvas.invalidate();
          }
      }
    else
      {
        // On screen 46 the masks 1025 and 65538 move the selection by the row count in menuTable.
        // Other keys and screens go to handleNavigation.
        if(GameCanvas.currentScreen==46
        && (GameCanvas.isKeyPressed(1024+1)
                 ||GameCanvas.isKeyPressed(65536+2)))
          {
            GameCanvas.moveSelection(GameCanvas.menuTable[GameCanvas.menuIndex][1]);
            return;
          }

        GameCanvas.handleNavigation();
      }
  }

  /**
   * Options screen 52, with nine checkboxes stored as bits 0-8 of optionBits and the cursor in
   * menuIndex2. The static header is drawn only when needsRedraw was set on entry. Checkboxes, the
   * row highlight and the row's help text (textTable 299+row) are drawn on every call.
   */
  static void updateOptionsScreen()
  {
boolean bl=GameCanvas.needsRedraw;
// menuIndex2 is shifted by 1000 only around the drawScreen call and restored on the next line. The
// two adjustments must stay paired, or the cursor row is lost.
GameCanvas.menuIndex2-=1000;
GameCanvas.drawScreen(52,true);
GameCanvas.menuIndex2+=1000;
// Elements 8+row and 17+row of screen 52 are drawn as links for the row under the cursor.
GameCanvas.drawLink(52,GameCanvas.getElement(52,8+GameCanvas.menuIndex2),true,true);
GameCanvas.drawLink(52,GameCanvas.getElement(52,17+GameCanvas.menuIndex2),true,true);
for(int i2=0;i2<9;++i2)
  {
    // Checkbox i2 is drawn as set when bit i2 of optionBits is 1, so bit 3 shows on the fourth
    // icon, element 29.
    GameCanvas.drawIcon(-1,52,26+i2,(GameCanvas.optionBits&1<<i2)!=0);
    if(i2==GameCanvas.menuIndex2)
      {
        GameCanvas.drawPart(52,35+2*i2);
        GameCanvas.drawPart(52,36+2*i2);
      }
  }
if(bl)
{
    GameCanvas.pushGraphics();
    GameCanvas.drawText(GameCanvas.iconSheets[GameCanvas.selectedPlayer*3],52,4,false);
    // The title is textTable[71] when opened from a match and textTable[66] otherwise.
    GameCanvas.drawText(GameCanvas.textTable[GameCanvas.fromGame?71:66],52,3,false);
    GameCanvas.popGraphics();
    GameCanvas.drawBackdrop();
}
GameCanvas.drawText(GameCanvas.textTable[299+GameCanvas.menuIndex2],52,54,false);
if(GameCanvas.isKeyPressed(20492))
  {
    // options 0-2 and 5-8 are exclusive groups, 3 and 4 are independent toggles
    if(GameCanvas.menuIndex2>=0&&GameCanvas.menuIndex2<=2)
        GameCanvas.optionBits=(GameCanvas.optionBits&1<<GameCanvas.menuIndex2)==0?GameCanvas.optionBits&-8|1<<GameCanvas.menuIndex2:GameCanvas.optionBits&-8;
    else if(GameCanvas.menuIndex2==3)
        GameCanvas.optionBits^=8;
    else if(GameCanvas.menuIndex2==4)
        GameCanvas.optionBits^=16;
    else if(GameCanvas.menuIndex2>=5&&GameCanvas.menuIndex2<=8)
        GameCanvas.optionBits=(GameCanvas.optionBits&1<<GameCanvas.menuIndex2)==0?GameCanvas.optionBits&-481|1<<GameCanvas.menuIndex2:GameCanvas.optionBits&-481;

    // Returning after a toggle means the toggle mask and mask 2105360 cannot both act in one
    // frame.
    SoundManager.playEffect(9);
    return;
  }
if(GameCanvas.isKeyPressed(2105360))
  {
    // Leaving from a match returns to menu 46. In gameMode 4, optionBits is also stored as a short
    // at saveData offset 45 and the record is written. Leaving from outside a match sets
    // screenState 5 with a fresh stateTime and does not write optionBits to saveData.
    if(GameCanvas.fromGame)
      {
        GameCanvas.openScreen(46,0);
        if(GameCanvas.gameMode==4)
          {
                GameCanvas.writeShortBE(GameCanvas.saveData,45,GameCanvas.optionBits);
                GameCanvas.loadOrSaveRecord(true);
          }
      }
    else
      {
        GameCanvas.screenState=5;
        GameCanvas.stateTime=GameCanvas.frameCount;
      }

    SoundManager.playEffect(9);
    return;
  }
GameCanvas.handleNavigation();
// Key mask 66563 restarts cursorTimer after navigation has been handled.
if(GameCanvas.isKeyPressed(66563))
    GameCanvas.cursorTimer = 0;
}

/**
 * Roster screen. Slots 0-4 are on court and slots 5 and above are on the bench. rosterOrder maps a
 * slot to a player index, and slotStatus holds each slot's state: 3 is set for injured players, 4
 * for players injured on court during a match, and 1/2 for substitutions waiting in a match. Rows
 * visibleRows long are shown from listOffset, and swapSlot holds the first row picked for a swap,
 * or -1.
 */
static void drawRosterScreen()
  {
    // n2 chooses the tactic frame for layout element 72. It starts at tactic*6 and, when a court
    // row is under the cursor, adds row+1: tactic 2 with the cursor on row 3 gives 12+4 = 16.
    int n2=0+GameCanvas.tactic*6;
    // n3 is the number of roster entries, taken from palette for the selected team. It bounds the
    // row loop, the scroll arrows and moveSelection.
    int n3=GameCanvas.palette[GameCanvas.selectedPlayer];
    int n4=GameCanvas.getPosition(39,17);
    int n5=GameCanvas.getWidth(39,17);
    int n6=GameCanvas.getHeight(39,17);
    // vertical distance between two list rows
    int i4=(GameCanvas.getPosition(39,19)>>16&65535)
        -(GameCanvas.getPosition(39,18)>>16&65535);
    // The stats panel is part of the redrawn layer, so moving the cursor or picking a swap must
    // set needsRedraw for the panel to follow.
    if(GameCanvas.needsRedraw)
      {
        GameCanvas.pushGraphics();
        GameCanvas.drawScreen(39,true);
        GameCanvas.drawText(GameCanvas.iconSheets[GameCanvas.selectedPlayer*3],39,4,false);
        GameCanvas.drawIcon(GameCanvas.selectedPlayer,39,5,false);
        for(int i=0;i<7;++i)
          {
            // A negative menuIndex2 means no list row is selected. The stats panel is then left
            // empty, and the select key opens screen 52 when not in a match.
            if(GameCanvas.menuIndex2>=0)
              {
                // The row's seven values are bytes 4 to 10 of its matchHistory[0] entry, found
                // through rosterOrder.
                byte i15=GameCanvas.matchHistory[0][GameCanvas.rosterOrder[GameCanvas.menuIndex2+GameCanvas.listOffset]][4+i];
                if(GameCanvas.swapSlot==-1)
                  {
                    // Bar width is value*35/100, so 80 gives 28 pixels.
                    int i16=i15*35/100;
                    GameCanvas.drawPart(39,79+i);
                    int i12=GameCanvas.getPosition(39,86+i);
                    GameCanvas.setClip(GameCanvas.graphics,i12&65535,(i12&-65536)>>16,i16,4);
                    GameCanvas.drawPart(39,86+i);
                    GameCanvas.setClip(GameCanvas.graphics,0,0,176,220);
                    GameCanvas.forcedFrame=GameScreen.starsFor(i15);
                    GameCanvas.drawString(""+i15,39,58+i,false);
                    GameCanvas.forcedFrame=-1;
                  }
                else
                  {
                    GameCanvas.drawPart(39,93+i);
                    // During a swap the marked player's value is compared with the row's, and the
                    // higher number of each pair is highlighted. The split bar gives the marked
                    // player by*24/(i15+by) pixels: 60 against 40 gives 14.
                    byte by=GameCanvas.matchHistory[0][GameCanvas.rosterOrder[GameCanvas.swapSlot]][4+i];
                    GameCanvas.drawString(""+by,39,65+i,by>i15);
                    GameCanvas.drawString(""+i15,39,58+i,i15>by);

                    GameCanvas.drawText(GameCanvas.getCell(39,110),39,100+i,false);
                    int i17=GameCanvas.getPosition(39,100+i);
                    GameCanvas.setClip(GameCanvas.graphics,i17&65535,(i17&-65536)>>16,by*24/(i15+by),4);
                    GameCanvas.drawPart(39,100+i);
                    GameCanvas.setClip(GameCanvas.graphics,0,0,176,220);
                  }
              }
            else
                GameCanvas.drawPart(39,79+i);
          }
        // These timers are lowered inside the redraw and raised again after the list, so a redraw
        // frame leaves them unchanged.
        GameCanvas.animTimer--;
        GameCanvas.cursorTimer--;
        GameCanvas.arrowTimer--;
        GameCanvas.needsRedraw=false;
        GameCanvas.popGraphics();
        
      }
    GameCanvas.drawBackdrop();
    int i18=0;
    // Stops at visibleRows or at the end of the roster, whichever comes first. With 12 entries, 6
    // visible rows and listOffset 8, only four rows are drawn.
    while(i18<GameCanvas.visibleRows&&i18+GameCanvas.listOffset<n3)
      {
        int n7=i18+GameCanvas.listOffset;
        // The name index is a 2-byte value at offset 12 + 2*player in rosterData[0]; player 3
        // reads offset 18.
        int nameIndex=GameCanvas.readShortBE(GameCanvas.rosterData[0],12+GameCanvas.rosterOrder[n7]*2);
        if(n7<5&&GameCanvas.menuIndex2==i18)
            n2+=i18+1;
	// A status-4 slot gets a 71x7 coloured strip behind its name, and the marked swap slot gets a
	// strip in a second colour. Both force frame 0 for the name text.
	if(GameCanvas.slotStatus[n7]==4)
	  {
            GameCanvas.forcedFrame=0;
            int n9=GameCanvas.getPosition(39,7+i18);

	    GameCanvas.graphics.setColor(15636770);
    	    GameCanvas.graphics.fillRect(n9&65535,((n9>>16)&65535)+3,71,7);

          }
        if(GameCanvas.swapSlot==n7)
          {
            int n9=GameCanvas.getPosition(39,7+i18);

            GameCanvas.graphics.setColor(2267630);
            GameCanvas.graphics.fillRect((n9)&65535,((n9>>16)&65535)+3,71,7);

            GameCanvas.forcedFrame=0;
          }
       
        // measure the name first, then scroll it when it is wider than the column
        GameCanvas.drawEnabled=false;
        GameCanvas.drawName(GameCanvas.playerNames[nameIndex],0,0,0);
        GameCanvas.drawEnabled=true;
	GameCanvas.setClip(GameCanvas.graphics,n4&65535,((n4>>16)&65535)+i4*i18,n5,n6);
        // Scrolling applies only to the selected row and only when the measured name is at least
        // as wide as the column.
        if(GameCanvas.textWidth>=n5&&GameCanvas.menuIndex2==i18)
          {
            // n9 is the scroll span. Each span of animTimer alternates direction (even spans
            // forward, odd spans back), and spans 2 and 3 of every 4 are mirrored to negative
            // offsets. With a text width of 80 and a column of 60, n9 = 32; animTimer 40 falls in
            // span 1, so the offset is 32 - 8 = 24.
            int n9=GameCanvas.textWidth+12-n5;
            int n10=GameCanvas.animTimer%n9;
            GameCanvas.textOffset=GameCanvas.animTimer/n9%2==0?n10:n9-n10;
            if(GameCanvas.animTimer/n9%4>1)
                GameCanvas.textOffset=-GameCanvas.textOffset;
          }

        // The last argument is true for court slots (0-4).
        GameCanvas.drawText(GameCanvas.playerNames[nameIndex],39,18+i18,n7<5);
        GameCanvas.setClip(GameCanvas.graphics,0,0,176,220);
        GameCanvas.forcedFrame=-1;
        GameCanvas.textOffset=0;
        GameCanvas.drawText(GameCanvas.titleStrings[GameCanvas.matchHistory[0][GameCanvas.rosterOrder[n7]][0]],39,38+i18,false);
        // Slots with status 1, 2 or 3 show frame 30, 31 or 32 of element 109, moved down by the
        // row pitch. Status 0 and 4 show stamina as a percentage of maxLevel: stamina 45 with
        // maxLevel 90 prints "50%".
        if(GameCanvas.slotStatus[n7]!=0&&GameCanvas.slotStatus[n7]!=4)
          {
            GameCanvas.offsetY=i4*i18;
            GameCanvas.drawLayoutFrame(30+GameCanvas.slotStatus[n7]-1,0,39,109);
            GameCanvas.offsetY=0;
          }
        else
          {
            int n13=GameCanvas.npcs[GameCanvas.rosterOrder[n7]].stamina;
            GameCanvas.drawString((n13*100/Unit.maxLevel)+"%",39,28+i18,false);
          }

        ++i18;
      }
    ++GameCanvas.animTimer;
    ++GameCanvas.cursorTimer;
    ++GameCanvas.arrowTimer;
    
    // The up arrow shows when anything lies above the visible window or cursor row, and the down
    // arrow when anything lies below.
    if(GameCanvas.menuIndex2>0||GameCanvas.listOffset!=0)
        GameCanvas.drawPart(39,49);
    if(GameCanvas.menuIndex2<GameCanvas.visibleRows-1||GameCanvas.listOffset<n3-GameCanvas.visibleRows)
        GameCanvas.drawPart(39,48);
    GameCanvas.drawPart(39,77);
    GameCanvas.drawPart(39,78);
    GameCanvas.drawPart(39,108);
    GameCanvas.drawLayoutFrame(n2,-1,39,72);
    GameCanvas.drawText(GameCanvas.textTable[193+GameCanvas.tactic],39,76,false);
    // leaving is blocked while an injured player is still on court during a forced substitution
    int ready=1;
    if(GameCanvas.fromGame)
      {
        if(GameCanvas.mustSubstitute)
          {
            for(int i=0;i<5;i++)
              {
                if(GameCanvas.slotStatus[i]==4)
                  {
                    ready=0;
                    break;
                  }
                
              }
          }
      }
    if(ready!=0)
        GameCanvas.drawText(GameCanvas.fromGame?GameCanvas.textTable[71]:null,39,3,false);
    // Key mask 8208 drives a two-step swap: the first press marks swapSlot, pressing the same row
    // again clears it, and pressing another row carries out the swap. needsRedraw is set in every
    // case.
    if(GameCanvas.isKeyPressed(8208))
      {
        int i12=GameCanvas.menuIndex2+GameCanvas.listOffset;
        if(GameCanvas.menuIndex2<0&&!GameCanvas.fromGame)
          {
            GameCanvas.openScreen(52,0);
            GameCanvas.inputHandled=true;
          }
        else if(GameCanvas.swapSlot==-1)
          {
            // Only a free slot (status 0), or an injured player already on court (status 3 in
            // slots 0-4), can be marked first.
            if(GameCanvas.slotStatus[i12]==0||(GameCanvas.slotStatus[i12]==3&&i12<5))
              {
                GameCanvas.swapSlot = i12;
                SoundManager.playEffect(9);
              }
          }
        else if(i12==GameCanvas.swapSlot)
          {
            GameCanvas.swapSlot=-1;
          }
        else if(GameCanvas.slotStatus[i12]==0||GameCanvas.slotStatus[i12]==4)
          {
            byte i10=(byte)i12;
            byte i11=(byte)GameCanvas.swapSlot;
            // Two bench slots are not swapped, though swapSlot is still cleared and the sound
            // still plays.
            if(i10<5||i11<5)
              {
                // Two court players swap their actors' slot numbers along with their rosterOrder
                // and slotStatus entries, so each actor keeps the player but moves to the other
                // slot.
                if(i10<5&&i11<5)
                  {
                    int n9=GameCanvas.npcs[GameCanvas.rosterOrder[i12]].index;
                    int i5 = GameCanvas.npcs[GameCanvas.rosterOrder[GameCanvas.swapSlot]].index;
                    GameCanvas.units[n9].slot=GameCanvas.swapSlot;
                    GameCanvas.units[i5].slot=i12;
                    GameCanvas.swapBytes(GameCanvas.rosterOrder,i12,GameCanvas.swapSlot,1);
                    GameCanvas.swapBytes(GameCanvas.slotStatus,i12,GameCanvas.swapSlot,1);
                  }
                else
		  {
                    int bench;
                    int court;
                    if(i10<5)
                      {
                        bench=GameCanvas.swapSlot;
                        court=i12;
                      }
                    else
                      {
                        court=GameCanvas.swapSlot;
                        bench=i12;
                      }

                    // In a match nothing moves yet. The substitution is logged as event 2 (court,
                    // bench) and the slots are marked 2 and 1. drawMessages reads these back as
                    // ticker type 2 when it cancels the substitution on injury.
                    if(GameCanvas.fromGame)
                      {
                        GameCanvas.logEvent(2,court,bench,0,0);
                        if(i10!=i11)
		          {
		            GameCanvas.slotStatus[bench]=2;
		            GameCanvas.slotStatus[court]=1;
			  }
                      }
                    else
                      {
			// Outside a match the court player's actor is handed to the bench player. Its index is
			// read through rosterOrder[court], so swapBytes below must stay after these lines.
			int n5b=GameCanvas.npcs[GameCanvas.rosterOrder[court]].index;
			// The court player's npc gets index 100 and the bench player's npc takes over the
			// actor index, and setPlayer rebinds that actor to the new player before the slots are
			// swapped.
			GameCanvas.npcs[GameCanvas.rosterOrder[court]].index=100;
			GameCanvas.npcs[GameCanvas.rosterOrder[bench]].index=n5b;
			GameCanvas.units[n5b].setPlayer(GameCanvas.rosterOrder[bench]);
			GameCanvas.swapBytes(GameCanvas.rosterOrder,i12,GameCanvas.swapSlot,1);
			// After the swap both statuses are rebuilt from the npcs' injured flags: 3 when
			// injured, 0 otherwise.
			GameCanvas.slotStatus[bench]=(byte)(GameCanvas.npcs[GameCanvas.rosterOrder[bench]].injured?3:0);
			GameCanvas.slotStatus[court]=(byte)(GameCanvas.npcs[GameCanvas.rosterOrder[court]].injured?3:0);
                      }
                  }
              }
            GameCanvas.swapSlot=-1;
            SoundManager.playEffect(9);
          }

        GameCanvas.needsRedraw=true;
        return;
      }
    // Key mask 2097152 leaves the roster. Outside a match it goes to screen 52. In a match with no
    // forced substitution it goes to menu 46. During a forced substitution it waits until no court
    // slot has status 4, then resumes play through triggerEvent(3) when an injury is pending, or
    // setActorEvent(focusActor, 3) otherwise.
    if(GameCanvas.isKeyPressed(2097152))
      {
        GameCanvas.inputHandled=true;
        if(!GameCanvas.fromGame)
          {
            GameCanvas.openScreen(52,0);
            return;
          }

        if(GameCanvas.mustSubstitute)
          {
            if(ready==0)
                return;
            GameCanvas.mustSubstitute=false;
            if(GameCanvas.pendingInjury!=-1)
              {
                GameCanvas.triggerEvent(3);
                GameCanvas.pendingInjury=-1;
              }
            else
	      {
                GameCanvas.setActorEvent(GameCanvas.focusActor,3);
              }

            GameCanvas.hudDirty=16;
            GameCanvas.screenState=5;
            GameCanvas.stateTime=GameCanvas.frameCount;
            GameCanvas.animTimer=50;
          }
        else
            GameCanvas.openScreen(46,0);
        return;
      }
    // The tactic cycles through 5 values, with +5 keeping the decrement non-negative (0 goes to
    // 4). The tactic frame and label are drawn on every call, so no redraw flag is needed.
    if(GameCanvas.isKeyPressed(4100))
        GameCanvas.tactic=(GameCanvas.tactic-1+5)%5;
    else if(GameCanvas.isKeyPressed(16392))
        GameCanvas.tactic=(GameCanvas.tactic+1)%5;
    else
      {
        // Masks 1025 and 65538 reset the cursor before the list selection is moved over n3
        // entries.
        if(GameCanvas.isKeyPressed(1024+1)
                ||GameCanvas.isKeyPressed(65536+2))
        GameCanvas.resetCursor();
        GameCanvas.moveSelection(n3);
      }
  }
/**
 * Settings screen 34, with sound, music and vibration toggles and a reset row (index 3), and
 * confirmation screen 40. toggleDelay falls by one on every call, and a toggle is accepted only
 * while it is negative. The music and vibration toggles set it to 10, so the next toggle waits 11
 * frames; the saveData[2] toggle does not set it. applySettings runs at the end of every call.
 */
static void updateSettingsMenu()
  {
    GameCanvas.toggleDelay--;
    GameCanvas.drawScreen(GameCanvas.currentScreen,true);
    
    if(GameCanvas.currentScreen==40)
      {
        GameCanvas.drawText(GameCanvas.textTable[110],40,4,false);
      }
    else
      {
        // A toggle that is on shows null and one that is off shows textTable[56]. The third
        // argument highlights the row under the cursor.
        GameCanvas.drawText(GameCanvas.saveData[2]==1?null:GameCanvas.textTable[56],GameCanvas.currentScreen,11,GameCanvas.menuIndex2==0);
        GameCanvas.drawText(GameCanvas.musicOn?null:GameCanvas.textTable[56],GameCanvas.currentScreen,12,GameCanvas.menuIndex2==1);
        GameCanvas.drawText(GameCanvas.saveData[4]==1?null:GameCanvas.textTable[56],GameCanvas.currentScreen,13,GameCanvas.menuIndex2==2);
        // Rows 0-2 are highlighted with parts 14+2*row and 15+2*row (row 2 uses 18 and 19), and
        // the reset row uses part 22.
        if(GameCanvas.menuIndex2!=3)
          {
            GameCanvas.drawPart(GameCanvas.currentScreen,14+GameCanvas.menuIndex2*2);
            GameCanvas.drawPart(GameCanvas.currentScreen,15+GameCanvas.menuIndex2*2);
          }
        else
            GameCanvas.drawPart(GameCanvas.currentScreen,22);
      }

    if(GameCanvas.isKeyPressed(20492)&&GameCanvas.toggleDelay<0)
      {
        if(GameCanvas.menuIndex2==0)
          {
            GameCanvas.saveData[2]=(byte)(GameCanvas.saveData[2]==1?0:1);
          }
        else if(GameCanvas.menuIndex2==1)
          {
            GameCanvas.musicOn=!GameCanvas.musicOn;
            GameCanvas.toggleDelay=10;
            if(!GameCanvas.musicOn)
                SoundManager.stopTrack();
          }
        else if(GameCanvas.menuIndex2==2)
          {
            GameCanvas.saveData[4]=(byte)(GameCanvas.saveData[4]==1?0:1);
            GameCanvas.toggleDelay=10;
            // vibrate(0) is called only when vibration has just been turned on.
            if(GameCanvas.saveData[4]==1)
                GameCanvas.vibrate(0);
          }

        // Effect 9 is played only after the music toggle.
        if(GameCanvas.menuIndex2==1)
            SoundManager.playEffect(9);
      }
    else if(GameCanvas.isKeyPressed(2105360)
           &&GameCanvas.currentScreen==40)
      {
        
        // On screen 40, choice 0 resets progress and writes the record. Either choice then returns
        // to screen 34.
        if(GameCanvas.menuIndex2==0)
          {
            GameCanvas.resetProgress();
            GameCanvas.loadOrSaveRecord(true);
          }

        GameCanvas.openScreen(34,0);
      }
    else if(GameCanvas.isKeyPressed(2105360)&&GameCanvas.menuIndex2==3&&GameCanvas.currentScreen==34)
        GameCanvas.openScreen(40,1);
    else if(GameCanvas.isKeyPressed(1048576)&&GameCanvas.currentScreen!=40)
      {
        GameCanvas.openScreen(GameCanvas.fromGame?46:12,0);
        GameCanvas.loadOrSaveRecord(true);
      }

    GameCanvas.applySettings();
  }
/**
 * Draws an outlined 102x4 box at (37,212) with no fill, then a filled bar one pixel inside it.
 * 100*n2/100 equals n2 for ordinary values, so n2 is the bar width in pixels: 50 fills 50 of the
 * 100 inner pixels.
 */
static void drawPercentBar(int n2)
  {
      drawBorderedRect(-1,  0,  37,  212,  102,  4);
      drawBorderedRect(16711680, -1,  38,  213,  100*n2/100,  2);
  }

/**
 * Draws the in-match banner and score overlays. When units[0].phase is not 113, the banner of
 * sheet 14 is drawn and the overlay is tied to actor 0 with frameBase 4. Otherwise it follows
 * actor 5 with frameBase 0. In replay mode it stops after the banner.
 */
static void drawGameHud()
  {
    int showHome=0;
    int showAway=0;
    int bannerShown=0;
    // actor and frameBase decide which unit drives the sequence and which layout frames it uses:
    // 3-6 without the banner, 7-10 with it.
    int actor=5;
    int frameBase=0;
    if(GameCanvas.units[0].phase != 113)
      {
        GameCanvas.sprites[14].draw(GameCanvas.graphics,28,10,130,0,0,0,0,-1);
        // n2 is the middle layer's frame, 29 until bannerOffset reaches 50.
        int n2=29;
        // From bannerOffset 50 the middle layer alternates between frames 30 and 31 on frameCount
        // parity.
        if(Unit.bannerOffset>=50)
            n2=GameCanvas.frameCount%2L==0L?30:31;
        // The clip shows only the bannerOffset rows just above y = 130, so an offset of 20 shows
        // rows 110 to 129 of the middle layer.
        GameCanvas.setClip(GameCanvas.graphics,0,130-Unit.bannerOffset,176,Unit.bannerOffset);
        GameCanvas.sprites[14].draw(GameCanvas.graphics,n2,10,130,0,0,0,0,-1);
        GameCanvas.setClip(GameCanvas.graphics,0,0,176,220);
        GameCanvas.sprites[14].draw(GameCanvas.graphics,32,10,130,0,0,0,0,-1);
        // Phase 115 adds screen 31, and phase 116 draws a text panel over a black bottom strip
        // from y = 208 to 219.
        if(GameCanvas.units[0].phase == 115)
            GameCanvas.drawScreen(31,true);
        else if(GameCanvas.units[0].phase == 116)
          {
            GameCanvas.drawSpriteFrame(-1,44,0);
            GameCanvas.drawText(GameCanvas.textTable[337],44,1,false);
            GameCanvas.graphics.setColor(0);
            GameCanvas.setClip(GameCanvas.graphics,0,208,176,12);
            GameCanvas.flushArea(0,208,176,12);
            GameCanvas.drawPart(31,3);
          }
        bannerShown = 1;
        actor=0;
        frameBase=4;
      }
    // In replay mode the method returns after the banner. The clip has already been restored after
    // the middle layer.
    if(GameCanvas.replayMode != 0)
        return;
    if(GameCanvas.units[actor].state==33&&(GameCanvas.units[actor].phase == 114
           ||GameCanvas.units[actor].phase == 109||GameCanvas.units[actor].phase == 110))
      {
        int n5=GameCanvas.sprites[14].getFrameCount(3+frameBase);
        int n6=GameCanvas.sprites[14].getFrameCount(6+frameBase);
        // bl is the layout element passed to every frame of the sequence: 1 with the banner, 0
        // without.
        int bl=bannerShown!=0?1:0;
        // The banner follows stateTicks: n5 intro frames, then 20 frames alternating between
        // frames 5 and 4 every 2 frames, then n6 outro frames. With n5=8 and n6=6 that gives 0-7,
        // 8-27 and 28-33.
        if(GameCanvas.units[actor].stateTicks < n5)
            GameCanvas.drawLayoutFrame(3+frameBase,GameCanvas.units[actor].stateTicks,50,bl);
        else if(GameCanvas.units[actor].stateTicks < n5+20)
          {
            GameCanvas.drawLayoutFrame((GameCanvas.units[actor].stateTicks % 4<2?5:4)+frameBase,0,50,bl);
            // Score and name are shown only during the middle part of the sequence: the home side
            // with the banner, the away side without.
            showHome=bannerShown;
            showAway=bannerShown==0?1:0;
          }
        else if(GameCanvas.units[actor].stateTicks < n5+20+n6)
            GameCanvas.drawLayoutFrame(6+frameBase,GameCanvas.units[actor].stateTicks-n5-20,50,bl);
        else if(bannerShown == 0)
            GameCanvas.sprites[17].draw(GameCanvas.graphics,1,88,0,0,0,0,0,-1);
      }
    else if(bannerShown==0&&(GameCanvas.units[5].state!=33||GameCanvas.units[5].phase!=111))
        GameCanvas.sprites[17].draw(GameCanvas.graphics,1,88,0,0,0,0,0,-1);

    if(showHome!=0)
      {
        GameCanvas.drawString(""+Unit.scores[0],50,4,false);
        GameCanvas.drawText(GameCanvas.playerNames[GameCanvas.homeLabel],50,2,false);
      }
    if(showAway!=0)
      {
        GameCanvas.drawString(""+Unit.scores[1],50,5,false);
        GameCanvas.drawText(GameCanvas.playerNames[GameCanvas.awayLabel],50,3,false);
      }
    // The per-period scoreboard needs the banner and no running scoreboardFrame animation.
    // resultAnim must be idle or 18/19, and unit 0 must be in state 33 with a phase other than 110
    // or 116. Phase 112 is excluded only on its tick 90.
    if(
   bannerShown!=0&&GameCanvas.scoreboardFrame==-1
           &&(GameCanvas.resultAnim==-1||GameCanvas.resultAnim==18||
    		GameCanvas.resultAnim==19)
           &&GameCanvas.units[0].state == 33&&GameCanvas.units[0].phase !=
           110&&GameCanvas.units[0].phase != 116
           &&(GameCanvas.units[0].phase != 112||GameCanvas.units[0].stateTicks != 90))
      {
        GameCanvas.drawLayoutFrame(-1,-1,50,6);
        GameCanvas.drawText(GameCanvas.playerNames[GameCanvas.homeLabel],50,7,false);
        GameCanvas.drawText(GameCanvas.playerNames[GameCanvas.awayLabel],50,8,false);
        // Five periods: scores[2..6] hold one side and scores[7..11] the other. A nonzero period
        // score is printed, highlighted when it beats the other side's. With scoreFlag set, the
        // period numbers are replaced by "e" wherever the second side has scored.
        for(int n5=0;n5<5;++n5)
          {
            if(!Unit.scoreFlag)
                GameCanvas.drawString(""+(n5+1),50,9+n5,false);
            if(Unit.scores[2+n5]!=0)
                GameCanvas.drawString(""+Unit.scores[2+n5],50,14+n5,
                Unit.scores[2+n5]>Unit.scores[7+n5]);
            if(Unit.scores[7+n5]!=0)
              {
                GameCanvas.drawString(""+Unit.scores[7+n5],50,19+n5,
                Unit.scores[7+n5]>Unit.scores[2+n5]);
                if(Unit.scoreFlag)
                    GameCanvas.drawString("e",50,9+n5,false);
              }
          }
        // Totals come from scores[0] and scores[1], and the higher one is highlighted.
        GameCanvas.drawString(""+Unit.scores[0],50,24,Unit.scores[0]>Unit.scores[
        1]);
        GameCanvas.drawString(""+Unit.scores[1],50,25,Unit.scores[1]>Unit.scores[
        0]);
      }
    GameCanvas.setClip(GameCanvas.graphics,0,0,176,220);
  }

/**
 * Shows stats[0] against limits[level], then deadline/1600 as two digits from sheet 9. A deadline
 * of 40000 gives 25, drawn as 2 at x = 11 and 5 at x = 22.
 */
static void drawStatsHeader()
  {
    GameCanvas.drawScreen(51,false);
    GameCanvas.drawText(GameCanvas.playerNames[GameCanvas.homeLabel],51,2,false);
    GameCanvas.drawString(""+GameCanvas.stats[0]+"/"+Unit.limits[GameCanvas.level],51,3,false);
    
        int aG=(int)GameCanvas.deadline/ 1600;
        GameCanvas.sprites[9].draw(GameCanvas.graphics,aG/10,11,17,0,0,0,0,-1);
        GameCanvas.sprites[9].draw(GameCanvas.graphics,aG%10,22,17,0,0,0,0,-1);
    
  }

/**
 * Match overlays drawn on every frame, in order: the tactic notice, the countdown/clock warning, a
 * replay or result animation, the result message, the ticker and HUD (modes below 8), the
 * scoreboard animation, and finally drawNotice. Each counter is advanced here, so calling this
 * more than once per frame speeds everything up.
 */
static void drawMessages()
    {
    
// tacticNotice is a frame counter started at 0 for a formation notice or at 800 for a tactic
// notice. It shows for 25 frames (0-24 or 800-824) and is then set to -1. Within that window the
// sprite blinks, drawn while tacticNotice%8 is below 5.
if(GameCanvas.tacticNotice>=0)
  {
    int n;
    if(GameCanvas.tacticNotice>24&&GameCanvas.tacticNotice<800||GameCanvas.tacticNotice>824)
        n =-1;
    else
      {
        if(GameCanvas.tacticNotice % 8 < 5)
          {
            if(GameCanvas.tacticNotice<800)
                drawAnimatedSprite(12,GameCanvas.formation/5+33,GameCanvas.frameCount,136,180,0,0);
            else
                drawAnimatedSprite(12,GameCanvas.tactic % 5+38,GameCanvas.frameCount,136,180,0,0);
          }

        n =GameCanvas.tacticNotice+1;
      }
    GameCanvas.tacticNotice=n;
  }

    Sprite B=GameCanvas.sprites[9];
    if(!GameCanvas.showingResult&&GameCanvas.screenState==5&&GameCanvas.gameMode<=4)
      {
        // n2 and n3 are the clock's minutes and seconds, i4 the shot clock, and i6 the countdown
        // in whole seconds.
        int n2=GameCanvas.clockPart(0);
        int n3=GameCanvas.clockPart(1);
        int i4=GameCanvas.shotClock;
        int i6=GameCanvas.countdownMs/1000;
        // Priority order: the countdown at 5 or less, then the last 15 seconds while minutes are
        // 0, then the shot clock at 8 or less when checkboxes[2] is 0. All three share
        // lastCountdown.
        if(GameCanvas.checkboxes[8]==0
                &&GameCanvas.countdownActive&&!GameCanvas.clockStopped&&GameCanvas.activeScene.isInPlay()
                &&i6<=5&&GameCanvas.replayAnim==-1)
          {
            // Setting lastCountdown when the countdown reaches 5 makes 5 draw its digit at once.
            // For 4 down to 0, the first frame of each new value draws frame 10 and later frames
            // draw the digit.
            if(i6==5)
                GameCanvas.lastCountdown=i6;
            GameCanvas.sprites[12].drawFrame(GameCanvas.graphics,54,0,6,184,0,0,0,0,-1);
            if(i6!=GameCanvas.lastCountdown)
              {
                B.draw(GameCanvas.graphics,10,20,195,0,0,0,0,-1);
                GameCanvas.lastCountdown=i6;
              }
            else
                B.draw(GameCanvas.graphics,0+i6%10,20,195,0,0,0,0,-1);
          }
        else if(n2==0&&n3<=15)
          {
            GameCanvas.sprites[12].drawFrame(GameCanvas.graphics,54,0,6,184,0,0,0,0,-1);
            if(n3!=GameCanvas.lastCountdown)
              {
                B.draw(GameCanvas.graphics,10,20,195,0,0,0,0,-1);
                GameCanvas.lastCountdown=n3;
              }
            else
              {
                // Seconds use two digits: 12 draws 1 at x = 14 and 2 at x = 26.
                B.draw(GameCanvas.graphics,0+n3/10,14,195,0,0,0,0,-1);
                B.draw(GameCanvas.graphics,0+n3%10,26,195,0,0,0,0,-1);
              }
          }
        else if(i4<=8&&GameCanvas.checkboxes[2]==0)
          {
            GameCanvas.sprites[12].drawFrame(GameCanvas.graphics,54,0,6,184,0,0,0,0,-1);
            if(i4!=GameCanvas.lastCountdown)
              {
                B.draw(GameCanvas.graphics,10,20,195,0,0,0,0,-1);
                GameCanvas.lastCountdown=i4;
              }
            else
                B.draw(GameCanvas.graphics,0+i4%10,20,195,0,0,0,0,-1);
          }
      }
    // Plays replayAnim from sheet 13 at the screen centre, one frame per call. On its last frame
    // the follow-up is chosen: end of match (9), possible injury (4-6), the aftermath of an injury
    // (10), or handing the actor event 35.
    if(GameCanvas.replayAnim>=0)
      {
        if(GameCanvas.resultAnim!=18&&GameCanvas.resultAnim!=19)
            GameCanvas.resultAnim=-1;
        drawAnimatedSprite(13,GameCanvas.replayAnim,GameCanvas.animFrame,88,110,0,0);
        ++GameCanvas.animFrame;
        if(GameCanvas.animFrame>=GameCanvas.sprites[13].getFrameCount(GameCanvas.replayAnim))
          {
            int n3=GameCanvas.replayAnim;
            int n2=0;
            // aH counts the players left to the focus actor's team: the palette size minus
            // status-3 slots among the first 15. A palette of 12 with 2 injured slots gives 10.
            int aH=GameCanvas.palette[GameCanvas.focusActor<5?GameCanvas.selectedPlayer:GameCanvas.targetY];
            for(int i4=0;i4<15;++i4)
              {
		if(GameCanvas.slotStatus[i4]==3)
                    --aH;
              }
            // Animation 9 ends the match. gameMode 8 ends it directly through unit 0, and other
            // modes show the result message chosen by selectResultMessage.
            if(GameCanvas.replayAnim==9)
              {
                GameCanvas.resultEvent=9;
                GameCanvas.resultType=1;
                if(GameCanvas.gameMode==8)
                  {
                    GameCanvas.units[0].setState(32);
                    GameCanvas.units[0].phase=104;
                    GameCanvas.endMatch();
                  }
                else
                  {
                    GameCanvas.showingResult=true;
                    selectResultMessage();
                  }

                GameCanvas.animTimer=50;
                GameCanvas.animFrame=0;
                GameCanvas.replayAnim = -1;
              }
            else if(GameCanvas.replayAnim>=4&&GameCanvas.replayAnim<=6
                   &&GameCanvas.getStatA(19,GameCanvas.units[GameCanvas.focusActor].slotIndex,GameCanvas.units[GameCanvas.focusActor].ours)>=6
                   &&aH>5)
              {
                n2=1;
                // Entries 0-14 belong to the active side and 15-29 to the other, so an inactive
                // actor's slotIndex is shifted by 15 here and on the next lines.
                GameCanvas.logEvent(4,GameCanvas.units[GameCanvas.focusActor].ours?GameCanvas.units[GameCanvas.focusActor].slotIndex:GameCanvas.units[GameCanvas.focusActor].slotIndex+15,0,0,0);
                GameCanvas.units[GameCanvas.focusActor].injured=true;
                GameCanvas.npcs[GameCanvas.units[GameCanvas.focusActor].ours?GameCanvas.units[GameCanvas.focusActor].slotIndex:GameCanvas.units[GameCanvas.focusActor].slotIndex+15].injured=true;
                if(GameCanvas.units[GameCanvas.focusActor].ours)
                  {
                    // If the injured player's slot has a substitution waiting (status 1), the
                    // matching type-2 ticker is found by its first field. Both slots are freed and
                    // the ticker is cleared. Tickers are five shorts each: a type followed by four
                    // values.
                    if(GameCanvas.slotStatus[GameCanvas.units[GameCanvas.focusActor].slot]==1)
                      {
                        // cancel a pending substitution that involves this player
                        for(int i4=0;i4<15;++i4)
                          {
                            if(GameCanvas.tickers[i4*5+0]!=2)
                                continue;
                            short s=GameCanvas.tickers[i4*5+1];
                            short s2=GameCanvas.tickers[i4*5+2];
                            if(s!=GameCanvas.units[GameCanvas.focusActor].slot)
                                continue;
                            GameCanvas.slotStatus[s2]=0;
                            GameCanvas.slotStatus[s]=0;
                            GameCanvas.tickers[i4*5+0]=0;
                            break;
                          }
                      }

                    // Status 4 is what blocks leaving the roster during a forced substitution.
                    GameCanvas.slotStatus[GameCanvas.units[GameCanvas.focusActor].slot]=4;
                  }

                // The injury chains straight into animation 10, restarting animFrame and
                // tickerTime.
                GameCanvas.replayAnim=10;
                GameCanvas.animFrame=0;
                GameCanvas.tickerTime=0;
              }
            else
              {
                // After animation 10 the own side gets event 7, which opens the roster with
                // mustSubstitute. The other side is substituted automatically from bench slot
                // focusActor-5+15, so actor 7 uses slot 17.
                if(GameCanvas.replayAnim==10)
                  {
                    if(GameCanvas.units[GameCanvas.focusActor].ours)
                        GameCanvas.triggerEvent(7);
                    else
                      {
                        int benchSlot=GameCanvas.focusActor-5+15;
                        int substitute=GameCanvas.findSubstitute(benchSlot);
                        GameCanvas.logEvent(2,benchSlot,substitute,0,0);
                        GameCanvas.eventActor=GameCanvas.focusActor;
                        GameCanvas.setActorEvent(GameCanvas.focusActor,35);
                        GameCanvas.lastAnim=GameCanvas.replayAnim;
                      }
                  }
                else
                  {
                    GameCanvas.eventActor=GameCanvas.focusActor;
                    GameCanvas.setActorEvent(GameCanvas.focusActor,35);
                    GameCanvas.lastAnim=GameCanvas.replayAnim;
                  }
                GameCanvas.animFrame=0;
                GameCanvas.replayAnim=-1;
              }
            // n3 keeps the animation that just ended. After 4-6 play resumes when animation 4
            // ended, or when the quarter's counter stats[25+quarter] (+31 for the other side) has
            // reached 5, or 4 from quarter 4 on. With an injury the resume is stored in
            // pendingInjury, which the roster screen uses once substitution is done.
            if(n3>=4&&n3<=6&&(GameCanvas.stats[25+GameCanvas.quarter+(
            (GameCanvas.units[GameCanvas.focusActor].ours?0:31))]>=(GameCanvas.quarter<4?5:4)
                  ||n3==4))
              {
                if(n2==0)
                  {
                    GameCanvas.triggerEvent(3);
                    GameCanvas.replayAnim=-1;
                  }
                else
                    GameCanvas.pendingInjury=GameCanvas.focusActor;
                GameCanvas.animFrame=0;
              }
          }

      }
    else if(GameCanvas.resultAnim>=0)
      {
        // In gameMode 32, or gameMode 16 during a replay, a result animation other than 25 is
        // dropped without being drawn.
        if(GameCanvas.resultAnim!=25&&(GameCanvas.gameMode==32||GameCanvas.gameMode==16&&GameCanvas.replayMode != 0))
          {
            GameCanvas.resultAnim=-1;
          }
        else
          {
            drawAnimatedSprite(13,GameCanvas.resultAnim,GameCanvas.animFrame,88,110,0,0);
            ++GameCanvas.animFrame;
            if(GameCanvas.animFrame>=GameCanvas.sprites[13].getFrameCount(GameCanvas.resultAnim))
              {
                // Animations 18 and 19 end a game. Modes 4 and below open result screen 37 with
                // resultType 2 and compute the reward once, -1 meaning not yet computed. Mode 4
                // first records both sides' totals in LevelLogic and advances to the next phase,
                // and the record is then written.
                if(GameCanvas.resultAnim==18||GameCanvas.resultAnim==19)
                  {
                    if(GameCanvas.gameMode<=4)
                      {
                        GameCanvas.resultType=2;
                        GameCanvas.openScreen(37,0);
                        if(GameCanvas.reward==-1)
                            GameCanvas.reward=GameCanvas.computeReward(GameCanvas.selectedPlayer,false,GameCanvas.gameMode==4);
                        if(GameCanvas.gameMode==4)
                          {
                            int n2=LevelLogic.findSlot(GameCanvas.currentPhase,GameCanvas.selectedPlayer);
                            // The first count is always the player's own total: stats[0] when
                            // playerTeam is selectedPlayer, stats[31] otherwise, with the other
                            // total second.
                            LevelLogic.setCounts(n2,GameCanvas.playerTeam==GameCanvas.selectedPlayer? GameCanvas.stats[0]:GameCanvas.stats[31],GameCanvas.playerTeam== GameCanvas.selectedPlayer?GameCanvas.stats[31]:GameCanvas.stats[0]);
                            LevelLogic.updateEntries(GameCanvas.currentPhase,GameCanvas.selectedPlayer);
                            GameCanvas.lastStage=GameCanvas.currentPhase;
                            LevelLogic.advanceLevel(GameCanvas.currentPhase+1);
                          }

                        GameCanvas.loadOrSaveRecord(true);
                      }
                    else if(GameCanvas.gameMode==16||GameCanvas.gameMode==8)
                      {
                        // In modes 8 and 16, animation 19 outside a cup opens screen 40 in state
                        // 51 and stops the music. Otherwise a cup records the winner (homeLabel
                        // for 18, awayLabel for 19) before contestWon and screen 6.
                        if(!GameCanvas.cupMode&&GameCanvas.resultAnim==19)
                          {
                            GameCanvas.openScreen(40,0);
                            GameCanvas.screenState=51;
                            SoundManager.stopTrack();
                          }
                        else
                          {
                            if(GameCanvas.cupMode)
                                GameCanvas.champion=GameCanvas.resultAnim==18?GameCanvas.homeLabel:GameCanvas.awayLabel;
                            GameCanvas.contestWon();
                            GameCanvas.openScreen(6,0);
                          }

                      }

                  }

                GameCanvas.resultAnim=-1;
                GameCanvas.animFrame=0;
              }
          }

      }

    if(GameCanvas.showingResult)
      {
        // animTimer is lowered by 5 only to decide whether the panel shows, then restored, so the
        // panel shows while animTimer is above 5 without this check using up the timer.
        int i7=GameCanvas.animTimer;
        GameCanvas.animTimer-=5;
        
        if(GameCanvas.animTimer>0)
          {
            GameCanvas.drawSpriteFrame(-1,38,0);
            if(!GameCanvas.skipText)
              {
                GameCanvas.centerText=true;
                GameCanvas.drawText(GameCanvas.getMessage(GameCanvas.resultMessage),38,1,false);
                GameCanvas.centerText=false;
              }

          }

        GameCanvas.animTimer=i7;
        GameCanvas.drawScreen(38,true);
        if(GameCanvas.isKeyPressed(2105360))
          {
            
            // The first press while the text is still scrolling jumps scrollPos to scrollTarget. A
            // press after resultDone closes the message and, after an end-of-match result in modes
            // 4 and below, raises event 1.
            if(!GameCanvas.resultDone)
              	    GameCanvas.scrollPos=GameCanvas.scrollTarget;
            else
              {
                if(GameCanvas.resultEvent == 9&&GameCanvas.gameMode<=4)
                    GameCanvas.triggerEvent(1);
                GameCanvas.showingResult=false;
                GameCanvas.resultEvent = -1;
              }

            
          }

      }
    GameCanvas.tickerVisible=true;
    if(GameCanvas.gameMode<8)
      {
        int n2=GameCanvas.activeTicker();
        int n6=GameCanvas.getPosition(43,0);
        short i4=0;
        // opponent is whichever of selectedPlayer and targetY is not playerTeam, and own is
        // playerTeam.
        int opponent=GameCanvas.playerTeam==GameCanvas.selectedPlayer
               ?GameCanvas.targetY:GameCanvas.selectedPlayer;
        int own=GameCanvas.playerTeam;
        // An active ticker is shown for 40 frames, counted by tickerTime. At 40 its type is
        // cleared, hudDirty bit 16 forces a full HUD redraw, and i4 becomes 1 so the period and
        // clock line return. A leftover tickerTime of 40 restarts at 0.
        if(n2>-1)
          {
            i4=GameCanvas.tickers[n2*5+0];
            GameCanvas.tickerVisible=i4!=3;
            if(GameCanvas.tickerTime>=40)
                GameCanvas.tickerTime=-1;
            ++GameCanvas.tickerTime;
            if(GameCanvas.tickerTime >= 40)
              {
                GameCanvas.tickerTime=-1;
                GameCanvas.tickers[n2*5+0]=0;
                GameCanvas.hudDirty|=16;
                i4=1;
              }

            // Bit 8 is set on every frame a ticker is active, so the ticker line is redrawn
            // continuously.
            GameCanvas.hudDirty|=8;
          }

        // positions from getPosition are packed: x in the low 16 bits, y in the high 16 bits
        if((GameCanvas.hudDirty&16)!=0)
          {
            drawAnimatedSprite(12,52,0L,n6&65535,(n6&-65536)>>16,0,0);
            int p1=GameCanvas.getPosition(43,1);
            GameCanvas.drawTextAt(GameCanvas.iconSheets[opponent*3+1],43,1,p1&65535,(p1&-65536)
        >>16,false);
            int p2=GameCanvas.getPosition(43,2);
            GameCanvas.drawTextAt(GameCanvas.iconSheets[own*3+1],43,2,p2&65535,(p2&-65536)
        >>16,false);
            GameCanvas.hudDirty=15;
          }
        // stats[0] and stats[31] are the two sides' totals, which selectResultMessage compares to
        // decide a win. When playerTeam is selectedPlayer, stats[31] is in the first slot and
        // stats[0] in the second; otherwise the order is reversed. The cached shownHomeScore and
        // shownAwayScore swap roles in the same way.
        int n4=GameCanvas.playerTeam==GameCanvas.selectedPlayer?31:0;
        int n5=GameCanvas.playerTeam==GameCanvas.selectedPlayer?0:31;
        short s=GameCanvas.stats[n4];
        short s2=GameCanvas.stats[n5];
        if(GameCanvas.playerTeam==GameCanvas.selectedPlayer)
          {
            if(s!=GameCanvas.shownAwayScore)
              {
                GameCanvas.hudDirty |= 1;
                GameCanvas.shownAwayScore = s;
              }

            if(s2!=GameCanvas.shownHomeScore)
              {
                GameCanvas.hudDirty |= 2;
                GameCanvas.shownHomeScore = s2;
              }

          }
        else
          {
            if(s!=GameCanvas.shownHomeScore)
              {
                GameCanvas.hudDirty |= 1;
                GameCanvas.shownHomeScore=s;
              }

            if(s2!=GameCanvas.shownAwayScore)
              {
                GameCanvas.hudDirty |= 2;
                GameCanvas.shownAwayScore=s2;
              }

          }

        // Bit 1 repaints the first score box at x = 37 and bit 2 the second at x = 85. Each is
        // cleared with XOR once drawn.
        if((GameCanvas.hudDirty &1)!=0)
          {
            GameCanvas.graphics.setColor(2245836);
            GameCanvas.graphics.fillRect(37,2,24,7);
            int p=GameCanvas.getPosition(43,3);
            GameCanvas.drawStringAnchored(""+s,p&65535,(p&-65536)>>16,20512);
            GameCanvas.hudDirty^=1;
          }
        if((GameCanvas.hudDirty&2)!=0)
          {
            GameCanvas.graphics.setColor(2245836);
            GameCanvas.graphics.fillRect(85,2,24,7);
            int p=GameCanvas.getPosition(43,4);
            GameCanvas.drawStringAnchored(""+s2,p&65535,(p&-65536)>>16,20512);
            GameCanvas.hudDirty^=2;
          }

        // Bits 4 or 8 repaint the shot clock, or "--" when checkboxes[2] is set. hudDirty then
        // becomes exactly 8, which also forces the period/ticker line below.
        if((GameCanvas.hudDirty &12)!=0)
          {
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(158,3,12,8);
            int p=GameCanvas.getPosition(43,6);
            GameCanvas.drawStringAnchored(GameCanvas.checkboxes[2]==0?""+
            GameCanvas.shotClock:"--",p&65535,(p&-65536)>>16,24608);
            GameCanvas.hudDirty = 8;
          }
        if((GameCanvas.hudDirty & 8)!=0)
          {
            // With no ticker showing (i4 0 or 1), the line shows the period label, using text
            // 428+quarter with quarters above 4 shown as 4, and the clock as MM:SS. Five minutes
            // and seven seconds print "05:07", and 12 minutes 30 seconds print "12:30".
            if(i4<=1)
              {
                int p=GameCanvas.getPosition(43,7);
                GameCanvas.drawTextAt(GameCanvas.textTable[428+(GameCanvas.quarter<=4?GameCanvas.quarter:4)],43,7,p&65535,
                (p&-65536)>>16,false);
                int n7=GameCanvas.getPosition(43,8);
                int minutes=GameCanvas.clockPart(0);
                String string=(minutes>=10?"":"0")+minutes;
                GameCanvas.clockText=string+":";
                int seconds=GameCanvas.clockPart(1);
                string=(seconds<10?"0":"")+seconds;
                GameCanvas.clockText+=string;
                GameCanvas.graphics.setColor(14705);
                GameCanvas.graphics.fillRect((n7&65535)-1,15,28,5);
                GameCanvas.drawStringAnchored(GameCanvas.clockText,n7&65535,(n7&-65536)>>16,24576);
              }
            else
              {
                GameCanvas.graphics.setColor(14705);
                GameCanvas.graphics.fillRect(0,15,176,5);
                if(i4==3)
                  {
                    byte i5=GameCanvas.rosterOrder[GameCanvas.tickers[n2*5+1]];
                    byte i6=GameCanvas.rosterOrder[GameCanvas.tickers[n2*5+2]];
                    // Slots below 15 read names from rosterData[0], and the rest read from
                    // rosterData[1] after subtracting 15. Name indices are 2-byte values from byte
                    // 12, so slot 17 reads rosterData[1] at 12+2*2=16.
                    int n=(i5<15?1:0);
                    int n7=GameCanvas.getPosition(43,9);
                    drawAnimatedSprite(12,31,GameCanvas.frameCount,n7&65535,
        (n7&-65536)>>16,0,0);
                    n7=GameCanvas.getPosition(43,11);
                    GameCanvas.drawName(GameCanvas.playerNames[GameCanvas.readShortBE(GameCanvas.rosterData[n!=0?0:1],12+(i5-(n!=0?0:15))*2)],n7&65535,
        (n7&-65536)>>16,2);
                    n7=GameCanvas.getPosition(43,10);
                    drawAnimatedSprite(12,30,GameCanvas.frameCount,n7&65535,
        (n7&-65536)>>16,0,0);
                    n7=GameCanvas.getPosition(43,12);
                    GameCanvas.drawName(GameCanvas.playerNames[GameCanvas.readShortBE(GameCanvas.rosterData[n!=0?0:1],12+(i6-(n!=0?0:15))*2)],n7&65535,
        (n7&-65536)>>16,2);
                  }
                else if(i4==4)
                  {
                    short s3=GameCanvas.tickers[n2*5+1];
                    int n=(s3<15?1:0);
                    int n7=GameCanvas.getPosition(43,9);
                    GameCanvas.drawStringClipped(GameCanvas.decodeUtf8(GameCanvas.playerNames[GameCanvas.readShortBE(GameCanvas.rosterData[n!=0?0:1],12+(GameCanvas.rosterOrder[s3]-(n!=0?0:15))*2)])
+" "+GameCanvas.decodeUtf8(GameCanvas.textTable[426])
,n7&65535,(n7&-65536)>>16,0,176-(n7&65535)-10);
                  }
                else if(i4==5||i4==6||i4==7||i4==8||i4==9)
                  {
                    short s4=GameCanvas.tickers[n2*5+1];
                    short s5=GameCanvas.tickers[n2*5+2];
                    short s6=GameCanvas.tickers[n2*5+3];
                    short s7=GameCanvas.tickers[n2*5+4];
                    int n=(s4<15?1:0);
                    String string=i4==5?" PTS ":i4==6?" REB ":i4==7?" BLK "
        :i4==8?" STL ":" AST ";
                    String string2=GameCanvas.decodeUtf8(GameCanvas.playerNames[GameCanvas.readShortBE(GameCanvas.rosterData[n!=0?0:1],12+(GameCanvas.rosterOrder[s4]-(n
        !=0?0:15))*2)])+string+s5;
                    if(s7>0)
                        string2=string2+" "+GameCanvas.statNames[s6]+" "+s7;
                    int n7=GameCanvas.getPosition(43,9);
                    GameCanvas.drawStringClipped(string2,n7&65535,(n7&-65536)>>16,0,
        176-(n7&65535)-10);
                  }

              }

            GameCanvas.hudDirty^=8;
          }
        // The stamina bar is drawn when the selected actor's zone is 2 or 131072 and the active
        // ticker index is not 3. The clip starts (maxLevel-stamina)*70/maxLevel pixels in from x =
        // 104: with maxLevel 100 and stamina 60, frame 56 shows from x = 132.
        if(n2!=3&&(GameCanvas.units[GameCanvas.selectedActor].zone==2
        		||GameCanvas.units[GameCanvas.selectedActor].zone==131072))
          {
            GameCanvas.sprites[12].drawFrame(GameCanvas.graphics,55,0,104,207,0,0,0,0,-1);
            GameCanvas.setClip(GameCanvas.graphics,104+(Unit.maxLevel-GameCanvas.units[
            GameCanvas.selectedActor].stamina) * 70/Unit.maxLevel,207,70,13);
            GameCanvas.sprites[12].drawFrame(GameCanvas.graphics,56,0,104,207,0,0,0,0,-1);
            GameCanvas.setClip(GameCanvas.graphics,0,0,176,220);
            int i5=GameCanvas.readShortBE(GameCanvas.rosterData[0],12+
            		GameCanvas.units[GameCanvas.selectedActor].slotIndex*2);
	    GameCanvas.drawName(GameCanvas.playerNames[i5],139,210,16);
          }
      }
    // scoreboardFrame runs the panel animation. Frames below the frame count of animation 13 play
    // its intro. After that, the panel shows its numbers in stages as the counter passes 15, 20,
    // 25 and 30, counted from the start, intro included. Values from 1000 play animation 15 as the
    // outro and then reset to -1.
    if(GameCanvas.scoreboardFrame>=0&&GameCanvas.resultAnim==-1&&GameCanvas.replayMode == 0)
      {
        int n;
        if(GameCanvas.scoreboardFrame>=1000)
          {
            if(GameCanvas.scoreboardFrame-1000>=GameCanvas.sprites[14].getFrameCount(15))
                n =-1;
            else
              {
                GameCanvas.drawLayoutFrame(15,GameCanvas.scoreboardFrame-1000,49,0);
                n =GameCanvas.scoreboardFrame+1;
              }

          }
        else if(GameCanvas.scoreboardFrame>=GameCanvas.sprites[14].getFrameCount(13))
          {
            GameCanvas.drawLayoutFrame(14,0,49,0);
            GameCanvas.drawScreen(49,false);
            GameCanvas.drawText(GameCanvas.playerNames[GameCanvas.units[0].phase!=113?GameCanvas.homeLabel:GameCanvas.awayLabel],49,7,false);
            if(GameCanvas.scoreboardFrame>=30)
              {
                // bonusCount uses two digits from 10 up (x = 149 and 160) and a single digit at x
                // = 158 below that.
                if(Unit.bonusCount>=10)
                  {
                    GameCanvas.sprites[9].draw(GameCanvas.graphics,
        Unit.bonusCount/10,149,199,0,0,0,0,0);
                    GameCanvas.sprites[9].draw(GameCanvas.graphics,Unit.bonusCount%10,
        160,199,0,0,0,0,0);
                  }
                else
                  {
                    GameCanvas.sprites[9].draw(GameCanvas.graphics,Unit.bonusCount%10,
        158,199,0,0,0,0,0);
                  }

              }

            if(GameCanvas.scoreboardFrame>=15)
                GameCanvas.drawString(""+(Unit.scores[12]+Unit.scores[15]),49,1,false);
            if(GameCanvas.scoreboardFrame>=20)
                GameCanvas.drawString(""+Unit.scores[13],49,4,false);
            if(GameCanvas.scoreboardFrame>=25)
                GameCanvas.drawString(""+Unit.scores[14],49,6,false);
            n =GameCanvas.scoreboardFrame+1;
          }
        else
          {
            GameCanvas.drawLayoutFrame(13,GameCanvas.scoreboardFrame,49,0);
            n =GameCanvas.scoreboardFrame+1;
          }

        GameCanvas.scoreboardFrame=n;
      }

    // The notice is drawn last, on top of every other overlay.
    drawNotice();
  }

/**
 * Shows screen 53 while noticeTimer is 0 or more. The text is textTable[349] below 10, [350] below
 * 30, and [0] from 30 on. The timer is only read here.
 */
static void drawNotice()
  {
if(GameCanvas.noticeTimer>=0)
  {
    GameCanvas.drawScreen(53,true);
    if(!GameCanvas.skipText)
      {
        int i2=0;
        if(GameCanvas.noticeTimer<10)
            i2=349;
        else if(GameCanvas.noticeTimer<30)
        i2=350;
        GameCanvas.drawText(GameCanvas.textTable[i2],53,2,false);
      }

  }
  }

/**
 * Shot timing meter, active in meterMode 1 or 2. While key mask 256 is held and no result exists,
 * meterValue climbs by one per frame and Unit.effect shows 2 inside the window of shotType-14, 1
 * outside. Release lowers the value once and then grades it. Reaching 16 while held fails the shot
 * and clamps the value to 15. shotType must be 14 or more for the window lookup.
 */
static void updateTimingMeter()
  {
if(GameCanvas.meterMode==1||GameCanvas.meterMode==2)
  {
    if(!GameCanvas.isKeyHeld(256))
      {
        if(GameCanvas.meterResult==0)
          {
            if(GameCanvas.meterValue>0)
                --GameCanvas.meterValue;
            // The window is exclusive at both ends. With minHit 8 and maxHit 12, a release at 11
            // grades 10 as a hit, while a release at 9 grades 8 as a miss with shotGrade 3.
            if(GameCanvas.meterValue>GameCanvas.minHit[GameCanvas.shotType-14]
        &&GameCanvas.meterValue<GameCanvas.maxHit[GameCanvas.shotType-14])
                GameCanvas.meterResult=1;
            else
              {
                GameCanvas.shotGrade=3;
                GameCanvas.meterResult=2;
              }

            GameCanvas.meterDelay=4;
          }

        // The effect is cleared on every frame the key is not held, even after a result exists.
        Unit.effect=-1;
      }
    if(GameCanvas.isKeyHeld(256))
      {
        if(GameCanvas.meterResult==0)
          {
            ++GameCanvas.meterValue;
            Unit.effect=GameCanvas.meterValue>GameCanvas.minHit[
            GameCanvas.shotType-14]&&GameCanvas.meterValue<GameCanvas.maxHit[
            GameCanvas.shotType-14]?2:1;
          }

        // The overflow check runs even after a result is set, but the clamp to 15 stops it from
        // firing twice.
        if(GameCanvas.meterValue>=16)
          {
            GameCanvas.shotGrade=3;
            Unit.effect=-1;
            GameCanvas.meterResult=2;
            GameCanvas.meterDelay=4;
            GameCanvas.meterValue=15;
          }

      }

    // meterDelay counts down from 4 after any result, one per call, and stops at 0.
    if(GameCanvas.meterDelay>0)
        --GameCanvas.meterDelay;
  }
  }

/**
 * Chooses resultMessage for resultType 1 after ending the match, comparing the two sides' totals
 * (offset 0 or 31 by playerIsHome). A win by more than 15 gives 264 or 265, and any other win
 * 266+pick. A loss by more than 15 gives 273 or 274, and any other loss 270+pick. A tie keeps 269.
 * Own 80 against 60 is a margin of 20, giving 264 or 265.
 */
private static void selectResultMessage()
  {
    if(GameCanvas.resultType==1)
      {
        GameCanvas.endMatch();
        GameCanvas.resultMessage=269;
        int own=GameCanvas.playerIsHome?0:31;
        int other=GameCanvas.playerIsHome?31:0;
        int pick=Unit.randomInt(0,3);
        int base;
        // message depends on whether the player won or lost, and by more than 15 points
        if(GameCanvas.stats[own+0]>GameCanvas.stats[other+0])
          {
            if(GameCanvas.stats[own+0]>GameCanvas.stats[other+0]+15)
              {
                GameCanvas.resultMessage=pick==0?264:265;
                return;
              }
            base=266;
          }
        else
          {
            if(GameCanvas.stats[own+0]>=GameCanvas.stats[other+0])
                return;
            if(GameCanvas.stats[own+0]<GameCanvas.stats[other+0]-15)
              {
                GameCanvas.resultMessage=pick==0?273:274;
                return;
              }
            base=270;
          }
        GameCanvas.resultMessage=base+pick;
      }
  }

/**
 * Handles pendingEvent once and clears it, setting eventHandled. Event 4 is the exception: it
 * returns early without clearing, so it runs again each frame. It shows "VS" and both team sprites
 * for 33 frames, clears the screen, then reaches introStep 2, where triggerEvent(5) takes over.
 * Each event-4 frame also calls playTrack(-1, true) and draws the bottom bar.
 */
static void handlePendingEvent()
  {
    if(GameCanvas.pendingEvent!=0)
      {
        if(GameCanvas.pendingEvent==4)
          {
            SoundManager.playTrack(-1,true);
            if(GameCanvas.introStep==0)
              {
                if(GameCanvas.introTimer<33)
                  {
                    GameCanvas.drawStringAnchored("VS",88,110,8464);
                    GameCanvas.sprites[25].draw(GameCanvas.graphics,GameCanvas.selectedPlayer,48,110,0,0,0,0,0);
                    GameCanvas.sprites[25].draw(GameCanvas.graphics,GameCanvas.targetY,128,110,0,0,0,0,0);
                  }
                else
                  {
                    GameCanvas.fillArea(0,0,0,176,220);
                    GameCanvas.introTimer=-1;
                    GameCanvas.introStep++;
                  }
                GameCanvas.introTimer++;
              }
            else if(GameCanvas.introStep==1)
              {
                GameCanvas.introStep++;
                // Step 1 only moves on and sets introTimer to 23. Step 2 then hands over to event
                // 5 on the next frame.
                GameCanvas.introTimer=23;
              }
            else if(GameCanvas.introStep==2&&GameCanvas.pendingEvent==4)
                GameCanvas.triggerEvent(5);
            GameCanvas.setClip(GameCanvas.graphics,0,0,176,220);
            drawBorderedRect(0,-1,0,210,176,10);
            GameCanvas.drawPart(48,3);
            return;
          }

        if(GameCanvas.pendingEvent==3)
          {
            // When the low 16 bits of the focus actor's zone are nonzero, shotFacing is set
            // opposite to the actor's facing and action 12 is queued ahead of action 10.
            if((GameCanvas.units[GameCanvas.focusActor].zone&0xffff)!=0)
              {
                GameCanvas.shotFacing=!GameCanvas.units[GameCanvas.focusActor].facingRight;
                GameCanvas.units[GameCanvas.focusActor].queueAction(12,1);
              }
            GameCanvas.units[GameCanvas.focusActor].queueAction(10,1);
          }
        else if(GameCanvas.pendingEvent==1)
          {
            GameCanvas.resultType=1;
            GameCanvas.openScreen(37,0);
          }
        else if(GameCanvas.pendingEvent==7)
          {
            GameCanvas.openScreen(39,0);
            GameCanvas.fromGame=true;
            GameCanvas.mustSubstitute=true;
          }
        else if(GameCanvas.pendingEvent==2)
            GameCanvas.activeScene.queueAction(31,1);
        else if(GameCanvas.pendingEvent==5)
          {
            // Event 5 records match stats except in gameModes 8 and 16, then ends the match.
            if(GameCanvas.gameMode!=8&&GameCanvas.gameMode!=16)
                MatchStats.record();
            GameCanvas.endMatch();
          }
        else if(GameCanvas.pendingEvent==6)
            GameCanvas.activeScene.queueAction(17,1);
        else if(GameCanvas.pendingEvent==8)
          {
            // Events 8 and 9 pass event 6 or 3 to the stored eventActor and then clear it to -1.
            GameCanvas.queueEvent(GameCanvas.eventActor,6,2);
            GameCanvas.eventActor=-1;
          }
        else if(GameCanvas.pendingEvent==9)
          {
            GameCanvas.queueEvent(GameCanvas.eventActor,3,2);
            GameCanvas.eventActor=-1;
          }

        GameCanvas.pendingEvent=0;
        GameCanvas.eventHandled=true;
      }
  }

/**
 * Picks the frame from time modulo the animation's frame count. With 5 frames, time 13 gives index
 * 3, which getFrameId maps to the stored frame. A sheet that is not loaded is skipped silently.
 */
public static void drawAnimatedSprite(int sheet,int anim,long time,int x,int y,int anchor,int transform)
  {
    if(GameCanvas.sprites[sheet]!=null)
      {
        int index=(int)(time%GameCanvas.sprites[sheet].getFrameCount(anim));
        int frame=GameCanvas.sprites[sheet].getFrameId(anim,index);
        GameCanvas.sprites[sheet].drawFrame(GameCanvas.graphics,anim,frame,x,y,transform,0,0,anchor,-1);
      }
  }

/**
 * -1 skips the fill or the border, and a border equal to the fill is skipped. The clip is reset to
 * the full screen first, so an earlier clip cannot cut the box. drawRect draws one pixel wider and
 * taller than its size, so width-1 and height-1 make the outline cover exactly width by height
 * pixels.
 */
public static void drawBorderedRect(int fillColor,int borderColor,int x,int y,int width,int height)
  {
    GameCanvas.setClip(GameCanvas.graphics,0,0,176,220);
    if(fillColor!=-1)
      {
        GameCanvas.graphics.setColor(fillColor);
        GameCanvas.graphics.fillRect(x+0,y+0,width,height);
      }
    if(borderColor!=-1&&borderColor!=fillColor)
      {
        GameCanvas.graphics.setColor(borderColor);
        GameCanvas.graphics.drawRect(x+0,y+0,width-1,height-1);
      }
  }

/**
 * Screen 10 with two entries. Key mask 1048576 returns to screen 12, and mask 2105360 opens 11 for
 * entry 0 or 30 for entry 1. Any other index does nothing, since the switch has no default.
 */
static void handleMainMenu()
{
  GameCanvas.drawScreen(10, true);
  if (GameCanvas.isKeyPressed(1048576))
    GameCanvas.openScreen(12, 0);
  else if (GameCanvas.isKeyPressed(2105360))
    switch (GameCanvas.menuIndex2 + 0)
    {
    case 0:
      GameCanvas.openScreen(11, 0);
      break;
    case 1:
      GameCanvas.openScreen(30, 0);
    }
  else
    GameCanvas.handleNavigation();
}

/**
 * Screen 11 pages through six pages of two texts each, starting at textTable[316 + page*2]. Each
 * text sits next to a 10x10 marker, at y = 45 and y = 125. Key mask 16392 moves forward and 4100
 * back, wrapping over the six pages, and 1048576 returns to screen 10.
 */
static void handleVerticalMenu()
{
    int n2 = 0;
    GameCanvas.drawScreen(11, true);
    n2 = 0 + GameCanvas.menuIndex2 * 2;
    int n3 = 45;
    for (int i = 0; i < 2; i++) {
        drawBorderedRect(16711680, 0, 10, n3, 10, 10);
        GameCanvas.drawTextBox(GameCanvas.textTable[316 + n2 + i], 30, n3, 655360, 145);
        n3 += 80;
    }
    int n5 = 6;
    // Java evaluates this left to right, so menuIndex2 + 1 is added as numbers before the string
    // joins: index 2 prints "3/6".
    GameCanvas.drawString(GameCanvas.menuIndex2 + 1 + "/" + n5, 11, 4, false);
    if (GameCanvas.isKeyPressed(1048576)) {
        GameCanvas.openScreen(10, 0);
        return;
    }
    if (GameCanvas.isKeyPressed(16392)) {
        GameCanvas.menuIndex2 = (GameCanvas.menuIndex2 + 1) % n5;
        return;
    }
    if (GameCanvas.isKeyPressed(4100)) {
        // Adding n5-1 wraps backwards without a negative result: page 0 goes to (0+5)%6 = 5.
        GameCanvas.menuIndex2 = (GameCanvas.menuIndex2 + n5 - 1) % n5;
        return;
    }
}
}
