/**
 * One car on the road, moved once per tick by updatePhysics as a small state machine. State 0 sets
 * the size and spawn position for its raceType and goes straight to state 1. State 1 lowers timer
 * by a share of the rider's speed, turns the timer into a screen row, and turns lanePercent into
 * screenX through the RaceCanvas lane tables. State 2 idles. State 3 slides raceTypes 1 and 4
 * diagonally until a bounds test stops them. raceType 5 also steers toward the rider, trades
 * kickback with the Rider on contact and can be knocked off the track. All racers work through the
 * static RaceCanvas reference and its static counters.
 */
public class Racer
{
  /**
   * Static but set by every constructor, so all racers share whichever RaceCanvas was passed last.
   */
  private static RaceCanvas game;
  /**
   * Timer thresholds: speedIndex counts how many of them timer has reached. Example: timer 250
   * passes 60, 120 and 200 but not 350, giving 3.
   */
  static int[] speedSteps = { 60, 120, 200, 350, 450 };
  /**
   * One entry more than speedSteps, because the index found from speedSteps can be 5. Each entry
   * is the percent of rider speed taken off timer per tick. Example: timer 550 gives index 5, so
   * 40%, and speed 40 gives delta 16.
   */
  static int[] dragFactors = { 120, 100, 80, 60, 50, 40 };
  static int[] turnRates = { 23, 21, 16, 13, 9, 5 };
  public short state;
  public int speedIndex;
  public short raceType;
  public int spawnValue;
  public int spriteIndex;
  public int screenX;
  public int screenY;
  public int offset;
  public int jumpHeight;
  public int steerSpeed;
  public int wobble;
  /**
   * Position across the lane, where 0 maps to the lane's left span and 100 to its right edge in
   * the screenX formula.
   */
  public int lanePercent;
  public int prevX;
  /**
   * Distance ahead of the rider. It starts at 550, is capped there and falls by delta each tick.
   * Below -50, any type other than 5 goes to state 2.
   */
  public int timer;
  private int delta;
  public int crashed;
  private short ticksLeft;
  private short tickCounter;
  private short resetState;
  public int halfWidth;
  public int hitDepth;
  public int bumpCount;
  public boolean waiting;
  public boolean finished;
  public short brakeTimer;
  private short crashTicks;
  public boolean engineOn = false;
  public boolean hasChanged = false;
  public int cooldown = 0;
  private boolean paused;
  private short totalScore;
  private short hitCount;
  public short startPos;
  public short scoreValue;
  boolean exploded;

  Racer(RaceCanvas game)
  {
    this.game = game;
    // A new racer idles in state 2 until its state is set to 0.
    this.state = 2;
  }

  /**
   * Inverse of the screenX mapping in updatePhysics. It takes the row as screenY minus the road's
   * top row, clamps that row to the lane tables, then expresses targetX as a percent of that row's
   * lane width.
   */
  final void computeLanePercent(int targetX)
  {
    int i = this.screenY - (this.game.laneX[0] + 140 - this.game.wobble);
    if (i < 0)
      i = 0;
    if (i >= this.game.laneX.length)
      i = this.game.laneX.length - 1;
    // Example: laneSpans 40, laneWidths 100, player.posX 88 and targetX 90 give (90-40-0)*100/100 =
    // 50.
    this.lanePercent = (targetX - this.game.laneSpans[i] - (88 - this.game.player.posX)) * 100 / this.game.laneWidths[i];
  }

  /**
   * Call once per tick. In state 0 it only initialises, so the racer first moves on the following
   * call.
   */
  final void updatePhysics()
  {
    // The x position from before this tick, kept for the caller to compare with.
    this.prevX = this.screenX;
    this.hasChanged = false;
    switch (this.state)
    {
    case 0:
      switch (this.raceType)
      {
      case 0:
        this.speedIndex = 4;
        this.jumpHeight = 0;
        this.halfWidth = 200;
        this.hitDepth = 20;
        this.timer = 550;
        break;
      case 1:
        this.speedIndex = 4;
        this.jumpHeight = 0;
        this.halfWidth = 14;
        this.hitDepth = 6;
        this.timer = 550;
        break;
      case 3:
        this.speedIndex = 4;
        this.jumpHeight = 0;
        this.halfWidth = 14;
        this.hitDepth = 6;
        this.timer = 550;
        break;
      case 4:
        this.speedIndex = 4;
        this.jumpHeight = 0;
        this.halfWidth = 14;
        this.hitDepth = 6;
        this.timer = 550;
        break;
      case 5:
        this.speedIndex = 4;
        this.bumpCount = 0;
        this.steerSpeed = 0;
        this.halfWidth = 23;
        this.hitDepth = 14;
        this.brakeTimer = 0;
        this.jumpHeight = 25;
        this.crashed = 0;
        this.delta = 25;
        this.finished = false;
        this.startPos = 58;
        this.scoreValue = 0;
        this.paused = false;
        this.totalScore = 0;
        this.engineOn = true;
        this.hitCount = 0;
        this.wobble = 0;
        this.exploded = false;
        break;
      case 6:
        this.halfWidth = 22;
        this.hitDepth = 1;
        break;
      default:
        break;
      }
      // Every type ends with timer reset to 550, overriding the per-case timer, and lanePercent
      // taken from spawnValue.
      this.cooldown = 0;
      this.timer = 550;
      this.offset = 0;
      this.lanePercent = this.spawnValue;
      // Only raceType 3 remaps spawnValue; with spawnValue 10 it sets 100, the right edge.
      if (this.raceType == 3)
        switch (this.spawnValue)
        {
        case -10:
          this.lanePercent += 20;
          break;
        case 0:
          this.lanePercent = 60;
          break;
        case 10:
          this.lanePercent = (10 * this.spawnValue);
          break;
        }
      this.resetState = 0;
      this.ticksLeft = 14;
      this.tickCounter = 1;
      this.waiting = false;
      this.crashTicks = 0;
      this.state = 1;
      break;
    case 1:
      int i;
      // i ends in the range 0 to 5, which matches dragFactors' six entries. Example: timer 100
      // stops at 120, so i is 1 and factor 100 makes delta equal to speed.
      for (i = 0; (i < speedSteps.length) && (this.timer >= speedSteps[i]); i++);
      this.delta = (this.game.player.speed * dragFactors[i] / 100);
      // For raceType 5 the drag table is replaced by the rider's speed minus a fixed 32. A faster
      // rider lowers timer and a slower one raises it.
      if (this.raceType == 5)
      {
        int j = Math.abs(this.game.player.speed - 32);
        this.delta = (this.game.player.speed - 32);
        this.tickCounter = ((short)(this.tickCounter + 1));
        // Timer 0 puts this racer on the rider's row, where steering and contact are handled.
        if (this.timer == 0)
        {
          if ((this.lanePercent > 0) && (this.lanePercent < 100))
          {
            // A collision happens only after a side bump (hitType 5 or 6) while bounceVel is zero
            // or more; a rider still rising from a bump passes over.
            if (((this.game.hitType != 5) && (this.game.hitType != 6)) || (this.game.player.bounceVel < 0))
            {
              if (this.cooldown != 0)
              {
                // let the sideways push fade out before counting down
                if (this.steerSpeed != 0)
                {
                  if (this.steerSpeed > 0)
                  {
                    this.steerSpeed -= 5;
                    if (this.steerSpeed < 0)
                      this.steerSpeed = 0;
                  }
                  else if (this.steerSpeed < 0)
                  {
                    this.steerSpeed += 5;
                    if (this.steerSpeed > 0)
                      this.steerSpeed = 0;
                  }
                }
                if (this.steerSpeed == 0)
                  this.cooldown -= 1;
              }
              else if ((!this.game.player.hazardActive) && (!this.game.nearFinish))
              {
                // With no cooldown, steerSpeed builds by 5 per tick toward column 88 and is
                // limited to ±15 below.
                if (88 < this.screenX)
                  this.steerSpeed -= 5;
                else
                  this.steerSpeed += 5;
              }
            }
            else
            {
              // Contact pushes both apart. Rider kickback is 45% of steerSpeed, at least 10. The
              // racer's push is 45% of the rider's velocityX, at least 7. Example: velocityX 24
              // gives 10. For hitType 5 the racer's push is negated; otherwise the rider's
              // kickback is negated.
              this.crashed = 1;
              this.game.player.kickback = ((short)Math.abs(this.steerSpeed * 45 / 100));
              if (this.game.player.kickback < 10)
                this.game.player.kickback = 10;
              if (!this.game.nearFinish)
              {
                this.steerSpeed = Math.abs(this.game.player.velocityX * 45 / 100);
                if (this.steerSpeed < 7)
                  this.steerSpeed = 7;
                if (this.game.hitType == 5)
                  this.steerSpeed *= -1;
                else
                  this.game.player.kickback *= -1;
                // Twenty countdown ticks, which start only once steerSpeed has decayed to zero.
                this.cooldown = 20;
              }
              else
              {
                this.steerSpeed = 0;
                if (this.game.hitType == 6)
                  this.game.player.kickback *= -1;
                this.cooldown = 0;
              }
            }
            // Clamping to ±15 keeps lanePercent from moving more than 15 points in a tick.
            if (this.steerSpeed < -15)
              this.steerSpeed = -15;
            if (this.steerSpeed > 15)
              this.steerSpeed = 15;
            if ((!this.game.nearFinish) && (!this.game.crossing))
              this.lanePercent += this.steerSpeed;
          }
          else if (this.game.nearFinish)
          {
            if (this.lanePercent <= 0)
              this.lanePercent = 0;
            else
              this.lanePercent = 100;
          }
          else if ((!this.waiting) && (!this.exploded))
          {
            // Leaving the track blows the racer up once (explosion sound, a kill counted); waiting
            // stops this from firing again on later ticks.
            this.waiting = true;
            RaceCanvas.playSound(6);
            this.waiting = true;
            this.bumpCount = 0;
            RaceCanvas.kills += 1;
            if (RaceCanvas.bombState == 2)
              RaceCanvas.resetBomb();
            return;
          }
        }
        // Without turbo and with the rider on the ground, a negative timer is pushed back up by
        // twice the speed gap. It snaps to 0 when the next step would overshoot. Example: speed 40
        // gives j 8; timer -10 with delta -16 snaps to 0. With turbo or a jump the racer falls
        // back instead.
        if ((!RaceCanvas.turboOn) && (this.game.player.bounceVel == 0))
        {
          if (this.timer < 0)
            this.delta = (-(j << 1));
          if ((this.game.player.speed != 0) && (Math.abs(this.timer) < Math.abs(this.delta)))
          {
            this.delta = 0;
            this.timer = 0;
          }
        }
        else
          this.delta = (j << 1);
      }
      // A negative delta raises timer, so the cap keeps it at 550 or below.
      this.timer -= this.delta;
      if (this.timer > 550)
        this.timer = 550;
      int span;
      // Number of rows from the road top to 19 pixels above the bottom at 208. raceType 5 uses 20
      // on every third frame, a one-pixel jitter.
      if (this.raceType == 5)
      {
        if (RaceCanvas.frameIndex % 3 == 0)
          span = 208 - (this.game.laneX[0] + 140 - this.game.wobble) - 20;
        else
          span = 208 - (this.game.laneX[0] + 140 - this.game.wobble) - 19;
      }
      else
        span = 208 - (this.game.laneX[0] + 140 - this.game.wobble) - 19;
      // map the remaining distance onto a screen row
      int row = (500 - this.timer) * span / 500;
      // Example: timer 500 gives row 0, the road top. Timer 0 gives row span, the lowest row.
      this.screenY = (row + (this.game.laneX[0] + 140 - this.game.wobble));
      if (this.raceType == 5)
      {
        // The bottom is at 208, and under turbo any x outside 0 to 176 also counts.
        if ((this.screenY >= 208) || (((this.screenX <= 0) || (this.screenX >= 176)) && (RaceCanvas.turboOn)))
          this.exploded = true;
      }
      else if (this.timer < -50)
      {
        this.state = 2;
        this.engineOn = false;
        return;
      }
      if (this.screenY > 208)
        this.screenY = 208;
      // Only the table index is clamped; screenY keeps its value.
      if (row < 0)
        row = 0;
      if (row >= this.game.laneX.length)
        row = this.game.laneX.length - 1;
      // Unless the road bends hard (carX above 600), row 0 is swapped for row 2.
      if ((row == 0) && (this.game.carX <= 600))
        row = 2;
      // Example: laneSpans 40, laneWidths 100, lanePercent 50 and rider posX 88 give 40 + 50 + 0 =
      // 90. A rider left of 88 shifts every racer right.
      this.screenX = (this.game.laneSpans[row] + this.game.laneWidths[row] * this.lanePercent / 100 + (88 - this.game.player.posX));
      // After an exit the racer slides down bumpCount times speed/5 pixels. bumpCount grows on
      // even ticks up to 5, then the racer goes to state 2 and is marked exploded.
      if (this.waiting)
      {
        this.screenY += this.bumpCount * (this.game.player.speed / 5);
        if ((this.bumpCount < 5) && (this.tickCounter % 2 == 0))
          this.bumpCount += 1;
        else if (this.bumpCount >= 5)
        {
          if (this.crashTicks == 0)
          {
            this.crashTicks = 1;
            this.engineOn = false;
            this.waiting = false;
            this.state = 2;
          }
          this.exploded = true;
        }
      }
      // Same count as i above, but redone from the updated timer.
      this.speedIndex = 0;
      while ((this.speedIndex < speedSteps.length) && (this.timer >= speedSteps[this.speedIndex]))
        this.speedIndex += 1;
      this.engineOn = (this.timer < 550);
      break;
    case 2:
      this.engineOn = false;
      break;
    // raceType 1 moves right and up and raceType 4 left and up, 6 and 8 pixels per tick, until
    // their bounds tests put them in state 2.
    case 3:
      if (this.raceType == 1)
      {
        this.screenX += 6;
        this.screenY -= 8;
        if ((this.screenX < 5) || (this.screenY < 5))
          this.state = 2;
        break;
      }
      if (this.raceType == 4)
      {
        this.screenX -= 6;
        this.screenY -= 8;
        if ((this.screenX > 90) || (this.screenY < 5))
          this.state = 2;
      }
      break;
    default:
      break;
    }
  }
}
