/*
 * Runs a close-combat enemy as a tick-driven state machine keyed on mode, which also selects the
 * animation action. think() patrols, picks a wave shot, a dash-and-carry or one of three close
 * strikes from the player's distance, and handles hit-stun and death; takeHit() knocks it into
 * hit-stun from outside. draw() renders the health bar, death blinking, the dash afterimage trail,
 * hit effects and the wave, which it also moves and hit-tests, so it must run every frame.
 * moveTo() drives scripted walks and keeps think() idle through busy and enabled.
 */
package app.game;

import java.io.IOException;
import java.util.Random;

import J2ME.Sprite;
import app.game2.GameScreen;
import app.game2.MainController;
import app.game2.Stage;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShadowFighter extends J2ME.Sprite {
    
    private Random random=new Random();
    private boolean paused;
    /**
     * While false, think() does nothing and the health bar is hidden; moveTo() sets it false.
     */
    public boolean enabled=true;
    /**
     * Number of afterimages drawn, growing to 2 once a trail starts.
     */
    private int trailCount=0;
    /**
     * Pixel gap between afterimages: grows by 5 up to 25 while animation state 9 plays, then
     * shrinks by 5 per frame until 0 hides the trail.
     */
    private int trailStep=0;
    private Image[] trailImages;
    
    /**
     * 攻击进度
     */
    private int projectileState=-1;
    
    /**
     * Trail images 0 and 1 are for facing 2 and trail images 2 and 3 for facing 3. A missing
     * image leaves its slot null.
     */
    public ShadowFighter(){
        health=1500;
        maxHealth=1500;
        trailImages=new Image[4];
	for(int i=0;i<4;i++)
	    try{
		trailImages[i]=Image.createImage("/sprite/yidonghuanying"+(i+1)+".png");
	    } catch(IOException e){
	    }
    }
    /**
     * cx and cy go to moveStep, which only tests whether they are positive; cx is also compared
     * with posX to skip patrol movement when posX is more than 40 before or 280 after it. A
     * scripted walk, being disabled, or being dead without being lifted stops all logic.
     */
    public final void think(int cx,int cy,boolean paused){
        if(busy||
           !enabled||
           (health<=0&&!lifted)) return;
        this.paused=paused;
        switch(mode){
        case 0:
	    GameScreen.heroHit=false;
	    // Drops up to 8 pixels per tick with no floor, shaking the screen and restarting the
	    // 15-tick wait at each drop; it patrols only after landing and only while the player is
	    // alive.
	    for(int i=0;i<8;i++){
		if(MainController.gameIns.gameScreen.sampleCells(posX, posY)[2]==0){
		    posY++;
		    timer=0;
		    MainController.gameIns.gameScreen.shakeScreen();
		}
                else mode=0;
	    }
	    if(timer<15){
		timer++;
		break;
	    }
	    timer=0;
	    if(MainController.gameIns.uiHelper.player.health>0){
		mode=1;
	    }
	    break;
        case 1:
	    if(timer<60){
		timer++;
                if(posX-cx<-40||posX-cx>280)
		    break;
                if(MainController.gameIns.uiHelper.player.health<=0){
                    timer=0;
                    mode=0;
                    break;
                }
                int playerX=MainController.gameIns.uiHelper.player.sprite.getX();
                // Attacks are chosen only when the player stands at exactly the sprite's y and the
                // fighter faces the player.
                if(MainController.gameIns.uiHelper.player.sprite.getY() == animation.getY()){
                    GameScreen.hitEffect=0;
                    // A 1-in-10 roll while 70 to 120 pixels away picks the wave (mode 4) or the
                    // dash (mode 8) with equal odds.
                    if(Math.abs(random.nextInt())%10==2&&((
                         animation.getX()>playerX-120&&
                          animation.getX()<playerX-70)||(
                          animation.getX()>playerX+70&&
                          animation.getX()<playerX+120))&&
                       ((
                         animation.getX()<playerX&&
                          facing==3
                       )||(
                          animation.getX()>playerX&&
                          facing==2))){
                        if(Math.abs(random.nextInt())%10<5){
                            mode=4;
                        }
                        else mode=8;
                        timer=0;
                        break;
                    }
                    else if((animation.getX()>playerX-30&&
                          animation.getX()<playerX+30)&&
                       ((
                         animation.getX()<playerX&&
                          facing==3
                       )||(
                          animation.getX()>playerX&&
                          facing==2))){
                        mode=Math.abs(random.nextInt()%3)+5;
                        timer=0;
                        break;
                    }
                }
		// mode is 1 here, so this shows the walk action.
		animation.setAnimation(mode);
		switch(facing){
		case 2:
                    // Moves 6 pixels per tick; the left limit is 1856 during story steps 109 to
                    // 122 and 20 otherwise. Walls and a missing floor are sampled at the new
                    // position, and turnAround ends the patrol by setting mode 0.
                    if(MainController.gameIns.uiHelper.currentStep>=109&&
                       MainController.gameIns.uiHelper.currentStep<=122){
                        if(posX<=1856){
                            turnAround(facing);
                            break;
                        }
                        else posX-=6;
                    }
                    else {
		        if(posX<=20){
			    turnAround(facing);
			    break;
		        }
                        else posX-=6;
                    }
		    if(MainController.gameIns.gameScreen.sampleCells(posX, posY)[0]!=0){
			turnAround(facing);
			break;
		    }
		    if(MainController.gameIns.gameScreen.sampleCells(posX, posY)[2]==0){
			turnAround(facing);
			break;
		    }
		    break;
		case 3:
		    if(posX<Stage.levelWidth-20){
			posX+=6;
			if(MainController.gameIns.gameScreen.sampleCells(posX, posY)[1]==1){
			    turnAround(facing);
			    break;
			}
			if(MainController.gameIns.gameScreen.sampleCells(posX, posY)[2]==0){
			    turnAround(facing);
			    break;
			}
		    }
		    else{
			turnAround(facing);
			break;
		    }
		    break;
		}
		break;
	    }
	    // 60 ticks without an attack return to idle.
	    mode=0;
	    timer=0;
            break;
        case 2:
	    if(!paused){
		// falling marks airborne knockback and makes takeHit ignore hits on a dead fighter.
		falling=false;
		if(MainController.gameIns.gameScreen.sampleCells(posX, posY)[2]!=0){
		    // When landing at zero health it enters death (mode 3) and clears lifted, so the
		    // early return in think() stops it afterwards.
		    if(health<=0){
			mode=3;
			timer=0;
			lifted=false;
		    }
		    else mode=0;
		}
		else{
		    // Drifts 2 pixels per tick away from the facing direction, with the same arena limits
		    // as patrol, unless a wall flag is set.
		    for(int i=0;i<8;i++){
			if(MainController.gameIns.gameScreen.sampleCells(posX, posY)[2]==0){
			    posY++;
			    falling=true;
			}
		    }
		    if(MainController.gameIns.gameScreen.sampleCells(posX, posY)[0]==0
		       &&MainController.gameIns.gameScreen.sampleCells(posX, posY)[1]==0){
			if(facing==2){
			    if(posX<Stage.levelWidth-20)
				posX+=2;
			}
			else{
			    if(MainController.gameIns.uiHelper.currentStep<109||
			       MainController.gameIns.uiHelper.currentStep>122){
				if(posX>20)
				    posX-=2;
			    }
			    else{
				if(posX>1856)
				    posX-=2;
			    }
			}
		    }
		}
	    }
	    // Same drain as Fighter: under 20 at once, above 40 in steps of 40, otherwise 20, so 90
	    // drains as 40, 40, 10; the lethal blow awards 800 experience once.
	    if(damage>0){
		if(health>0&&health-damage<=0){
		    damage=0;
		    health=0;
		    MainController.gameIns.uiHelper.player.pendingExp+=800;
		}
		if(damage<20){
		    health-=damage;
		    damage=0;
		}
		else if(damage>40){
		    damage-=40;
		    health-=40;
		}
		else{
		    damage-=20;
		    health-=20;
		}
	    }
            break;
        case 4:
            // The warning appears above the sprite on the first tick.
            if(timer==0) MainController.gameIns.gameScreen.showWarning(animation.getX(), animation.getY()-50);
            // release the wave once per attack
            if(timer>=18&&projectileState==-1){
                projectileState=0;
                landed=false;
                // direction 0 means facing 2, for which the wave gets facing code 0 and 2
                // otherwise; it starts 15 pixels ahead and 50 above the sprite.
                direction=facing - 2;
                if(direction==0){
                    MainController.gameIns.gameScreen.wave.setFacing(0);
                    projectileX=animation.getX()-15;
                } else {
                    MainController.gameIns.gameScreen.wave.setFacing(2);
                    projectileX=animation.getX()+15;
                }
                projectileY=animation.getY()-50;
            }
            timer++;
            // The wave attack lasts 28 ticks; the wave keeps flying in draw() afterwards.
            if(timer>27){
                mode=0;
                GameScreen.heroHit=false;
                timer=0;
                break;
            }
            break;
        case 5:
            // heroHit stays true for the whole strike and is cleared when it ends after 12 ticks.
            GameScreen.heroHit=true;
            // Hits on ticks 2 and 8, each for 10, while the player's sprite state is below 17;
            // hitSide records which side the attacker is on.
            if(timer==8||timer==2){
                MainController.gameIns.uiHelper.playerEffectPlaying=true;
                if(MainController.gameIns.uiHelper.player.sprite.getState()<17){
                    MainController.gameIns.uiHelper.player.damage(10);
                }
            }
            if(animation.getX()<=MainController.gameIns.uiHelper.player.sprite.getX())GameScreen.hitSide=0;
            else GameScreen.hitSide=1;
            timer++;
	    if(timer>11){
                mode=0;
                GameScreen.heroHit=false;
		timer=0;
                break;
	    }
            break;
        case 8:
        case 9:
        case 10:
            // Dash and carry: at the end of tick 8 mode steps from 8 to 9 and the trail resets;
            // from timer 9 to 26 it dashes 8 pixels per tick along its facing. Contact sets timer
            // to 28 and steps mode to 10, while reaching 27 without heroHit returns to idle.
            if(timer==0) MainController.gameIns.gameScreen.showWarning(animation.getX(), animation.getY()-50);
            if(timer<28){
                if(timer>8){
                    moveStep(cx, cy, facing, 8, 0);
                    // A 60 by 30 box around the sprite is tested against a 40 by 40 box 40 pixels
                    // above the player's y.
                    if(Sprite.hitTest(
                        animation.getX()-30, animation.getY()-30,60,30,
                        MainController.gameIns.uiHelper.player.sprite.getX()-20, MainController.gameIns.uiHelper.player.sprite.getY()-40, 40, 40
                        )){
                        timer=28;
                        GameScreen.heroHit=true;
                        mode++;
                    }
                }
                if(timer>=27&&!GameScreen.heroHit){
                    mode=0;
                    timer=0;
                }
            }
            else {
                // Carry phase for timer 29 to 75: it holds still until 41, then moves 2 and rises
                // 2 pixels per tick when cy is positive, dragging the player. Damage 10 lands when
                // (timer-5)%3 is 0, at 29, 32 and so on to 74, 16 hits, skipped while the player's
                // sprite state is 10.
                if(timer>40) {
                    moveStep(cx, cy, facing, 2, 2);
                    checkTarget(2,2);
                }
                GameScreen.heroHit=true;
                if((timer-5)%3==0){
                    MainController.gameIns.uiHelper.playerEffectPlaying=true;
                    if(MainController.gameIns.uiHelper.player.sprite.getState()!=10){
                        MainController.gameIns.uiHelper.player.damage(10);
                    }
                }
                if(animation.getX()<=MainController.gameIns.uiHelper.player.sprite.getX())GameScreen.hitSide=0;
                else GameScreen.hitSide=1;
            }
            timer++;
            if(timer == 8){
                mode++;
                trailCount=0;
                trailStep=0;
            }
	    // The whole dash attack ends once timer passes 75.
	    if(timer>75){
                mode=0;
                GameScreen.heroHit=false;
		timer=0;
                break;
	    }
            break;
        case 6:
            // Like mode 5, but each tick also pushes 2 pixels forward, lifts 4 when cy is positive
            // and carries the player when in front.
            moveStep(cx, cy, facing, 2, 4);
            checkTarget(2,4);
            GameScreen.heroHit=true;
            if(timer==8||timer==2){
                MainController.gameIns.uiHelper.playerEffectPlaying=true;
                if(MainController.gameIns.uiHelper.player.sprite.getState()<17){
                    MainController.gameIns.uiHelper.player.damage(10);
                }
            }
            if(animation.getX()<=MainController.gameIns.uiHelper.player.sprite.getX())GameScreen.hitSide=0;
            else GameScreen.hitSide=1;
            timer++;
	    if(timer>11){
                mode=0;
                GameScreen.heroHit=false;
		timer=0;
                break;
            }
            break;
        case 7:
            // Four hits of 10 at ticks 3, 9, 15 and 21 over 24 ticks, pushing 2 and lifting 5 per
            // tick.
            moveStep(cx, cy, facing, 2, 5);
            checkTarget(2,5);
            GameScreen.heroHit=true;
            if(timer==3||
               timer==9||
               timer==15||
               timer==21){
                MainController.gameIns.uiHelper.playerEffectPlaying=true;
                if(MainController.gameIns.uiHelper.player.sprite.getState()<17){
                    MainController.gameIns.uiHelper.player.damage(10);
                }
            }
            if(animation.getX()<=MainController.gameIns.uiHelper.player.sprite.getX())GameScreen.hitSide=0;
            else GameScreen.hitSide=1;
            timer++;
	    if(timer>23){
                mode=0;
                GameScreen.heroHit=false;
		timer=0;
                break;
            }
            break;
        }    
    }
    /**
     * Set by a striking takeHit and cleared only when death ends in onFinish; while true draw()
     * shows the hit effect.
     */
    private boolean hit;
    private int effectIndex;
    private boolean falling;
    /**
     * True while moveTo() is walking; think() returns at once meanwhile.
     */
    private boolean busy;
    /**
     * Called when the player hits this fighter. The hit flag and effect are stored even if the
     * hit is then ignored because the fighter is dead and falling or dying. Otherwise it is
     * knocked back, turned to face the player, and put into hit-stun (mode 2).
     */
    public final void takeHit(int knockX,int knockY,boolean struck,int effect){
        if(struck){
            hit=struck;
            MainController.gameIns.uiHelper.effectPlaying=true;
        }
        this.effectIndex=effect;
        if(health<=0&&(falling||mode==3)) return;
        // Knockback moves 3 pixels in the player's facing direction and lifts 3 when knockY is
        // positive; turning toward the player resets mode, which mode 2 then overrides.
        moveStep(knockX, knockY, MainController.gameIns.uiHelper.player.facing, 3, 3);
        if(MainController.gameIns.uiHelper.player.facing == 3){
            if(facing!=2) turnAround(facing);
        }
        else {
            if(facing!=3) turnAround(facing);
        }
        mode=2;
    }
    /**
     * moveX and moveY only act as signs that enable horizontal and vertical movement; the walls, the
     * arena limit of 1856 and the stage edges still apply. Any lift sets lifted.
     */
    private void moveStep(int moveX,int moveY,int facing,int x,int y){
        if(moveX>0){
            // facing 3 moves right, any other facing moves left.
            if(facing==3){
                if(MainController.gameIns.gameScreen.sampleCells(posX, posY)[1]==0 &&
                   posX<Stage.levelWidth-20){
                    posX+=x;
                }
            }
            else {
                if(MainController.gameIns.gameScreen.sampleCells(posX, posY)[0]==0){
                    if(MainController.gameIns.uiHelper.currentStep<109||
                       MainController.gameIns.uiHelper.currentStep>122){
                        if(posX>20)
                            posX-=x;
                    }
                    else{
                        if(posX>1856)
                            posX-=x;
                    }
                }
            }
        }
        if(moveY>0){
            lifted=true;
            posY-=y;
        }
    }
    /**
     * Set whenever moveStep lifts the fighter and cleared on dying; a dead fighter keeps thinking
     * while lifted, so it can still fall and land.
     */
    public boolean lifted;
    /**
     * Same facing flip as Fighter.turnAround, but it always returns to idle.
     */
    public final void turnAround(int facing){
	if(facing==2){
	    this.facing=3;
	    for(int i=0;i<animation.getActionCount();i++){
		animation.setAnimation(i);
		animation.setFacing(2);
	    }
	}
	else{
	    this.facing=2;
	    for(int i=0;i<animation.getActionCount();i++){
		animation.setAnimation(i);
		animation.setFacing(0);
	    }
	}
	mode=0;
	timer=0;
    }
    private int direction;
    private int projectileY,projectileX;
    private boolean landed;
    public final void onFinish(){
        
        // Mode 2 is left as it is; the end of death (mode 3) clears the hit effect and, at story
        // step 114, sends the fighter back to patrol.
        switch(mode){
        case 2:
            return;
        case 3:
            hit=false;
            if(MainController.gameIns.uiHelper.currentStep==114){
                mode=1;
                timer=0;
            }
            break;
        }
    }
    public final void draw(Graphics g){
	if(done!=0) return;
	if(health>0&&
           animation.getX()>-40&&
           animation.getX()<280&&
           enabled){
	    g.drawImage(MainController.gameIns.uiHelper.buttonImages[18], 120, 55, Graphics.HCENTER|Graphics.BOTTOM);
	    g.drawImage(MainController.gameIns.uiHelper.buttonImages[19], 120, 85, Graphics.HCENTER|Graphics.BOTTOM);
	    g.setColor(255, 240, 0);
	    // Same scaling as Fighter: 750 of 1500 gives 83 of 166 pixels.
	    g.fillRect(37, 69, health*166/maxHealth, 9);
	    Stage.drawLeftNumber(g, 127, 56, maxHealth);
	    Stage.drawRightNumber(g, 118, 56, health);
	    g.drawImage(Stage.icons[10],119,56,Graphics.TOP | Graphics.LEFT);     
	}
            if(mode == 2) GameScreen.heroHit=false;
            // Outside mode 3 the sprite is drawn every frame; in mode 3 it is drawn every frame
            // while health remains and only on even timer values at zero health.
            if(!(mode==3)
                 ||(
                   (timer%2==0&&
                   health<=0)
                 ||health>0
                 )
                 &&
                 (mode==3)){
                animation.draw(g);
                // afterimage trail while dashing
                if(trailStep != 0 || animation.getState() == 9){
                    // Facing 2 draws images 0 and 1 to the right of the sprite, facing 3 images 2
                    // and 3 to the left, trailStep apart: at 25 the offsets are 25 and 50.
                    if(facing == 2){
                        for(int i=0;i<trailCount;i++){
                            g.drawImage(trailImages[i], animation.getX()+trailStep*(i+1), animation.getY(), Graphics.HCENTER|Graphics.BOTTOM);
                        }
                    }
                    else {
                        for(int i=0;i<trailCount;i++){
                            g.drawImage(trailImages[i+2], animation.getX()-trailStep*(i+1), animation.getY(), Graphics.HCENTER|Graphics.BOTTOM);
                        }
                    }
                    if(trailCount<2) trailCount++;
                    if(animation.getState() == 9){
                        if(trailStep<25)trailStep+=5;
                    }
                    else trailStep-=5;
                }
                // Frames stop advancing only while the screen is frozen at story step 21.
                if(!MainController.gameIns.gameScreen.frozen||MainController.gameIns.uiHelper.currentStep!=21)animation.update();
            }
        if(hit){
            // The side argument is 1 when the fighter is left of the player's screen x, else 0.
            if(animation.getX()<MainController.gameIns.uiHelper.player.screenX)
                MainController.gameIns.uiHelper.drawEffect(g, animation.getX(), animation.getY()-20, 1, effectIndex, true);
            else MainController.gameIns.uiHelper.drawEffect(g, animation.getX(), animation.getY()-20, 0, effectIndex, true);
        }
        
	// The wave moves 10 pixels per frame and hits once for 20, skipped while the player's sprite
	// state is 10; projectileState returns to -1 once it passes -40 or 280.
	if(projectileState<0) return;
	MainController.gameIns.gameScreen.wave.draw(g, projectileX, projectileY);
	MainController.gameIns.gameScreen.wave.update();
	if(!landed&&Sprite.hitTest(
	    projectileX-30, projectileY-30, 60,30,
	    MainController.gameIns.uiHelper.player.sprite.getX()-20, MainController.gameIns.uiHelper.player.sprite.getY()-100, 40, 40
	    )){
	    GameScreen.heroHit=true;
	    landed=true;
	    MainController.gameIns.uiHelper.playerEffectPlaying=true;
	    if(MainController.gameIns.uiHelper.player.sprite.getState()!=10)
		MainController.gameIns.uiHelper.player.damage(20);
	}else GameScreen.heroHit=false;
        
	if(direction==0){
	    if(projectileX>=-40)
		projectileX-=10;
	    else projectileState=-1;
	}
	else{
	    if(projectileX<280)
		projectileX+=10;
	    else projectileState=-1;
	}
    }
    /**
     * Scripted walk of 8 pixels per call toward targetX, snapping onto it; returns true while still
     * moving. endFacing sets which way to face on arrival, and enabled stays false.
     */
    public final boolean moveTo(int targetX,int endFacing){
        // Example: from 100 to target 120 it moves to 108, 116, then 124, which snaps to 120 and
        // clears busy. turnAround(2) makes it face 3 and turnAround(3) face 2. Already at the
        // target, it leaves mode unchanged and returns false.
        busy=this.posX!=targetX;
        enabled = false;
        if(this.posX!=targetX){
            mode=1;
            if(this.posX<targetX){
                if(facing!=3)
                    turnAround(2);
                this.posX+=8;
                if(this.posX>=targetX){
                    mode=0;
                    busy=false;
                    this.posX=targetX;
                    if(endFacing==2)
                        turnAround(3);
                }
            }
            else {
                if(facing!=2)
                    turnAround(3);
                this.posX-=8;
                if(this.posX<=targetX){
                    this.posX=targetX;
                    mode=0;
                    busy=false;
                    if(endFacing==3)
                        turnAround(2);
                }
            }
        }
        animation.setAnimation(mode);
        return busy;
    }
    
    /**
     * When the player is in front (left of the fighter when facing 2, right when facing 3),
     * carryHero drags it by y and the player is turned to face the fighter.
     */
    private void checkTarget(int x,int y){
        if(facing==2){
            if(animation.getX()>MainController.gameIns.uiHelper.player.sprite.getX()){
                MainController.gameIns.gameScreen.carryHero(facing, 2, y);
                MainController.gameIns.uiHelper.player.facing = 3;
            }
        }
        else if(animation.getX()<MainController.gameIns.uiHelper.player.sprite.getX()){
            MainController.gameIns.gameScreen.carryHero(facing, 2, y);
            MainController.gameIns.uiHelper.player.facing = 2;
        }
    }
}
