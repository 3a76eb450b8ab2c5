/**
 * Moves the player's rider each tick through sceneState: 0 resets everything, 1 drives and 2
 * handles a crash. Driving reads the input flags (fireHeld, leftKey, rightKey) and the row-99 lane
 * tables from RaceCanvas. It then applies road walls, the off-road slowdown, ramp jumps and bumps,
 * and writes bombState, bombY, bounce and bounceActive back. Racer reads posX, speed, velocityX,
 * bounceVel and hazardActive from here and writes kickback, so the order in which RaceCanvas calls
 * the two updates decides whose values are one tick old. State 2 either returns to state 1 or sets
 * screenState 5.
 */
public class Rider
{
  private RaceCanvas game;
  public short sceneState;
  public short maxSpeed;
  private short maxDistance;
  private short minDistance;
  public short baseY;
  public short posX;
  public short posY;
  /**
   * Sideways speed: the keys move it by 6 within ±24, and posX moves by half of it each tick.
   */
  public short velocityX;
  public short accel;
  public short speed;
  public short animFrame;
  public short vertOffset;
  /**
   * Set by Racer on contact. While non-zero it replaces velocityX and decays by 2 per tick to 0.
   */
  public short kickback;
  public boolean moving;
  public short hitTicks;
  public short drawY;
  public short bobOffset;
  private int tickCount;
  public short halfWidth;
  public short frameDelay;
  public short wheelAngle;
  public boolean hazardActive;
  public boolean resetFlag;
  private boolean bouncing;
  public short bounceVel;
  public short bounceState;
  private short sideTilt;
  private short stateFlag;
  private short resetTimer;
  private short idleTicks;
  public boolean crashedFlag;

  Rider(RaceCanvas game)
  {
    this.game = game;
    this.sceneState = 0;
  }

  final void update()
  {
    // Gives the even-tick gating in state 2.
    this.tickCount += 1;
    switch (this.sceneState)
    {
    case 0:
      this.velocityX = 0;
      this.accel = 0;
      this.speed = 0;
      this.kickback = 0;
      this.vertOffset = 0;
      this.hitTicks = 0;
      this.posY = 52;
      this.posX = 88;
      this.baseY = 52;
      this.drawY = 52;
      this.bobOffset = 0;
      // Top speed depends on carSet (39 or 47), and the turbo (turboOn) raises it to 69 or 83 on each
      // tick.
      if (this.game.carSet == 0)
        this.maxSpeed = 39;
      else
        this.maxSpeed = 47;
      this.hazardActive = false;
      this.resetTimer = 0;
      this.crashedFlag = false;
      this.animFrame = 2;
      this.idleTicks = 0;
      this.bouncing = false;
      this.bounceVel = 0;
      this.bounceState = 0;
      this.halfWidth = 23;
      this.frameDelay = 15;
      this.wheelAngle = 0;
      this.kickback = 0;
      this.sceneState = 1;
      this.resetFlag = false;
      this.moving = false;
      break;
    case 1:
      // Compared with the final speed so that moving is true only when speed rose this tick.
      short startSpeed = this.speed;
      this.moving = false;
      // sideTilt comes from carX/90 (the bend) and makes the car drift sideways in proportion to speed.
      this.sideTilt = ((short)(this.game.carX / 90));
      // A working copy of bombState, changed by bumps and written back once per tick further down.
      this.stateFlag = RaceCanvas.bombState;
      this.resetFlag = false;
      if (RaceCanvas.turboOn)
      {
        if (this.game.carSet == 0)
          this.maxSpeed = 69;
        else
          this.maxSpeed = 83;
      }
      this.maxDistance = 250;
      this.minDistance = -250;
      // posY below 50 means the rider is in the air, so throttle and steering apply only on the
      // ground. fireHeld 0 adds 2; fireHeld 1 brakes by 8, or by 2 while rampActive, except in
      // ramp frames 8 to 12.
      if ((this.posY >= 50) && (this.game.raceRunning))
      {
        if ((this.game.fireHeld == 0) && (this.speed < this.maxSpeed))
          this.speed = ((short)(this.speed + 2));
        else if ((this.game.fireHeld == 1) && (this.speed > 0) && ((this.game.rampFrames < 8) || (this.game.rampFrames > 12)))
          this.speed = ((short)(this.speed - (this.game.rampActive ? 2 : 8)));
        // Steering needs speed above 10.
        if ((this.game.leftKey == 1) && (this.velocityX > -24) && (this.speed > 10))
          this.velocityX = ((short)(this.velocityX - 6));
        else if ((this.game.rightKey == 1) && (this.velocityX < 24) && (this.speed > 10))
          this.velocityX = ((short)(this.velocityX + 6));
      }
      // Releasing both keys decays velocityX by halving each tick. Example: 24, 12, 6, 3, 1, 0.
      if ((this.game.leftKey == 0) && (this.game.rightKey == 0))
        this.velocityX /= 2;
      if (this.speed < 0)
        this.speed = 0;
      // Row 99 is the rider's row. Outside the 12-pixel margins while in or entering a tunnel
      // (nearFinish or crossing), the walls push the rider back in and input is cleared.
      if (((!this.game.nearFinish) && (!this.game.crossing))
          || ((this.posX >= this.game.laneSpans[99] + 12) && (this.posX <= this.game.laneSpans[99] + this.game.laneWidths[99] - 12)))
      {
        // Back inside the lane: clear the hazard, restore normal top speed and stop sound 2.
        if ((this.posX >= this.game.laneSpans[99]) && (this.posX <= this.game.laneSpans[99] + this.game.laneWidths[99]))
        {
          if (this.hazardActive)
          {
            this.resetTimer = 0;
            this.game.bounce = 0;
            if (this.game.carSet == 0)
              this.maxSpeed = 39;
            else
              this.maxSpeed = 47;
            this.idleTicks = 0;
            this.game.bounceActive = false;
            this.hazardActive = false;
            this.game.stopSound(2);
          }
        }
        else
        {
          int riderTop = 137 + this.posY - 11 + this.game.bounce;
          // The crash test compares the rider's top with the track's top edge plus clipTop (the
          // tunnel entrance row); within 10 pixels while an entrance is ahead (leftVisible) ends in
          // state 2.
          int clearance = riderTop - (RaceCanvas.clipTop + this.game.laneX[0] + 140 - this.game.wobble);
          if ((this.game.leftVisible) && (clearance <= 10))
          {
            this.sceneState = 2;
            this.crashedFlag = true;
            return;
          }
          this.idleTicks = ((short)(this.idleTicks + 1));
          // off the road for too long: put the rider back on the track
          if (this.idleTicks == 40)
          {
            this.posX = 88;
            this.velocityX = 0;
            this.speed = 0;
            this.animFrame = 1;
            this.vertOffset = 0;
            this.accel = 0;
            this.resetFlag = true;
          }
          else if (!this.hazardActive)
          {
            this.game.bounceActive = true;
            this.hazardActive = true;
            if (RaceCanvas.sounds[2].getState() == 1)
              RaceCanvas.playSoundLooped(2, 100);
          }
          // Each off-road tick lowers the cap by 2 until it is 15 or less. Example: 39 reaches 15
          // after 12 ticks.
          if (this.maxSpeed > 15)
            this.maxSpeed = ((short)(this.maxSpeed - 2));
        }
      }
      else if (this.posX < this.game.laneSpans[99] + 12)
      {
        // Wall hit: clamp 12 pixels in, cancel the key and bounce the other way at speed 8.
        this.posX = ((short)(this.game.laneSpans[99] + 12));
        this.game.leftKey = 0;
        this.velocityX = 8;
      }
      else
      {
        this.posX = ((short)(this.game.laneSpans[99] + this.game.laneWidths[99] - 12));
        this.game.rightKey = 0;
        this.velocityX = -8;
      }
      this.accel = ((short)(this.accel + this.velocityX));
      if (this.speed > 10)
        this.accel = ((short)(this.accel - (this.sideTilt >> 1)));
      // Riding on the outer side of the bend, the side sideTilt points to, raises the cap to 49 or
      // 57. Otherwise, without turbo, the cap drops back to 39 or 47.
      if ((((this.sideTilt > 0) && (this.posX > this.game.laneSpans[99] + this.game.laneWidths[99] / 2))
          || ((this.sideTilt < 0) && (this.posX < this.game.laneSpans[99] + this.game.laneWidths[99] / 2))) && (!this.hazardActive))
      {
        if (this.game.carSet == 0)
        {
          if (this.maxSpeed < 49)
            this.maxSpeed = 49;
        }
        else if (this.maxSpeed < 57)
          this.maxSpeed = 57;
      }
      else if (!RaceCanvas.turboOn)
      {
        if (this.game.carSet == 0)
        {
          if (this.maxSpeed > 39)
            this.maxSpeed = 39;
        }
        else if (this.maxSpeed > 47)
          this.maxSpeed = 47;
      }
      if (this.speed > this.maxSpeed)
        this.speed = this.maxSpeed;
      // Ramp frames 8 to 12 are the jump. Launch speed is set once, then each tick adds 1 to
      // bounceVel before adding it to vertOffset. Example: launch -10 adds -9, -8, -7, -6, -5.
      if ((this.game.rampFrames >= 8) && (this.game.rampFrames <= 12))
      {
        if ((this.posX > this.game.laneSpans[99]) && (this.posX < this.game.laneWidths[99] + this.game.laneSpans[99]))
        {
          if (!this.bouncing)
          {
            if (this.game.carSet == 0)
            {
              this.bounceVel = -10;
              if (RaceCanvas.turboOn)
                this.bounceVel = -16;
            }
            else
            {
              this.bounceVel = -12;
              if (RaceCanvas.turboOn)
                this.bounceVel = -20;
            }
            this.bouncing = true;
          }
          // In the first half of the ramp band drawY also rises; the bomb (bombY) rides the offsets
          // only while bombState is 1.
          if (this.game.rampFrames <= 10)
          {
            if (this.bounceVel < 0)
              this.bounceVel = ((short)(this.bounceVel + 1));
            if (this.stateFlag == 1)
              RaceCanvas.bombY += this.bounceVel;
            this.vertOffset = ((short)(this.vertOffset + this.bounceVel));
            this.drawY = ((short)(this.drawY + this.bounceVel));
          }
          else
          {
            if (this.bounceVel < 0)
              this.bounceVel = ((short)(this.bounceVel + 1));
            if (this.stateFlag == 1)
              RaceCanvas.bombY += this.bounceVel;
            this.vertOffset = ((short)(this.vertOffset + this.bounceVel));
          }
        }
      }
      else
      {
        // Landing: bounceState 1 falls by an extra 2 per tick until vertOffset reaches -2 or more.
        // bounceState 2 then gives a -6 hop that slows by 3 per tick. Once bounceVel is no longer
        // negative, vertOffset is set to 0 before bounceVel is added.
        if (this.bouncing)
        {
          this.bouncing = false;
          this.bounceState = 1;
          this.bounceVel = 0;
        }
        if (this.bounceState == 1)
        {
          this.bounceVel = ((short)(this.bounceVel + 2));
          if (this.vertOffset >= -2)
          {
            this.bounceState = 2;
            this.bounceVel = -6;
          }
          if (this.stateFlag == 1)
            RaceCanvas.bombY += this.bounceVel;
          this.vertOffset = ((short)(this.vertOffset + this.bounceVel));
        }
        else if (this.bounceState == 2)
        {
          if (this.bounceVel < 0)
            this.bounceVel = ((short)(this.bounceVel + 3));
          else
            this.vertOffset = 0;
          this.vertOffset = ((short)(this.vertOffset + this.bounceVel));
          if (this.stateFlag == 1)
            RaceCanvas.bombY += this.bounceVel;
        }
        if (this.bobOffset < 0)
          this.bobOffset = ((short)(this.bobOffset + 4));
        else if (this.bobOffset > 0)
          this.bobOffset = ((short)(this.bobOffset - 1));
      }
      // drawY is rebuilt here from baseY, so it ends each tick at baseY + 6 + bobOffset.
      this.drawY = ((short)(this.baseY + 6 + this.bobOffset));
      // Steering with a velocityX magnitude above 3 drops the drawn position by one pixel.
      if (Math.abs(this.velocityX) > 3)
        this.posY = ((short)(this.baseY + this.vertOffset + 1));
      else
        this.posY = ((short)(this.baseY + this.vertOffset));
      if (this.game.hitType % 10 == 5)
      {
        // bombCooldown gates passing the bomb (bombState 1 and 2) to once every 5 ticks on a bump
        // with the rival (hitType 5, 6 or 7).
        if (this.game.bombCooldown == 0)
        {
          // A bump passes the bomb when it is held (1) during bombPhase 1, takes it back from 2,
          // or otherwise clears bombPhase.
          if ((this.stateFlag == 1) && (RaceCanvas.bombPhase == 1))
            this.stateFlag = 2;
          else if (this.stateFlag == 2)
            this.stateFlag = 1;
          else
            RaceCanvas.bombPhase = 0;
          this.game.bombCooldown = 5;
        }
      }
      else if (this.game.hitType % 10 == 6)
      {
        if (this.game.bombCooldown == 0)
        {
          if ((this.stateFlag == 1) && (RaceCanvas.bombPhase == 1))
            this.stateFlag = 2;
          else if (this.stateFlag == 2)
            this.stateFlag = 1;
          else
            RaceCanvas.bombPhase = 0;
          this.game.bombCooldown = 5;
        }
      }
      else if ((this.game.hitType == 7) && (this.speed > 10))
      {
        this.speed = ((short)(this.speed - 10));
        if (this.game.bombCooldown == 0)
        {
          if ((this.stateFlag == 1) && (RaceCanvas.bombPhase == 1))
            this.stateFlag = 2;
          else if (this.stateFlag == 2)
            this.stateFlag = 1;
          else
            RaceCanvas.bombPhase = 0;
          this.game.bombCooldown = 5;
        }
      }
      if (this.kickback != 0)
        this.velocityX = this.kickback;
      RaceCanvas.bombState = this.stateFlag;
      // Bend drift follows. Example: carX 900 gives tilt 10, and speed 39 moves posX 10*39/75 = 5
      // pixels left.
      this.posX = ((short)(this.posX + this.velocityX / 2));
      this.posX = ((short)(this.posX - this.sideTilt * this.speed / 75));
      if (this.kickback > 0)
      {
        this.kickback = ((short)(this.kickback - 2));
        if (this.kickback < 0)
        {
          this.kickback = 0;
          this.velocityX = 0;
        }
      }
      else if (this.kickback < 0)
      {
        this.kickback = ((short)(this.kickback + 2));
        if (this.kickback > 0)
        {
          this.kickback = 0;
          this.velocityX = 0;
        }
      }
      // animFrame runs from 0 to 4 by velocityX: below -10, -10 to -6, -5 to 5, 6 to 10, above 10.
      if (this.velocityX > 5)
      {
        this.animFrame = ((short)(this.velocityX > 10 ? 4 : 3));
        this.halfWidth = 20;
      }
      else if (this.velocityX < -5)
      {
        this.animFrame = ((short)(this.velocityX < -10 ? 0 : 1));
        this.halfWidth = 20;
      }
      else
      {
        this.animFrame = 2;
        this.halfWidth = 20;
      }
      this.moving = (this.speed > startSpeed);
      break;
    case 2:
      this.moving = false;
      this.speed = 0;
      // hitTicks advances only on even ticks, so five steps take about ten ticks.
      if ((this.hitTicks < 5) && (this.tickCount % 2 == 0))
      {
        this.hitTicks = ((short)(this.hitTicks + 1));
        break;
      }
      if (this.hitTicks >= 5)
      {
        // crashedFlag is set only by the tunnel-entrance crash, which ends the race with final
        // statistics.
        if (this.crashedFlag)
        {
          // shotsFired is checked so the percentage never divides by zero.
          if (this.game.shotsFired != 0)
            this.game.hitCount = ((short)(100 * this.game.hitCount / this.game.shotsFired));
          else
            this.game.hitCount = 0;
          // The divisor frame/10-4 is skipped when it is zero; example: frame 60 divides by 2.
          if (this.game.frame / 10 - 4 != 0)
            this.game.distanceTravelled /= this.game.frame / 10 - 4;
          this.game.distanceTravelled *= 4;
          if (this.game.distanceTravelled < 0)
            this.game.distanceTravelled = 0;
          this.game.fireHeld = 0;
          this.game.leftKey = 0;
          this.game.rightKey = 0;
          this.game.screenState = 5;
          RaceCanvas.playSound(11);
          break;
        }
        // A rider not holding the bomb restarts in state 1 with normal top speed. Holding it, the
        // rider goes to screenState 5.
        if (this.stateFlag != 1)
        {
          if (this.game.carSet == 0)
            this.maxSpeed = 39;
          else
            this.maxSpeed = 47;
          this.velocityX = 0;
          this.speed = 0;
          this.animFrame = 0;
          this.vertOffset = 0;
          this.accel = 0;
          this.hitTicks = 0;
          this.sceneState = 1;
          break;
        }
        this.game.screenState = 5;
        RaceCanvas.playSound(11);
      }
      break;
    default:
      break;
    }
  }
}
