/*
 * Runs a stage-ending enemy as a tick-driven state machine in think(), where state picks the
 * behaviour and mode picks the animation action, while draw() renders the health bar, the sprite
 * and one straight-flying projectile. From idle it either patrols slowly or, when active, winds
 * up, charges, winds up again and shoots before returning to idle. turnAround() drops a walk or
 * charge into the shot windup or idle. The projectile is launched in think() but moved and
 * hit-tested in draw(), so both must run each frame; after death, onFinish() counts down and flags
 * the stage cleared.
 */
package app.game;

import java.util.Random;

import J2ME.Sprite;
import app.game2.GameScreen;
import app.game2.MainController;
import app.game2.Stage;
import gfx.Animation;
import javax.microedition.lcdui.Graphics;

public final class Fighter extends J2ME.Sprite {

    /**
     * Behaviour state read by think(): 0 idle, 1 patrol, 2 hit-stun with damage drain, 4 shooting,
     * 5 charge windup, 6 charge, 7 shot windup; 3 has no case, so a dying fighter stays put.
     */
    public int state;
    private Random random=new Random();
    private boolean paused;
    /**
     * When true, the idle cycle leads to charging and shooting, and the health bar stays drawn off
     * screen; when false, the fighter only patrols.
     */
    public boolean active=false;
    public boolean visible=false;
    public Animation effect;
    private int chargeRoll;
    public boolean stunned;

    public Fighter(){
        health=3000;
        maxHealth=3000;
    }
    /**
     * cx is compared with posX, and walking or charging only moves the fighter while posX lies
     * between 40 before and 280 after it.
     */
    public final void think(int cx,boolean paused){
        if(!visible) return;
        this.paused=paused;
        switch(state){
	case 0:
	    if(active){
                mode=2;
	    }
	    else{
		mode=0;
	    }
	    // Drops up to 8 pixels per tick while index 2 of the sampled cell is zero, restarting the
	    // idle wait at each drop, so the 20-tick countdown only runs on solid ground.
	    for(int i=0;i<8;i++){
		if(MainController.gameIns.gameScreen.sampleCells(posX, posY)[2]==0){
		    posY++;
		    timer=0;
		}
	    }
	    if(timer<20){
		timer++;
		break;
	    }
	    timer=0;
	    if(active){
		state=5;
                mode=3;
	    }
	    else{
		state=1;
                mode=1;
	    }
	    break;
	case 1:
	case 6:
	    // Walk (state 1) and charge (state 6) share this loop and differ only in speed, 2 versus
	    // 10 pixels per tick; state 5 does not reset timer, so a charge starts at 4 and lasts 56
	    // ticks.
	    if(timer<60){
		timer++;
		if(posX-cx<-40||posX-cx>280)
		    break;
		switch(facing){
		case 2:
		    if(posX>20){
			if(state==1)
			    posX-=2;
			else
			    posX-=10;
			if(animation.getX()<20){
			    turnAround(facing);
			    break;
			}
			// Index 0 is checked when moving left and index 1 when moving right, each sampled 10
			// pixels ahead; a zero floor index ahead also turns the fighter, so it does not walk
			// off a ledge.
			if(MainController.gameIns.gameScreen.sampleCells(posX-10, posY)[0]==1){
			    turnAround(facing);
			    break;
			}
			if(MainController.gameIns.gameScreen.sampleCells(posX-10, posY)[2]==0){
			    turnAround(facing);
			    break;
			}
			// During a charge with chargeRoll below 5, the fighter turns back once it passes 120
			// pixels beyond the player; with 5 to 9 it keeps going until a wall or ledge stops it.
			if(state==6&&chargeRoll<5)
			    if(animation.getX()<MainController.gameIns.uiHelper.player.sprite.getX()-120){
				turnAround(facing);
				break;
			    }
		    }
		    else{
			turnAround(facing);
			break;
		    }
		    break;
		case 3:
		    if(posX<Stage.levelWidth-20){
			if(state==1)
			    posX+=2;
			else
			    posX+=10;
			if(MainController.gameIns.gameScreen.sampleCells(posX+10, posY)[1]==1){
			    turnAround(facing);
			    break;
			}
			if(MainController.gameIns.gameScreen.sampleCells(posX+10, posY)[2]==0){
			    turnAround(facing);
			    break;
			}
			if(state==6&&chargeRoll<5)
			    if(animation.getX()>MainController.gameIns.uiHelper.player.sprite.getX()+120){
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
	    // All 60 ticks passed without a turn: a patrol goes back to idle, a charge goes on to the
	    // shot windup.
	    if(state==1){
		state=0;
		mode=0;
	    }
	    else{
		state=7;
		mode=5;
	    }
	    timer=0;
	    break;
	case 2:
	    // While paused the fighter neither falls nor drifts, but queued damage below still drains.
	    if(!paused){
		stunned=false;
		if(MainController.gameIns.gameScreen.sampleCells(posX, posY)[2]!=0){
		    if(health<=0){
			state=3;
			mode=8;
			timer=0;
		    }
		    else state=0;
		}
		else{
		    for(int i=0;i<8;i++){
			if(MainController.gameIns.gameScreen.sampleCells(posX, posY)[2]==0){
			    posY++;
			    stunned=true;
			}
		    }
		    // Airborne knockback drifts 2 pixels per tick away from the facing direction unless a
		    // wall flag is set.
		    if(MainController.gameIns.gameScreen.sampleCells(posX, posY)[0]==0&&MainController.gameIns.gameScreen.sampleCells(posX, posY)[1]==0){
			if(facing==2){
			    if(posX<Stage.levelWidth-20)
				posX+=2;
			}
			else{
			    // Between story steps 109 and 122 inclusive the left limit is 1856 instead of 20,
			    // keeping the fighter inside that arena.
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
	    // Damage drains over ticks: under 20 at once, above 40 in steps of 40, otherwise 20, so
	    // 100 drains as 40, 40, 20. The blow that empties health zeroes both and awards 800
	    // experience only once.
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
	    timer++;
	    // launch the projectile once per attack
	    if(timer==1&&projectileState==-1){
		projectileState=0;
		frameCount=0;
		landed=false;
		// direction is 0 for facing 2 and 1 for facing 3; the shot starts 45 pixels ahead and 50
		// above the sprite, the blast 15 pixels further on.
		direction=facing-2;
		if(direction==0){
		    effect.setFacing(2);
		    
		    projectileX=animation.getX()-45;
		    blastX=projectileX-15;
		    offset=10;
		} else {
		    effect.setFacing(0);
		    projectileX=animation.getX()+45;
		    blastX=projectileX+15;
		    offset=-10;
		}
		projectileY=animation.getY()-50;
	    }
	    // The shooting state ends after 31 ticks, but the projectile keeps flying in draw().
	    if(timer>30){
		timer=0;
		state=0;
		offset=0;
		mode=2;
		break;
	    }
	    break;
	case 5:
	    timer++;
	    if(timer>=4){
		state=6;
                // chargeRoll is 0 to 9, so a charge turns at the player roughly half the time.
                chargeRoll=Math.abs(random.nextInt())%10;
                mode=4;
	    }
	    break;
	case 7:
	    timer++;
	    if(timer>=4){
		// Resetting timer makes state 4 see timer 1 on its first tick, which is when it launches.
		timer=0;
		state=4; 
                mode=6;
	    }
	    break;
        }
    }
    private int direction;
    private int projectileY,projectileX;
    private boolean landed;
    private int projectileState=-1;
    private int frameCount,blastX;
    /**
     * Flips facing between 2 and 3, sets every animation action to the matching sprite facing (2
     * or 0), then restarts at the shot windup if active or idle otherwise, so a charge that hits a
     * wall goes straight to a shot.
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
	if(active){
	    state=7;
            mode=5;
	}
	else{
	    state=0;
            mode=0;
	}
	timer=0;
    }
    /**
     * In mode 8 a call switches to mode 9; in mode 9 the 21st call sets done and flags the stage
     * cleared with a countdown of 200.
     */
    public final void onFinish(){
        switch(mode){
        case 8:
            mode=9;
	    timer=0;
	    break;
        case 9:
            timer++;
	    if(timer>20){
		done=1;
		MainController.gameIns.gameScreen.stageCleared=true;
		MainController.gameIns.gameScreen.clearCountdown=200;
	    }
	    break;
        }
    }
    public final void draw(Graphics g){
	if(done!=0) return;
	if(health>0&&
            ((animation.getX()>-40&&animation.getX()<280&&visible)||active)
	    ){
	    g.drawImage(MainController.gameIns.uiHelper.buttonImages[18], 120, 55, Graphics.HCENTER|Graphics.BOTTOM);
	    g.drawImage(MainController.gameIns.uiHelper.buttonImages[19], 120, 85, Graphics.HCENTER|Graphics.BOTTOM);
	    g.setColor(255, 240, 0);
	    // Bar width scales health to 166 pixels, e.g. 1500 of 3000 gives 83.
	    g.fillRect(37, 69, health*166/maxHealth, 9);
	    Stage.drawLeftNumber(g, 127, 56, maxHealth);
	    Stage.drawRightNumber(g, 118, 56, health);
	    g.drawImage(Stage.icons[10],119,56,Graphics.TOP | Graphics.LEFT);     
	}
        // blink while dying
        if(mode!=9||timer%2==0&&health<=0&&mode==9){
            animation.draw(g);
            // Animation frames stop advancing only while the screen is frozen at story step 21.
            if(!MainController.gameIns.gameScreen.frozen
		||MainController.gameIns.uiHelper.currentStep!=21){
		animation.update();
	    }
        }
        
	// projectileState -1 means no shot in flight.
	if(projectileState<0) return;
	effect.draw(g, projectileX, projectileY);
	effect.update();
	frameCount++;
	// frameCount is incremented first, so the muzzle blast shows for frames 1 to 6.
	if(frameCount<7){
	    MainController.gameIns.uiHelper.effects[2].draw(g, blastX, projectileY);
	    MainController.gameIns.uiHelper.effects[2].update();
	}
	// landed limits each shot to one hit of 20, skipped while the player's sprite state is 10;
	// heroHit is cleared on every other frame of the flight.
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
        
	// The shot moves 10 pixels per frame until it leaves the -40 to 280 range, then
	// projectileState -1 allows the next launch.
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
}
