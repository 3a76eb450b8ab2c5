/*
 * Plays each screen and menu as a player would. Keys go in through Phone.tap, press and go. The
 * game's screenState, menuPage, menuLines and fields are then read back by reflection, and the
 * record store is read for what was saved. The screen numbers the tests wait on are 0 for the
 * title, 15 for the model chooser, 7 for the main menu, 8 for level select, 10 for help, 14 for
 * credits, 1 for the race, 2 for the pause menu, 6 for a win, 5 for a loss and 11 for the stats.
 * Phone.restart keeps the record store, so later starts see what earlier ones saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job the game offers (shared/JOBS.md), run through the MIDlet in MicroEmulator. */
public class SpeedDevilsTest {
    /**
     * Destroys the test's MIDlet even after a failure, so that no game loop keeps running into the
     * next test.
     */
    @After
    public void stop() throws Exception {
        Phone.shutdown();
    }

    @Test
    public void startLoadsThenShowsTheChooserOnAFirstRunAndTheTitleOnceSaved() throws Exception {
        Phone first = Phone.start();
        first.awaitScreen(15);
        // Loading finishes at index 48, with all 18 sounds created and sprite 40 loaded before the
        // chooser shows.
        assertEquals(48, first.num("loadIndex"));
        assertEquals(18, ((Object[]) first.get("sounds")).length);
        assertNotNull(((Object[]) first.staticOf("RaceCanvas", "spriteImages"))[40]);
        first.go(0, Phone.SELECT);
        // restart reuses the same record store. The model saved by the chooser therefore makes the
        // second start skip it, and the wait looks past screen 4 before the title is checked.
        Phone again = first.restart();
        again.await("the end of loading", () -> again.num("loadIndex") == 48 && again.num("screenState") != 4);
        assertEquals(0, again.num("screenState"));
    }

    @Test
    public void chooserSavesThePickedModelAndHelpFollowsIt() throws Exception {
        Phone phone = Phone.start().chooser();
        // Two UPs from the guessed model 0 land on model 4, and SELECT saves it as byte 8 of the
        // record.
        phone.tap(Phone.UP, Phone.UP);
        assertEquals(4, phone.num("modelIndex"));
        phone.go(0, Phone.SELECT);
        assertEquals(4, phone.record()[8]);
        // Help, the second title entry, now shows the controls text for the model that was picked.
        phone.title().go(10, Phone.RIGHT, Phone.SELECT);
        phone.await("the N-Gage controls", () -> "Use pad to steer".equals(phone.text("menuLines", 1)));
    }

    @Test
    public void titleCyclesItsEntriesAndOpensEach() {
        Phone phone = Phone.start().title();
        // startOption wraps in both directions: LEFT from 0 gives 4 and RIGHT from 4 gives 0.
        phone.tap(Phone.LEFT);
        assertEquals(4, phone.num("startOption"));
        phone.tap(Phone.RIGHT);
        assertEquals(0, phone.num("startOption"));
        // Each title entry is opened by moving right k times from entry 0. Help needs one extra
        // SELECT to go from the controls to the tips before a further SELECT returns to the title.
        phone.go(10, Phone.RIGHT, Phone.SELECT);
        phone.tap(Phone.SELECT);
        phone.go(0, Phone.SELECT);
        phone.title().go(14, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
        phone.go(0, Phone.SELECT);
        phone.title().go(15, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
        phone.go(0, Phone.SELECT);
        phone.title().go(7, Phone.SELECT);
        assertEquals(0, phone.num("menuPage"));
    }

    @Test
    public void helpShowsControlsThenTipsThenReturns() {
        Phone phone = Phone.start().title();
        phone.go(10, Phone.RIGHT, Phone.SELECT);
        phone.await("the controls", () -> "Left : Steer left".equals(phone.text("menuLines", 1)));
        assertEquals("CONTROLS", phone.text("menuLines", 0));
        // DOWN scrolls the controls by one line, moving the line from row 1 up to row 0.
        phone.tap(Phone.DOWN);
        phone.await("the controls scrolled", () -> "Left : Steer left".equals(phone.text("menuLines", 0)));
        phone.tap(Phone.SELECT);
        phone.await("the tips", () -> "Take the bends".equals(phone.text("menuLines", 1)));
        assertEquals("TIPS", phone.text("menuLines", 0));
        phone.go(0, Phone.SELECT);
    }

    @Test
    public void creditsScrollRoundAndReturn() {
        Phone phone = Phone.start().title();
        phone.go(14, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
        phone.await("the first line on top", () -> "SPEED DEVILS".equals(phone.text("menuLines", 0)));
        // UP from the first line wraps round to the end, so the title line moves to row 1 and
        // menuSelection shows 27.
        phone.tap(Phone.UP);
        phone.await("the last line on top", () -> "SPEED DEVILS".equals(phone.text("menuLines", 1)));
        assertEquals(27, phone.num("menuSelection"));
        phone.tap(Phone.DOWN);
        phone.await("round to the first line", () -> "SPEED DEVILS".equals(phone.text("menuLines", 0)));
        phone.go(0, Phone.SELECT);
    }

    @Test
    public void mainMenuSoundEntryTogglesAndIsSaved() throws Exception {
        Phone phone = Phone.start().title();
        phone.go(7, Phone.SELECT);
        phone.await("the main menu", () -> "SOUND".equals(phone.text("menuLines", 2)));
        assertEquals("ARCADE MODE", phone.text("menuLines", 0));
        assertEquals("CAREER MODE", phone.text("menuLines", 1));
        // Moves to the third entry, SOUND, and toggles it. Row 4 then reads OFF.
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.await("sound off", () -> "OFF".equals(phone.text("menuLines", 4)));
        assertEquals(0, phone.num("soundOn"));
        // The record is read after shutdown, so it shows what destroying the MIDlet left saved:
        // byte 0 holds the sound setting.
        Phone.shutdown();
        assertEquals(0, phone.record()[0]);
    }

    @Test
    public void levelSelectCyclesRefusesALockedTrackAndStartsAnOpenOne() throws Exception {
        Phone phone = Phone.start().title();
        phone.go(7, Phone.SELECT);
        phone.go(8, Phone.SELECT);
        phone.await("track 1", () -> "Miami Beach".equals(phone.get("trackName")));
        phone.tap(Phone.RIGHT);
        // rightKey back at 0 shows the game has handled the key release, so the next tap is not
        // swallowed.
        phone.await("track 2", () -> "Area 51 Nevada".equals(phone.get("trackName")) && phone.num("rightKey") == 0);
        // Waits for the locked track's band to be drawn, checked by the colour of one pixel.
        phone.await("the \"Not available\" band", () -> phone.pixel(1, 104) == 0x0037d9);
        // SELECT on the locked track must leave the game on level select for the next 300 ms.
        phone.tap(Phone.SELECT);
        Thread.sleep(300);
        assertEquals(8, phone.num("screenState"));
        phone.tap(Phone.LEFT);
        phone.await("track 1 again", () -> phone.num("currentLevel") == 1 && phone.num("leftKey") == 0);
        // LEFT from track 1 wraps round to track 4, and RIGHT then wraps back to track 1.
        phone.tap(Phone.LEFT);
        phone.await("round to track 4", () -> "Hollywood".equals(phone.get("trackName")) && phone.num("leftKey") == 0);
        phone.tap(Phone.RIGHT);
        phone.await("track 1 again", () -> phone.num("currentLevel") == 1 && phone.num("rightKey") == 0);
        // KEY_0 goes back to the main menu. Re-entering level select and selecting the open track
        // 1 then starts a race in gameMode 3.
        phone.go(7, Phone.KEY_0);
        phone.go(8, Phone.SELECT);
        phone.tap(Phone.SELECT);
        phone.race();
        assertEquals(3, phone.num("gameMode"));
        assertEquals(1, phone.num("currentLevel"));
    }

    @Test
    public void raceSpeedsUpAloneBrakesSteersAndFires() {
        Phone phone = Phone.start().title().arcade();
        phone.await("full speed with no key", () -> phone.num("player.speed") == 39);
        phone.await("the rival close ahead", () -> phone.num("rival.state") == 1 && phone.num("rival.screenY") > 150);
        int ammo = phone.num("ammo");
        phone.tap(Phone.KEY_0);
        // tap waits for the event thread, so the shot has already taken one round and counted one
        // shot fired.
        assertEquals(ammo - 1, phone.num("ammo"));
        assertEquals(1, phone.num("shotsFired"));
        phone.await("the missile's hit", () -> phone.num("kills") == 1);
        assertEquals(1, phone.num("hitCount"));
        assertEquals(1, phone.num("carHits"));
        // Holding DOWN brakes below 10, and after release the car speeds up on its own to over 30.
        phone.press(Phone.DOWN);
        phone.await("the brake", () -> phone.num("player.speed") < 10);
        phone.release(Phone.DOWN);
        phone.await("speeding up again", () -> phone.num("player.speed") > 30);
        int x = phone.num("player.posX");
        phone.press(Phone.LEFT);
        phone.await("steering left", () -> phone.num("player.posX") < x - 20);
        phone.release(Phone.LEFT);
    }

    @Test
    public void pauseStopsTheRaceResumesAndQuitsToTheTitle() throws Exception {
        Phone phone = Phone.start().title().arcade();
        // SOFT_RIGHT opens the pause menu (screen 2), and frame must not move during 300 ms there.
        phone.go(2, Phone.SOFT_RIGHT);
        int frame = phone.num("frame");
        Thread.sleep(300);
        assertEquals(frame, phone.num("frame"));
        phone.go(1, Phone.SELECT);
        phone.await("the race going on", () -> phone.num("frame") > frame);
        // A host pause during the race also lands on the pause menu, which resume leaves through
        // its RESUME entry.
        phone.pause();
        assertEquals(2, phone.num("screenState"));
        phone.resume();
        phone.go(2, Phone.SOFT_RIGHT);
        // The pause menu's third entry quits to the title.
        phone.go(0, Phone.DOWN, Phone.DOWN, Phone.SELECT);
    }

    @Test
    public void wonRaceShowsTheWinAndStatsAndUnlocksTheNextTrackAndALostOneTheLoseScreen() throws Exception {
        Phone phone = Phone.start().title().arcade();
        // With lapCount 3, the finish checkpoint ends the race in a win. That win unlocks track 2
        // and saves it as byte 4.
        phone.set("lapCount", 3);
        phone.toFinish();
        phone.awaitScreen(6);
        assertEquals(2, phone.num("maxUnlocked"));
        assertEquals(2, phone.record()[4]);
        phone.await("the win screen's animation", () -> phone.num("pixelX") >= 58);
        phone.go(11, Phone.SELECT);
        // No shots were fired, so accuracy reads 0%.
        phone.await("the stats", () -> " Accuracy: 0%".equals(phone.text("menuLines", 3)));
        assertEquals("STATS", phone.text("menuLines", 0));
        assertTrue(phone.text("menuLines", 1).startsWith(" Av. speed: "));
        assertEquals(" Car shots: 0", phone.text("menuLines", 2));
        phone.go(0, Phone.SELECT);

        phone.title().arcade();
        // timeLeft 1 runs out on the next tick, losing the race.
        phone.set("timeLeft", 1);
        phone.awaitScreen(5);
        phone.await("the lose text", () -> "Time's up...".equals(phone.text("menuLines", 0)));
        phone.go(11, Phone.SELECT);
        // After a loss, the stats lead on to screen 10.
        phone.go(10, Phone.SELECT);
    }

    @Test
    public void newCareerReachesTheHubAndAWonStagePaysAndMovesOn() {
        // A new career starts at stage 0 with 100 money, and stage() walks from the hub into its
        // first race.
        Phone phone = Phone.start().title().hub(1);
        assertEquals(0, phone.num("stage"));
        assertEquals(100, phone.num("money"));
        phone.stage();
        assertEquals(1, phone.num("gameMode"));
        phone.toFinish();
        phone.awaitScreen(6);
        assertEquals(1, phone.num("stage"));
        // The win pays stakes[0] hundreds and moves the stage on to 1.
        assertEquals(100 + ((byte[]) phone.get("stakes"))[0] * 100, phone.num("money"));
        phone.await("the win screen's animation", () -> phone.num("pixelX") >= 58);
        phone.go(9, Phone.SELECT);
        phone.await("the prize", () -> "$ 200 !".equals(phone.text("menuLines", 2)));
        // Leaving the prize screen returns to the career hub, which is menuPage 2.
        phone.go(7, Phone.SELECT);
        assertEquals(2, phone.num("menuPage"));
    }

    @Test
    public void garageBuysNothingWithoutMoneyThenTheCarAmmoAndBoost() throws Exception {
        Phone phone = Phone.start().title().hub(1);
        phone.tap(Phone.DOWN, Phone.SELECT);
        phone.await("the garage", () -> phone.num("menuPage") == 3);
        // With only 100 money, buying the car and buying ammo both change nothing.
        phone.tap(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals(100, phone.num("money"));
        assertEquals(0, phone.num("carSet"));
        assertEquals(0, phone.num("ammoBonus"));
        phone.set("money", 2200);
        // Worked numbers: the car costs 1600 (2200 to 600). A second SELECT switches carSet back
        // to 0 with no charge. Ammo costs 300 and gives 3, and the boost takes the last 300.
        phone.tap(Phone.UP, Phone.SELECT);
        assertEquals(600, phone.num("money"));
        assertEquals(1, phone.num("carSet"));
        phone.tap(Phone.SELECT);
        assertEquals(0, phone.num("carSet"));
        phone.tap(Phone.DOWN, Phone.SELECT);
        assertEquals(300, phone.num("money"));
        assertEquals(3, phone.num("ammoBonus"));
        phone.tap(Phone.DOWN, Phone.SELECT);
        assertEquals(0, phone.num("money"));
        assertEquals(1, phone.num("bonusFlag"));
        // The whole record is compared byte for byte after the purchases.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 1, 1, 0, 0x31, 0}, phone.record());
    }

    @Test
    public void savedSettingsComeBackAfterARestart() throws Exception {
        Phone phone = Phone.start().chooser();
        // Two DOWNs pick model 2. The main menu's third entry then turns the sound off before the
        // fields are set directly.
        phone.tap(Phone.DOWN, Phone.DOWN);
        phone.go(0, Phone.SELECT);
        phone.title().go(7, Phone.SELECT);
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.set("stage", 4);
        phone.set("money", 700);
        phone.set("maxUnlocked", 3);
        phone.set("upgradeBought", 1);
        phone.set("upgradeLevel", 1);
        // restart destroys the MIDlet first, so every setting below must have been saved on the
        // way out and loaded on the next start.
        Phone again = phone.restart();
        again.await("the end of loading", () -> again.num("loadIndex") == 48 && again.num("screenState") != 4);
        assertEquals(0, again.num("screenState"));
        assertEquals(0, again.num("soundOn"));
        assertEquals(2, again.num("modelIndex"));
        assertEquals(4, again.num("stage"));
        assertEquals(700, again.num("money"));
        assertEquals(3, again.num("maxUnlocked"));
        // carSet comes back as 1 from the upgrade fields set before the restart.
        assertEquals(1, again.num("carSet"));
        assertFalse(again.is("firstRun"));
    }

    @Test
    public void soundOffStopsTheSoundsAndNoNewOnePlays() {
        Phone phone = Phone.start().title();
        // The title plays sound 9. Moving in the main menu stops it and plays sound 15 instead.
        assertEquals(0, phone.sound(9));
        phone.go(7, Phone.SELECT);
        phone.tap(Phone.DOWN);
        assertEquals(0, phone.sound(15));
        assertEquals(1, phone.sound(9));
        // Toggles sound off. The following UP must not start any new sound, so all 18 read
        // stopped.
        phone.tap(Phone.DOWN, Phone.SELECT);
        phone.tap(Phone.UP);
        for (int i = 0; i < 18; i++) {
            assertEquals("sound " + i, 1, phone.sound(i));
        }
    }

    @Test
    public void exitFromTheTitleSavesAndEndsTheMIDlet() throws Exception {
        Phone phone = Phone.start().title();
        phone.set("money", 500);
        // LEFT from title entry 0 wraps to the last entry, and selecting it ends the MIDlet, so
        // the current MIDlet changes.
        phone.tap(Phone.LEFT, Phone.SELECT);
        phone.await("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertTrue((Boolean) phone.staticOf("RaceCanvas", "disposed"));
        // Money 500 is saved as 5 in byte 3.
        assertEquals(5, phone.record()[3]);
    }
}
