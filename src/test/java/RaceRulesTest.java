/*
 * Drives the race rules through the running game. Each test starts the MIDlet through Phone, walks
 * to a race, then writes the game's fields by reflection and polls the live loop until the
 * expected state shows up. Phone.spawn forces a track-1 record by its offset instead of driving to
 * it. Phone.pause and resume freeze the loop so several fields change in the same frame. Some
 * tests call game methods such as rival.updatePhysics by hand while paused, so that each call is
 * exactly one step.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The rules the race rests on: the player's car, the rival, pickups, tunnels, Bomb Run, results, career. */
public class RaceRulesTest {
    /** Record offsets in track 1 (RaceCanvas.stageData). */
    static final int TURBO = 8, CHECKPOINT = 16, RAMP = 28, AMMO = 32, TUNNEL = 40, TIME = 48, LEFT_RIVAL = 52, LOW_ROAD = 44;

    /**
     * Runs after every test, failed ones included, so that each test's MIDlet is destroyed before
     * the next test starts another on the one shared display.
     */
    @After
    public void stop() throws Exception {
        Phone.shutdown();
    }

    @Test
    public void offTheRoadTheTopSpeedFallsAndAfter40TicksTheCarIsPutBack() {
        Phone phone = Phone.start().title().arcade();
        // 39 is the speed the car reaches with no key held. Waiting for it first makes the later
        // drop to 37 or less come from leaving the road.
        phone.await("full speed", () -> phone.num("player.speed") == 39);
        // 400 puts the car well off the road to the right. Being put back is then seen as posX
        // dropping under 100.
        phone.set("player.posX", 400);
        phone.await("off the road", () -> phone.is("player.hazardActive"));
        // frame counts game ticks, so the difference taken once the car is back measures the
        // 40-tick delay. The check accepts 37 to 43 because each 5 ms poll can land early or late
        // against 40-80 ms frames.
        int off = phone.num("frame");
        assertTrue(phone.is("bounceActive"));
        // Sound 2 reads 0 while it plays off the road and 1 once it has stopped back on it.
        assertEquals(0, phone.sound(2));
        phone.await("a lower top speed", () -> phone.num("player.speed") <= 37);
        phone.await("the car put back", () -> phone.num("player.posX") < 100);
        int ticks = phone.num("frame") - off;
        assertTrue("put back after " + ticks + " ticks", ticks >= 37 && ticks <= 43);
        phone.await("back on the road", () -> !phone.is("player.hazardActive"));
        assertFalse(phone.is("bounceActive"));
        assertEquals(1, phone.sound(2));
    }

    @Test
    public void aRampLiftsACarOnTheRoadWhichLandsAndLeavesACarOffTheRoadDown() throws Exception {
        Phone phone = Phone.start().title().arcade();
        phone.await("full speed", () -> phone.num("player.speed") == 39);
        // Setting rampActive starts a jump directly, with no ramp record spawned.
        phone.set("rampActive", 1);
        phone.await("in the air", () -> phone.num("player.vertOffset") <= -20);
        assertTrue(phone.num("player.posY") < 50);
        phone.await("landed", () -> !phone.is("rampActive") && phone.num("player.vertOffset") == 0);
        assertEquals(52, phone.num("player.posY"));

        phone.set("player.posX", 400);
        phone.await("off the road", () -> phone.is("player.hazardActive"));
        phone.set("rampActive", 1);
        // lowest starts at 0. The final assertion therefore shows that vertOffset never went
        // negative, so a car off the road is not lifted.
        int lowest = 0;
        // Busy-polls with no sleep, so every frame's vertOffset is sampled until the ramp flag and
        // its frame counter have both cleared.
        while (phone.is("rampActive") || phone.num("rampFrames") != 0) {
            lowest = Math.min(lowest, phone.num("player.vertOffset"));
        }
        assertEquals(0, lowest);

        // Paused so that idleTicks, rampActive and rampFrames all take effect in one frame.
        // idleTicks 39 leaves the car one tick short of the 40 ticks after which it is put back,
        // while it is on the ramp.
        phone.pause();
        phone.set("player.idleTicks", 39);
        phone.set("rampActive", 1);
        phone.set("rampFrames", 10);
        phone.resume();
        phone.await("put back on the road on the ramp", () -> phone.num("player.posX") < 100);
        phone.await("landed and driving on", () -> phone.num("player.posY") >= 50 && phone.num("player.speed") > 10);
    }

    @Test
    public void theTurboPickupEarnsTheTurboWhoseTopSpeedDependsOnTheCar() {
        Phone phone = Phone.start().title().arcade();
        // Before the pickup, holding UP must not switch the turbo on.
        phone.press(Phone.UP);
        assertFalse(phone.is("turboOn"));
        phone.release(Phone.UP);
        phone.spawn(TURBO);
        phone.await("the turbo picked up", () -> phone.is("showTurbo"));
        phone.press(Phone.UP);
        assertTrue(phone.is("turboOn"));
        // 69 is the first car's turbo speed. After carSet 1, the same press gives 83.
        assertEquals(69, phone.num("player.speed"));
        phone.await("the car lowered for the turbo", () -> phone.num("player.baseY") == 50);
        assertEquals(69, phone.num("player.speed"));
        phone.release(Phone.UP);
        phone.await("back to the top speed", () -> phone.num("player.speed") <= 49);
        phone.set("carSet", 1);
        phone.press(Phone.UP);
        assertEquals(83, phone.num("player.speed"));
        phone.release(Phone.UP);
    }

    @Test
    public void pickupsAndCheckpointsAddAmmoAndTime() {
        Phone phone = Phone.start().title().arcade();
        phone.spawn(AMMO);
        // The ammo pickup's rounds stop at the cap of 5.
        phone.await("ammo x3, at most 5", () -> phone.num("ammo") == 5);
        phone.spawn(TIME);
        awaitTimeBonus(phone, "the time pickup's 80 frames");
        phone.spawn(CHECKPOINT);
        awaitTimeBonus(phone, "the checkpoint's 80 frames");
    }

    static void awaitTimeBonus(Phone phone, String what) {
        // last is a one-element array so the lambda can update the previous reading while
        // capturing only an effectively final local.
        int[] last = {phone.num("timeLeft")};
        phone.await(what, () -> {
            int now = phone.num("timeLeft");
            // timeLeft normally falls between polls, so a rise of 70 or more can only be the
            // 80-frame bonus minus the frames that ran in between; for example, 500 then 578
            // passes.
            boolean bonus = now >= last[0] + 70;
            last[0] = now;
            return bonus;
        });
    }

    @Test
    public void aSideBumpPushesBothCarsApart() {
        Phone phone = Phone.start().title().arcade();
        // closest keeps the highest lanePercent seen as the rival steers in. lanePercent later
        // falling below it, together with posX above 95, shows both cars pushed apart.
        phone.spawn(LEFT_RIVAL);
        int[] closest = {0};
        phone.await("the rival steering into the car", () -> {
            closest[0] = Math.max(closest[0], phone.num("rival.lanePercent"));
            return phone.num("rival.crashed") == 1;
        });
        phone.await("both pushed apart", () -> phone.num("player.posX") > 95 && phone.num("rival.lanePercent") < closest[0]);
    }

    @Test
    public void aRivalOffTheRoadExplodesOnceAndCountsButATunnelHoldsItInItsLane() throws Exception {
        Phone phone = Phone.start().title().arcade();
        phone.await("the rival", () -> phone.num("rival.state") == 1);
        phone.pause();
        // With the loop paused, the following fields and hand-made updatePhysics calls are the
        // only things moving the rival.
        phone.set("player.speed", 32);
        phone.set("rival.timer", 0);
        // 101 is just past the edge. With nearFinish set, as it is inside a tunnel, the rival is
        // clamped back to 100 and does not wreck.
        phone.set("rival.lanePercent", 101);
        phone.set("nearFinish", 1);
        phone.call("rival.updatePhysics");
        assertEquals(100, phone.num("rival.lanePercent"));
        assertFalse(phone.is("rival.waiting"));
        phone.set("nearFinish", 0);
        // The same position without the tunnel wrecks the rival. It starts waiting, one kill is
        // counted and explosion sound 6 plays.
        phone.set("rival.lanePercent", 101);
        phone.call("rival.updatePhysics");
        assertTrue(phone.is("rival.waiting"));
        assertEquals(1, phone.num("kills"));
        assertEquals(0, phone.sound(6));
        // A further step on the wreck must leave kills at 1, so each wreck counts once.
        phone.call("rival.updatePhysics");
        assertEquals(1, phone.num("kills"));
        sinkToIdle(phone);

        // State 0 followed by one step brings the rival back into play before it is run off the
        // road again for the second kill.
        phone.set("rival.state", 0);
        phone.call("rival.updatePhysics");
        phone.set("rival.timer", 0);
        phone.set("rival.lanePercent", 101);
        phone.call("rival.updatePhysics");
        assertEquals(2, phone.num("kills"));
        sinkToIdle(phone);
    }

    static void sinkToIdle(Phone phone) {
        // Steps at most 20 times toward state 2. The cap turns a wreck that never clears into a
        // failure instead of a hang.
        for (int i = 0; i < 20 && phone.num("rival.state") != 2; i++) {
            phone.call("rival.updatePhysics");
        }
        assertEquals("the wreck back to idle", 2, phone.num("rival.state"));
    }

    @Test
    public void aNewRoadShapeIsReachedInFullWithEitherCar() {
        Phone phone = Phone.start().title().arcade();
        // carSet 1 selects the other car, and the new road shape must still be fully reached with
        // it.
        phone.set("carSet", 1);
        phone.await("full speed", () -> phone.num("player.speed") >= 39);
        phone.spawn(LOW_ROAD);
        phone.await("the new road shape", () -> phone.num("laneCurrent") == 0);
        // laneCurrent 0 with laneX equal to laneOffsets[0] means every lane sits at the new
        // shape's offsets.
        assertArrayEquals(((int[][]) phone.get("laneOffsets"))[0], (int[]) phone.get("laneX"));
    }

    @Test
    public void tunnelWallsHoldTheCarAndAnEntranceCrashesACarOffTheRoad() throws Exception {
        Phone phone = Phone.start().title().arcade();
        phone.await("full speed", () -> phone.num("player.speed") == 39);
        phone.spawn(TUNNEL);
        // clipTop at 70 or more marks the car as drawn inside the tunnel.
        phone.await("inside the tunnel", () -> phone.is("nearFinish") && phone.num("clipTop") >= 70);
        // LEFT is held for 800 ms inside the tunnel. The walls keep the car on the road until the
        // tunnel ends, and only then does it leave.
        phone.press(Phone.LEFT);
        Thread.sleep(800);
        assertTrue(phone.is("nearFinish"));
        assertFalse(phone.is("player.hazardActive"));
        phone.await("off the road out of the tunnel", () -> phone.is("player.hazardActive"));
        phone.release(Phone.LEFT);
        phone.await("put back on the road", () -> !phone.is("player.hazardActive") && phone.num("player.speed") > 30);
        assertEquals(1, phone.num("player.sceneState"));

        // posX -200 has the car off the road when the next tunnel entrance arrives, which crashes
        // it (sceneState 2) and leads to lose screen 5.
        phone.set("player.posX", -200);
        phone.spawn(TUNNEL);
        phone.await("the crash", () -> phone.num("player.sceneState") == 2 && phone.is("player.crashedFlag"));
        phone.awaitScreen(5);
        phone.await("the crash text", () -> "Once again".equals(phone.text("menuLines", 0)));
    }

    @Test
    public void theBombLandsPassesOnABumpAndItsFuseEndsTheRivalOrTheRace() throws Exception {
        // The saved record sends the career hub straight to a stage that plays in gameMode 2, the
        // Bomb Run.
        Phone phone = Phone.start(1, 0, 2, 3, 1, 0, 0, 0, 0).title().hub(0).stage();
        assertEquals(2, phone.num("gameMode"));
        // bombDelay 1 makes the bomb drop onto the car on the next tick instead of later.
        phone.set("bombDelay", 1);
        phone.await("the bomb on the car", () -> phone.num("bombState") == 1 && phone.num("bombPhase") == 1);
        phone.await("the bomb passed on a bump", () -> phone.num("bombState") == 2);

        // While paused, the fuse is run out (bombFrames and bombTimer 0) with the bomb on the
        // rival (state 2), so on resume the rival is destroyed and the bomb is cleared.
        phone.pause();
        phone.set("bombCooldown", 5);
        phone.set("bombFrames", 0);
        phone.set("bombTimer", 0);
        int kills = phone.num("kills");
        phone.resume();
        phone.await("the rival blown up", () -> phone.num("kills") == kills + 1 && phone.num("bombState") == 0);

        // The same run-out fuse, this time with the bomb back on the player and player.stateFlag
        // set, ends the race on the lose screen instead.
        phone.pause();
        phone.set("bombState", 1);
        phone.set("bombPhase", 1);
        phone.set("player.stateFlag", 1);
        phone.set("bombCooldown", 5);
        phone.set("bombFrames", 0);
        phone.set("bombTimer", 0);
        phone.resume();
        phone.awaitScreen(5);
        phone.await("the Bomb Run's lose text", () -> "Here lies".equals(phone.text("menuLines", 0)));
    }

    @Test
    public void resultsComputeAccuracyAndAverageSpeedAndGuardTheirDivisions() throws Exception {
        Phone phone = Phone.start().title().arcade();
        phone.pause();
        // Worked numbers: 1 hit in 4 shots gives 25%, and distance 600 at frame 100 is shown as an
        // average speed of 400. timeLeft 0 ends the race and leads to the stats.
        phone.set("shotsFired", 4);
        phone.set("hitCount", 1);
        phone.set("frame", 100);
        phone.set("distanceTravelled", 600);
        phone.set("player.speed", 0);
        phone.set("timeLeft", 0);
        phone.resume();
        phone.awaitScreen(5);
        phone.go(11, Phone.SELECT);
        phone.await("the stats", () -> " Accuracy: 25%".equals(phone.text("menuLines", 3)));
        assertEquals(" Av. speed: 400", phone.text("menuLines", 1));

        // Zero shots and a negative distance test the guards. A single player.update on a crashed
        // car leaves hitCount at 0, clamps distanceTravelled to 0 and stays on screen 5.
        phone.set("player.sceneState", 2);
        phone.set("player.hitTicks", 5);
        phone.set("player.crashedFlag", 1);
        phone.set("shotsFired", 0);
        phone.set("hitCount", 0);
        phone.set("frame", 45);
        phone.set("distanceTravelled", -3);
        phone.call("player.update");
        assertEquals(0, phone.num("hitCount"));
        assertEquals(0, phone.num("distanceTravelled"));
        assertEquals(5, phone.num("screenState"));
    }

    @Test
    public void aCrazyRaceNeedsItsKillsAndTheLastStageEndsTheChampionship() throws Exception {
        // This saved record sets up a stage played in gameMode 3 that needs 15 kills.
        Phone phone = Phone.start(1, 0, 8, 5, 1, 0, 0, 0, 0).title().hub(0).stage();
        assertEquals(3, phone.num("gameMode"));
        assertEquals(15, phone.num("killsNeeded"));
        phone.set("lapCount", 3);
        // 14 kills is one short, so reaching the finish loses (screen 5). The same stage is then
        // replayed from the title with 15 kills, and that win moves the stage on to 9.
        phone.set("kills", 14);
        phone.toFinish();
        phone.awaitScreen(5);
        phone.go(0, Phone.SELECT);

        phone.title().hub(0).stage();
        phone.set("lapCount", 3);
        phone.set("kills", 15);
        phone.toFinish();
        phone.awaitScreen(6);
        assertEquals(9, phone.num("stage"));
        assertEquals(100, phone.num("money"));
        phone.await("the win screen's animation", () -> phone.num("pixelX") >= 58);
        phone.go(9, Phone.SELECT);
        phone.await("the championship's end", () -> "Congratulations!".equals(phone.text("menuLines", 0)));
        phone.tap(Phone.SELECT);
        phone.await("the championship's end", () -> "championship.".equals(phone.text("menuLines", 0)));
        // Leaving the championship's end resets stage to 0, and the record read next shows the
        // reset was saved.
        phone.go(0, Phone.SELECT);
        assertEquals(0, phone.num("stage"));
        assertEquals(0, phone.record()[2]);
    }
}
